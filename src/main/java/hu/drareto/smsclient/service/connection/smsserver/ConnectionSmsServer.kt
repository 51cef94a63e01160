/*
 * Runs an SMS server connection that listens on a TCP port and turns each accepted socket into a
 * protocol stack whose top layer is a transaction layer. Accepted stacks are kept in a
 * lock-guarded list, and handlers attached on accept follow each stack's login, incoming data and
 * disconnects. A successful login closes every other client, publishes the peer address as the
 * link and schedules sending of stored PDUs. Submitted SMS PDUs go to the SMS manager, rejections
 * go back as failed delivery reports, and PDUs whose submit or delivery fails are stored for a
 * later resend.
 */
package hu.drareto.smsclient.service.connection.smsserver

import android.content.Context
import hu.drareto.smsclient.service.pojo.SimCard
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.PduTransferEventArgs
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.ProtocolStack
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSms
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import hu.drareto.smsclient.service.protocol.tcpclient.ProtocolTcpClient
import hu.drareto.smsclient.service.protocol.tcpserver.ProtocolTcpServer
import hu.drareto.smsclient.service.protocol.transaction.ProtocolTransaction
import hu.drareto.smsclient.utils.FileManager
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.OzLogSource
import hu.drareto.smsclient.service.log.OzSystemLogger
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerFile
import hu.drareto.smsclient.service.log.consumers.OzLogConsumerLogcat
import java.nio.file.Paths
import kotlin.io.path.absolutePathString

