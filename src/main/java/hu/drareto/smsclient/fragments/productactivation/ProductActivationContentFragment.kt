/*
 * Builds the activation screen from two arguments set by newInstance: a serialized LicenseInfo and
 * an optional error text. The info view lists the license state, then the serial number and end
 * date only when they are set, and the error line is hidden when no error text was passed. Both
 * activation rows read the trimmed serial number from the edit text and call the parent fragment's
 * Listener with the matching mode; if the parent does not implement Listener, the clicks do
 * nothing. The binding lives only between onCreateView and onDestroyView.
 */
package hu.drareto.smsclient.fragments.productactivation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.databinding.FragmentProductActivationContentBinding
import hu.drareto.smsclient.productactivation.LicenseInfo

/**
 * Shows the license and its error text, and hands the serial number to the parent fragment,
 * which implements Listener.
 */
class ProductActivationContentFragment : Fragment() {

    interface Listener {
        fun onActivateClicked(mode: ActivationMode, serialNumber: String)
    }

    enum class ActivationMode {
        INTERNET,
        MANUAL
    }

    private var _binding: FragmentProductActivationContentBinding? = null
    /**
     * Throws if read before onCreateView sets _binding or after onDestroyView clears it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProductActivationContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when no arguments bundle was set, so the fragment must be made
        // through newInstance.
        val licenseInfo = requireArguments().getSerializable(ARG_LICENSE_INFO) as LicenseInfo
        val errorText = requireArguments().getString(ARG_ERROR_TEXT)

        binding.licenseInfoView.text = buildString {
            append("License: ${licenseInfo.state}")
            licenseInfo.serialNumber?.let { append("\nSerial number: $it") }
            licenseInfo.validUntil?.let { append("\nValid until: $it") }
        }
        binding.licenseErrorView.text = errorText
        binding.licenseErrorView.visibility = if (errorText == null) View.GONE else View.VISIBLE

        binding.activateOnlineItem.setOnClickListener {
            (parentFragment as? Listener)?.onActivateClicked(ActivationMode.INTERNET, getSerialNumber())
        }
        binding.activateManuallyItem.setOnClickListener {
            (parentFragment as? Listener)?.onActivateClicked(ActivationMode.MANUAL, getSerialNumber())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun getSerialNumber(): String {
        // A blank field gives an empty string rather than null, and surrounding spaces are cut, so
        // "  AB12 " is passed on as "AB12".
        return binding.licenseCodeEditText.text?.toString()?.trim().orEmpty()
    }

    companion object {
        private const val ARG_LICENSE_INFO = "license_info"
        private const val ARG_ERROR_TEXT = "error_text"

        fun newInstance(licenseInfo: LicenseInfo, errorText: String?): ProductActivationContentFragment {
            return ProductActivationContentFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_LICENSE_INFO, licenseInfo)
                    putString(ARG_ERROR_TEXT, errorText)
                }
            }
        }
    }
}
