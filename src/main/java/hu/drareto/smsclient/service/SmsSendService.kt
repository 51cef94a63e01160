/*
 * Started service that shows a long toast declining call-reply messaging, then stops itself and is
 * not restarted.
 */
package hu.drareto.smsclient.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast

class SmsSendService: Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "Responding to incoming call via message is not supported by SMS Client.", Toast.LENGTH_LONG).show()
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Returning null refuses binding, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
