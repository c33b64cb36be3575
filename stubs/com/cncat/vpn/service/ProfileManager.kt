// Stand-in for the VPN core API (com.cncat.vpn), which no registry serves: the members the app calls.
// Profiles persist with their source URL and active flag; commit and update download the source
// (a YAML subscription) and keep it as the profile's configuration; cancelling the caller ends the download.
package com.cncat.vpn.service

import android.content.Context
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.FetchStatus
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IProfileManager
import com.google.gson.Gson
import kotlinx.coroutines.suspendCancellableCoroutine
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

class ProfileManager(context: Context) : IProfileManager {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("cncat.profiles", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        // The read blocks, so it runs on its own thread; cancellation closes the connection, which ends it.
        private suspend fun download(source: String): String {
            val connection = URL(source).openConnection()
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { (connection as? HttpURLConnection)?.disconnect() }
                thread { continuation.resumeWith(runCatching { connection.getInputStream().use { String(it.readBytes()) } }) }
            }
        }

        private fun configFile(context: Context, uuid: UUID) = File(context.filesDir, "profiles/$uuid.yaml")

        /** The kept configuration of the active profile, or null when there is none yet. */
        fun activeConfig(context: Context): Map<String, Any?>? {
            val active = ProfileManager(context).queryActive() ?: return null
            val file = configFile(context, active.uuid)
            return if (file.exists()) Yaml().load<Map<String, Any?>>(file.readText()) else null
        }
    }

    private fun save(profile: Profile) {
        prefs.edit().putString(profile.uuid.toString(), gson.toJson(profile)).commit()
    }

    override fun create(type: Profile.Type, name: String): UUID {
        val uuid = UUID.randomUUID()
        save(Profile(uuid, name, type, "", 0L, false))
        return uuid
    }

    override fun queryAll(): List<Profile> = prefs.all.values.map { gson.fromJson(it as String, Profile::class.java) }

    override fun queryByUUID(uuid: UUID): Profile? =
        prefs.getString(uuid.toString(), null)?.let { gson.fromJson(it, Profile::class.java) }

    override fun queryActive(): Profile? = queryAll().firstOrNull { it.active }

    override fun setActive(profile: Profile) {
        queryAll().forEach { save(it.copy(active = it.uuid == profile.uuid)) }
    }

    override fun delete(uuid: UUID) {
        prefs.edit().remove(uuid.toString()).commit()
        configFile(context, uuid).delete()
    }

    override fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        queryByUUID(uuid)?.let { save(it.copy(name = name, source = source, interval = interval)) }
    }

    override suspend fun commit(uuid: UUID, callback: ((FetchStatus) -> Unit)?) {
        val profile = queryByUUID(uuid) ?: return
        callback?.invoke(FetchStatus(listOf(profile.source), 0))
        try {
            val text = download(profile.source)
            configFile(context, uuid).apply { parentFile?.mkdirs() }.writeText(text)
            callback?.invoke(FetchStatus(listOf(profile.name), 100))
        } catch (e: IOException) {
            Log.d("fetch ${profile.source} failed: $e")
        }
    }

    override suspend fun update(uuid: UUID) = commit(uuid, null)
}
