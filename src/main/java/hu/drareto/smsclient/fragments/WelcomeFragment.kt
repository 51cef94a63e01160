/*
 * Shows the SMS service status, start and stop buttons, default SMS handler controls and a list of
 * per-SIM connection details. Every user action becomes a request to the activity-scoped
 * MainActivityViewModel, and the screen is updated back through three LiveData observers
 * registered in onViewCreated. The start and stop buttons are disabled on click and enabled again
 * only when serviceState reports STARTED or STOPPED. The views and adapter are lateinit fields
 * assigned in onViewCreated, so no listener or observer may run before that.
 */
package hu.drareto.smsclient.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import hu.drareto.smsclient.R
import hu.drareto.smsclient.databinding.FragmentWelcomeBinding
import hu.drareto.smsclient.fragments.adapters.ConnectionDetailsItemAdapter
import hu.drareto.smsclient.fragments.decorators.DividerItemDecoration
import hu.drareto.smsclient.service.pojo.AllowSmsWhileRoamingChangeRequest
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.service.pojo.IncomingSmsForwardingChangeRequest
import hu.drareto.smsclient.service.pojo.SimSlotIndex
import hu.drareto.smsclient.viewmodels.MainActivityViewModel
import hu.drareto.smsclient.viewmodels.ServiceState
import hu.drareto.smsclient.viewmodels.ServiceStateChangeRequest

class WelcomeFragment : Fragment(R.layout.fragment_welcome) {
    private lateinit var binding: FragmentWelcomeBinding

    /**
     * Scoped to the host activity, so this fragment shares state with the activity and any other
     * fragment that uses the same view model.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()

    private lateinit var listAdapter: ConnectionDetailsItemAdapter

    private lateinit var serviceStatus: TextView
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var setAsDefaultSmsHandlerButton: Button
    private lateinit var restoreDefaultSmsHandlerTextView: TextView


    /**
     * Each callback wraps the row's SIM slot index, and any flag, into a request object for the
     * view model; the fragment changes no UI here and waits for the list observer to show the
     * result.
     */
    private val connectionDetailsItemOnClickListener =
        object : ConnectionDetailsItemAdapter.OnItemClickListener {
            override fun incomingSmsForwardingEnabled(simSlotIndex: Int, isEnabled: Boolean) {
                viewModel.requestIncomingSmsForwardingChange(
                    IncomingSmsForwardingChangeRequest(
                        simSlotIndex,
                        isEnabled
                    )
                )
            }

            override fun allowSmsWhileRoaming(simSlotIndex: Int, isEnabled: Boolean) {
                viewModel.requestAllowSmsWhileRoamingChange(
                    AllowSmsWhileRoamingChangeRequest(
                        simSlotIndex,
                        isEnabled
                    )
                )
            }

            override fun scanQrCode(item: ConnectionItemDetails) {
                viewModel.requestScanQRCode(item)
            }

            override fun clearQrCode(simSlotIndex: Int) {
                viewModel.requestClearQRCode(SimSlotIndex(simSlotIndex))
            }

            override fun reconnectOnLinkClick(simSlotIndex: Int) {
                viewModel.requestReconnectOnLinkClick(SimSlotIndex(simSlotIndex))
            }
        }

    private val startServiceOnClickListener = View.OnClickListener {
        // Showing the status text and disabling the button before sending the request stops
        // repeated taps from sending a second START; serviceStateObserver is the only code that
        // enables the button again.
        serviceStatus.text = getServiceStatus("starting")
        startButton.isEnabled = false

        viewModel.requestServiceStateChange(ServiceStateChangeRequest.START)
    }

    private val stopServiceOnClickListener = View.OnClickListener {
        serviceStatus.text = getServiceStatus("stopping")
        stopButton.isEnabled = false

        viewModel.requestServiceStateChange(ServiceStateChangeRequest.STOP)
    }

    private val setAsDefaultSmsHandlerOnClickListener = View.OnClickListener {
        viewModel.requestSetAsDefaultSmsHandler()
    }

