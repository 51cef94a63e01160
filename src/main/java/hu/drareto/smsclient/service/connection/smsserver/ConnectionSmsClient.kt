/*
 * Keeps one SIM card's client connection to an SMS server, running over a protocol stack whose top
 * layer is a transaction protocol. Connecting subscribes this object to the transaction layer's
 * login and redirect events and to the stack's transfer and connection events, then starts the
 * stack. Disconnecting cancels any reconnection job, stops the stack and removes those
 * subscriptions. Incoming submit PDUs go to the SMS manager, failed outgoing SMS PDUs are stored
 * and a resend is scheduled, and stack state changes are mirrored into connectionState. When the
 * stack drops while a connection is still desired and login has not failed, one reconnection job
 * retries three times back to back and then every 300 seconds.
 */
package hu.drareto.smsclient.service.connection.smsserver

import android.content.Context
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.DesiredConnectionState
import hu.drareto.smsclient.service.protocol.PduTransferEventArgs
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.ProtocolStack
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSms
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import hu.drareto.smsclient.service.protocol.tcpclient.ProtocolTcpClient
import hu.drareto.smsclient.service.protocol.transaction.ProtocolTransaction
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect
import hu.drareto.smsclient.utils.FileManager
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerFile
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerLogcat
import java.nio.file.Paths
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionSmsClient : ConnectionSms {

    companion object {

        /**
         * Seconds between reconnection attempts once the three back-to-back attempts have failed.
         * It also sets the length of the one-second countdown shown in the link text, so 300 shows
         * "Retry in 300 sec." down to "Retry in 1 sec.".
         */
        private const val DELAY_BETWEEN_RECONNECTION_IN_SEC = 300

    }

    /**
     * Set to true by a failed login attempt and to false by a successful one. While it is true,
     * protocolStackOnDisconnected schedules no reconnection.
     */
    var isLoginFailed = false
        private set

    /**
     * Holds at most one reconnection job. scheduleJobReconnection returns early while this job is
     * active, and cancelJobReconnection cancels it and clears the field.
     */
    private var reconnectionJob : Job? = null

    /**
     * Built once in the constructor on a TCP client layer to host and port. Every connect and
     * reconnect reuses this same stack.
     */
    private val stack : ProtocolStack

    override val logSource : OzLogSource

    constructor( context : Context, simCard : SimCard, host : String, port : Int, username : String, password : String, system : String,
                 connectionName : String, connectionId : String, sendingSmsWhileRoamingEnabled : Boolean ) :
            super ( context, simCard, host, port, username, password, system, connectionName, connectionId, sendingSmsWhileRoamingEnabled, "SMS-Client" ) {
        // The stack is created before the logger references below, which use its log source.
        this.stack = createProtocolStack( ProtocolTcpClient( host, port, this.namePrefix ), true )
        this.logSource = OzLogSource.getOrCreate("C[${ this.namePrefix }SMS-Client]")
        this.logSource.apply {
            // Log files go under an SMSServer folder of the app's log directory, named per SIM
            // slot; for example, slot 0 gives SIM0. The same source also writes to logcat.
            val path = Paths.get(FileManager.getInstance( context ).getLogDir(), "SMSServer")
            val absolutePath = path.toAbsolutePath().toString()
            val consumer = OzLogConsumerFile(absolutePath, "SIM${simCard.slotIndex}", 200)
            val logcat =OzLogConsumerLogcat("")
            OzSystemLogger.registerConsumer(this, consumer)
            OzSystemLogger.registerConsumer(this, logcat)
        }
        // Ties the stack's and the SMS manager's log sources to this connection's source. dispose
        // removes the stack's reference.
        OzSystemLogger.setReference(this.stack.logSource, this.logSource)
        OzSystemLogger.setReference(this.smsManager.logSource, this.logSource)
    }

    /**
     * This only starts the stack, so it reports Connecting. Connected is set later, by the
     * login-successful handler.
     */
    override suspend fun performConnect() : ConnectionState {
        super.performConnect()
        this.connectStack()
        return ConnectionState.Connecting
    }

    /**
     * The reconnection job is cancelled before the stack is stopped, so the job cannot reconnect
     * the stack while it is being shut down.
     */
    override suspend fun performDisconnect( reason : String ) {
        super.performDisconnect( reason )
        this.cancelJobReconnection( reason )
        this.disconnectStack( reason )
    }

    /**
     * Handlers are attached before connect, so events raised while connecting, such as
     * onConnecting, are received. The !! throws if the stack's top layer is not a
     * ProtocolTransaction.
     */
    private suspend fun connectStack() {
        this.transactionProtocol!!.apply {
            this@ConnectionSmsClient.wireUpEventsTransaction( this )
        }
        this.wireUpEventsProtocolStack( this.stack )
        this.stack.connect()
    }

    /**
     * The stack is disconnected while the handlers are still attached, so its disconnecting and
     * disconnected events can still update connectionState before the handlers are removed.
     */
    private suspend fun disconnectStack ( reason : String ) {
        this.stack.disconnect( reason )
        this.transactionProtocol!!.apply {
            this@ConnectionSmsClient.wireDownEventsTransaction( this )
        }
        this.wireDownEventsProtocolStack( this.stack )
    }

    /**
     * Returns null whenever the stack's top layer is not a ProtocolTransaction.
     */
    override val transactionProtocol : ProtocolTransaction? get() {
        return (this.stack.layerTop as? ProtocolTransaction)
    }

    /**
     * Handlers are added as bound method references. wireDownEventsTransaction removes the same
     * four references, so the two lists must be kept in step.
     */
    private fun wireUpEventsTransaction( transaction : ProtocolTransaction ) {
        transaction.onLoginSuccessful += this::transactionOnLoginSuccessful
        transaction.onLoginFailedAttempt += this::transactionOnLoginFailedAttempt
        transaction.onRedirect += this::transactionOnRedirect
        transaction.onDisconnected += this::transactionOnDisconnected
    }

    private fun wireDownEventsTransaction( transaction : ProtocolTransaction ) {
        transaction.onLoginSuccessful -= this::transactionOnLoginSuccessful
        transaction.onLoginFailedAttempt -= this::transactionOnLoginFailedAttempt
        transaction.onRedirect -= this::transactionOnRedirect
        transaction.onDisconnected -= this::transactionOnDisconnected
    }

    /**
     * Clears the login-failed flag so that later disconnects may reconnect again. Then, on this
     * connection's context, it marks the connection Connected and schedules sending of the PDUs
     * stored after earlier failures.
     */
    internal fun transactionOnLoginSuccessful( sender : Any, event : Any ) {
        this.isLoginFailed = false
        this.scheduleExecuteWithMyContext {
            val transaction = (sender as? ProtocolTransaction) ?: return@scheduleExecuteWithMyContext
            this.scheduleExecuteWithMyContext {
                this.connectionState = ConnectionState.Connected
            }
            this.scheduleJobSendStoredPduList()
        }
    }

    /**
     * Blocks automatic reconnection, cancels any running reconnection job and reports the expired
     * message through onLinkChanged.
     */
    internal fun transactionOnLoginFailedAttempt( sender : Any, event : Any ) {
        this.isLoginFailed = true
        this@ConnectionSmsClient.scheduleExecuteWithMyContext {
            val transaction = (sender as? ProtocolTransaction) ?: return@scheduleExecuteWithMyContext
            val expiredMessage = "The QR code has expired."
            this@ConnectionSmsClient.cancelJobReconnection( expiredMessage )
            this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                this@ConnectionSmsClient.onLinkChanged( this, expiredMessage )
            }
        }
    }

    internal fun transactionOnRedirect( sender : Any, event : Any ) {
        val transaction = (sender as? ProtocolTransaction) ?: return
        // The event is cast unchecked to PduJsonRedirect and passed on to onRedirect, with this
        // connection as the sender.
        val pdu = (event as PduJsonRedirect)
        this.onRedirect( this, pdu )
    }

    internal fun transactionOnDisconnected( sender : Any, event : Any ) {
        if( sender is ProtocolTransaction ) {
        }
    }

    /**
     * Seven stack events are wired here, and wireDownEventsProtocolStack removes the same seven.
     */
    private fun wireUpEventsProtocolStack( stack : ProtocolStack ) {
        stack.onDataReceived += this::protocolStackOnDataReceived
        stack.onSubmitFailed += this::protocolStackOnSubmitFailed
        stack.onDeliveryFailed += this::protocolStackOnDeliveryFailed
        stack.onConnected += this::protocolStackOnConnected
        stack.onConnecting += this::protocolStackOnConnecting
        stack.onDisconnecting += this::protocolStackOnDisconnecting
        stack.onDisconnected += this::protocolStackOnDisconnected
    }

    private fun wireDownEventsProtocolStack( stack : ProtocolStack ) {
        stack.onDataReceived -= this::protocolStackOnDataReceived
        stack.onSubmitFailed -= this::protocolStackOnSubmitFailed
        stack.onDeliveryFailed -= this::protocolStackOnDeliveryFailed
        stack.onConnected -= this::protocolStackOnConnected
        stack.onConnecting -= this::protocolStackOnConnecting
        stack.onDisconnecting -= this::protocolStackOnDisconnecting
        stack.onDisconnected -= this::protocolStackOnDisconnected
    }

    internal fun protocolStackOnDataReceived( sender : Any, args : PduTransferEventArgs ) {
        //Send received pdu to sms manager for processing
        this.scheduleExecuteWithMyContext {
            // Only SMS submit PDUs are forwarded; any other PDU type is ignored.
            val pdu = (args.pdu as? PduSmsSubmit) ?: return@scheduleExecuteWithMyContext
            val processResult = this.smsManager.sendData( pdu )
            if( processResult.result == ProcessResult.Result.Rejected ) {
                //If processor rejected sms then send failed report back to server
                val transaction = this.transactionProtocol ?: return@scheduleExecuteWithMyContext
                val response = this.createDeliveryReportFailed( pdu, processResult )
                transaction.sendData( response )
            }
        }
    }

    /**
     * An SMS PDU whose submit failed is kept through storeData, and a resend of the stored list is
     * scheduled. PDUs of other types are dropped.
     */
    internal fun protocolStackOnSubmitFailed( sender : Any, args : PduTransferEventArgs ) {
        (args.pdu as? PduSms)?.apply {
            this@ConnectionSmsClient.storeData( this )
            this@ConnectionSmsClient.scheduleJobSendStoredPduList()
        }
    }

    /**
     * A failed delivery is handled the same way as a failed submit.
     */
    internal fun protocolStackOnDeliveryFailed( sender : Any, args : PduTransferEventArgs ) {
        (args.pdu as? PduSms)?.apply {
            this@ConnectionSmsClient.storeData( this )
            this@ConnectionSmsClient.scheduleJobSendStoredPduList()
        }
    }

    /**
     * A connected stack ends any reconnection job. The Connected state itself comes only from a
     * successful login.
     */
    internal fun protocolStackOnConnected( sender : Any, event : Unit ) {
        (sender as? ProtocolStack)?.apply {
            this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                this@ConnectionSmsClient.cancelJobReconnection( "Protocol stack connected." )
            }
        }
    }

    /**
     * Mirrors the stack's state into connectionState on this connection's context. The
     * disconnecting and disconnected handlers follow the same pattern.
     */
    internal fun protocolStackOnConnecting( sender : Any, event : Unit ) {
        (sender as? ProtocolStack)?.apply {
            this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                this@ConnectionSmsClient.connectionState = ConnectionState.Connecting
            }        }
    }

    internal fun protocolStackOnDisconnecting( sender : Any, event : Unit ) {
        (sender as? ProtocolStack)?.apply {
            this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                this@ConnectionSmsClient.connectionState = ConnectionState.Disconnecting
            }
        }
    }

    internal fun protocolStackOnDisconnected( sender : Any, event : Unit ) {
        (sender as? ProtocolStack)?.apply{
            this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                this@ConnectionSmsClient.connectionState = ConnectionState.Disconnected
            }
            // Resending stored PDUs is cancelled at once rather than on the scheduled context,
            // because the stack can no longer carry them.
            this@ConnectionSmsClient.cancelJobSendStoredPduList( "Protocol disconnected." )
            //If protocol stack disconnected and conditions are right, then try to reconnection
            if(( this@ConnectionSmsClient.desiredConnectionState == DesiredConnectionState.Connected ) &&
                    ( this@ConnectionSmsClient.isLoginFailed == false )) {
                // Repeated disconnect events still start at most one job, because
                // scheduleJobReconnection returns early while a job is active.
                this@ConnectionSmsClient.scheduleExecuteWithMyContext {
                    this@ConnectionSmsClient.scheduleJobReconnection()
                }
            }
        }
    }

    private fun scheduleJobReconnection() {
        //If reconnection job is already active, then no need for rescheduling
        if( this.reconnectionJob?.isActive ?: false ) {
            return
        }

        OzLog.v( this.logSource, "Reconnection job started." )
        // If myScope is null, no job is launched and reconnectionJob stays null.
        this.reconnectionJob = this.myScope?.launch {
            //Try to reconnect 3 times right away
            var counter = 0
            // Each attempt can wait up to 120 seconds in reconnectStack, so the three immediate
            // attempts may take about six minutes before the countdown phase begins.
            while( counter < 3 ) {
                //If protocol stack reconnected successfully, then exiting from job immediately
                if( this@ConnectionSmsClient.reconnectStack() ) {
                    // The job cancels itself here, which clears reconnectionJob and logs the
                    // reason; return@launch then ends the coroutine.
                    this@ConnectionSmsClient.cancelJobReconnection( "Protocol stack reconnected." )
                    return@launch
                }
                counter++
            }
            //If protocol stack could not reconnect after 3 tries, then try to reconnect after every countdown of DELAY_BETWEEN_RECONNECTION_IN_SEC
            while( true ) {
                OzLog.v( this@ConnectionSmsClient.logSource, "Could not reconnect protocol stack. Retry in ${ DELAY_BETWEEN_RECONNECTION_IN_SEC } sec." )
                // This one-second delay is where a cancellation from cancelJobReconnection takes
                // effect during the countdown, since delay is a cancellation point.
                for( elapsedSec in 0 until DELAY_BETWEEN_RECONNECTION_IN_SEC ) {
                    delay( 1000L )
                    // The link text is rewritten and announced after every second, so listeners of
                    // onLinkChanged see the countdown live.
                    this@ConnectionSmsClient.link = "Disconnected. Retry in ${ DELAY_BETWEEN_RECONNECTION_IN_SEC - elapsedSec } sec. (Tap to connect now)"
                    this@ConnectionSmsClient.onLinkChanged( this@ConnectionSmsClient, this@ConnectionSmsClient.link )
                }
                if( this@ConnectionSmsClient.reconnectStack() ) {
                    //Break out of loop one connection is successful
                    this@ConnectionSmsClient.cancelJobReconnection( "Protocol stack reconnected." )
                    return@launch
                }
            }
        }
    }

    /**
     * With no job running, this only clears the field and logs. It is also called from inside the
     * job itself after a successful reconnect.
     */
    internal fun cancelJobReconnection( reason : String ) {
        this.reconnectionJob?.cancel( reason )
        this.reconnectionJob = null
        OzLog.v( this.logSource, "Reconnection job cancelled. Reason: $reason" )
    }

    /**
     * Always restarts the stack with a full disconnect and connect, then reports whether it
     * reached connected within 120 seconds.
     */
    private suspend fun reconnectStack() : Boolean {
        this.onLinkChanged( this, "Reconnecting..." )
        OzLog.v( this.logSource, "Protocol stack reconnect." )
        //Close the stack, and reconnect it. Wait up to 2 minutes for the connection
        this.stack.disconnect( "Reconnection initiated." )
        this.stack.connect()
        return this.waitForStackConnected( 120 )
    }

    /**
     * Polls every 2 seconds for timeoutInSec / 2 rounds; for example, 120 gives 60 polls. It
     * returns true early once connected and false early once disconnected. With an odd timeout,
     * integer division drops the last second: 5 gives 2 polls, or 4 seconds.
     */
    private suspend fun waitForStackConnected( timeoutInSec : Int ) : Boolean {
        val iterations = timeoutInSec / 2
        val sleepSeconds = 2

        for( i in 0 until iterations ) {
            delay( sleepSeconds * 1000L )
            if( this.stack.isConnected ) {
                return true
            }
            if( this.stack.isDisconnected ) {
                return false
            }
        }

        // After the last poll, the connected state is read once more.
        return this.stack.isConnected
    }

    override fun toString() : String {
        return "SMS Client for ${ this.simCard }"
    }

    override fun dispose() {
        super.dispose()
        // The stack's log reference is removed before the stack itself is disposed.
        OzSystemLogger.removeReference( this.stack.logSource )
        this.stack.dispose()
    }

}
