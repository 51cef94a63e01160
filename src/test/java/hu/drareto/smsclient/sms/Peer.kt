package hu.drareto.smsclient.sms

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import hu.drareto.smsclient.host.AndroidHost
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertTrue

/**
 * The application server's end of one TCP link over loopback: JSON frames ended by ETX (0x03).
 * Waiting idles the main looper, where the SMS service runs.
 */
class Peer(private val socket: Socket) {

    private val frames = LinkedBlockingQueue<JsonObject>()

    init {
        Thread {
            val buffer = ByteArrayOutputStream()
            runCatching {
                val input = socket.getInputStream()
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    if (b != 3) { buffer.write(b); continue }
                    frames.add(JsonParser.parseString(buffer.toString(Charsets.UTF_8)).asJsonObject)
                    buffer.reset()
                }
            }
            frames.add(JsonObject().apply { addProperty("action", "closed") })
        }.apply { isDaemon = true }.start()
    }

    fun send(action: String, sequence: Int, vararg fields: Pair<String, Any>) {
        val json = Gson().toJson(mapOf("sequence" to sequence, "action" to action) + fields)
        socket.getOutputStream().write(json.toByteArray() + 3)
    }

    /**
     * The next frame of that action; frames of other actions before it are dropped.
     */
    fun receive(action: String, timeoutMs: Long = 15000): JsonObject {
        var found: JsonObject? = null
        assertTrue("no $action frame", AndroidHost.waitFor(timeoutMs) {
            while (found == null) {
                val frame = frames.poll() ?: break
                if (frame["action"].asString == action) found = frame
            }
            found != null
        })
        return found!!
    }

    fun close() = socket.close()

    companion object {
        /** Connects to the phone's port once it listens. */
        fun connect(port: Int): Peer {
            var socket: Socket? = null
            assertTrue(AndroidHost.waitFor { socket = runCatching { Socket("127.0.0.1", port) }.getOrNull(); socket != null })
            return Peer(socket!!)
        }

        /** Waits for the phone to connect to the listener. */
        fun accept(listener: ServerSocket): Peer {
            listener.soTimeout = 50
            var socket: Socket? = null
            assertTrue(AndroidHost.waitFor(20000) { socket = runCatching { listener.accept() }.getOrNull(); socket != null })
            return Peer(socket!!)
        }
    }
}

operator fun JsonObject.invoke(key: String): String = this[key].asString
