/*
 * Fills the manual activation screen with the serial number from its arguments and the device's
 * system ID from LicenseManager. One row opens the license server URL with an ACTION_VIEW intent;
 * the other reads the trimmed activation code and passes it, with the serial number, to the parent
 * fragment's Listener, doing nothing when the parent does not implement it. The binding is held
 * only between onCreateView and onDestroyView.
 */
package hu.drareto.smsclient.fragments.productactivation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.databinding.FragmentProductActivationManualBinding
import hu.drareto.smsclient.productactivation.LicenseManager

/**
 * Offline activation: shows the serial number and system ID to enter on the product activation
 * server, and hands the activation code got there to the parent fragment, which implements
 * Listener.
 */
class ProductActivationManualFragment : Fragment() {

    interface Listener {
        fun onManualActivateClicked(serialNumber: String, activationCode: String)
    }

    private var _binding: FragmentProductActivationManualBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProductActivationManualBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument becomes an empty string, and this same value is later sent with the
        // code, so the shown and the sent serial number match.
        val serialNumber = requireArguments().getString(ARG_SERIAL_NUMBER).orEmpty()
        binding.serialNumberTextView.text = serialNumber
        binding.systemIdTextView.text = LicenseManager.getSystemId(requireContext())

        binding.openProductActivationServerItem.setOnClickListener {
            // The URL is read from preferences, or the default, on each click, so a changed
            // setting applies without reopening the screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseManager.getLicenseServerUrl(requireContext()))))
        }
        binding.activateManuallyItem.setOnClickListener {
            // Blank input is passed on as an empty string, not null; judging it is left to the
            // parent.
            val activationCode = binding.activationCodeEditText.text?.toString()?.trim().orEmpty()
            (parentFragment as? Listener)?.onManualActivateClicked(serialNumber, activationCode)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        private const val ARG_SERIAL_NUMBER = "serial_number"

        fun newInstance(serialNumber: String): ProductActivationManualFragment {
            return ProductActivationManualFragment().apply {
                arguments = Bundle().apply { putString(ARG_SERIAL_NUMBER, serialNumber) }
            }
        }
    }
}
