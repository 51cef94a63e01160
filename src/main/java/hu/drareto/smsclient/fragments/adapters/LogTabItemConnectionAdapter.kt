/*
 * Feeds ViewPager2 one LogTabItemFragment per log source, and the callback supplies the list of
 * sources.
 */
package hu.drareto.smsclient.fragments.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import hu.drareto.smsclient.fragments.LogTabItemFragment

class LogTabItemConnectionAdapter(
    fragment: Fragment,
    private val callbackGetLogSources: () -> List<String>
) :
    FragmentStateAdapter(fragment) {

    /**
     * The callback is called again on every query, so the page count follows the current list of
     * sources.
     */
    override fun getItemCount(): Int = callbackGetLogSources().size

    override fun createFragment(position: Int): Fragment {
        val sources = callbackGetLogSources()
        // If the list has shrunk since the count was read, an out-of-range position gets a
        // fragment with an empty source instead of throwing.
        val source = if (sources.size > position) sources[position] else ""
        return LogTabItemFragment.newInstance(source)
    }
}
