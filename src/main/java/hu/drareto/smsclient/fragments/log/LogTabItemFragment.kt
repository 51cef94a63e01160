/*
 * Shows the log messages of one log source as rows of colored text and lets the user save that
 * source's log file. Once the view exists, an in-memory consumer is registered with
 * OzSystemLogger, the file consumer's cache and the memory cache are merged, and the result is
 * added as TextViews on the main thread. The memory cache is then polled every two seconds by a
 * coroutine bound to the view. Rows are trimmed to the newest ones, and the list scrolls down only
 * when the user was already near the bottom.
 */
package hu.drareto.smsclient.fragments.log

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorInt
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
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogTabItemFragment : Fragment(R.layout.fragment_log_tabitem) {

    companion object {
        /**
         * Rows are trimmed only once their count passes 200, and then cut back to the newest 180,
         * so views are removed in batches rather than on every add.
         */
        private const val CACHE_SIZE = 180
        private const val CACHE_OVERFLOW = 20
        private const val CACHE_SIZE_PLUS_OVERFLOW = CACHE_SIZE + CACHE_OVERFLOW

        private const val ARG_LOG_SOURCE_NAME = "log_source_name"
        private const val ARG_LOG_FILE_NAME = "log_file_name"

        // Older messages are cut at the last one equal to the first newer message, then the newer ones are appended
        private fun mergeMessages(
            messagesOlder: List<OzLogMessage>,
            messagesNewer: List<OzLogMessage>,
        ): List<OzLogMessage> =
            if (messagesOlder.isEmpty()) {
                messagesNewer.toList()
            } else if (messagesNewer.isEmpty()) {
                messagesOlder.toList()
            } else {
                val firstNewMsg = messagesNewer.first().toString()
                // Messages match by their text, so the last older message with the same text as
                // the first newer one is the cut point; e.g. older [a,b,c] and newer [c,d] give
                // index 2, which yields [a,b] plus [c,d]; with no match all of the older list is
                // kept.
                val overlapIndex = messagesOlder.indexOfLast { it.toString() == firstNewMsg }

                val finalMessages = messagesOlder.subList(
                    0,
                    if (overlapIndex > -1) overlapIndex else messagesOlder.lastIndex + 1
                ).toMutableList()

                finalMessages.addAll(messagesNewer)

                finalMessages
            }

        @ColorInt
        private fun getLevelColor(level: OzLogLevel): Int =
            when (level) {
                OzLogLevel.Verbose -> Color.GRAY
                OzLogLevel.Debug -> Color.GRAY
                OzLogLevel.Info -> Color.BLACK
                OzLogLevel.Warn -> Color.BLUE
                OzLogLevel.Error -> Color.RED
                OzLogLevel.Fatal -> Color.RED
            }

        /**
         * The source name is passed through arguments, so it is read again when the fragment is
         * recreated.
         */
        fun newInstance(logSourceName: String): LogTabItemFragment {
            val fragment = LogTabItemFragment()
            val args = Bundle()
            args.putString(ARG_LOG_SOURCE_NAME, logSourceName)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var logSource: OzLogSource

    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: ScrollView
    private lateinit var downloadLog: TextView
    private lateinit var layout: LinearLayout

    /**
     * One memory consumer lives as long as the fragment instance; it is registered on each view
     * creation and unregistered when the view is destroyed.
     */
    private val logConsumer = OzLogConsumerMemory()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments or the source name are missing, the method returns before views are
        // bound, the click listener is set or logging starts, so the tab stays empty.
        arguments?.let {
            val logSourceName = it.getString(ARG_LOG_SOURCE_NAME)

            if (logSourceName != null) {
                logSource = OzLogSource.getOrCreate(logSourceName)
            } else {
                return
            }
        } ?: return

        progressBar = view.findViewById(R.id.log_progress_bar)
        scrollView = view.findViewById(R.id.log_scroll_view)
        downloadLog = view.findViewById(R.id.download_log)
        layout = view.findViewById(R.id.log_layout)

        downloadLog.setOnClickListener(downloadLogOnClickListener)

        startLogging()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // NonCancellable: onDestroy, which may follow right away, must not cancel the unregistering.
        lifecycleScope.launch(Dispatchers.Default + NonCancellable) {
            OzSystemLogger.unregisterConsumer(logConsumer)
        }
    }

    private fun startLogging() {
        // Bound to the view, so a destroyed view stops its logging and a recreated one starts anew.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // The consumer is registered before its cache is read, and that cache is then merged
            // after the file cache so overlapping messages appear once.
            OzSystemLogger.registerConsumer(logSource, logConsumer)

            val messagesFromFile = OzSystemLogger.getFileConsumerCache(logSource)
            val messagesFromCache = logConsumer.getCache()

            val messagesInit = mergeMessages(messagesFromFile, messagesFromCache)

            addMessages(messagesInit)

            // post defers the scroll until after the newly added rows are laid out, so fullScroll
            // sees their height.
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
            progressBar.post { progressBar.visibility = View.INVISIBLE }

            // Called inside the launched block, this extension starts the poll loop as a child of
            // the view-bound job, so it is cancelled along with it.
            startCacheRead()
        }
    }

    private fun CoroutineScope.startCacheRead() {
        launch(Dispatchers.Default) {
            if (!this.isActive) {
                return@launch
            }

            // The loop polls the memory consumer every 2 seconds and ends when the view's
            // lifecycleScope is cancelled.
            delay(2_000)
            var messages = logConsumer.getCache()

            while (true) {
                if (messages.isNotEmpty()) {
                    addMessages(messages)
                }

                if (!this.isActive) {
                    return@launch
                }

                delay(2_000)
                messages = logConsumer.getCache()
            }
        }
    }

    private suspend fun addMessages(messages: List<OzLogMessage>) = withContext(Dispatchers.Main) {
        // The position is checked before rows are added, so a user who scrolled up to read is not
        // pulled back down by new messages.
        val scrollToBottom = isAtBottom()

        messages.forEach { message ->
            addTextView(message.toString(), getLevelColor(message.level))
        }

        var layoutCount = layout.childCount
        // For example, 215 rows exceed 200, so the 35 oldest are removed and 180 remain.
        if (layoutCount > CACHE_SIZE_PLUS_OVERFLOW) {
            layoutCount -= CACHE_SIZE
            layout.removeViews(0, layoutCount)
        }

        if (scrollToBottom) {
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }

    private fun isAtBottom(): Boolean {
        val scrollViewChild = scrollView.getChildAt(scrollView.childCount - 1)
            ?: return true

        // diff is how far the content reaches past the viewport and subtracting scrollY leaves the
        // distance still to scroll; e.g. bottom 1000, height 600 and scrollY 380 give 20, which is
        // under 40 and counts as at the bottom.
        val diff = scrollViewChild.bottom - (scrollView.height)
        val vertical = scrollView.scrollY

        val bottomOffset = diff - vertical

        return bottomOffset < 40
    }

    private val downloadLogOnClickListener = View.OnClickListener {
        // This runs in the fragment's scope on the IO dispatcher, and it returns without any
        // notification when the source has no file consumer.
        lifecycleScope.launch(Dispatchers.IO) {
            val fileConsumer = OzSystemLogger.getFileConsumer(logSource)

            if (fileConsumer == null) {
                return@launch
            }

            val targetName = "Log_${fileConsumer.logFileName}.txt"

            var tempFile: File? = null
            try {
                tempFile = fileConsumer.createLogCopy(requireContext())

                tempFile.inputStream().use {
                    val fileUri = FileManager.saveFile(
                        requireContext(),
                        it,
                        targetName,
                        "text/plain",
                    )

                    NotificationUtils.showNotificationFileSaved(requireContext(), fileUri)
                }
            } catch (ex: Throwable) {
                NotificationUtils.showNotificationFileSaveFailed(requireContext(), targetName)
            } finally {
                // The copy is removed whether or not saving it succeeded.
                tempFile?.delete()
            }
        }
    }

    private fun addTextView(text: String, @ColorInt color: Int) {
        // Each message becomes its own TextView appended at the end, so the layout's child order
        // matches message order.
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(color)

        layout.addView(textView)
    }
}
