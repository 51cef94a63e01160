/*
 * Hosts a tab layout over a view pager whose pages come from LogTabItemConnectionAdapter, with the
 * tab list fed by the view model's log source names. The adapter and the tab mediator both read
 * the shared logSourceNames field, so replacing that list and notifying the adapter refreshes
 * pages and tab titles together. The logging service is asked to start when the view is created
 * and to stop when it is destroyed, so logging runs only while this page is shown.
 */
package hu.drareto.smsclient.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.tabs.TabLayoutMediator
import hu.drareto.smsclient.databinding.FragmentLogContentSmsBinding
import hu.drareto.smsclient.fragments.adapters.LogTabItemConnectionAdapter
import hu.drareto.smsclient.viewmodels.MainActivityViewModel
import hu.drareto.smsclient.viewmodels.ServiceStateChangeRequest

/**
 * One tab per log source of the running service; the names come from the service (MSG_LOG_SOURCE_NAMES).
 */
class LogFragment : Fragment() {
    private lateinit var binding: FragmentLogContentSmsBinding

    private val viewModel: MainActivityViewModel by activityViewModels()

    private var logSourceNames = listOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentLogContentSmsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambda reads the field on each call, so the adapter sees the list assigned later by
        // the observer, not the empty list present now.
        val adapter = LogTabItemConnectionAdapter(this) { logSourceNames }
        binding.viewPager.adapter = adapter
        TabLayoutMediator(binding.logTab, binding.viewPager) { tab, position ->
            tab.text = getTabText(logSourceNames[position])
        }.attach()

        viewModel.logSourceNames.observe(viewLifecycleOwner) {
            logSourceNames = it
            // The mediator observes the adapter by default, so this notification also rebuilds the
            // tabs with their new titles.
            adapter.notifyDataSetChanged()
        }
        viewModel.requestLoggingServiceStateChange(ServiceStateChangeRequest.START)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.requestLoggingServiceStateChange(ServiceStateChangeRequest.STOP)
    }

    companion object {
        fun newInstance() = LogFragment()

        /**
         * "C[SIM0 SMS-Client]" gives "SIM0", the name of the source's log file.
         */
        fun getTabText(logSourceName: String): String {
            return Regex("SIM[0-9]+").find(logSourceName)?.value ?: logSourceName
        }
    }
}
