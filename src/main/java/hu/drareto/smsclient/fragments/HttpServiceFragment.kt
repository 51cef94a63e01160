/*
 * Screen for the HTTP service that shows whether it is running, its endpoint URL and its stored
 * credentials, and lets the user start or stop it, open the web GUI, copy values and move to the
 * config and webhook screens. Service state and URL come from the activity-scoped view model
 * through LiveData observers bound to the view lifecycle. The switch listener sends start and stop
 * requests back to the same view model. Credentials are read from the config repository on every
 * resume, and the view binding is valid only between onCreateView and onDestroyView.
 */
package hu.drareto.smsclient.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import hu.drareto.smsclient.R
import hu.drareto.smsclient.databinding.FragmentHttpServiceBinding
import hu.drareto.smsclient.service.http.config.HttpServerConfigRepository
import hu.drareto.smsclient.utils.NetworkUtils
import hu.drareto.smsclient.viewmodels.MainActivityViewModel
import hu.drareto.smsclient.viewmodels.ServiceState
import hu.drareto.smsclient.viewmodels.ServiceStateChangeRequest

class HttpServiceFragment : Fragment() {

    private var _binding: FragmentHttpServiceBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, which is why observers use
     * viewLifecycleOwner and stop before the binding is cleared.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so this fragment sees the same state instance as the activity
     * and its other fragments.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHttpServiceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupLayout()
        updateTitle()
        setupObservers()
        setupListeners()
    }

    override fun onResume() {
        super.onResume()
        updateCredentials()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupLayout() {
        // Captured once so every inset pass adds the bar height to the original value: with 16 px
        // initial padding and a 24 px bar the top stays 40 px instead of growing to 64 px on a
        // second pass.
        val initialPaddingTop = binding.serviceLayout.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(binding.serviceLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                initialPaddingTop + systemBars.top,
                view.paddingRight,
                view.paddingBottom
            )
            // Insets are returned unconsumed so child views can still apply them.
            insets
        }
    }

    private fun setupObservers() {
        viewModel.serviceStateHttp.observe(viewLifecycleOwner, serviceStateObserver)
        viewModel.httpEndpointUrl.observe(viewLifecycleOwner, httpEndpointUrlObserver)
    }

    private fun setupListeners() {
        // Setting isChecked from the state observer also fires this listener whenever the value
        // actually changes, which sends a request matching the new state.
        binding.serviceRunningSwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.serviceRunningSwitch.isEnabled = false
            binding.serviceStatus.text = if (isChecked) "Starting" else "Stopping"
            viewModel.requestServiceStateChangeHttp(
                if (isChecked) ServiceStateChangeRequest.START else ServiceStateChangeRequest.STOP
            )
        }

        binding.openWebGuiItem.setOnClickListener { ensureHttpServiceRunningAndOpenWebGui() }

        binding.httpServiceConfigItem.setOnClickListener {
            findNavController().navigate(R.id.action_http_service_to_http_service_config)
        }

        binding.webhookItem.setOnClickListener {
            findNavController().navigate(R.id.action_http_service_to_webhook)
        }

        binding.copyUrlButton.setOnClickListener {
            copyToClipboard("URL", binding.webGuiUrl.text?.toString().orEmpty())
        }

        binding.copyUserButton.setOnClickListener {
            copyToClipboard("Username", binding.httpUserValue.text?.toString().orEmpty())
        }

        binding.copyPasswordButton.setOnClickListener {
            copyToClipboard("Password", binding.httpPasswordValue.text?.toString().orEmpty())
        }

        binding.copyApiKeyButton.setOnClickListener {
            copyToClipboard("API Key", binding.httpApiKeyValue.text?.toString().orEmpty())
        }
    }

    private fun ensureHttpServiceRunningAndOpenWebGui() {
        // Only an explicit STOPPED triggers a start; a missing value or STARTED skips it, and the
        // browser is opened right away without waiting for the service to come up.
        if (viewModel.serviceStateHttp.value == ServiceState.STOPPED) {
            viewModel.requestServiceStateChangeHttp(ServiceStateChangeRequest.START)
        }

        openWebGui()
    }

    private fun openWebGui() {
        // Falls back to the address built from config when the view model has no URL yet.
        val url = viewModel.httpEndpointUrl.value ?: getDefaultEndpointUrl()
        try {
            // If no app can handle the URL, the exception is dropped and nothing is shown.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        // "—" is the placeholder shown for unset values
        if (text.isBlank() || text == "—") {
            Toast.makeText(requireContext(), "Nothing to copy", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(requireContext(), "$label copied", Toast.LENGTH_SHORT).show()
    }

    private fun updateTitle() {
        try {
            // Returns early when the fragment is detached, leaving the title unchanged.
            val context = context ?: return
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            // With no version name the title keeps its literal placeholder.
            if (versionName != null) {
                // Replaces the literal "$versionName" placeholder in the title text
                binding.appTitle.text =
                    binding.appTitle.text.replace(Regex("\\\$versionName"), versionName)
            }
        } catch (_: PackageManager.NameNotFoundException) {
        }
    }

    private fun updateCredentials() {
        val context = context ?: return
        // A fresh repository on each resume, so values saved while this screen was hidden appear
        // on return.
        val repo = HttpServerConfigRepository(context.applicationContext)
        val config = repo.load()

        // Blank values become the placeholder, which copyToClipboard then refuses to copy.
        binding.httpUserValue.text = config.basicAuthUsername.ifBlank { "—" }
        binding.httpPasswordValue.text = config.basicAuthPassword.ifBlank { "—" }
        binding.httpApiKeyValue.text = config.apiKey.ifBlank { "—" }
    }

    private val serviceStateObserver = Observer<ServiceState> { state ->
        when (state) {
            ServiceState.STARTED -> {
                // Marking the switch enabled after setting isChecked undoes the disabling done by
                // the listener if this assignment triggered it.
                binding.serviceRunningSwitch.isChecked = true
                binding.serviceRunningSwitch.isEnabled = true
                binding.serviceStatus.text = "Running"
            }

            ServiceState.STOPPED -> {
                binding.serviceRunningSwitch.isChecked = false
                binding.serviceRunningSwitch.isEnabled = true
                binding.serviceStatus.text = "Stopped"
            }
        }
    }

    private val httpEndpointUrlObserver = Observer<String?> { url ->
        binding.webGuiUrl.text = url ?: getDefaultEndpointUrl()
    }

    private fun getDefaultEndpointUrl(): String {
        // Without a context the placeholder is used, which the copy action treats as nothing to
        // copy.
        val context = context ?: return "—"
        val repo = HttpServerConfigRepository(context.applicationContext)
        val configuredPort = repo.load().port
        val localIp = NetworkUtils.getLocalIpv4Address(context) ?: "localhost"
        return "http://$localIp:$configuredPort"
    }
}
