/*
 * Shows the log messages of one log source as colored text rows in a scrolling list, and lets the
 * user save that source's log as a text file. Once the view exists, the source name from the
 * arguments picks the source and a memory consumer is registered with the system logger. That
 * consumer's cache is merged with the file consumer's cache and shown, and a loop then appends the
 * memory cache every two seconds while the view lives. Old rows are trimmed from the top, and the
 * consumer is unregistered when the view is destroyed.
 */
package hu.drareto.smsclient.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import hu.drareto.smsclient.R
import hu.drareto.smsclient.utils.FileManager
import hu.drareto.smsclient.utils.NotificationUtils
import hu.drareto.smsclient.service.log.OzLogLevel
import hu.drareto.smsclient.service.log.OzLogMessage
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerMemory
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogTabItemFragment : Fragment(R.layout.fragment_log_tabitem)
{
    /**
     * Registered for logSource in startLogging; its cache feeds both the first display and every
     * later poll.
     */
    private val logConsumer: OzLogConsumerMemory = OzLogConsumerMemory()

    /**
     * Set from the fragment arguments in onViewCreated and left unset when that argument is
     * missing.
     */
    lateinit var logSource: OzLogSource
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var downloadLog: TextView
    private lateinit var layout: LinearLayout

    private val downloadLogOnClickListener = View.OnClickListener {

        lifecycleScope.launch(Dispatchers.IO) {

            // Built before the work starts so the failure notification can name the same file.
            val fileName = "Log_${LogFragment.getTabText(logSource.name)}.txt"
            // Any failure, including a missing file consumer hitting the !! or a failed save, ends
            // in the failure notification.
            runCatching {
                val logFile = OzSystemLogger.getFileConsumer(logSource)!!.createLogCopy(requireContext())
                try {
                    FileInputStream(logFile).use { inputStream ->
                        val uri = FileManager.saveFile(requireContext(), inputStream, fileName, "text/plain")
                        NotificationUtils.showNotificationFileSaved(requireContext(), uri)
                    }
                } finally {
                    // The copy is removed whether or not saving it succeeded.
                    logFile.delete()
                }

            }.onFailure {
                NotificationUtils.showNotificationFileSaveFailed(requireContext(), fileName)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Without the source name the method returns before the views are looked up, so no click
        // listener is attached and no logging starts.
        arguments?.getString(ARG_LOG_SOURCE_NAME)?.let {
            logSource = OzLogSource.getOrCreate(it)
        } ?: return

        progressBar = view.findViewById(R.id.log_progress_bar)
        scrollView = view.findViewById(R.id.log_scroll_view)
        downloadLog = view.findViewById(R.id.download_log)
        layout = view.findViewById(R.id.log_layout)
        downloadLog.setOnClickListener(downloadLogOnClickListener)

        startLogging()
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        // NonCancellable: onDestroy, which may follow right away, must not cancel the unregistering.
        lifecycleScope.launch(Dispatchers.Default + NonCancellable) {
            OzSystemLogger.unregisterConsumer(logConsumer)
        }
    }

    private fun startLogging()
    {
        // Bound to the view, so a destroyed view stops its logging and a recreated one starts anew.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // Registering before reading either cache means the memory consumer is already
            // collecting when the file cache is read.
            OzSystemLogger.registerConsumer(logSource, logConsumer)

            val cacheOld = OzSystemLogger.getFileConsumerCache(logSource)
            val cacheNew = logConsumer.getCache()
            // The file consumer's cache holds earlier history and may overlap with what the memory
            // consumer has collected, so the two are merged rather than concatenated.
            val messages = mergeMessages(cacheOld, cacheNew)

            addMessages(messages)

            // Posted so the scroll runs after the new rows have been laid out.
            scrollView.post {
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
            progressBar.post {
                progressBar.visibility = View.INVISIBLE
            }

            startCacheRead()
        }
    }

    /**
     * Declared on CoroutineScope so the loop is a child of the view's scope and is cancelled
     * together with it.
     */
    private fun CoroutineScope.startCacheRead()
    {
        launch(Dispatchers.Default) {
            while (true)
            {
                if (!isActive)
                    return@launch

                // Polls the consumer cache every 2 seconds until the view's lifecycleScope is
                // cancelled.
                delay(2000)

                val cache = logConsumer.getCache()
                if (cache.isNotEmpty())
                    addMessages(cache)
            }
        }
    }

    private suspend fun addMessages(messages: List<OzLogMessage>)
    {
        withContext(Dispatchers.Main) {

            // Measured before rows are added, so the list follows new output only when the user
            // was already at the bottom.
            val atBottom = isAtBottom()
            messages.forEach {
                addTextView(it.toString(), getLevelColor(it.level))
            }

            var childCount = layout.childCount
            // Trims in batches: with 215 rows, 35 of the oldest are removed and 180 are left, so
            // no trimming happens again until the count passes 200.
            if (childCount > CACHE_SIZE_PLUS_OVERFLOW) {
                childCount -= CACHE_SIZE
                layout.removeViews(0, childCount)
            }

            if (atBottom) {
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            }
        }
    }

    private fun isAtBottom(): Boolean
    {
        // An empty scroll view counts as being at the bottom.
        val child: View = scrollView.getChildAt(scrollView.childCount - 1)
            ?: return true

        // Distance in pixels from the content's bottom to the visible bottom: a bottom of 1000, a
        // height of 800 and a scrollY of 170 give 30, which counts as at bottom.
        val diff = (child.bottom - (scrollView.height + scrollView.scrollY))
        return diff < 40
    }

    private fun addTextView(text: String, color: Int)
    {
        TextView(context).apply {
            this.text = text
            setTextColor(color)
            this@LogTabItemFragment.layout.addView(this)
        }
    }

    companion object {
        private const val CACHE_SIZE = 180
        private const val CACHE_OVERFLOW = 20
        private const val CACHE_SIZE_PLUS_OVERFLOW = CACHE_SIZE + CACHE_OVERFLOW
        private const val ARG_LOG_SOURCE_NAME = "log_source_name"

        /**
         * The name travels in the arguments Bundle, which the framework restores when it recreates
         * the fragment.
         */
        fun newInstance(logSourceName: String) =
            LogTabItemFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_LOG_SOURCE_NAME, logSourceName)
                }
            }

        // Keeps the older messages up to the last occurrence of the first newer message, then appends the newer ones
        private fun mergeMessages(messagesOlder: List<OzLogMessage>, messagesNewer: List<OzLogMessage>): List<OzLogMessage>
        {
            if (messagesOlder.isEmpty())
                return messagesNewer.toList()

            if (messagesNewer.isEmpty())
                return messagesOlder.toList()

            // Entries are matched by their toString text, not by identity.
            val firstNewEntry = messagesNewer.first().toString()

            val lastCommonEntry = messagesOlder.indexOfLast {
                (it.toString() == firstNewEntry)
            }

            // Example: older [A,B,C,B] and newer [B,D] give a last match at index 3, so [A,B,C] is
            // kept and the result is [A,B,C,B,D]; with no match, all of the older list is kept.
            val range = if (lastCommonEntry > -1)
                messagesOlder.subList(0, lastCommonEntry)
            else
                messagesOlder.subList(0, messagesOlder.lastIndex + 1)

            val result = range.toMutableList()
            result.addAll(messagesNewer)

            return result
        }

        private fun getLevelColor(level: OzLogLevel): Int
        {
            // Exhaustive over the levels, so adding a level requires a color here.
            return when (level)
            {
                OzLogLevel.Verbose,
                OzLogLevel.Debug      -> Color.GRAY
                OzLogLevel.Info       -> Color.BLACK
                OzLogLevel.Warn       -> Color.BLUE
                OzLogLevel.Error,
                OzLogLevel.Fatal      -> Color.RED
            }
        }
    }

}
