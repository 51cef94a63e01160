/*
 * Inflates the loading layout and returns its root; it has no binding field, arguments or
 * callbacks, so it shows the layout as is while the parent waits.
 */
package hu.drareto.smsclient.fragments.productactivation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.databinding.FragmentLoadingBinding

/**
 * Shown while the license is read or an activation runs.
 */
class LoadingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentLoadingBinding.inflate(inflater, container, false).root
    }
}
