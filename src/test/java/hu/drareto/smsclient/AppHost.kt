package hu.drareto.smsclient

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import hu.drareto.smsclient.host.AndroidHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command: MainActivity from the launcher entry, its welcome page printed. With
 * -Dhost.live=true the app stays live until stopped; -Dhost.services=SmsServerService,... starts
 * services by intent as the system would; -Dhost.qr=TEXT answers the first row's QR scan with TEXT. In live
 * mode each SMS the app sends is submitted and delivered by the host's radio.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        AndroidHost.setUp(2)
        val app = AndroidHost.app
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        AndroidHost.idle()

        val texts = texts(activity.window.decorView)
        println(texts.joinToString("\n"))
        assertTrue(texts.contains("SMS Client 2.7"))
        assertTrue(texts.contains("Status: stopped"))
        assertTrue(activity.findViewById<Button>(R.id.service_start).isEnabled)

        System.getProperty("host.services")?.split(',')?.filter { it.isNotBlank() }?.forEach { name ->
            val cls = listOf("service", "service.mcp", "service.http")
                .firstNotNullOf { runCatching { Class.forName("hu.drareto.smsclient.$it.$name") }.getOrNull() }
            app.startService(Intent(app, cls))
        }
        // -Dhost.qr=TEXT: the QR scanner's result for the first row's "Scan QR code" (switches it to client mode).
        System.getProperty("host.qr")?.let { qr ->
            AndroidHost.waitFor { activity.findViewById<View>(R.id.clickLabelQR) != null }
            activity.findViewById<View>(R.id.clickLabelQR).performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(MainActivity.EXTRA_SCAN_RESULT, qr))
        }
        if (System.getProperty("host.live") != "true")
            return

        var shown = texts
        while (true) {
            AndroidHost.idle()
            // The radio and the network of the host: each SMS the app sends is submitted and delivered.
            (0 until 2).forEach { slot -> AndroidHost.takeSms(slot)?.run { println("radio: SIM$slot sends to $to: $parts"); submitted(); AndroidHost.waitFor(1000) { false }; delivered() } }
            val now = texts(activity.window.decorView)
            if (now != shown) {
                println("----\n" + now.joinToString("\n"))
                shown = now
            }
            Thread.sleep(100)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
