package hu.drareto.smsclient

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * This activity only exists for compatibility and it shouldn't be opened.
 *
 * It doesn't actually do anything but inform the user that this app does not support
 * delivering messages requested by other apps, then it finishes.
 */
class SmsActivity : AppCompatActivity() {

    /**
     * Runs on every start, so however this screen is reached it shows the message and closes right
     * away.
     */
    override fun onStart() {
        super.onStart()
        // Inform the user of the fact that this app does not support
        // delivering messages requested by other apps
        Toast.makeText(
            this,
            "SMS Client does not support message delivering requested by another app.",
            Toast.LENGTH_LONG
        )
            .show()
        // The toast stays on screen after finish(), so closing at once still leaves the message
        // visible.
        finish()
    }
}