    private val restoreDefaultSmsHandlerOnClickListener = View.OnClickListener {
        // The URL comes from a string resource and opens in whatever app handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.restore_default_sms_handler_url))))
    }


    private val connectionDetailsListObserver = Observer<List<ConnectionItemDetails>> {
        listAdapter.submitList(it)
        // Makes the RecyclerView rebind every row after the new list is submitted.
        listAdapter.notifyDataSetChanged()
    }

    private val serviceStateObserver = Observer<ServiceState> {
        when (it) {
            ServiceState.STARTED -> {
                serviceStatus.text = getServiceStatus("running")

                startButton.isEnabled = false
                stopButton.isEnabled = true
            }
            ServiceState.STOPPED -> {
                serviceStatus.text = getServiceStatus("stopped")

                startButton.isEnabled = true
                stopButton.isEnabled = false
            }
            else -> {
                startButton.isEnabled = false
                stopButton.isEnabled = false
            }
        }
    }

    private val isDefaultSmsHandlerObserver = Observer<Boolean> {
        // The button is enabled only while the app is not the default SMS handler.
        setAsDefaultSmsHandlerButton.isEnabled = !it
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment attaches the returned root itself. This
        // override supplies the view in place of the layout id passed to the constructor.
        binding = FragmentWelcomeBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listAdapter = ConnectionDetailsItemAdapter(connectionDetailsItemOnClickListener)
        binding.connectionDetailsItemList.adapter = listAdapter

        // These observers are registered before serviceStatus and the buttons are assigned. This
        // works because LiveData delivers values only once the view lifecycle reaches STARTED,
        // which is after onViewCreated returns.
        viewModel.connectionDetailsList.observe(viewLifecycleOwner, connectionDetailsListObserver)
        viewModel.serviceState.observe(viewLifecycleOwner, serviceStateObserver)
        viewModel.isDefaultSmsHandler.observe(viewLifecycleOwner, isDefaultSmsHandlerObserver)

        updateTitle(view.findViewById(R.id.app_title))

        // Draws R.drawable.divider between the vertically stacked connection rows.
        val itemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL, false)
        itemDecoration.setDrawable(resources.getDrawable(R.drawable.divider, null))
        view.findViewById<RecyclerView>(R.id.connection_details_item_list).addItemDecoration(itemDecoration)

        serviceStatus = view.findViewById(R.id.service_status)
        startButton = view.findViewById(R.id.service_start)
        stopButton = view.findViewById(R.id.service_stop)
        setAsDefaultSmsHandlerButton = view.findViewById(R.id.set_as_default_sms_handler)
        restoreDefaultSmsHandlerTextView = view.findViewById(R.id.restore_default_sms_handler)

        startButton.setOnClickListener(startServiceOnClickListener)
        stopButton.setOnClickListener(stopServiceOnClickListener)
        setAsDefaultSmsHandlerButton.setOnClickListener(setAsDefaultSmsHandlerOnClickListener)
        restoreDefaultSmsHandlerTextView.setOnClickListener(restoreDefaultSmsHandlerOnClickListener)
    }

    /**
     * Treats the title's layout text as a template and replaces each literal "$versionName" with
     * the installed package's versionName. For example, "App $versionName" becomes "App " followed
     * by that version. It returns without change when the fragment has no context.
     */
    private fun updateTitle(appTitle: TextView) {
        try {
            val context = context ?: return
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val appTitleFormat = appTitle.text

            appTitle.text =
                appTitleFormat.toString().replace("\\\$versionName".toRegex(), packageInfo.versionName)
        } catch (ignore: PackageManager.NameNotFoundException) {
            // Package not found to get the version name; This can be safely ignored
        }
    }

    companion object {
        /**
         * Takes no arguments and builds the same fragment as the constructor.
         */
        fun newInstance(): WelcomeFragment {
            return WelcomeFragment()
        }

        /**
         * Adds the "Status: " prefix, so "running" becomes "Status: running".
         */
        private fun getServiceStatus(status: String): String {
            return "Status: $status"
        }
    }
}
