/*
 * Runs a TCP listener on the given port and turns each accepted socket into a ProtocolTcpClient
 * that other code receives through onClientAccepted. performConnect opens and binds an
 * asynchronous server channel and starts the first accept. The completion handler then hands each
 * socket to handleSocketAccept and starts the next accept, so the loop runs until an accept fails.
 * Closing the channel in performDisconnect makes the pending accept fail, which ends the loop. The
 * clients list is changed only inside scheduleExecuteWithMyContext blocks.
 */
package hu.drareto.smsclient.service.protocol.tcpserver

import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.Protocol
import hu.drareto.smsclient.service.protocol.tcpclient.ProtocolTcpClient
import hu.drareto.smsclient.utils.Event
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.CompletionHandler
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

class ProtocolTcpServer(private val port: Int, private val namePrefix: String) : Protocol("${namePrefix}TCP-server") {

    private var serverChannel: AsynchronousServerSocketChannel? = null

    /**
     * A dispatcher backed by a single thread, so blocks dispatched to it run one at a time in
     * submission order.
     */
    override val myContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val clients = mutableListOf<ProtocolTcpClient>()
    val onClientAccepted = Event<ProtocolTcpClient>()

    override suspend fun performConnect(): ConnectionState {
        return try {
            // A socket address built from the port alone uses the wildcard address, so the
            // listener accepts on every local interface.
            val socketAddress = InetSocketAddress(port)
            val socketChannel = AsynchronousServerSocketChannel.open()
            // Stored before bind and accept: a failed bind is closed by the disconnect that
            // follows, and an accept that completes at once finds the channel for the next one.
            serverChannel = socketChannel
            socketChannel
                .setOption(StandardSocketOptions.SO_REUSEADDR, true)
                .bind(socketAddress)

            // accept returns at once; the socket, or the error, arrives later on a thread of the
            // channel group through acceptCompletionHandler.
            socketChannel.accept(Unit, acceptCompletionHandler)
            OzLog.i(logSource, "TCP listener started on port $port.")
            ConnectionState.Connected
        }catch (e: Throwable) {
            OzLog.e(logSource, "Failed to start TCP listener on port $port. ${e.message}")
            ConnectionState.Disconnected
        }
    }

    override suspend fun performDisconnect() {
        // Closing the channel makes a pending accept complete through failed(), which stops the
        // accept loop; if connect never stored a channel, this does nothing.
        serverChannel?.close()
    }

    private val acceptCompletionHandler = object :
        CompletionHandler<AsynchronousSocketChannel, Unit> {
        override fun completed(ch: AsynchronousSocketChannel, att: Unit) {
            handleSocketAccept(ch)
            // Without this call only the first client would ever be accepted.
            serverChannel?.accept(att, this)  // Accept the next connection
        }

        // No new accept is started here, so any failure ends accepting until the next connect.
        override fun failed(e: Throwable, att: Unit) {
            if (e is AsynchronousCloseException) {
                OzLog.i(logSource, "Connection accept failed due to asynchronous channel close.")
            } else if (e is ClosedChannelException) {
                OzLog.w(logSource, "Connection accept failed due to channel closed.")
            } else {
                OzLog.w(logSource, "Failed to accept connection. ${e.message}")
            }
        }
    }

    private fun handleSocketAccept(ch: AsynchronousSocketChannel) {
        scheduleExecuteWithMyContext {
            OzLog.i(logSource) { "Socket accepted: ${ch.remoteAddress}" }
            val tcpClient = ProtocolTcpClient(ch, namePrefix)
            // The later unsubscribe passes a fresh this::clientDisconnected, so it relies on two
            // bound references to the same method and receiver comparing equal.
            tcpClient.onDisconnected += this::clientDisconnected
            clients.add(tcpClient)
            this.onClientAccepted(this, tcpClient)
        }
    }

    private fun clientDisconnected(client: Any, e: Unit) {
        // The sender arrives typed as Any, so other senders are ignored.
        if (client !is ProtocolTcpClient) return
        client.onDisconnected -= this::clientDisconnected
        removeClient(client)
    }

    private fun removeClient(client: ProtocolTcpClient) {
        scheduleExecuteWithMyContext {
            clients.remove(client)
        }
    }

}
