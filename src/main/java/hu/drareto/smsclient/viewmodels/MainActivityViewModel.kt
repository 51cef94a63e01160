/*
 * Holds the main screen's UI state and passes its one-shot requests on to the activity. Each
 * stream is a private MutableLiveData exposed through a read-only LiveData getter. Requests from
 * the UI are wrapped in GuiEvent and posted to the matching stream. State values, such as service
 * status, connection details and log entries, are written back through the update and set methods.
 * Lists and maps are changed in place and then reassigned to themselves, because LiveData only
 * notifies observers when value is set. Every write uses value, so every method must be called on
 * the main thread.
 */
package hu.drareto.smsclient.viewmodels

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.drareto.smsclient.service.log.OzLogEntry
import hu.drareto.smsclient.service.SmsServerService
import hu.drareto.smsclient.service.mcp.pojo.McpApiEndpointInfo
import hu.drareto.smsclient.service.pojo.AllowSmsWhileRoamingChangeRequest
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.service.pojo.IncomingSmsForwardingChangeRequest
import hu.drareto.smsclient.service.pojo.SimSlotIndex
import hu.drareto.smsclient.service.pojo.SmsTrafficData
import hu.drareto.smsclient.service.pojo.StartClientRequest
import hu.drareto.smsclient.service.pojo.StartServerRequest
import hu.drareto.smsclient.utils.GuiEvent

class MainActivityViewModel: ViewModel() {

    /**
     * Request streams hold only the latest GuiEvent, while the two service state streams start at
     * STOPPED until an update call changes them.
     */
    private val _serviceStateChangeRequest = MutableLiveData<GuiEvent<ServiceStateChangeRequest>>()
    private val _serviceState = MutableLiveData(ServiceState.STOPPED)
    private val _serviceStateChangeRequestHttp = MutableLiveData<GuiEvent<ServiceStateChangeRequest>>()
    private val _serviceStateHttp = MutableLiveData(ServiceState.STOPPED)
    private val _httpEndpointUrl = MutableLiveData<String?>()

    private val _setAsDefaultSmsHandlerRequest = MutableLiveData<GuiEvent<Unit>>()
    private val _isDefaultSmsHandler = MutableLiveData<Boolean>()

    /**
     * Null until the first connection is added, and afterwards it holds at most one entry per SIM
     * slot (see addOrUpdateConnectionDetails).
     */
    private val _connectionDetailsList = MutableLiveData<MutableList<ConnectionItemDetails>>()

    private val _serviceMessageRequest = MutableLiveData<GuiEvent<Pair<Int, Bundle>>>()
    private val _scanQrCodeRequest = MutableLiveData<GuiEvent<ConnectionItemDetails>>()
    private val _logSourceNames = MutableLiveData<List<String>>(listOf())
    private val _mcpApiEndpointInfoList = MutableLiveData<List<McpApiEndpointInfo>>(listOf())

    private val _loggingServiceStateChangeRequest = MutableLiveData<GuiEvent<ServiceStateChangeRequest>>()
    /**
     * Log entries keyed by log source name, null until the first replace or add call creates the
     * map.
     */
    private val _logEntryList = MutableLiveData<HashMap<String, MutableList<OzLogEntry>>>()

    val serviceStateChangeRequest: LiveData<GuiEvent<ServiceStateChangeRequest>> get() = _serviceStateChangeRequest

    val serviceState: LiveData<ServiceState> get() = _serviceState

    val serviceStateChangeRequestHttp: LiveData<GuiEvent<ServiceStateChangeRequest>> get() = _serviceStateChangeRequestHttp

    val serviceStateHttp: LiveData<ServiceState> get() = _serviceStateHttp

    val httpEndpointUrl: LiveData<String?> get() = _httpEndpointUrl

    val setAsDefaultSmsHandlerRequest: LiveData<GuiEvent<Unit>> get() = _setAsDefaultSmsHandlerRequest

    val isDefaultSmsHandler: LiveData<Boolean> get() = _isDefaultSmsHandler

    val connectionDetailsList: LiveData<MutableList<ConnectionItemDetails>> get() = _connectionDetailsList

