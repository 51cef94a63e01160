package hu.drareto.smsclient.ui

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Telephony
import android.telephony.SubscriptionManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import hu.drareto.smsclient.MainActivity
import hu.drareto.smsclient.R
import hu.drareto.smsclient.SmsActivity
import hu.drareto.smsclient.host.AndroidHost
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedBroadcastReceiver
import hu.drareto.smsclient.service.SmsSendService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {

    @Test
    fun becomeDefaultSmsAppThenReceiverFollowsTheRole() {
        AndroidHost.setUp(1)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<TextView>(R.id.set_as_default_sms_handler).performClick()
        AndroidHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AndroidHost.idle()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        val receiver = ComponentName(activity, SmsReceivedBroadcastReceiver::class.java)
        shadowOf(activity.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        controller.pause().resume()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.packageManager.getComponentEnabledSetting(receiver))
        assertTrue(!activity.findViewById<TextView>(R.id.set_as_default_sms_handler).isEnabled)

        shadowOf(activity.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_SMS)
        controller.pause().resume()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, activity.packageManager.getComponentEnabledSetting(receiver))
    }

    @Test
    fun restoreDefaultSmsAppLinkOpensItsUrl() {
        AndroidHost.setUp(1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.restore_default_sms_handler).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.restore_default_sms_handler_url), intent.dataString)
    }

    @Test
    fun composeRequestFromAnotherAppIsDeclined() {
        val activity = Robolectric.buildActivity(SmsActivity::class.java, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+36301234567"))).setup().get()
        assertEquals("SMS Client does not support message delivering requested by another app.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun respondViaMessageIsDeclined() {
        AndroidHost.setUp(1)
        AndroidHost.app.startService(Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:+36301234567"))
            .setClass(AndroidHost.app, SmsSendService::class.java))
        AndroidHost.idle()
        assertEquals("Responding to incoming call via message is not supported by SMS Client.", ShadowToast.getTextOfLatestToast())
        assertNull(AndroidHost.service(SmsSendService::class.java))
    }

    @Test
    fun mmsIsDropped() {
        AndroidHost.setUp(2)
        AndroidHost.app.sendBroadcast(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 1))
        AndroidHost.idle()
        assertTrue(ShadowLog.getLogsForTag("OZ_BR[WapPushDeliver]").any {
            it.msg == "MMS message received on SIM1. It is dropped because MMS messaging is not supported."
        })
    }
}
