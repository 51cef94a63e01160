/*
 * Turns SMS messages into JSON text PDUs for the layer below, and turns received JSON text back
 * into events and SMS PDUs for the layer above. Each JSON object carries an "action" label that
 * Gson maps to a PduJson subtype. In client mode the layer logs in, sends keepalives, and reports
 * connected only after an "ok" login response. In server mode it checks incoming logins itself.
 * Outgoing SMS and delivery reports are stored by sequence number until a matching response
 * arrives. A background loop resends them after a delay and fails them once the attempt limit is
 * used up.
 */
package hu.drareto.smsclient.service.protocol.transaction

import android.annotation.SuppressLint
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import hu.drareto.smsclient.service.pdu.Pdu
import hu.drareto.smsclient.service.pdu.PduString
import hu.drareto.smsclient.service.protocol.ConnectionState
import hu.drareto.smsclient.service.protocol.PduReceivedProcessResult
import hu.drareto.smsclient.service.protocol.ProcessResult
import hu.drareto.smsclient.service.protocol.Protocol
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSms
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliver
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsDeliveryReport
import hu.drareto.smsclient.service.protocol.smsmanager.pdu.PduSmsSubmit
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJson
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonDeliveryReport
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonDeliveryReportResp
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonKeepalive
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonKeepaliveResp
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonLogin
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonLoginResp
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonSms
import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonSmsResp
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import hu.drareto.smsclient.utils.Event
import hu.drareto.smsclient.service.log.OzLog
import hu.drareto.smsclient.service.log.formatter.OzLogFormatterPlainText
import java.lang.reflect.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@SuppressLint("NewApi")
class ProtocolTransaction(
	private val username: String,
	private val password: String,
	private val system: String,
	private val connectionName: String,
	private val connectionId: String,
	private val isClient: Boolean,
	namePrefix: String,
	private val isSmsPduAcceptEnabledCallback: () -> Boolean
) : Protocol(namePrefix + "Transaction") {
	
	/**
	 * Redelivery waits 5000 ms after the last confirmed submit. The table holds at most 200
	 * unanswered PDUs. Each PDU gets at most 5 resends.
	 */
	companion object {
		const val REDELIVERY_AFTER_TIME_IN_MS = 5000L
		const val OUTGOING_PDU_LIMIT = 200
		const val MAX_ATTEMPT_COUNT = 5
	}
	
	/**
	 * In client mode this is set by an "ok" login response. In server mode it is set by a login
	 * whose credentials match. It is cleared only on disconnect.
	 */
	var isLoggedIn = false
		private set
	/**
	 * Both jobs run on myScope and are cancelled in performDisconnect; the job fields are the only
	 * handles to them.
	 */
	private var keepAliveJob: Job? = null
	private var workerJob: Job? = null
	/**
	 * A single thread runs the scheduled work for this layer, so the coroutines launched on it
	 * take turns.
	 */
	override val myContext: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
	/**
	 * Maps each sequence number to an SMS or delivery report PDU that still waits for its
	 * response. Every access outside resendUndeliveredPdu locks on this map, and the resend loop
	 * takes the same lock around that call.
	 */
	private val outgoingPduBySequence = mutableMapOf<Int, OutgoingPdu>()
	/**
	 * Starts at -2 so that the first getNextSequenceNumber call returns 0.
	 */
	private var sequence = -2
	private var gson: Gson
	val onLoginSuccessful = Event<Unit>()
	val onLoginFailedAttempt = Event<Unit>()
	val onRedirect = Event<PduJsonRedirect>()
	override val logFormatter = OzLogFormatterPlainText(Charsets.UTF_8)
	
	init {
		// Passing true keeps the "action" property as a real field of the object, which is why
		// dispatch can switch on pdu.action. An unregistered label makes fromJson throw, and
		// processDataReceivedFromLayerBelow turns that into InvalidDataReceived.
		val runtimeTypeAdapterFactory: RuntimeTypeAdapterFactory<PduJson> = RuntimeTypeAdapterFactory.of(PduJson::class.java, "action", true)
			.registerSubtype(PduJsonLogin::class.java, "login")
			.registerSubtype(PduJsonLoginResp::class.java, "login_resp")
			.registerSubtype(PduJsonSms::class.java, "sms")
			.registerSubtype(PduJsonSmsResp::class.java, "sms_resp")
			.registerSubtype(PduJsonDeliveryReport::class.java, "deliveryreport")
			.registerSubtype(PduJsonDeliveryReportResp::class.java, "deliveryreport_resp")
			.registerSubtype(PduJsonKeepalive::class.java, "keepalive")
			.registerSubtype(PduJsonKeepaliveResp::class.java, "keepalive_resp")
			.registerSubtype(PduJsonRedirect::class.java, "redirect")
		
		// Fields marked transient or static are skipped when converting to and from JSON.
		gson = GsonBuilder()
			.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
			.registerTypeAdapterFactory(runtimeTypeAdapterFactory)
			.create()
	}
	
	val outgoingPduCount: Int
		get() {
			synchronized(outgoingPduBySequence) {
				return outgoingPduBySequence.size
			}
		}
	
	/**
	 * A client stays Connecting until pduReceivedLoginResp calls reportConnected, and its resend
	 * loop starts only then. A server is Connected at once and waits for a login PDU instead.
	 */
	override suspend fun performConnect(): ConnectionState {
		if (isClient) {
			sendLogin(username, password, system, connectionName, connectionId)
			startSendingKeepAlivePdus()
			return ConnectionState.Connecting
		} else {
			scheduleResendUndeliveredPdu()
			return ConnectionState.Connected
		}
	}
	
	/**
	 * After this, the next connection's sequence starts again at 0. Unanswered PDUs are dropped
	 * without any delivery-failed callback.
	 */
	override suspend fun performDisconnect() {
		workerJob?.cancel("Disconnect requested.")
		keepAliveJob?.cancel("Disconnect requested.")
		isLoggedIn = false
		resetSequenceNumber()
		clearOutgoingPduList()
	}
	
	override suspend fun performSendData(data: Any): ProcessResult {
		// The limit is checked before the type. At 200 pending entries even a supported PDU is
		// rejected.
		if (outgoingPduCount >= OUTGOING_PDU_LIMIT) {
			return ProcessResult.rejected("Outgoing PDU limit reached.")
		} else if (data is PduSmsDeliver) {
			return sendPduSms(data)
		} else if (data is PduSmsDeliveryReport) {
			return sendPduDeliveryReport(data)
		} else {
			return ProcessResult.rejected("Unsupported PDU format.")
		}
	}
	
	/**
	 * Any failure here is reported as InvalidDataReceived: a non-Pdu input, malformed JSON, an
	 * unknown action, or an exception thrown inside a handler.
	 */
	override suspend fun processDataReceivedFromLayerBelow(data: Any): PduReceivedProcessResult {
		try {
			OzLog.d(logSource) { "-> ${logFormatter.format(data)}" }
			val pduString = (data as Pdu).bytes.toString(Charsets.UTF_8)
			val pdu = gson.fromJson(pduString, PduJson::class.java)
			dispatch(pdu)
		} catch (e: Throwable) {
			return PduReceivedProcessResult.InvalidDataReceived
		}
		return PduReceivedProcessResult.DoNothing
	}
	
	/**
	 * "deliveryreport" is a registered subtype but has no branch here. Such a PDU decodes fine and
	 * is then dropped with a warning.
	 */
	private suspend fun dispatch(pdu: PduJson) {
		when (pdu.action) {
			"login_resp" -> pduReceivedLoginResp(pdu as PduJsonLoginResp)
			"keepalive" -> pduReceivedKeepalive(pdu as PduJsonKeepalive)
			"keepalive_resp" -> {}
			"deliveryreport_resp" -> pduReceivedDeliveryReportResp(pdu as PduJsonDeliveryReportResp)
			"redirect" -> pduReceivedRedirect(pdu as PduJsonRedirect)
			"sms_resp" -> pduReceivedSmsResp(pdu as PduJsonSmsResp)
			"sms" -> pduReceivedSms(pdu as PduJsonSms)
			"login" -> pduReceivedLogin(pdu as PduJsonLogin)
			else -> OzLog.w(logSource, "Irrelevant PDU received with action ${pdu.action}. PDU dropped.")
		}
	}
	
	/**
	 * A repeated valid login is answered "ok" again, but onLoginSuccessful fires only on the first
	 * one. A failed login is answered and reported, but the connection stays open.
	 */
	private suspend fun pduReceivedLogin(pdu: PduJsonLogin) {
		if (pdu.username == username && pdu.password == password) {
			if (isLoggedIn) {
				sendResponseLoginSuccessful(pdu.sequence)
			} else {
				isLoggedIn = true
				sendResponseLoginSuccessful(pdu.sequence)
				onLoginSuccessful.invoke(this, Unit)
			}
		} else {
			sendResponseLoginFailed(pdu.sequence)
			onLoginFailedAttempt.invoke(this, Unit)
		}
	}
	
	private suspend fun sendResponseLoginSuccessful(sequence: Int) {
		sendPduToLayerBelow(PduJsonLoginResp(sequence, "ok", ""))
	}
	
	private suspend fun sendResponseLoginFailed(sequence: Int) {
		sendPduToLayerBelow(PduJsonLoginResp(sequence, "error", "Invalid username or password."))
	}
	
	private suspend fun sendLogin(username: String, password: String, system: String, connectionName: String, connectionId: String) {
		val sequence = getNextSequenceNumber()
		val pdu = PduJsonLogin(sequence, username, password, system, connectionName, connectionId)
		pdu.loadDeviceDescription()
		sendPduToLayerBelow(pdu)
	}
	
	/**
	 * The disconnect is scheduled rather than run inline, so this handler first finishes raising
	 * onLoginFailedAttempt.
	 */
	private suspend fun pduReceivedLoginResp(pdu: PduJsonLoginResp) {
		if (pdu.status != "ok") {
			scheduleExecuteWithMyContext {
				disconnect(pdu.errorMessage)
			}
			onLoginFailedAttempt.invoke(this, Unit)
			return
		}
		
		// The order matters: the resend loop starts before the connection is reported and
		// listeners are told.
		isLoggedIn = true
		scheduleResendUndeliveredPdu()
		reportConnected()
		onLoginSuccessful.invoke(this, Unit)
	}
	
	/**
	 * The checks run in order: login state, then the caller's acceptance callback. The acceptance
	 * is sent before the SMS is passed up as a PduSmsSubmit.
	 */
	private suspend fun pduReceivedSms(pdu: PduJsonSms) {
		if (!isLoggedIn) {
			sendResponseSmsRejected(pdu, "Login required.")
			return
		}
		
		if (!isSmsPduAcceptEnabledCallback()) {
			sendResponseSmsRejected(pdu, "Outgoing SMS PDU limit reached.")
			return
		}
		
		sendResponseSmsAccepted(pdu)
		val smsPdu = PduSmsSubmit(pdu.messageId, pdu.originator, pdu.recipient, pdu.payload, pdu.tags)
		dataReceived(smsPdu)
	}
	
	private suspend fun sendResponseSmsAccepted(pdu: PduJsonSms) {
		sendPduToLayerBelow(PduJsonSmsResp(pdu.sequence, pdu.messageId, "ok", ""))
	}
	
	private suspend fun sendResponseSmsRejected(pdu: PduJsonSms, error: String) {
		sendPduToLayerBelow(PduJsonSmsResp(pdu.sequence, pdu.messageId, "error", error))
	}
	
	/**
	 * The response's sequence is the key for removing the pending entry. An error status still
	 * counts as delivered and is only logged. A sequence that belongs to a delivery report instead
	 * counts as failed.
	 */
	private fun pduReceivedSmsResp(pdu: PduJsonSmsResp) {
		val sms = removeOutgoingPdu(pdu.sequence)
		if (sms == null) {
			OzLog.w(logSource, "Unknown SMS response PDU received. $pdu")
		} else if (sms is PduSmsDeliver) {
			if (pdu.status != "ok") {
				OzLog.w(logSource, "Client responded with an error response to the SMS PDU with sequence ${pdu.sequence}. PDU with sequence ${pdu.sequence} marked as delivered. $pdu")
			}
			callOnDeliverySuccessful(sms)
		} else {
			OzLog.e(logSource, "SMS response PDU received with sequence ${pdu.sequence} but this sequence points to a non SMS PDU. PDU with sequence ${pdu.sequence} marked as delivery failed.")
			callOnDeliveryFailed(sms, "Marked as delivery failed due to client error.")
		}
	}
	
	/**
	 * This mirrors pduReceivedSmsResp, with the roles of the SMS and the delivery report swapped.
	 */
	private fun pduReceivedDeliveryReportResp(pdu: PduJsonDeliveryReportResp) {
		val sms = removeOutgoingPdu(pdu.sequence)
		if (sms == null) {
			OzLog.w(logSource, "Unknown delivery report response PDU received. $pdu")
		} else if (sms is PduSmsDeliveryReport) {
			if (pdu.status != "ok") {
				OzLog.w(logSource, "Client responded with an error response to the delivery report PDU with sequence ${pdu.sequence}. PDU with sequence ${pdu.sequence} marked as delivered. $pdu")
			}
			callOnDeliverySuccessful(sms)
		} else {
			OzLog.e(logSource, "Delivery report response PDU received with sequence ${pdu.sequence} but the sequence points to a non delivery report PDU. PDU with sequence ${pdu.sequence} marked as delivery failed.")
			callOnDeliveryFailed(sms, "Marked as delivery failed due to client error.")
		}
	}
	
	private suspend fun pduReceivedKeepalive(pdu: PduJsonKeepalive) {
		sendPduToLayerBelow(PduJsonKeepaliveResp(pdu.sequence))
	}
	
	/**
	 * The loop wakes every 30 seconds. It keeps running while logged out, because sendPduKeepalive
	 * then just returns a rejection.
	 */
	private fun startSendingKeepAlivePdus() {
		keepAliveJob = myScope?.launch {
			while (isActive) {
				val keepAliveInterval = 30.seconds
				delay(keepAliveInterval.inWholeMilliseconds)
				sendPduKeepalive()
			}
		}
	}
	
	private fun pduReceivedRedirect(pdu: PduJsonRedirect) {
		onRedirect.invoke(this, pdu)
	}
	
	/**
	 * The JSON PDU tags the source SMS and the PduString tags the JSON PDU. getPduSms later
	 * follows this chain back from the bytes. The entry is registered before sending, so a
	 * response or a submit result always finds it.
	 */
	private suspend fun sendPduSms(pdu: PduSmsDeliver): ProcessResult {
		if (!isLoggedIn) {
			return ProcessResult.rejected("No client logged in.")
		}
		val pduJson = PduJsonSms(getNextSequenceNumber(), pdu.transferReferenceId, pdu.originatorAddress, pdu.recipientAddress, pdu.payload, "")
		pduJson.tag = pdu
		val pduString = createPduString(pduJson)
		registerOutgoingPdu(pduJson.sequence, pduString)
		return sendDataToLayerBelow(pduString)
	}
	
	private suspend fun sendPduDeliveryReport(pdu: PduSmsDeliveryReport): ProcessResult {
		if (!isLoggedIn) {
			return ProcessResult.rejected("No client logged in.")
		}
		val pduJson = createPduDeliveryReport(getNextSequenceNumber(), pdu)
		pduJson.tag = pdu
		val pduString = createPduString(pduJson)
		registerOutgoingPdu(pduJson.sequence, pduString)
		return sendDataToLayerBelow(pduString)
	}
	
	private suspend fun sendPduKeepalive(): ProcessResult {
		if (!isLoggedIn) {
			return ProcessResult.rejected("No client logged in.")
		}
		if (!isClient) {
			return ProcessResult.rejected("Not in client mode.")
		}
		val pdu = PduJsonKeepalive(getNextSequenceNumber())
		return sendPduToLayerBelow(pdu)
	}
	
	/**
	 * Dates become epoch seconds. Only DeliveryStatus.Success maps to "ok"; every other status is
	 * sent as "error".
	 */
	private fun createPduDeliveryReport(sequence: Int, pdu: PduSmsDeliveryReport): PduJsonDeliveryReport {
		val pduJson = PduJsonDeliveryReport(sequence, pdu.transferReferenceId, pdu.submitDate.toEpochSecond(), pdu.deliveryDate.toEpochSecond(), pdu.originatorAddress, pdu.recipientAddress, if (pdu.status == PduSmsDeliveryReport.DeliveryStatus.Success) "ok" else "error", pdu.statusMessage)
		pduJson.tag = pdu
		return pduJson
	}
	
	/**
	 * Used for login, keepalive and response PDUs. These are never registered, so no response to
	 * them is waited for and they are never resent.
	 */
	private suspend fun sendPduToLayerBelow(pduJson: PduJson): ProcessResult {
		val pdu = createPduString(pduJson)
		return sendDataToLayerBelow(pdu)
	}
	
	/**
	 * A Successful send stamps the pending entry's submitDate, which starts the redelivery timer.
	 * A Rejected send removes the entry. A Pending send leaves it alone until
	 * callOnSubmitSuccessful or callOnSubmitFailed runs. Unregistered PDUs pass through without
	 * changing the table.
	 */
	override suspend fun sendDataToLayerBelow(data: Any): ProcessResult {
		val result = super.sendDataToLayerBelow(data)
		when (result.result) {
			ProcessResult.Result.Successful -> submitSuccessful(data)
			ProcessResult.Result.Rejected -> submitFailed(data)
			ProcessResult.Result.Pending -> {
			}
		}
		return result
	}
	
	private fun createPduString(pduJson: PduJson): PduString {
		val pduString = gson.toJson(pduJson)
		val bytes = pduString.toByteArray(Charsets.UTF_8)
		val pdu = PduString(bytes)
		pdu.tag = pduJson
		return pdu
	}
	
	override fun isSupportedDataTypeFromAbove(data: Any): Boolean {
		return data is PduSms
	}
	
	override fun isSupportedDataTypeFromBelow(data: Any): Boolean {
		return data is Pdu
	}
	
	/**
	 * Steps by 2, giving 0, 2, 4 and so on. From 65534 the next step is 65536, which is above
	 * 65535, so the value wraps to 0 and all numbers stay even.
	 */
	private fun getNextSequenceNumber(): Int {
		sequence += 2
		// 0x1_0000 = unsigned short + 1
		if (sequence > 0x1_0000 - 1) {
			sequence = 0
		}
		return sequence
	}
	
	private fun resetSequenceNumber() {
		sequence = -2
	}
	
	/**
	 * Every 5000 ms the whole resend pass runs under the map lock, so responses cannot remove
	 * entries in the middle of a pass.
	 */
	private fun scheduleResendUndeliveredPdu() {
		workerJob = myScope?.launch {
			while (isActive) {
				delay(REDELIVERY_AFTER_TIME_IN_MS.milliseconds)
				synchronized(outgoingPduBySequence) {
					resendUndeliveredPdu()
				}
			}
		}
	}
	
	private fun resendUndeliveredPdu() {
		// The epoch value marks an entry that was never confirmed as submitted. Only entries
		// stamped after it and at least 5 seconds before now are due.
		val submitDateLowerBoundExclusive = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault())
		val submitDateUpperBoundInclusive = ZonedDateTime.now().minusNanos(REDELIVERY_AFTER_TIME_IN_MS * 1_000_000)
		
		val iterator = outgoingPduBySequence.iterator()
		while (iterator.hasNext()) {
			val outgoingPdu = iterator.next().value
			if (outgoingPdu.submitDate > submitDateLowerBoundExclusive && outgoingPdu.submitDate <= submitDateUpperBoundInclusive) {
				// The count goes up on every check. Counts 0 to 4 give up to 5 resends, and each
				// successful resend stamps submitDate again, which resets the 5-second wait. On
				// the sixth due check the entry is removed and reported as failed.
				if (outgoingPdu.attemptCount++ < MAX_ATTEMPT_COUNT) {
					// The resend is queued on myContext instead of being sent inside this locked
					// loop.
					scheduleExecuteWithMyContext {
						sendDataToLayerBelow(outgoingPdu.pdu)
					}
				} else {
					OzLog.w(logSource, "No response received for PDU. ${outgoingPdu.pdu}.")
					iterator.remove()
					val sms = getPduSms(outgoingPdu.pdu)!!
					callOnDeliveryFailed(sms, "No response received for PDU.")
				}
			}
		}
	}
	
	/**
	 * A reused sequence overwrites the older entry, which is then never resent or reported.
	 */
	private fun registerOutgoingPdu(sequence: Int, pdu: Pdu) {
		val outgoingPdu = OutgoingPdu(pdu)
		synchronized(outgoingPduBySequence) {
			outgoingPduBySequence[sequence] = outgoingPdu
		}
	}
	
	private fun removeOutgoingPdu(sequence: Int): PduSms? {
		synchronized(outgoingPduBySequence) {
			val outgoingPdu = outgoingPduBySequence.remove(sequence)
			if (outgoingPdu != null) {
				return getPduSms(outgoingPdu.pdu)
			}
		}
		return null
	}
	
	private fun clearOutgoingPduList() {
		synchronized(outgoingPduBySequence) {
			outgoingPduBySequence.clear()
		}
	}
	
	/**
	 * Sets submitDate to now and returns the tagged SMS. Returns null for sequences that are not
	 * pending, so those PDUs are not forwarded in callOnSubmitSuccessful.
	 */
	private fun markOutgoingPduAsSubmitted(sequence: Int): PduSms? {
		synchronized(outgoingPduBySequence) {
			val outgoingPdu = outgoingPduBySequence[sequence]
			if (outgoingPdu != null) {
				outgoingPdu.submitDate = ZonedDateTime.now()
				return getPduSms(outgoingPdu.pdu)
			}
		}
		return null
	}
	
	/**
	 * Maps the PduString the layer below reports back to the PduSms the layer above knows.
	 * Unregistered PDUs such as keepalives are not reported upward.
	 */
	override fun callOnSubmitSuccessful(pdu: Any, transferReferenceId: String) {
		val sms = submitSuccessful(pdu) ?: return
		super.callOnSubmitSuccessful(sms, transferReferenceId)
	}
	
	override fun callOnSubmitFailed(pdu: Any, errorMessage: String) {
		val sms = submitFailed(pdu) ?: return
		super.callOnSubmitFailed(sms, errorMessage)
	}
	
	private fun submitSuccessful(pdu: Any): PduSms? {
		val pduJson = getPduJson(pdu) ?: return null
		return markOutgoingPduAsSubmitted(pduJson.sequence)
	}
	
	/**
	 * The tagged SMS is read before the entry is removed. Null is returned if the data is not a
	 * PduString or carries no PduSms.
	 */
	private fun submitFailed(pdu: Any): PduSms? {
		val pduJson = getPduJson(pdu) ?: return null
		val sms = getPduSms(pdu) ?: return null
		removeOutgoingPdu(pduJson.sequence)
		return sms
	}
	
	private fun getPduSms(pdu: Any): PduSms? {
		val pduJson = getPduJson(pdu) ?: return null
		return pduJson.tag as? PduSms
	}
	
	private fun getPduJson(pdu: Any): PduJson? {
		if (pdu is PduString) {
			return pdu.tag as? PduJson
		}
		return null
	}
	
	/**
	 * submitDate starts at the epoch, so the resend loop skips the entry until a send is
	 * confirmed.
	 */
	inner class OutgoingPdu(val pdu: Pdu) {
		var submitDate: ZonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault())
		var attemptCount = 0
	}
}
