/*
 * Writes log messages to one text file per calendar day in logDir and keeps the newest cacheSize
 * messages in memory. log runs on an IO coroutine: it adds the message to the cache, reopens the
 * file when the day has changed, and appends the message's text as one line. getCache fills the
 * front of the cache from the tails of the dated files the first time it runs, skipping entries
 * that are already cached. The sync lock guards the cache and file state in log, getCache, close,
 * reset and createLogCopy.
 */
package hu.drareto.smsclient.service.log.consumers

import android.util.Log
import android.content.Context
import hu.drareto.smsclient.utils.FileManager
import hu.drareto.smsclient.service.log.OzLogMessage
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.regex.Pattern
import kotlin.io.path.absolutePathString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OzLogConsumerFile(private val logDir: String, val logFileName: String, private val cacheSize: Int) :
    OzLogConsumer {

    companion object {

        private const val TAG = "OZ_LC[" + "File" + "]"
        private const val PATTERN_DATE = "yyyy_MM_dd"

        /**
         * The base name loses the extension that FileManager strips, gets today's date and always
         * ends in .txt, so "app.log" becomes "app_<yyyy_MM_dd>.txt".
         */
        private fun getLogFileName(fileName: String): String {
            val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern(PATTERN_DATE))
            return FileManager.getFileNameWithoutExtension(fileName) + "_" + date + ".txt"
        }
    }
    override fun toString(): String {
        return "File, $logDir/$logFileName"
    }

    /**
     * Lock over cache, cacheLoaded, file, path and fileLastAccess, taken by the log coroutines and
     * the public methods.
     */
    private val sync = Object()
    /**
     * Each log call launches its own coroutine here, so entries from concurrent calls may reach
     * the file in a different order than log was called.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set once the disk tail has been merged into the cache; close and reset clear it so the next
     * getCache reads the disk again.
     */
    private var cacheLoaded: Boolean = false
    private val cache: MutableList<OzLogMessage> = mutableListOf()
    /**
     * Null until the first log call, which makes turningPoint report a switch and so opens the
     * first file.
     */
    private var fileLastAccess: LocalDateTime? = null
    private var file: RandomAccessFile? = null
    private var path: String? = null

    /**
     * Loading reads files, so it runs on the IO dispatcher; the returned list is a snapshot, not
     * the live cache.
     */
    override suspend fun getCache(): List<OzLogMessage> {
        return withContext(Dispatchers.IO) {
            synchronized(sync) {
                if (!cacheLoaded)
                    loadCache()
                cache.toList()
            }
        }
    }

    /**
     * Returns at once. The message goes to the cache before the write, so it stays readable even
     * if the write fails.
     */
    override fun log(msg: OzLogMessage) {
        scope.launch {
            synchronized(sync) {
                addToCache(msg)

                val time = LocalDateTime.now()

                // Closing first sends the first message of a new day to that day's file; on the
                // first call the close is a no-op and the step only opens the file.
                if (turningPoint(time)) {
                    closeLogFile()
                    openLogFile()
                }

                appendToFile(msg)

                // Recorded even when the write failed, so a failure does not trigger another day
                // switch.
                fileLastAccess = time
            }
        }
    }

    override fun close() {
        synchronized(sync) {
            closeLogFile()

            // to release memory
            cache.clear()
            cacheLoaded = false
        }
    }

    override fun reset() {
        synchronized(sync) {
            // reset the cache
            cache.clear()
            cacheLoaded = false
        }
    }

    /**
     * A failed write has already closed the file, so it is reopened once and the write retried; if
     * that also fails, the message exists only in the cache.
     */
    private fun appendToFile(msg: OzLogMessage) {
        val row = msg.toString() + "\n"
        if (!writeToFile(row)) {
            openLogFile()
            writeToFile(row)
        }
    }

    /**
     * Returns true when file is null, because the safe call writes nothing; only an exception
     * yields false.
     */
    private fun writeToFile(str: String): Boolean {
        return try {
            file?.write(str.toByteArray(Charsets.UTF_8))
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to append log entry to file. ${t.message} $path")
            closeLogFile()
            false
        }
    }

    /**
     * Mode "rwd" writes each change to storage synchronously, and seeking to the end makes writes
     * append to the same day's existing file. Any error is only logged and file is left as it was.
     */
    private fun openLogFile() {
        try {
            FileManager.createDirIfNE(logDir)
            path = Paths.get(logDir, getLogFileName(logFileName)).absolutePathString()

            val file = RandomAccessFile(path, "rwd")
            file.seek(file.length())
            this.file = file
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to open log file. ${t.message} $path")
        }
    }

    private fun closeLogFile() {
        try {
            file?.close()
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to close log file. ${t.message} $path")
        } finally {
            // Cleared even if close throws, so the next write sees no stale handle.
            file = null
        }
    }

    /**
     * Compares year and day of year, so 23:59 and 00:01 on the next day count as a switch, and the
     * same day number in two different years does too.
     */
    private fun turningPoint(now: LocalDateTime): Boolean {
        if (fileLastAccess == null)
            return true

        if (now.year != fileLastAccess!!.year)
            return true

        return now.dayOfYear != fileLastAccess!!.dayOfYear
    }

    private fun addToCache(msg: OzLogMessage) {
        // The oldest message goes once the cache is full, so it holds at most cacheSize messages.
        if (cache.size >= cacheSize)
            cache.removeAt(0)
        cache.add(msg)
    }

    private fun loadCache() {
        if (cacheLoaded)
            return
        loadCacheNow()
        cacheLoaded = true
    }

    // block the thread, do not use this directly
    private fun loadCacheNow() {

        // At most 16384 bytes (256 * 64) are read from the tails of the newest files.
        val bytesCount = 256L * 64
        // the cache is already full
        if (cache.size >= cacheSize)
            return

        var entries = readEntriesFromDisk(bytesCount)

        // Messages logged since startup are both cached and on disk, so they are cut off before
        // merging.
        entries = removeKnownEntries(entries)

        // Example: cacheSize 100, cache 30, entries 90 gives free 70, so only the newest 70
        // (indices 20 to 89) go in front; with 50 entries all 50 go in.
        val freeInCache = cacheSize - cache.size
        if (freeInCache > entries.size)
            cache.addAll(0, entries)
        else
            cache.addAll(0, entries.subList(entries.size - freeInCache, entries.size))
    }

    // remove only if the cache contains the first entry
    private fun removeKnownEntries(entries: MutableList<OzLogMessage>): MutableList<OzLogMessage> {

        if (cache.isEmpty())
            return entries

        val first = cache.first().toString()
        val i = entries.indexOfLast {
            it.toString() == first
        }

        if (i < 0)
            return entries

        return entries.subList(0, i)
    }

    /**
     * Walks the files newest first and puts each file's entries in front, so the result stays
     * oldest first. Example: with 16384 bytes, a 10000-byte newest file is read whole, leaving
     * 6384; a 20000-byte older file then yields its last 6384 bytes and ends the walk.
     */
    private fun readEntriesFromDisk(byteCount: Long): MutableList<OzLogMessage> {
        var leftToRead = byteCount
        val result = mutableListOf<OzLogMessage>()

        val files = getLogFilesDesc()

        for (f in files) {
            result.addAll(0, readEntriesFromDisk(f, leftToRead))
            // An empty file ends the walk, so no older file behind it is read.
            if (f.length() == 0L)
                return result
            else if (f.length() > leftToRead)
                return result
            leftToRead -= f.length()
        }

        return result
    }

    /**
     * The tail is split on CR or LF. Blank rows and rows for which OzLogMessage.parse returns null
     * are dropped; a null tail gives an empty list.
     */
    private fun readEntriesFromDisk(file: File, byteCount: Long): MutableList<OzLogMessage> {
        val content = FileManager.readTail(file, byteCount, Charsets.UTF_8) ?: return mutableListOf()

        val rows: MutableList<String> = content.split('\r', '\n')
            .filter { it.isNotBlank() }
            .toMutableList()

        return rows
            .mapNotNull { OzLogMessage.parse(it) }
            .toMutableList()
    }

    /**
     * Copies every log file of this consumer, oldest first, into one temporary file.
     */
    fun createLogCopy(context: Context): File {
        // The copy runs under the lock, so no log write can land in a file halfway through
        // copying.
        val copy = File.createTempFile(FileManager.getFileNameWithoutExtension(logFileName), ".txt", context.cacheDir)
        synchronized(sync) {
            copy.outputStream().use { output ->
                getLogFilesDesc().reversed().forEach { FileManager.copyContent(it, output) }
            }
        }
        return copy
    }

    /**
     * Matches the base name, an underscore, a date of digits, any one character and "txt". Because
     * the date is year first, sorting names in descending order puts the newest day first. A
     * missing directory or any error gives an empty list.
     */
    private fun getLogFilesDesc(): MutableList<File> {
        try {
            val pattern =
                Pattern.compile("^" + Pattern.quote(FileManager.getFileNameWithoutExtension(logFileName)) + "_[0-9]{4}_[0-9]{2}_[0-9]{2}.txt")

            val files: Array<File> = File(logDir).listFiles() ?: return mutableListOf()

            return files
                .filter {
                    pattern.matcher(it.name).matches()
                }
                .sortedWith { o1, o2 ->
                    o2.name.compareTo(o1.name)
                }
                .toMutableList()
        } catch (t: Throwable) {
            return mutableListOf()
        }
    }
}
