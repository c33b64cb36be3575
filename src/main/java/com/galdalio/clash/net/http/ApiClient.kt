/*
 * Every request is built the same way: host and path are joined, the token header is added, the
 * call is executed and Gson parses the JSON answer into the requested class. download skips the
 * join and the parsing.
 */
package com.galdalio.clash.net.http

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The one HTTP client of the app. Every call goes to the MMKV `current_host` and carries the
 * login `token` as a header. Calls block, so they run on an IO thread.
 */
object ApiClient {
    /**
     * Used whenever MMKV holds no current_host.
     */
    const val DEFAULT_HOST = "https://api.service.example/"

    private val gson = Gson()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A host that does not accept the connection fails after the 10 second connect timeout, and a
     * stalled answer fails after 20 seconds without data.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun currentHost(): String =
        MMKV.defaultMMKV().decodeString("current_host", DEFAULT_HOST) ?: DEFAULT_HOST

    /**
     * GET path on host and parse the JSON answer. A non-2xx answer throws.
     */
    fun <T> get(path: String, cls: Class<T>, host: String = currentHost()): T =
        send(Request.Builder().url(join(host, path)).get(), cls)

    /**
     * POST body as JSON to path on the current host and parse the JSON answer. A non-2xx answer
     * throws.
     */
    fun <T> post(path: String, body: Any?, cls: Class<T>): T =
        send(Request.Builder().url(join(currentHost(), path)).post(gson.toJson(body).toRequestBody(jsonType)), cls)

    /**
     * GET a full URL and hand back the open response. The caller closes it.
     */
    fun download(url: String): Response =
        client.newCall(withToken(Request.Builder().url(url)).build()).execute()

    private fun <T> send(builder: Request.Builder, cls: Class<T>): T {
        client.newCall(withToken(builder).build()).execute().use { rsp ->
            if (!rsp.isSuccessful) {
                throw IOException("HTTP ${rsp.code} ${rsp.message}")
            }
            // Gson returns null for an empty or missing body, and that becomes an IOException
            // instead of a null result.
            return gson.fromJson(rsp.body?.string(), cls) ?: throw IOException("empty answer")
        }
    }

    private fun withToken(builder: Request.Builder): Request.Builder {
        // Read on every call, so a token stored after login applies to the next request.
        val token = MMKV.defaultMMKV().decodeString("token")
        if (token != null) {
            builder.header("token", token)
        }
        return builder
    }

    /**
     * Exactly one slash joins the two parts: host h/ with path /p gives h/p, and host h with path
     * p also gives h/p.
     */
    private fun join(host: String, path: String): String = host.trimEnd('/') + "/" + path.trimStart('/')
}