class ConnectionSmsServer(
   context: Context,
   simCard: SimCard,
   host: String,
   port: Int,
   username: String,
   password: String,
   system: String,
   connectionName: String,
   connectionId: String,
   sendingSmsWhileRoamingEnabled: Boolean)
   : ConnectionSms(context, simCard, host, port, username, password, system, connectionName, connectionId, sendingSmsWhileRoamingEnabled, logName = "SMS-Server") {

   /**
    * Listens on the given port; its accept handler is attached only between connectTcpServer and
    * disconnectTcpServer.
    */
   private val tcpServer: ProtocolTcpServer
   /**
    * Every stack created for an accepted client, until removeClient drops it; changed only under
    * its own lock and read through the clientsCopy snapshot.
    */
   private val clients: MutableList<ProtocolStack>

   override val logSource: OzLogSource

   init {
      tcpServer = ProtocolTcpServer(port, namePrefix)

      clients = mutableListOf()

      // The session name embeds namePrefix, so each server connection logs under its own source.
      val logSessionName = "C[${namePrefix}SMS-Server]"
      val logSource = OzLogSource.getOrCreate(logSessionName)

      // Log files go to an "SMSServer" folder under the app log directory, with one file set per
      // SIM, e.g. "SIM0" for slot index 0.
      val pathRoot = Paths.get(FileManager.getInstance(context).getLogDir(), "SMSServer")
      val pathRootString = pathRoot.absolutePathString()

      val simName = "SIM${simCard.slotIndex}"
      val consumerFile = OzLogConsumerFile(pathRootString, simName, 200)
      val consumerLogcat = OzLogConsumerLogcat("")

      OzSystemLogger.registerConsumer(logSource, consumerFile)
      OzSystemLogger.registerConsumer(logSource, consumerLogcat)

      // These references route the TCP server's and SMS manager's log output into this
      // connection's source; dispose removes the TCP server reference again.
      OzSystemLogger.setReference(tcpServer.logSource, logSource)
      OzSystemLogger.setReference(smsManager.logSource, logSource)

      this.logSource = logSource
   }

   /**
    * The parent connects first, then the server starts listening; Connected is returned without
    * waiting for any client.
    */
   override suspend fun performConnect(): ConnectionState {
      super.performConnect()

      connectTcpServer()

      return ConnectionState.Connected
   }

   override fun toString() = "SMS Server for $simCard"

   /**
    * The server stops before the clients are dropped, so no new client is accepted during
    * shutdown; clients are disconnected from a snapshot because protocolStackOnDisconnected
    * removes entries from the list.
    */
   override suspend fun performDisconnect(reason: String) {
      super.performDisconnect(reason)

      disconnectTcpServer(reason)

      clientsCopy.forEach { it.disconnect(reason) }
   }

   override fun dispose() {
      super.dispose()

      OzSystemLogger.removeReference(tcpServer.logSource)
      tcpServer.dispose()
   }

   /**
    * The handler is attached before connect, so a client accepted right after the server starts is
    * not missed.
    */
   private suspend fun connectTcpServer() {
      wireUpEventsTcpServer(tcpServer)
      tcpServer.connect()
   }

   /**
    * The handler is detached after the server stops, so a later connect attaches it once rather
    * than twice.
    */
   private suspend fun disconnectTcpServer(reason: String) {
      tcpServer.disconnect(reason)
      wireDownEventsTcpServer(tcpServer)
   }

   private fun wireUpEventsTcpServer(tcpServer: ProtocolTcpServer) {
      tcpServer.onClientAccepted += this::tcpServerOnClientAccepted
   }

   private fun wireDownEventsTcpServer(tcpServer: ProtocolTcpServer) {
      tcpServer.onClientAccepted -= this::tcpServerOnClientAccepted
   }

   /**
    * Builds and registers the stack, then attaches transaction and stack handlers and routes its
    * log before connect, so events raised while connecting reach those handlers.
    */
   internal fun tcpServerOnClientAccepted(sender: Any?, client: ProtocolTcpClient) =
      scheduleExecuteWithMyContext {
         val stack = createProtocolStack(client, false)
         addClient(stack)

         // The cast assumes createProtocolStack puts a ProtocolTransaction on top and throws
         // ClassCastException otherwise.
         wireUpEventsTransaction(stack.layerTop as ProtocolTransaction)
         OzSystemLogger.setReference(stack.logSource, logSource)
         wireUpEventsProtocolStack(stack)

         stack.connect()
      }

   //region TRANSACTION
   override val transactionProtocol: ProtocolTransaction?
      get() = clientsCopy.firstOrNull()?.layerTop as? ProtocolTransaction

   private fun wireUpEventsTransaction(transaction: ProtocolTransaction) {
      transaction.onLoginSuccessful += this::transactionOnLoginSuccessful
      transaction.onLoginFailedAttempt += this::transactionOnLoginFailedAttempt
      transaction.onDisconnected += this::transactionOnDisconnected
   }

   private fun wireDownEventsTransaction(transaction: ProtocolTransaction) {
      transaction.onLoginSuccessful -= this::transactionOnLoginSuccessful
      transaction.onLoginFailedAttempt -= this::transactionOnLoginFailedAttempt
      transaction.onDisconnected -= this::transactionOnDisconnected
   }

   /**
    * After a login the authenticated stack becomes the only client: others are closed, the link
    * shows its address and stored PDUs start going out.
    */
   internal fun transactionOnLoginSuccessful(sender: Any?, event: Any?) =
      scheduleExecuteWithMyContext {
         val transaction = sender as? ProtocolTransaction ?: return@scheduleExecuteWithMyContext

         closeAnotherConnection(transaction.stack!!, reason = "Another client logged in.")
         updateLink()
         scheduleJobSendStoredPduList()
      }

   /**
    * Only logs the peer address as a warning; nothing here closes the client.
    */
   internal fun transactionOnLoginFailedAttempt(sender: Any?, event: Any?) {
      val transaction = sender as? ProtocolTransaction ?: return
      val client = transaction.stack!!.layerBottom as ProtocolTcpClient
      val address = client.remoteAddress.toString().trimStart('/')
      OzLog.w(logSource, "Login failed attempt from $address.")
   }

   internal fun transactionOnDisconnected(sender: Any?, event: Any?) {
      if (sender !is ProtocolTransaction) return

      wireDownEventsTransaction(sender)
   }

   /**
    * Iterates a snapshot because removeClient changes the list; every stack other than the given
    * one is disconnected, disposed and removed.
    */
   internal suspend fun closeAnotherConnection(stack: ProtocolStack, reason: String) =
      clientsCopy.forEach {
         if (it != stack) {
            it.disconnect(reason)
            it.dispose()
            removeClient(it)
         }
      }

   /**
    * The link follows the first client in the list, which after a login is the logged-in stack
    * once the others are gone; with no client, listeners get null.
    */
   internal fun updateLink() {
      val client = clientsCopy.firstOrNull()

      if (client == null) {
         link = null
         onLinkChanged.invoke(this, null)
      } else {
         // A failure while reading the address is logged and leaves link unchanged without
         // notifying listeners.
         try {
            val address = (client.layerBottom as ProtocolTcpClient).remoteAddress.toString().trimStart('/')
            link = address
            onLinkChanged.invoke(this, link)
         } catch (ex: Throwable) {
            OzLog.e(logSource, "Error occurred while updating link of server SIM${simCard.slotIndex}. ${ex.message}")
         }
      }
   }
   //endregion

   //region PROTOCOL STACK
   private fun wireUpEventsProtocolStack(stack: ProtocolStack) {
      stack.onDataReceived += this::protocolStackOnDataReceived
      stack.onSubmitFailed += this::protocolStackOnSubmitFailed
      stack.onDeliveryFailed += this::protocolStackOnDeliveryFailed
      stack.onDisconnected += this::protocolStackOnDisconnected
   }

   private fun wireDownEventsProtocolStack(stack: ProtocolStack) {
      stack.onDataReceived -= this::protocolStackOnDataReceived
      stack.onSubmitFailed -= this::protocolStackOnSubmitFailed
      stack.onDeliveryFailed -= this::protocolStackOnDeliveryFailed
      stack.onDisconnected -= this::protocolStackOnDisconnected
   }

   /**
    * Only SMS submit PDUs are handled; every other PDU type is ignored.
    */
   internal fun protocolStackOnDataReceived(sender: Any?, args: PduTransferEventArgs) =
      scheduleExecuteWithMyContext {
         val sms = args.pdu as? PduSmsSubmit ?: return@scheduleExecuteWithMyContext

         val processResult = smsManager.sendData(sms)
         // A rejected submit is answered with a failed delivery report sent through
         // transactionProtocol, which is the first client's transaction; with no client the report
         // is dropped.
         if (processResult.result == ProcessResult.Result.Rejected) {
            val transaction = transactionProtocol ?: return@scheduleExecuteWithMyContext
            val pdu = createDeliveryReportFailed(sms, processResult)
            transaction.sendData(pdu)
         }
      }

   /**
    * The failed PDU is stored and the resend job scheduled so it goes out again later; the
    * delivery-failure handler below does the same.
    */
   internal fun protocolStackOnSubmitFailed(sender: Any?, args: PduTransferEventArgs) {
      val pdu = args.pdu as? PduSms ?: return
      storeData(pdu)
      scheduleJobSendStoredPduList()
   }

   internal fun protocolStackOnDeliveryFailed(sender: Any?, args: PduTransferEventArgs) {
      val pdu = args.pdu as? PduSms ?: return
      storeData(pdu)
      scheduleJobSendStoredPduList()
   }

   /**
    * The resend job is cancelled first so stored PDUs are not sent to a stack being removed; then
    * handlers are detached, the stack removed and disposed and the link refreshed.
    */
   @Suppress("unused_parameter")
   internal fun protocolStackOnDisconnected(sender: Any?, event: Unit) {
      if (sender !is ProtocolStack) return

      cancelJobSendStoredPduList("Protocol disconnected.")
      wireDownEventsProtocolStack(sender)
      removeClient(sender)
      updateLink()
   }
   //endregion

   //region CLIENT HANDLING
   private val clientsCopy: List<ProtocolStack>
      get() = synchronized(clients) {
         // toList copies under the lock, so callers iterate without holding it and without
         // clashing with a concurrent add or remove.
         clients.toList()
      }

   private fun addClient(stack: ProtocolStack) {
      synchronized(clients) {
         clients.add(stack)
      }
   }

   /**
    * Removing also disposes the stack and logs, even when the stack was not in the list.
    */
   private fun removeClient(stack: ProtocolStack) =
      synchronized(clients) {
         clients.remove(stack)
         stack.dispose()
         OzLog.d(logSource, "Client removed from registry.")
      }
   //endregion
}
