/*
 * Resolves and caches the app's storage directories under a fixed folder on primary external
 * storage, and offers static file helpers. getLogDir and getAppDataDir both build on getDataDir,
 * so the base path is resolved once and reused. An empty string in each cache field marks a path
 * not yet computed. None of the getters creates anything on disk. The tail reader, extension
 * stripper and directory creator need no instance.
 */
package hu.drareto.smsclient.service.filemanager

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.file.Paths

class OzFileManager(private val context: Context) {

    private var dataDirValue: String = ""
    private var logDirValue: String = ""
    private var appDataDirValue: String = ""

    fun getDataDir(): String {
        if (dataDirValue != "")
            return dataDirValue

        // If the storage path is unavailable this throws SecurityException instead of returning a
        // partial path, and the cache stays empty so the next call tries again.
        val primaryStorage = Environment.getExternalStorageDirectory()
            ?.absolutePath
            ?: throw SecurityException("Failed to get primary storage path.")

        // Example: storage at /storage/emulated/0 gives /storage/emulated/0/DraretoSMSClient.
        return Paths
            .get(primaryStorage, "DraretoSMSClient")
            .toAbsolutePath()
            .toString()
            .also { dataDirValue = it }
    }

    fun getLogDir(): String {
        if (logDirValue != "")
            return logDirValue

        return Paths
            .get(getDataDir(), "Logs")
            .toAbsolutePath()
            .toString()
            .also { logDirValue = it }
    }

    fun getAppDataDir(): String {
        if (appDataDirValue != "")
            return appDataDirValue

        return Paths
            .get(getDataDir(), "AppData")
            .toAbsolutePath()
            .toString()
            .also { appDataDirValue = it }
    }

    companion object {

        private lateinit var instance: OzFileManager

        /**
         * Only the first call's context is kept and later contexts are ignored; the lock keeps
         * concurrent first calls from building two instances.
         */
        @Synchronized
        fun getInstance(context: Context): OzFileManager {
            if (!Companion::instance.isInitialized)
                instance = OzFileManager(context)

            return instance
        }

        /**
         * Returns the last byteCount bytes decoded with charset, or the whole file if it is
         * shorter, and null on any I/O error. Example: a 100-byte file with byteCount 30 seeks to
         * 70 and decodes bytes 70 to 99.
         */
        fun readTail(file: File, byteCount: Long, charset: Charset): String? {
            return runCatching {
                RandomAccessFile(file, "r").use { raf ->
                    val fileLength = raf.length()
                    if (fileLength > byteCount)
                        raf.seek(fileLength - byteCount)

                    val buffer = ByteArray(
                        if (fileLength > byteCount)
                            byteCount.toInt()
                        else
                            fileLength.toInt()
                    )

                    raf.read(buffer)
                    String(buffer, charset)
                }
            }.getOrNull()
        }

        /**
         * Cuts at the last dot only: "a.b.txt" gives "a.b", a name with no dot is returned
         * unchanged, and ".hidden" becomes empty.
         */
        fun removeExtension(fileName: String): String {
            val lastDotIndex = fileName.lastIndexOf('.')
            if (lastDotIndex < 0)
                return fileName

            return fileName.substring(0, lastDotIndex)
        }

        /**
         * Returns true only when this call created the directory; an existing directory, a failed
         * mkdirs or any exception all give false.
         */
        fun createDirIfNE(dir: String): Boolean {
            return runCatching {
                val dirFile = File(dir)
                if (dirFile.isDirectory())
                    return@runCatching false

                dirFile.mkdirs()
            }.getOrElse { false }
        }
    }
}
