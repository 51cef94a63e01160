/*
 * Base class for manifest receivers whose data goes either to the running SmsServerService or to
 * the subclass's database store. peekService only returns a binder for a service already bound,
 * and it never starts one. When there is no binder, or the send throws RemoteException,
 * saveToDatabase is called instead.
 */
package hu.drareto.smsclient.receiver.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import hu.drareto.smsclient.service.SmsServerService
import java.io.Serializable

abstract class StaticBroadcastReceiver(private val name: String): BroadcastReceiver() {

    companion object {
        /**
         * These keys are the ones BroadcastReceiverManager reads back, so both sides must keep
         * them in step.
         */
        const val ARG_NAME = "name"
        const val ARG_DATA = "data"
    }

    protected fun sendToSubscribers(context: Context, intent: Intent, data: Serializable) {
        val serviceIntent = Intent(context, SmsServerService::class.java)
        val ibinder = peekService(context, serviceIntent)
        if (ibinder == null) {
            saveToDatabase(context, intent, data)
            return
        }

        val bundle = Bundle().apply {
            putString(ARG_NAME, name)
            putSerializable(ARG_DATA, data)
        }

        // The message carries no replyTo, so the send is one-way, and a successful send does not
        // save anything to the database.
        val msg = Message.obtain(null, SmsServerService.MSG_DATA_BROADCAST_RECEIVER)
        msg.data = bundle

        val messenger = Messenger(ibinder)
        try {
            messenger.send(msg)
        } catch (ex: RemoteException) {
            saveToDatabase(context, intent, data)
        }
    }
    /**
     * Called with the original intent and the same data whenever live delivery is not possible.
     */
    abstract fun saveToDatabase(context: Context, intent: Intent, data: Any)
}
