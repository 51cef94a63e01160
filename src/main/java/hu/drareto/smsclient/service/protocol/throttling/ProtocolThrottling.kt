/*
 * Paces the PDUs sent to the layer below so that at most mpm go out per minute. A PDU goes down at
 * once if more than delayInMs has passed since the last send. Otherwise it is queued, and a worker
 * coroutine sends the queued PDUs one per interval. While the worker is active, every new PDU is
 * queued, which keeps PDUs in arrival order. Queued PDUs report their outcome through
 * callOnSubmitSuccessful or callOnSubmitFailed, and performDisconnect cancels the worker and fails
 * whatever is still queued.
 */
package hu.drareto.smsclient.service.protocol.throttling

import android.os.SystemClock
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.formatter.OzLogFormatterPlainText
import hu.drareto.smsclient.service.pdu.Pdu
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * PDU goes through throttling protocol.
 */
class ProtocolThrottling(mpm: Int) : Protocol("Throttling") {

    override val logFormatter = OzLogFormatterPlainText(Charsets.UTF_8)
    override val myContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Integer milliseconds between sends; for example, mpm 30 gives 2000 ms, and mpm 0 throws
     * ArithmeticException when the object is constructed.
     */
    private val delayInMs = 60000 / mpm
    private var lastSendTick = 0L
    /**
     * A first-in, first-out queue that holds PDUs waiting for their turn.
     */
    private val pduListScheduled = mutableListOf<Any>()
    private var workerJob : Job? = null

    override fun isSupportedDataTypeFromAbove(data: Any) = data is Pdu

    override fun isSupportedDataTypeFromBelow(data: Any) = data is Pdu

    override suspend fun performSendData(data: Any) : ProcessResult {

        // worker running: queue behind the already scheduled PDUs
        if (workerJob?.isActive == true) {
            pduListScheduled.add(data)
            OzLog.v(logSource, "PDU scheduled to send: $data")
            return ProcessResult.pending("")

        } else {

            val now = SystemClock.elapsedRealtime()
            val elapsed = now - lastSendTick

            // With delayInMs 2000, a send 500 ms after the last one is queued, and the worker
            // waits 1500 ms. Because the test is strict, an elapsed time of exactly 2000 is queued
            // with a wait of 0.
            return if (elapsed > delayInMs) {
                lastSendTick = now
                // Its result goes straight back to the caller, so no submit callback is raised for
                // a PDU sent at once.
                sendDataToLayerBelow(data)
            } else {
                pduListScheduled.add(data)
                OzLog.v(logSource, "PDU scheduled to send: $data")
                val waitingTime = delayInMs - elapsed
                scheduleSendData(waitingTime)
                ProcessResult.pending("")
            }

        }
    }

    private fun scheduleSendData(initialDelayInMs: Long) {
        workerJob = myScope?.launch {
            var waitingTime = initialDelayInMs
            while (isActive) {
                delay(waitingTime)
                // The worker ends once the queue is empty, so the next performSendData sees an
                // inactive job.
                if (!sendNextScheduledPdu())
                    return@launch
                // Only the first PDU waits the rest of the interval; each later one waits all of it.
                waitingTime = delayInMs.toLong()
            }
        }
    }

    /** Returns true if we need to send more data */
    private suspend fun sendNextScheduledPdu() : Boolean {

        // This would throw on an empty queue, but the worker starts only right after an add and
        // loops only while the queue is non-empty.
        val pdu = pduListScheduled.removeFirst()
        OzLog.v(logSource, "Sending PDU (scheduled): $pdu")

        val result = sendDataToLayerBelow(pdu)
        // The tick is taken after the send has finished, so each interval is measured from when
        // the previous send completed.
        lastSendTick = SystemClock.elapsedRealtime()
        when (result.result) {
            ProcessResult.Result.Successful -> callOnSubmitSuccessful(pdu, result.transferIdOrErrorMessage)
            ProcessResult.Result.Rejected -> callOnSubmitFailed(pdu, result.transferIdOrErrorMessage)
            else -> {}
        }
        return pduListScheduled.isNotEmpty()
    }

    override suspend fun performDisconnect() {
        // The worker is cancelled first, so it does not send PDUs that are about to be reported as
        // failed.
        workerJob?.cancel("Disconnect requested.")
        // Zeroing the tick makes the first send after reconnecting compare against time since
        // boot.
        lastSendTick = 0

        pduListScheduled.forEach {
            val errorMessage = "PDU has been scheduled to send by throttling layer but disconnection occurred."
            callOnSubmitFailed(it, errorMessage)
        }
        pduListScheduled.clear()
    }

}
