// Stand-in for the XXPermissions library (com.hjq.permissions), which no registry serves. It checks
// each requested permission with the platform and reports the result to the callback.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = ArrayList<String>()

    companion object {
        @JvmStatic
        fun with(activity: Activity) = XXPermissions(activity)

        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<String>) {
            // Ignores permissions and always opens the app details page, while the library picks a
            // settings page to suit them.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    fun permission(permission: String) = apply { permissions.add(permission) }

    fun permission(permissions: Array<String>) = apply { this.permissions.addAll(permissions) }

    /**
     * Only checks current grants and never prompts the user, as the library does; the never flag
     * is always false.
     */
    fun request(callback: OnPermissionCallback) {
        val (granted, denied) = permissions.partition { isGranted(it) }
        if (granted.isNotEmpty()) {
            callback.onGranted(granted.toMutableList(), denied.isEmpty())
        }
        if (denied.isNotEmpty()) {
            callback.onDenied(denied.toMutableList(), false)
        }
    }

    private fun isGranted(permission: String): Boolean =
        if (permission == Permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }
}
