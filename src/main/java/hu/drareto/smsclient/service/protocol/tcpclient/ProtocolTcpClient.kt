/*
 * Carries Pdu bytes over an AsynchronousSocketChannel, either by dialing hostname:portnumber or by
 * wrapping a channel given to the secondary constructor. performConnect starts the link. Once
 * connected, one read at a time is kept pending on the shared buffer, and each completed read
 * becomes a Pdu that is passed to dataReceived through scheduleExecuteWithMyContext.
 * performSendData starts an asynchronous write and returns pending, and writeCompletionHandler
 * later reports each PDU's outcome. Connect and read failures end in a scheduled
 * disconnect(reason).
 */
package hu.drareto.smsclient.service.protocol.tcpclient

import android.util.Log

import hu.drareto.smsclient.service.pdu.Pdu
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.formatter.OzLogFormatterHexBytes

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.CompletionHandler
import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher

class ProtocolTcpClient(private val hostname: String, private val portnumber: Int, namePrefix: String) : Protocol("${namePrefix}TCP-client") {

    private var socketChannel: AsynchronousSocketChannel? = null

    /**
     * Set by performConnect: true when it dialed out, false when it reused a channel given to the
     * secondary constructor.
     */
    var isClient: Boolean = false
    /**
     * Requires socketChannel to be set, so it is valid only between connect and performDisconnect.
     */
    val remoteAddress: SocketAddress
        get() {
            return socketChannel!!.remoteAddress
        }


    /**
     * Backed by one thread, so coroutines on it run one at a time.
     */
    override val myContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    override val logFormatter = OzLogFormatterHexBytes()

    /**
     * Wraps an already connected channel. The empty hostname and port 0 are read only when dialing
     * or logging, and performConnect does not dial when a channel is set.
     */
    constructor(socketChannel: AsynchronousSocketChannel?, namePrefix: String) : this("", 0, namePrefix) {

        this.socketChannel = socketChannel
    }
    /**
     * Shared by every read; reuse works because the next read is issued only after the previous
     * bytes are copied out.
     */
    private val buffer = ByteBuffer.allocate(8192)
    override suspend fun performConnect(): ConnectionState {


        if (socketChannel!=null) {
            // The channel is already connected, so reading starts at once; readCompletionHandler
            // issues each following read.
            socketChannel!!.read(buffer, Unit, readCompletionHandler)
            isClient = false
            return ConnectionState.Connected

        }
        isClient = true
        return performConnectAsClient()
    }

    suspend fun performConnectAsClient(): ConnectionState {
        // If hostname does not resolve, connect throws at once and the catch returns Disconnected.
        val inetSocketAddress = InetSocketAddress(hostname, portnumber)
        return try {

            val channel = AsynchronousSocketChannel.open()
            // Set before connect: the completion handler may run at once and reads from it.
            socketChannel = channel
            channel.connect(inetSocketAddress, Unit, connectCompletionHandler)
            // The final state arrives later through connectCompletionHandler.
            ConnectionState.Connecting

        } catch (ex: Exception) {

            ConnectionState.Disconnected
        }
    }

    override suspend fun performDisconnect() {
        // Closing makes a pending read fail with AsynchronousCloseException, which
        // readCompletionHandler turns into handleSocketClosed.
        socketChannel?.close()
        socketChannel = null
    }

    override suspend fun performSendData(data: Any): ProcessResult {

        if (isDisconnectedOrDisconnecting)
            return ProcessResult.rejected("Connection is closed.")

        // Expects a Pdu, the only type isSupportedDataTypeFromAbove accepts.
        val pdu = data as Pdu

        if (!socketChannel!!.isOpen)
            return ProcessResult.rejected("Connection lost to client.")

        OzLog.v(logSource) { "<- ${logFormatter.format(pdu)}" }

        // WRITE
        val buffer = ByteBuffer.wrap(pdu.bytes)

        // The attachment pairs the PDU with its buffer, so the handler can continue a partial
        // write and report the right PDU.
        socketChannel?.write(buffer, pdu to buffer, writeCompletionHandler)

        // The send stays pending until writeCompletionHandler has written the whole buffer and
        // reports success, or reports failure for this PDU.
        return ProcessResult.pending("")
    }

