package hu.drareto.smsclient.ui

import android.app.NotificationManager
import android.content.ContentUris
import android.graphics.Color
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.fragments.LogFragment
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogPageTest {

    private fun startServiceAndOpenLog(): MainActivity {
        AndroidHost.setUp(2)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.service_start).performClick()
        assertTrue(AndroidHost.waitFor { activity.findViewById<TextView>(R.id.service_status).text == "Status: running" })
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.page_log
        AndroidHost.idle()
        return activity
    }

    private fun notificationTexts() = shadowOf(AndroidHost.app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.text") }

    @Test
    fun boundLogPageShowsOneTabPerSimAndFollowsEntries() {
        val activity = startServiceAndOpenLog()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerView) is LogFragment)
        val tabs = activity.findViewById<TabLayout>(R.id.log_tab)
        assertTrue(AndroidHost.waitFor { tabs.tabCount == 2 })
        assertEquals(listOf("SIM0", "SIM1"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val source = OzLogSource.getOrCreate("C[SIM0 SMS-Server]")
        OzLog.e(source, "Test entry on the log page.")
        val layout = activity.findViewById<LinearLayout>(R.id.log_layout)
        assertTrue(AndroidHost.waitFor(6000) {
            (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
                .any { it.text.endsWith("Test entry on the log page.") && it.currentTextColor == Color.RED }
        })
    }

    @Test
    fun fileCacheKeepsTwoHundredEntries() {
        startServiceAndOpenLog()
        val source = OzLogSource.getOrCreate("C[SIM0 SMS-Server]")
        repeat(205) { OzLog.i(source, "Cache entry $it") }
        val consumer = OzSystemLogger.getFileConsumer(source)!!
        assertTrue(AndroidHost.waitFor { consumer.createLogCopy(AndroidHost.app).readLines().count { it.contains("Cache entry ") } == 205 })
        assertEquals(200, runBlocking { OzSystemLogger.getFileConsumerCache(source) }.size)
    }

    @Test
    fun downloadSavesTheLogAndNotifies() {
        val activity = startServiceAndOpenLog()
        val tabs = activity.findViewById<TabLayout>(R.id.log_tab)
        assertTrue(AndroidHost.waitFor { tabs.tabCount == 2 })
        activity.findViewById<TextView>(R.id.download_log).performClick()
        assertTrue(notificationTexts().toString(), AndroidHost.waitFor { notificationTexts().contains("File saved.") })
    }

    @Test
    fun failedDownloadLeavesNoLogCopyBehind() {
        val activity = startServiceAndOpenLog()
        val tabs = activity.findViewById<TabLayout>(R.id.log_tab)
        assertTrue(AndroidHost.waitFor { tabs.tabCount == 2 })
        // The page's Downloads item cannot be written, as on a full storage.
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1),
            object : OutputStream() { override fun write(b: Int) = throw IOException("No space left on device") })
        activity.findViewById<TextView>(R.id.download_log).performClick()
        assertTrue(notificationTexts().toString(), AndroidHost.waitFor(20000) { notificationTexts().contains("File save failed.") })
        assertEquals(listOf<String>(), activity.cacheDir.list()!!.filter { it.endsWith(".txt") })
    }

    @Test
    fun stoppingTheServiceRemovesTheTabs() {
        val activity = startServiceAndOpenLog()
        val tabs = activity.findViewById<TabLayout>(R.id.log_tab)
        assertTrue(AndroidHost.waitFor { tabs.tabCount == 2 })
        // Stopping the service disposes the connections; the last log source list names none.
        AndroidHost.app.stopService(android.content.Intent(AndroidHost.app, SmsServerService::class.java))
        assertTrue(AndroidHost.waitFor { tabs.tabCount == 0 })
    }
}