    /**
     * A message (what, data) for SmsServerService; MainActivity sends it while bound.
     */
    val serviceMessageRequest: LiveData<GuiEvent<Pair<Int, Bundle>>> get() = _serviceMessageRequest

    val scanQrCodeRequest: LiveData<GuiEvent<ConnectionItemDetails>> get() = _scanQrCodeRequest

    val logSourceNames: LiveData<List<String>> get() = _logSourceNames

    /**
     * The endpoints of the MCP service (its message 10), for the licence screen's trial count.
     */
    val mcpApiEndpointInfoList: LiveData<List<McpApiEndpointInfo>> get() = _mcpApiEndpointInfoList

    val loggingServiceStateChangeRequest: LiveData<GuiEvent<ServiceStateChangeRequest>> get() = _loggingServiceStateChangeRequest

    val logEntryList: LiveData<HashMap<String, MutableList<OzLogEntry>>> get() = _logEntryList

    // region Service State
    fun requestServiceStateChange(request: ServiceStateChangeRequest) {
        _serviceStateChangeRequest.value = GuiEvent(request)
    }

    fun updateServiceState(state: ServiceState) {
        _serviceState.value = state
    }

    fun requestServiceStateChangeHttp(request: ServiceStateChangeRequest) {
        // Same request and state pattern as the streams above, but on the separate Http-suffixed
        // pair, so the two never overwrite each other.
        _serviceStateChangeRequestHttp.value = GuiEvent(request)
    }

    fun updateServiceStateHttp(state: ServiceState) {
        _serviceStateHttp.value = state
    }

    fun refreshServiceState() {
        // Reassigns the unchanged state so that every active observer is called again with it.
        _serviceState.value = _serviceState.value
    }
    //endregion

    //region Default SMS Handler
    fun requestSetAsDefaultSmsHandler() {
        _setAsDefaultSmsHandlerRequest.value = GuiEvent(Unit)
    }

    fun setIsDefaultSmsHandler(isDefaultSmsHandler: Boolean) {
        // Skips an equal value so observers are not notified for no change; the first call always
        // sets it, since the value starts out null.
        if (_isDefaultSmsHandler.value == isDefaultSmsHandler) return
        _isDefaultSmsHandler.value = isDefaultSmsHandler
    }
    //endregion

    //region Connection Details
    fun addOrUpdateConnectionDetails(connectionDetails: ConnectionItemDetails) {
        // Keeps one entry per SIM slot: an entry with the same simSlotIndex is removed and the new
        // one appended, so an updated slot moves to the end, e.g. [slot0, slot1] updated with
        // slot0 becomes [slot1, new slot0].
        if (_connectionDetailsList.value == null) {
            _connectionDetailsList.value = listOf(connectionDetails).toMutableList()
            return
        }
        _connectionDetailsList.value?.removeIf { it.simSlotIndex == connectionDetails.simSlotIndex }
        _connectionDetailsList.value?.add(connectionDetails)
        // Needed because removeIf and add mutate the list in place, which LiveData does not see on
        // its own.
        _connectionDetailsList.value = _connectionDetailsList.value
    }

    fun clearConnectionDetails() {
        // Resets to an empty list rather than null, so the next add takes the in-place path
        // instead of creating a new list.
        _connectionDetailsList.value = mutableListOf()
    }

    fun updateSmsTrafficData(data: SmsTrafficData) {
        // Traffic for a slot with no connection entry is dropped; copy keeps every other field of
        // the entry and replaces only the three counters.
        val details = _connectionDetailsList.value?.firstOrNull { it.simSlotIndex == data.simSlotIndex } ?: return
        addOrUpdateConnectionDetails(details.copy(smsSentCount = data.smsSentCount, smsSendFailedCount = data.smsSendFailedCount, smsReceivedCount = data.smsReceivedCount))
    }

    fun requestIncomingSmsForwardingChange(request: IncomingSmsForwardingChangeRequest) {
        // Each of these posts a (what, Bundle) pair: the SmsServerService message code selects the
        // action and the bundle carries the request fields.
        _serviceMessageRequest.value = GuiEvent(Pair(SmsServerService.MSG_INCOMING_SMS_FORWARDING_CHANGE, request.toBundle()))
    }

