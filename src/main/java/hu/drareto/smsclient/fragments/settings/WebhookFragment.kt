/*
 * Lists the stored webhooks and lets the user add, edit, enable or disable, test and delete them.
 * Every change is written through WebhookRepository. notifyWebhookChanged then publishes the full
 * list to the running dispatcher's event bus, and loadWebhooks rebuilds the list from the
 * repository. The adapter and repository are lateinit and only set in setupRecyclerView, so that
 * must run before any load. The test action sends a sample outgoing-status event through the
 * dispatcher registered in WebhookDispatcherHolder.
 */
package hu.drareto.smsclient.fragments.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import hu.drareto.smsclient.R
import hu.drareto.smsclient.databinding.FragmentWebhookBinding
import hu.drareto.smsclient.service.http.webhook.Webhook
import hu.drareto.smsclient.service.http.webhook.WebhookDispatcherHolder
import hu.drareto.smsclient.service.http.webhook.WebhookEventType
import hu.drareto.smsclient.service.http.webhook.WebhookRepository
import hu.drareto.smsclient.service.http.webhook.toApiWebhook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.time.Instant
import java.util.UUID

/**
 * UI fragment for managing webhook configurations in the app settings.
 *
 * Provides a list view of all webhooks with controls to add, edit, delete,
 * test, and enable/disable individual webhook endpoints.
 */
class WebhookFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentWebhookBinding? = null
    /**
     * Throws a NullPointerException if read outside the view's lifetime, so every caller must run
     * while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in setupRecyclerView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: WebhookAdapter
    private lateinit var webhookRepository: WebhookRepository

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentWebhookBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: setupRecyclerView creates the repository and adapter that
        // loadWebhooks reads.
        setupToolbar()
        setupRecyclerView()
        setupFab()
        loadWebhooks()
    }

    override fun onResume() {
        super.onResume()
        // Reloads so changes made elsewhere appear on return. On first display this runs right
        // after the load in onViewCreated, so the list is read twice.
        loadWebhooks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view hierarchy reference; any later binding access throws.
        _binding = null
    }

    private fun setupToolbar() {
        binding.topAppBar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Handle window insets for toolbar
        val topAppBarLayoutParams = binding.topAppBar.layoutParams as ViewGroup.MarginLayoutParams
        // Captured once so each inset pass adds to the layout's own margin instead of stacking.
        // For example, 8 + 24 gives 32 on every pass, not 56 on the second.
        val initialTopMargin = topAppBarLayoutParams.topMargin

        ViewCompat.setOnApplyWindowInsetsListener(binding.topAppBar) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = initialTopMargin + systemBars.top
            v.layoutParams = layoutParams
            // Returned unconsumed so child views still receive the insets.
            insets
        }
    }

    private fun setupRecyclerView() {
        val context = requireContext()
        // Uses the application context so the repository does not hold on to the activity.
        webhookRepository = WebhookRepository(context.applicationContext)

        adapter = WebhookAdapter(
            onEnabledChanged = { webhook, enabled -> toggleWebhook(webhook, enabled) },
            onEditClicked = { webhook -> showEditDialog(webhook) },
            onTestClicked = { webhook -> testWebhook(webhook) },
            onDeleteClicked = { webhook -> showDeleteConfirmation(webhook) }
        )

        binding.webhookRecycler.apply {
            layoutManager = LinearLayoutManager(context)
            // The qualified reference is needed because inside apply a plain adapter would resolve
            // to the RecyclerView's own property.
            adapter = this@WebhookFragment.adapter
        }
    }

    private fun setupFab() {
        binding.addWebhookButton.setOnClickListener {
            showAddDialog()
        }
    }

    private fun loadWebhooks() {
        // Reads the repository synchronously on the calling thread.
        val webhooks = webhookRepository.getAll()
        val items = webhooks.map { WebhookItem(it) }
        adapter.submitList(items)

        // Show/hide empty state
        binding.emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.webhookRecycler.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun toggleWebhook(webhook: Webhook, enabled: Boolean) {
        // Only enabled and updatedAt change; the timestamp is an ISO-8601 string from
        // Instant.toString.
        webhookRepository.update(webhook.id) {
            it.copy(enabled = enabled, updatedAt = Instant.now().toString())
        }
        // Publishes before reloading so the dispatcher side sees the new state no later than the
        // UI.
        notifyWebhookChanged()
        loadWebhooks()
    }

    private fun testWebhook(webhook: Webhook) {
        val dispatcher = WebhookDispatcherHolder.dispatcher
        // A null dispatcher is reported to the user as the HTTP service not running.
        if (dispatcher != null) {
            // Tied to the fragment lifecycle, so the send is cancelled if the fragment is
            // destroyed; the network call itself runs on the IO pool.
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // The sample event gets a millisecond timestamp id, so repeated tests carry
                    // different message ids.
                    dispatcher.dispatchOutgoingStatus(
                        messageId = "test-${System.currentTimeMillis()}",
                        status = "test",
                        to = "+1234567890",
                        text = null,
                        attempt = 1,
                        totalParts = 1,
                        successfulParts = 1,
                        failedParts = 0,
                        subscriptionId = null
                    )
                }
            }
            // Shown right after launching, before the dispatch finishes, so it only means the test
            // was started; errors in the coroutine are not reported here.
            showSnackbar(getString(R.string.webhook_test_sent))
        } else {
            showSnackbar(getString(R.string.webhook_error, "HTTP service not running"))
        }
    }

    private fun showDeleteConfirmation(webhook: Webhook) {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.webhook_delete)
            .setMessage(getString(R.string.webhook_delete_confirm) + "\n\n" + webhook.url)
            .setPositiveButton(R.string.webhook_delete) { _, _ ->
                deleteWebhook(webhook)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.show()
        // getButton returns a button only after show(), which is why the coloring follows it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            resources.getColor(R.color.red, null)
        )
    }

    private fun deleteWebhook(webhook: Webhook) {
        webhookRepository.delete(webhook.id)
        notifyWebhookChanged()
        loadWebhooks()
        showSnackbar(getString(R.string.webhook_deleted))
    }

    private fun showAddDialog() {
        showWebhookDialog(null)
    }

    private fun showEditDialog(webhook: Webhook) {
        showWebhookDialog(webhook)
    }

    /**
     * A null existingWebhook means create; otherwise the stored webhook is edited.
     */
    private fun showWebhookDialog(existingWebhook: Webhook?) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(
            R.layout.dialog_webhook_edit,
            null
        )

        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
        val urlInputLayout = dialogView.findViewById<TextInputLayout>(R.id.input_url_layout)
        val urlInput = dialogView.findViewById<TextInputEditText>(R.id.input_url)
        val eventOutgoing = dialogView.findViewById<MaterialCheckBox>(R.id.check_event_outgoing)
        val eventDelivery = dialogView.findViewById<MaterialCheckBox>(R.id.check_event_delivery)
        val eventIncoming = dialogView.findViewById<MaterialCheckBox>(R.id.check_event_incoming)
        val secretInput = dialogView.findViewById<TextInputEditText>(R.id.input_secret)
        val filterSenders = dialogView.findViewById<TextInputEditText>(R.id.input_filter_senders)
        val filterSubscriptions = dialogView.findViewById<TextInputEditText>(
            R.id.input_filter_subscriptions
        )

        // Pre-fill if editing
        if (existingWebhook != null) {
            dialogTitle.text = getString(R.string.webhook_edit)
            urlInput.setText(existingWebhook.url)
            eventOutgoing.isChecked = existingWebhook.events.contains(WebhookEventType.OUTGOING_STATUS)
            eventDelivery.isChecked = existingWebhook.events.contains(WebhookEventType.DELIVERY_REPORT)
            eventIncoming.isChecked = existingWebhook.events.contains(WebhookEventType.INCOMING_MESSAGE)
            secretInput.setText(existingWebhook.secret)
            // Joined with ", " so that parsing the text back gives the same set: "a, b" splits on
            // the comma and trims to {a, b}.
            filterSenders.setText(existingWebhook.filterSenderIds.joinToString(", "))
            filterSubscriptions.setText(existingWebhook.filterSubscriptionIds.joinToString(", "))
        } else {
            dialogTitle.text = getString(R.string.webhook_add)
        }

        val dialogBuilder = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setPositiveButton(
                if (existingWebhook != null) R.string.webhook_edit else R.string.webhook_add
            ) { _, _ ->
                // Replaced by the button's own click listener once the dialog is shown
                val url = urlInput.text?.toString()?.trim().orEmpty()

                val events = mutableSetOf<WebhookEventType>()
                if (eventOutgoing.isChecked) events += WebhookEventType.OUTGOING_STATUS
                if (eventDelivery.isChecked) events += WebhookEventType.DELIVERY_REPORT
                if (eventIncoming.isChecked) events += WebhookEventType.INCOMING_MESSAGE

                val secret = secretInput.text?.toString()?.trim().orEmpty()
                val senderIds = parseSenderIds(filterSenders.text?.toString()?.trim())
                val subscriptionIds = parseSubscriptionIds(filterSubscriptions.text?.toString()?.trim())

                if (existingWebhook != null) {
                    updateWebhook(existingWebhook, url, events, secret, senderIds, subscriptionIds)
                } else {
                    createWebhook(url, events, secret, senderIds, subscriptionIds)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)

        val dialog = dialogBuilder.create()

        // The dialog must be shown before getButton can return the positive button for the
        // listener below.
        dialog.show()

        // Override positive button to prevent dismiss on validation failure
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Setting this listener replaces AlertDialog's default handling, so the dialog closes
            // only through the explicit dismiss at the end.
            val url = urlInput.text?.toString()?.trim().orEmpty()

            // Validate URL
            if (url.isBlank()) {
                urlInputLayout.error = getString(R.string.webhook_url_required)
                return@setOnClickListener
            }
            // The error is cleared once the URL is non-blank, and set again below if parsing
            // fails.
            urlInputLayout.error = null

            try {
                URL(url)
            } catch (_: Exception) {
                urlInputLayout.error = getString(R.string.webhook_invalid_url)
                return@setOnClickListener
            }

            // Build events set
            val events = mutableSetOf<WebhookEventType>()
            if (eventOutgoing.isChecked) events += WebhookEventType.OUTGOING_STATUS
            if (eventDelivery.isChecked) events += WebhookEventType.DELIVERY_REPORT
            if (eventIncoming.isChecked) events += WebhookEventType.INCOMING_MESSAGE

            if (events.isEmpty()) {
                // Shown as a snackbar because no input field holds the event checkboxes' error.
                showSnackbar(getString(R.string.webhook_events_required))
                return@setOnClickListener
            }

            // Parse filters
            val secret = secretInput.text?.toString()?.trim().orEmpty()
            val senderIds = parseSenderIds(filterSenders.text?.toString()?.trim())
            val subscriptionIds = parseSubscriptionIds(filterSubscriptions.text?.toString()?.trim())

            if (existingWebhook != null) {
                updateWebhook(existingWebhook, url, events, secret, senderIds, subscriptionIds)
            } else {
                createWebhook(url, events, secret, senderIds, subscriptionIds)
            }

            // Reached only after the URL and event checks pass and the save has run.
            dialog.dismiss()
        }
    }

    private fun createWebhook(
        url: String,
        events: Set<WebhookEventType>,
        secret: String,
        filterSenderIds: Set<String>,
        filterSubscriptionIds: Set<Int>
    ) {
        val now = Instant.now().toString()
        // A new webhook gets a random UUID id, starts enabled, and uses one timestamp for both
        // createdAt and updatedAt.
        val webhook = Webhook(
            id = UUID.randomUUID().toString(),
            url = url,
            events = events,
            enabled = true,
            secret = secret,
            filterSenderIds = filterSenderIds,
            filterSubscriptionIds = filterSubscriptionIds,
            createdAt = now,
            updatedAt = now
        )

        webhookRepository.add(webhook)
        notifyWebhookChanged()
        loadWebhooks()
        showSnackbar(getString(R.string.webhook_created))
    }

    private fun updateWebhook(
        existingWebhook: Webhook,
        url: String,
        events: Set<WebhookEventType>,
        secret: String,
        filterSenderIds: Set<String>,
        filterSubscriptionIds: Set<Int>
    ) {
        webhookRepository.update(existingWebhook.id) { webhook ->
            val now = Instant.now().toString()
            // copy keeps id, enabled and createdAt from the stored record, so editing never
            // changes the enabled state.
            webhook.copy(
                url = url,
                events = events,
                secret = secret,
                filterSenderIds = filterSenderIds,
                filterSubscriptionIds = filterSubscriptionIds,
                updatedAt = now
            )
        }

        notifyWebhookChanged()
        loadWebhooks()
        showSnackbar(getString(R.string.webhook_updated))
    }

    private fun notifyWebhookChanged() {
        // Returns silently when no dispatcher is registered or the fragment is detached, so the
        // change stays in the repository only.
        val dispatcher = WebhookDispatcherHolder.dispatcher ?: return
        val context = context?.applicationContext ?: return
        val repo = WebhookRepository(context)
        // Sends the whole list read after the write, not just the changed entry. A null eventBus
        // skips the publish.
        dispatcher.eventBus?.publishWebhookList(repo.getAll().map { it.toApiWebhook() })
    }

    private fun parseSenderIds(text: String?): Set<String> {
        if (text.isNullOrBlank()) return emptySet()
        // Blank pieces are dropped and duplicates merge: " a, ,b,a" gives {"a", "b"}.
        return text.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun parseSubscriptionIds(text: String?): Set<Int> {
        if (text.isNullOrBlank()) return emptySet()
        // Non-numeric pieces are silently discarded: "1, x, 2, 1" gives {1, 2}.
        return text.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
    }

    private fun showSnackbar(message: String) {
        // When the view is gone, no message is shown.
        view?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show()
        }
    }
}
