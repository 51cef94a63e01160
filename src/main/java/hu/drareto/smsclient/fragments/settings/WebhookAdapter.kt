/*
 * Shows webhooks as rows in a RecyclerView, one per WebhookItem, and sends each row's switch and
 * button actions to the four callbacks passed to the constructor. Lists handed to ListAdapter are
 * diffed with DiffCallback to decide which rows move or rebind. onCreateViewHolder inflates a row,
 * and ViewHolder looks up its child views once. onBindViewHolder then fills those views from the
 * webhook and attaches new listeners that capture that webhook. The adapter keeps no state beyond
 * the current list.
 */
package hu.drareto.smsclient.fragments.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import hu.drareto.smsclient.R
import hu.drareto.smsclient.service.http.webhook.Webhook
import hu.drareto.smsclient.service.http.webhook.WebhookEventType
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class WebhookAdapter(
    private val onEnabledChanged: (Webhook, Boolean) -> Unit,
    private val onEditClicked: (Webhook) -> Unit,
    private val onTestClicked: (Webhook) -> Unit,
    private val onDeleteClicked: (Webhook) -> Unit,
) : ListAdapter<WebhookItem, WebhookAdapter.ViewHolder>(DiffCallback) {

    /**
     * Rows are matched by webhook id, so an edited webhook keeps its row. Contents compare the
     * whole Webhook with ==, so any change its equals detects causes the row to be bound again.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<WebhookItem>() {
        override fun areItemsTheSame(oldItem: WebhookItem, newItem: WebhookItem) =
            oldItem.webhook.id == newItem.webhook.id

        override fun areContentsTheSame(oldItem: WebhookItem, newItem: WebhookItem) =
            oldItem.webhook == newItem.webhook
    }

    /**
     * Each child view is found once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val url: TextView = view.findViewById(R.id.webhook_url)
        val events: TextView = view.findViewById(R.id.webhook_events)
        val status: TextView = view.findViewById(R.id.webhook_status)
        val stats: TextView = view.findViewById(R.id.webhook_stats)
        val lastResponseCode: TextView = view.findViewById(R.id.webhook_last_response_code)
        val lastTriggered: TextView = view.findViewById(R.id.webhook_last_triggered)
        val enabledSwitch: SwitchMaterial = view.findViewById(R.id.webhook_enabled_switch)
        val editButton: ImageButton = view.findViewById(R.id.webhook_edit_button)
        val testButton: ImageButton = view.findViewById(R.id.webhook_test_button)
        val deleteButton: ImageButton = view.findViewById(R.id.webhook_delete_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_webhook, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        val webhook = item.webhook
        val context = holder.url.context

        holder.url.text = webhook.url

        // The when has no else branch, so a new WebhookEventType constant will not compile until
        // it gets a label here. An empty event set gives an empty text inside the label.
        val eventLabels = webhook.events.map { event ->
            when (event) {
                WebhookEventType.OUTGOING_STATUS -> context.getString(R.string.webhook_events_outgoing)
                WebhookEventType.DELIVERY_REPORT -> context.getString(R.string.webhook_events_delivery)
                WebhookEventType.INCOMING_MESSAGE -> context.getString(R.string.webhook_events_incoming)
            }
        }
        holder.events.text = context.getString(
            R.string.webhook_events_label,
            eventLabels.joinToString(", ")
        )

        // Status
        if (webhook.enabled) {
            holder.status.text = context.getString(R.string.webhook_active)
            holder.status.setTextColor(context.getColor(R.color.green))
        } else {
            holder.status.text = context.getString(R.string.webhook_inactive)
            holder.status.setTextColor(context.getColor(R.color.red))
        }

        // Stats
        holder.stats.text = context.getString(
            R.string.webhook_stats_format,
            webhook.totalCalls,
            webhook.successCount,
            webhook.failureCount
        )

        // Last response code
        if (webhook.lastResponseCode != null) {
            // Visibility is set in both branches because a recycled holder may still show the
            // previous row's state.
            holder.lastResponseCode.visibility = View.VISIBLE
            holder.lastResponseCode.text = context.getString(
                R.string.webhook_last_response_code,
                webhook.lastResponseCode.toString()
            )
        } else {
            holder.lastResponseCode.visibility = View.GONE
        }

        // Last triggered
        if (webhook.lastTriggeredAt != null) {
            holder.lastTriggered.visibility = View.VISIBLE
            try {
                // Instant.parse accepts only ISO-8601 instants that carry a zone such as Z. The
                // result is shown in the device's default time zone.
                val instant = Instant.parse(webhook.lastTriggeredAt)
                val formatted = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                holder.lastTriggered.text = context.getString(R.string.webhook_last_triggered, formatted)
            } catch (_: Exception) {
                // If parsing fails for any reason, the stored string is shown unchanged instead of
                // hiding the line.
                holder.lastTriggered.text = context.getString(R.string.webhook_last_triggered, webhook.lastTriggeredAt)
            }
        } else {
            holder.lastTriggered.visibility = View.GONE
        }

        // Switch -- avoid listener loop
        holder.enabledSwitch.setOnCheckedChangeListener(null)
        // Clearing the listener first stops this programmatic isChecked change from calling
        // onEnabledChanged. That call could otherwise go through a listener still bound to the
        // webhook that a recycled holder showed before.
        holder.enabledSwitch.isChecked = webhook.enabled
        holder.enabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            onEnabledChanged(webhook, isChecked)
        }

        // Each listener captures the webhook from this bind, so a click reports the webhook as it
        // was at the last bind.
        holder.editButton.setOnClickListener { onEditClicked(webhook) }
        holder.testButton.setOnClickListener { onTestClicked(webhook) }
        holder.deleteButton.setOnClickListener { onDeleteClicked(webhook) }
    }
}
