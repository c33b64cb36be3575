// Stand-in for the MMKV key-value store (com.tencent:mmkv). The served library needs its native
// library, which is built for Android devices and does not load on the JVM, so the members the app
// calls hand on to SharedPreferences instead.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            // Returns a root path, but nothing is stored there; values go to a SharedPreferences
            // file instead.
            return context.filesDir.path + "/mmkv"
        }

        /**
         * Before initialize this throws NullPointerException, where MMKV throws
         * IllegalStateException.
         */
        @JvmStatic
        fun defaultMMKV(): MMKV =
            MMKV(context!!.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }

    fun decodeLong(key: String, defaultValue: Long = 0L): Long = prefs.getLong(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    fun decodeStringSet(key: String, defaultValue: Set<String>? = null): Set<String>? =
        prefs.getStringSet(key, defaultValue)

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Set<String>?): Boolean = prefs.edit().putStringSet(key, value).commit()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }
}
