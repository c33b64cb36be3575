// Stand-in for XXPermissions' permission names (com.hjq.permissions), which no registry serves.
package com.hjq.permissions

object Permission {
    const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"

    object Group {
        @JvmField
        val STORAGE = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    }
}
