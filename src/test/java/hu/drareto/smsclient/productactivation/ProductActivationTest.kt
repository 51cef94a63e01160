/*
 * Drives ProductActivationFragment in a bare AppCompatActivity the way a user would, and checks
 * both what LicenseManager reports and what the screen shows. The fragment shows child screens in
 * fragment_container_view. shown waits until the current child has a view with the wanted id.
 * errorText waits until the error view's text starts with "Activation failed". Online activation
 * is pointed at a local licence server through the product_activation shared preferences: one test
 * uses a Python stub, the other a raw socket that writes its answer by hand.
 */
package hu.drareto.smsclient.productactivation

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import hu.drareto.smsclient.R
import hu.drareto.smsclient.fragments.productactivation.ProductActivationFragment
import hu.drareto.smsclient.mcp.McpTestSupport.freePort
import hu.drareto.smsclient.mcp.McpTestSupport.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The product activation screen with LicenseManager, as a user goes through it. */
@RunWith(RobolectricTestRunner::class)
class ProductActivationTest {

    private fun openScreen(): ProductActivationFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ProductActivationFragment()
        // commitNow attaches the fragment synchronously, so its context and child screens are
        // available straight after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** The view of the child screen shown now, once it is of the given kind. */
    private fun ProductActivationFragment.shown(id: Int): View = waitFor("child screen") {
        val child: Fragment? = childFragmentManager.findFragmentById(R.id.fragment_container_view)
        // Null while there is no child, or while the child lacks a view with this id, which keeps
        // waitFor polling.
        child?.view?.findViewById<View>(id)
    }

    private fun ProductActivationFragment.errorText(): String = waitFor("error text") {
        // Texts not starting with "Activation failed" give null, so an earlier message on the same
        // view is waited past.
        shown(R.id.license_error_view).let { (it as TextView).text.toString().takeIf { text -> text.startsWith("Activation failed") } }
    }

    @Test
    fun withoutActivation_licenseIsTrialWithoutQuotaOrLimits() {
        val fragment = openScreen()
        val licenseInfo = LicenseManager.getLicenseInfo(fragment.requireContext())

        assertEquals(LicenseStateType.TRIAL, licenseInfo.state)
        assertFalse(licenseInfo.isActivatedAndNotExpired())
        // An unactivated licence reports -1 for unrestrictedSmsLimit and has no limitations.
        assertEquals(-1, licenseInfo.unrestrictedSmsLimit)
        assertNull(licenseInfo.limitations)
        assertTrue((fragment.shown(R.id.license_info_view) as TextView).text.contains("TRIAL"))
        assertEquals(
            "The remaining number of SMS messages that can be sent without restrictions can only be determined after the MCP service is started.",
            (fragment.shown(R.id.license_error_view) as TextView).text.toString()
        )
    }

    @Test
    fun onlineActivation_refusedByLicenseServer() {
        val port = freePort()
        val licenseServer = ProcessBuilder("python3", "stubs/license_server.py", port.toString()).start()
        try {
            // Blocks until the stub writes its first line of output, so the screen is opened only
            // after that.
            licenseServer.inputStream.bufferedReader().readLine()
            val fragment = openScreen()
            // The server URL is committed synchronously before the click, so the activation
            // request goes to the local port.
            fragment.requireContext().getSharedPreferences("product_activation", 0).edit()
                .putString("license_server_url", "http://127.0.0.1:$port").commit()

            (fragment.shown(R.id.license_code_edit_text) as TextView).text = "SERIAL-1"
            fragment.shown(R.id.activate_online_item).performClick()

            assertEquals("Activation failed: The serial number is not valid.", fragment.errorText())
        } finally {
            // destroy runs in finally, so the stub process ends even when an assertion fails.
            licenseServer.destroy()
        }
    }

    @Test
    fun onlineActivation_answeredWhileInBackground() {
        // Backlog 1 and a 15 s soTimeout make accept throw instead of hanging if no request
        // arrives.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 15_000 }.use { licenseServer ->
            val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
            val fragment = ProductActivationFragment()
            controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            fragment.requireContext().getSharedPreferences("product_activation", 0).edit()
                .putString("license_server_url", "http://127.0.0.1:${licenseServer.localPort}").commit()
            (fragment.shown(R.id.license_code_edit_text) as TextView).text = "SERIAL-1"
            fragment.shown(R.id.activate_online_item).performClick()

            // The user leaves the app before the licence server answers.
            controller.pause().stop().saveInstanceState(Bundle())
            licenseServer.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // Header lines are read up to the blank line, and Content-Length is found
                // case-insensitively: "content-length: 42" gives 42, and a missing header gives 0.
                val length = generateSequence { request.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                    .firstNotNullOfOrNull { Regex("(?i)content-length: *(\\d+)").matchEntire(it)?.groupValues?.get(1)?.toInt() } ?: 0
                // The body is read in full so that the whole request is consumed before the reply
                // is written.
                request.read(CharArray(length))
                val body = "Unknown serial number."
                // Content-Length uses the character count, which equals the byte count for this
                // ASCII body; Connection: close ends the exchange.
                socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body".toByteArray())
            }

            // The server's plain-text body becomes the tail of the error shown on screen.
            assertEquals("Activation failed: Unknown serial number.", fragment.errorText())
        }
    }

    @Test
    fun manualActivation_refusesTheCode() {
        val fragment = openScreen()
        (fragment.shown(R.id.license_code_edit_text) as TextView).text = "SERIAL-1"
        // The same item is clicked twice: the first click moves to the screen showing the serial
        // number, and the second submits the activation code.
        fragment.shown(R.id.activate_manually_item).performClick()

        assertEquals("SERIAL-1", (fragment.shown(R.id.serial_number_text_view) as TextView).text.toString())
        (fragment.shown(R.id.activation_code_edit_text) as TextView).text = "CODE-1"
        fragment.shown(R.id.activate_manually_item).performClick()

        assertEquals("Activation failed: The activation code is not valid.", fragment.errorText())
    }
}
