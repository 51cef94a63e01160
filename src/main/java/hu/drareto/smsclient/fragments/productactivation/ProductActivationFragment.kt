/*
 * Runs the product activation screen by swapping child fragments in one container: a loading view,
 * a license content view and a manual activation form. On first creation it shows loading, reads
 * the license info from LicenseManager, builds a status message and then shows the content view.
 * Activation requests from the child listeners follow the same loading-then-content path. On
 * success the host activity is asked to restart the MCP service. On failure the stored license
 * info is reloaded and shown with the exception message. The trial message uses send statistics
 * from the activity-scoped MainActivityViewModel.
 */
package hu.drareto.smsclient.fragments.productactivation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import hu.drareto.smsclient.MainActivityListener
import hu.drareto.smsclient.R
import hu.drareto.smsclient.databinding.FragmentProductActivationBinding
import hu.drareto.smsclient.productactivation.LicenseInfo
import hu.drareto.smsclient.productactivation.LicenseManager
import hu.drareto.smsclient.productactivation.LicenseStateType
import hu.drareto.smsclient.viewmodels.MainActivityViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductActivationFragment : Fragment(), ProductActivationContentFragment.Listener,
    ProductActivationManualFragment.Listener {

    private var _binding: FragmentProductActivationBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val mainActivityViewModel: MainActivityViewModel by activityViewModels()

    private var mainActivityListener: MainActivityListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves null when the host does not implement MainActivityListener, so
        // later restart calls made through ?. are simply skipped.
        mainActivityListener = context as? MainActivityListener
    }

    override fun onDetach() {
        mainActivityListener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProductActivationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupToolbar()

        // Runs only on a fresh creation; after recreation the child fragment manager restores
        // whichever child was showing, and loading again would replace it.
        if (savedInstanceState == null) {
            showLoading()

            // lifecycleScope is tied to the fragment, not its view, so the coroutine is cancelled
            // only when the fragment itself is destroyed.
            lifecycleScope.launch {
                val licenseInfo = LicenseManager.getLicenseInfo(requireContext().applicationContext)

                val errorText = buildLicenseInfoErrorText(licenseInfo)
                showContent(licenseInfo, errorText)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupToolbar() {
        // Configure up navigation
        binding.topAppBar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // Handle status bar insets
        val defaultMarginTop = (binding.topAppBar.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        ViewCompat.setOnApplyWindowInsetsListener(binding.topAppBar) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = defaultMarginTop + insets.top
            }
            windowInsets
        }
    }

    private fun buildLicenseInfoErrorText(licenseInfo: LicenseInfo): String? {
        return when(licenseInfo.state) {
            LicenseStateType.TRIAL -> {
                // Only the first endpoint's statistics are used; the result is null when the list
                // is null or empty.
                val statsInfo = mainActivityViewModel.mcpApiEndpointInfoList.value?.firstOrNull()
                if (statsInfo ==  null) {
                    return "The remaining number of SMS messages that can be sent without restrictions can only be determined after the MCP service is started."
                }

                // Sums successful sends across all subscription IDs. For example, with a limit of
                // 50 and counts of 20 and 15, the total is 35 and 15 messages remain; with counts
                // of 30 and 25, the result is -5, which selects the exceeded message.
                val sentMessagesLongSinceStart =
                    statsInfo.globalSendSmsStatsBySubId.values.fold(0) { acc, stats -> acc + stats.sentSuccessfullyCount }
                val unrestrictedSmsRemaining =
                    licenseInfo.unrestrictedSmsLimit - sentMessagesLongSinceStart

                if (unrestrictedSmsRemaining <= 0) {
                    "Trial limit exceeded.\nThe content of outgoing SMS messages may be randomly replaced with a trial message."
                } else {
                    "You can still send $unrestrictedSmsRemaining SMS messages without restrictions."
                }
            }

            // A null error text means the content view gets no warning for a valid, unexpired
            // license.
            LicenseStateType.ACTIVATED -> {
                if (licenseInfo.isActivatedAndNotExpired()) {
                    null
                } else {
                    "Your license has expired.\nThe content of outgoing SMS messages may be randomly replaced with a trial message."
                }
            }
        }
    }

    private fun showContent(licenseInfo: LicenseInfo, errorText: String? = null) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .replace(
                R.id.fragment_container_view,
                ProductActivationContentFragment.newInstance(licenseInfo, errorText)
            )
            // The result may arrive after the app went to the background and its state was saved.
            .commitAllowingStateLoss()
    }

    /**
     * Only this transaction is added to the back stack, so Back returns from the manual form to
     * the content view; loading and content replacements are not recorded.
     */
    fun showManual(serialNumber: String) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .replace(R.id.fragment_container_view, ProductActivationManualFragment.newInstance(serialNumber))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Uses plain commit, so calling it after the state has been saved throws, unlike showContent.
     */
    fun showLoading() {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .replace(R.id.fragment_container_view, LoadingFragment())
            .commit()
    }

    /**
     * INTERNET activation runs LicenseManager.activateOnline on the IO dispatcher, and runCatching
     * turns any exception into the failure branch. MANUAL activation only opens the form with the
     * given serial number.
     */
    override fun onActivateClicked(mode: ProductActivationContentFragment.ActivationMode, serialNumber: String) {
        when (mode) {
            ProductActivationContentFragment.ActivationMode.INTERNET -> {
                showLoading()
                lifecycleScope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            LicenseManager.activateOnline(requireContext().applicationContext, serialNumber)
                        }
                    }.onSuccess { licenseInfo ->
                        Toast.makeText(requireContext(), "Activation successful", Toast.LENGTH_SHORT).show()
                        // The status text is rebuilt from the returned license, so a trial result
                        // still reports its remaining send count.
                        showContent(licenseInfo, buildLicenseInfoErrorText(licenseInfo))
                        // Asks the host to restart the MCP service if it is bound; nothing happens
                        // when there is no listener.
                        mainActivityListener?.restartMcpServiceIfBound()

                    }.onFailure { exception ->
                        val licenseInfo = LicenseManager.getLicenseInfo(requireContext().applicationContext)
                        showContent(licenseInfo, "Activation failed: ${exception.message}")
                    }
                }
            }

            ProductActivationContentFragment.ActivationMode.MANUAL -> {
                showManual(serialNumber)
            }
        }
    }

    /**
     * Same flow as INTERNET activation, but passes the user-entered activation code to
     * LicenseManager.activateManual.
     */
    override fun onManualActivateClicked(serialNumber: String, activationCode: String) {
        showLoading()
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    LicenseManager.activateManual(requireContext().applicationContext, serialNumber, activationCode)
                }
            }.onSuccess { licenseInfo ->
                Toast.makeText(requireContext(), "Activation successful", Toast.LENGTH_SHORT).show()
                showContent(licenseInfo, buildLicenseInfoErrorText(licenseInfo))
                // Skipped when the host is not a MainActivityListener.
                mainActivityListener?.restartMcpServiceIfBound()

            }.onFailure { exception ->
                val licenseInfo = LicenseManager.getLicenseInfo(requireContext().applicationContext)
                // Replacing the container with content drops the manual form, and its back stack
                // entry stays recorded.
                showContent(licenseInfo, "Activation failed: ${exception.message}")
            }
        }
    }
}