    override fun isSupportedDataTypeFromAbove(data: Any): Boolean {
        return data is Pdu
    }

    /**
     * No lower layer feeds this one; incoming data comes only from socket reads.
     */
    override fun isSupportedDataTypeFromBelow(data: Any): Boolean {
        return false
    }


    private val connectCompletionHandler = object : CompletionHandler<Void, Unit> {

        override fun completed(result: Void?, att: Unit) {
            // Only reportConnected is scheduled; the first read below starts right away on the
            // handler thread.
            scheduleExecuteWithMyContext {
                reportConnected()

            }
            // listen on socket for data
            socketChannel?.read(buffer, att, readCompletionHandler)
            Log.d("ProtocolTcpClient", "Connected to $hostname:$portnumber.")

        }

        override fun failed(e: Throwable, att: Unit) {

            Log.w("ProtocolTcpClient", "Failed to connect to $hostname:$portnumber.")
            // A failed connect ends like a lost connection, in a scheduled disconnect with this
            // reason.
            handleSocketClosed("Failed to connect to $hostname:$portnumber.")
        }
    }


    private val writeCompletionHandler = object : CompletionHandler<Int, Pair<Pdu, ByteBuffer>> {

        override fun completed(bytesWrite: Int, att: Pair<Pdu, ByteBuffer>) {

            // A write may send only part of the buffer: the rest is written before success.
            if (att.second.hasRemaining()) {
                // Example: a 300-byte PDU whose first write sends 200 bytes leaves 100, so the
                // write repeats with the same buffer and attachment, and success is reported once,
                // after the second write.
                socketChannel?.write(att.second, att, this)
                return
            }
            callOnSubmitSuccessful(att.first, "")
        }

        override fun failed(e: Throwable, att: Pair<Pdu, ByteBuffer>) {
            // A null exception message becomes an empty reason.
            callOnSubmitFailed(att.first, e.message ?: "")
        }
    }

    private val readCompletionHandler = object : CompletionHandler<Int, Unit> {

        override fun completed(bytesRead: Int, att: Unit) {

            // A read returns -1 once the peer has closed its side.
            if (bytesRead < 0) {

                handleSocketClosed("End of stream.")
            } else {

                // A 0-byte read still yields an empty Pdu.
                val bytes = ByteArray(bytesRead)
                // Example: after a 100-byte read the position is 100. rewind sets it to 0, get
                // copies bytes 0 to 99, and clear makes all 8192 bytes available to the next read.
                buffer.rewind()
                buffer.get(bytes)
                buffer.clear()

                handleDataReceived(bytes)

                // Once the channel is closed, no new read is issued.
                if (socketChannel?.isOpen == true)
                    socketChannel?.read(buffer, att, this)
            }
        }

        override fun failed(e: Throwable, att: Unit) {

            // Checked first because AsynchronousCloseException is a subclass of
            // ClosedChannelException; only the log message differs.
            if (e is AsynchronousCloseException) {

                OzLog.i(logSource, "Channel closed asynchronously.")
                handleSocketClosed("Channel closed.")
                return
            }

            if (e is ClosedChannelException) {

                OzLog.i(logSource, "Channel closed.")
                handleSocketClosed("Channel closed.")
                return
            }

            OzLog.w(logSource, "Failed to read data from socket channel. ${e.message}")
            handleSocketClosed("Failed to read data from socket channel.")
        }
    }


    private fun handleDataReceived(data: ByteArray) {

        // Each read chunk becomes one Pdu as received; bytes are not split or joined across reads
        // here.
        val pdu = Pdu(data)

        scheduleExecuteWithMyContext {

            dataReceived(pdu)
        }
    }

    /**
     * Runs on completion-handler threads, so disconnect goes through scheduleExecuteWithMyContext
     * instead of being called directly.
     */
    private fun handleSocketClosed(reason: String) {

        scheduleExecuteWithMyContext {

            disconnect(reason)
        }
    }
}