    fun requestAllowSmsWhileRoamingChange(request: AllowSmsWhileRoamingChangeRequest) {
        _serviceMessageRequest.value = GuiEvent(Pair(SmsServerService.MSG_ALLOW_SMS_WHILE_ROAMING_CHANGE, request.toBundle()))
    }

    /**
     * MainActivity asks a QR scanner for the client config and sends it on as StartClientRequest.
     */
    fun requestScanQRCode(item: ConnectionItemDetails) {
        _scanQrCodeRequest.value = GuiEvent(item)
    }

    fun requestStartClient(request: StartClientRequest) {
        _serviceMessageRequest.value = GuiEvent(Pair(SmsServerService.MSG_START_CLIENT, request.toBundle()))
    }

    fun requestClearQRCode(simSlotIndex: SimSlotIndex) {
        // Clearing the QR code is sent as MSG_START_SERVER for that slot, with a
        // StartServerRequest built from the slot index.
        _serviceMessageRequest.value = GuiEvent(Pair(SmsServerService.MSG_START_SERVER, StartServerRequest(simSlotIndex.simSlotIndex).toBundle()))
    }

    fun requestReconnectOnLinkClick(simSlotIndex: SimSlotIndex) {
        _serviceMessageRequest.value = GuiEvent(Pair(SmsServerService.MSG_RETRY_CONNECTION, simSlotIndex.toBundle()))
    }
    //endregion

    //region Logging Service

    fun requestLoggingServiceStateChange(request: ServiceStateChangeRequest) {
        _loggingServiceStateChangeRequest.value = GuiEvent(request)
    }

    fun setLogSourceNames(names: List<String>) {
        // A whole new list is assigned, so plain assignment already notifies observers.
        _logSourceNames.value = names
    }

    fun replaceLogEntryList(logSourceName: String, logEntryList: List<OzLogEntry>) {
        if (_logEntryList.value == null) {
            // Copies into a mutable list so that a later addToLogEntryList can append without
            // touching the caller's list.
            _logEntryList.value = hashMapOf(Pair(logSourceName, logEntryList.toMutableList()))
            return
        }

        // This branch and the final one both store a fresh copy under the key, so a replace always
        // drops the old entries for that source.
        if (!_logEntryList.value!!.containsKey(logSourceName)) {
            _logEntryList.value!![logSourceName] = logEntryList.toMutableList()
            _logEntryList.value = _logEntryList.value
            return
        }

        _logEntryList.value!![logSourceName] = logEntryList.toMutableList()
        _logEntryList.value = _logEntryList.value
    }

    fun addToLogEntryList(logSourceName: String, logEntryList: List<OzLogEntry>) {
        if (_logEntryList.value == null) {
            _logEntryList.value = hashMapOf(Pair(logSourceName, logEntryList.toMutableList()))
            return
        }

        if (!_logEntryList.value!!.containsKey(logSourceName)) {
            _logEntryList.value!![logSourceName] = logEntryList.toMutableList()
            _logEntryList.value = _logEntryList.value
            return
        }

        // For a known source, appends in place to the stored list, keeping earlier entries first.
        _logEntryList.value!![logSourceName]!!.addAll(logEntryList)
        _logEntryList.value = _logEntryList.value
    }

    fun removeFromLogEntryList(logSourceName: String, removeCount: Int) {
        logEntryList.value?.get(logSourceName)
            ?.let {
                // Drops the first removeCount entries, capped at the list size: with 5 entries and
                // removeCount 2, indices 2 to 4 remain (3 entries); with removeCount 7, startIndex
                // is 5 and the list becomes empty. An unknown source changes nothing.
                val startIndex = if (it.size <= removeCount) it.size else removeCount
                val newValue = it.subList(startIndex, it.lastIndex + 1)
                // subList is only a view of the old list, so it is copied before it is stored
                // back.
                logEntryList.value!![logSourceName] = newValue.toMutableList()
                _logEntryList.value = _logEntryList.value
            }
    }

    fun clearLogEntryList() {
        // A map that was never created stays null; otherwise all keys are removed in place and
        // observers get the empty map.
        if (_logEntryList.value == null) return

        _logEntryList.value!!.clear()
        _logEntryList.value = _logEntryList.value
    }
    //endregion
}
