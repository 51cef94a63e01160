/*
 * Resolves and caches the app's storage paths, and provides static helpers for reading the end of
 * a file, copying streams, splitting file names and saving a stream as a download. Before Android
 * Q, saveFile writes into the public Downloads directory under a free name chosen by getFile and
 * returns a FileProvider URI. From Q on, it inserts a pending MediaStore Downloads item, streams
 * the content into it and then clears the pending flag. The path getters share lazily filled
 * fields, and getInstance keeps one process-wide instance.
 */
package hu.drareto.smsclient.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.file.Paths

class FileManager(private val context: Context) {
    /**
     * An empty string means the path is not resolved yet; each getter fills its field on the first
     * call and returns the cached value afterwards.
     */
    private var dataDir: String = ""
    private var logDir: String = ""
    private var appDataDir: String = ""

    fun getDataDir(): String {
        if (dataDir.isNotEmpty()) return dataDir
        dataDir = context.filesDir.absolutePath
        return dataDir
    }

    fun getLogDir(): String {
        if (logDir.isNotEmpty()) return logDir
        // The path is built under getDataDir, so this call also fills dataDir. The directory
        // itself is not created here.
        logDir = Paths.get(getDataDir(), "Logs").toAbsolutePath().toString()
        return logDir
    }

    fun getAppDataDir(): String {
        if (appDataDir.isNotEmpty()) return appDataDir
        appDataDir = Paths.get(getDataDir(), "AppData").toAbsolutePath().toString()
        return appDataDir
    }

    companion object {

        fun readTail(file: File, byteCount: Long, charset: Charset): String?
                = runCatching {
                    RandomAccessFile(file, "r").use { raf ->
                        val fileLength = raf.length()
                        // Seeks to the last byteCount bytes only when the file is longer. For
                        // example, a 1000-byte file with byteCount 200 is read from offset 800,
                        // while a 150-byte file is read whole.
                        if (fileLength > byteCount)
                            raf.seek(fileLength - byteCount)
                        val length = if (fileLength > byteCount) byteCount else fileLength
                        val buffer = ByteArray(length.toInt())
                        raf.read(buffer)
                        String(buffer, charset)
                    }
                }.getOrNull()

        /**
         * Returns true only when the directory was missing and mkdirs created it. An existing
         * directory or a thrown exception yields false.
         */
        fun createDirIfNE(dir: String): Boolean = runCatching {
            val file = File(dir)
            if (!file.isDirectory) {
                return@runCatching file.mkdirs()
            }
            false
        }.getOrNull() ?: false

        fun copyContent(src: File, dst: OutputStream) {
            src.inputStream().use { copyContent(it, dst) }
        }

        fun copyContent(src: InputStream, dst: OutputStream) {
            val buffer = ByteArray(1024)
            while (true) {
                val byteCount = src.read(buffer)
                // read returns -1 at the end of the stream, which ends the loop. Neither stream is
                // closed here, so closing is left to the caller.
                if (byteCount < 1)
                    break
                dst.write(buffer, 0, byteCount)
            }
        }

        fun getFileNameWithoutExtension(fileName: String): String {
            val n = fileName.lastIndexOf('.')
            if (n < 0)
                return fileName
            // The last dot and everything after it are dropped, so "report.tar.gz" becomes
            // "report.tar". A name without a dot is returned unchanged.
            return fileName.substring(startIndex = 0, endIndex = n)
        }

        fun getFileExtension(fileName: String): String {
            val n = fileName.lastIndexOf('.')
            if (n < 0)
                return ""
            // Unlike getFileNameWithoutExtension, the result keeps the dot, such as ".gz", so
            // getFile can join the two parts back together.
            return fileName.substring(n)
        }

        fun saveFile(context: Context, src: InputStream, fileName: String, mimeType: String): Uri // can throw
        {
            // On older releases the file is written directly to public storage and exposed through
            // the FileProvider authority named packageName plus ".fileprovider".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val file = getFile(fileName)
                file.outputStream().use { out ->
                    copyContent(src, out)
                }
                return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            }
            val resolver = context.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI

            // Add a specific media item.
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // Setting IS_PENDING to 1 keeps the item hidden from other apps while its content is
            // still being written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)

            // Save the new item to the media store.
            val insertedItem = resolver.insert(collection, values) ?: throw IllegalStateException("The underlying content provider returned null.")

            // write the content into the item
            resolver.openOutputStream(insertedItem, "w")?.use { out ->
                copyContent(src, out)
            } ?: throw IllegalStateException("Provider recently crashed.")

            // update the values
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)

            // Clearing the pending flag after the output stream is closed publishes the finished
            // item.
            resolver.update(insertedItem, values, null, null)
            return insertedItem
        }

        private fun getFile(fileName: String): File {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            var newFile = File(dir, fileName)
            if (!newFile.exists())
                return newFile
            val dstName = getFileNameWithoutExtension(fileName)
            val ext = getFileExtension(fileName)
            var n = 0
            // Appends " (1)", " (2)" and so on before the extension until a free name is found.
            // For example, if "a.txt" exists, the next name tried is "a (1).txt".
            while (true) {
                n++
                newFile = File(dir, "$dstName ($n)$ext")
                if (!newFile.exists())
                    return newFile
            }
        }

        @Volatile
        private var instance: FileManager? = null

        /**
         * Uses double-checked locking: the volatile field is read without the lock and checked
         * again inside it, so concurrent first calls create a single instance. Later calls ignore
         * their context argument.
         */
        fun getInstance(context: Context) : FileManager = instance ?: synchronized(this) {
            instance ?: FileManager(context).also { instance = it }
        }
    }
}
