/*
 * Inflates the placeholder layout for the log page and keeps no binding, since the view has no
 * behaviour after inflation; newInstance builds it with no arguments.
 */
package hu.drareto.smsclient.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.databinding.FragmentLogNotavailableBinding

/**
 * Shown on the log page while the service is not running.
 */
class LogNotAvailableFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentLogNotavailableBinding.inflate(inflater, container, false).root
    }

    companion object {
        fun newInstance() = LogNotAvailableFragment()
    }
}
