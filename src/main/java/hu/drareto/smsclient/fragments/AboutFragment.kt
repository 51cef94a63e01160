/*
 * Fills the about screen's only text view with the app name followed by the installed package's
 * version name when the view is created.
 */
package hu.drareto.smsclient.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.R

/**
 * The app's name and version.
 */
class AboutFragment : Fragment(R.layout.fragment_about) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Flags 0 asks for no extra package details, and versionName is part of the basic info.
        val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
        view.findViewById<TextView>(R.id.about_text).text = "${getString(R.string.app_name)} ${packageInfo.versionName}"
    }

    companion object {
        fun newInstance() = AboutFragment()
    }
}
