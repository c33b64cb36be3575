package com.galdalio.clash.util

import java.io.File

/**
 * Lists every file below dir, recursively and sorted by path. A missing dir lists nothing.
 */
object DataUtils {
    /**
     * 目录下所有文件的路径
     */
    fun getAllFilePath(dir: String): List<String> =
        File(dir).walk().filter { it.isFile }.map { it.path }.sorted().toList()

    fun deleteFile(path: String): Boolean = File(path).delete()
}
