/*
 * Checks under Robolectric that MainActivity's bottom navigation swaps the fragment in its
 * container: the log page shows LogNotAvailableFragment, the about page AboutFragment with the
 * version text.
 */
package hu.drareto.smsclient

import com.google.android.material.bottomnavigation.BottomNavigationView
import hu.drareto.smsclient.fragments.AboutFragment
import hu.drareto.smsclient.fragments.LogNotAvailableFragment
import hu.drareto.smsclient.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun bottomNavigationOpensLogAndAboutPages() {
        // A two-SIM device with the manifest's permissions granted is set up before the activity
        // is built.
        AndroidHost.setUp(2)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)

        navigation.selectedItemId = R.id.page_log
        // Fragment transactions run on the main looper, so it is idled before the container is
        // checked.
        AndroidHost.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) is LogNotAvailableFragment)

        navigation.selectedItemId = R.id.page_about
        AndroidHost.idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) is AboutFragment)
        assertEquals("SMS Client 2.7", activity.findViewById<TextView>(R.id.about_text).text.toString())
    }
}
