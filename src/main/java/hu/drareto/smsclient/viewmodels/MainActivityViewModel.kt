package hu.drareto.smsclient.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import hu.drareto.smsclient.service.log.OzLogEntry
import hu.drareto.smsclient.service.pojo.ConnectionItemDetails
import hu.drareto.smsclient.utils.GuiEvent

/**
 * All setters use LiveData.setValue, so they must run on the main thread.
 */
class MainActivityViewModel: ViewModel() {

    private val _serviceStateChangeRequest = MutableLiveData<GuiEvent<ServiceStateChangeRequest>>()
    /**
     * Starts as STOPPED, so observers get a state before any service reports one.
     */
    private val _serviceState = MutableLiveData(ServiceState.STOPPED)

    private val _setAsDefaultSmsHandlerRequest = MutableLiveData<GuiEvent<Unit>>()
    /**
     * Starts null, so the first setIsDefaultSmsHandler call always notifies, whatever its value.
     */
    private val _isDefaultSmsHandler = MutableLiveData<Boolean>()

    private val _connectionDetailsList = MutableLiveData<MutableList<ConnectionItemDetails>>()

    private val _loggingServiceStateChangeRequest = MutableLiveData<GuiEvent<ServiceStateChangeRequest>>()
    private val _logEntryList = MutableLiveData<HashMap<String, MutableList<OzLogEntry>>>()

    val serviceStateChangeRequest: LiveData<GuiEvent<ServiceStateChangeRequest>> get() = _serviceStateChangeRequest

    val serviceState: LiveData<ServiceState> get() = _serviceState

    val setAsDefaultSmsHandlerRequest: LiveData<GuiEvent<Unit>> get() = _setAsDefaultSmsHandlerRequest

    val isDefaultSmsHandler: LiveData<Boolean> get() = _isDefaultSmsHandler

    val connectionDetailsList: LiveData<MutableList<ConnectionItemDetails>> get() = _connectionDetailsList

    val loggingServiceStateChangeRequest: LiveData<GuiEvent<ServiceStateChangeRequest>> get() = _loggingServiceStateChangeRequest

    val logEntryList: LiveData<HashMap<String, MutableList<OzLogEntry>>> get() = _logEntryList

    // region Service State
    fun requestServiceStateChange(request: ServiceStateChangeRequest) {
        _serviceStateChangeRequest.value = GuiEvent(request)
    }

    fun updateServiceState(state: ServiceState) {
        _serviceState.value = state
    }

    fun refreshServiceState() {
        // Setting the same value again still re-dispatches it to every active observer.
        _serviceState.value = _serviceState.value
    }
    //endregion

    //region Default SMS Handler
    fun requestSetAsDefaultSmsHandler() {
        _setAsDefaultSmsHandlerRequest.value = GuiEvent(Unit)
    }

    fun setIsDefaultSmsHandler(isDefaultSmsHandler: Boolean) {
        // Skips an equal value so observers are not notified again.
        if (_isDefaultSmsHandler.value == isDefaultSmsHandler) return
        _isDefaultSmsHandler.value = isDefaultSmsHandler
    }
    //endregion

    //region Connection Details
    fun addOrUpdateConnectionDetails(connectionDetails: ConnectionItemDetails) {
        if (_connectionDetailsList.value == null) {
            _connectionDetailsList.value = listOf(connectionDetails).toMutableList()
            return
        }
        // Keeps one entry per simSlotIndex; the replaced entry moves to the end.
        _connectionDetailsList.value?.removeIf { it.simSlotIndex == connectionDetails.simSlotIndex }
        _connectionDetailsList.value?.add(connectionDetails)
        // Changing the list in place does not notify, so the same reference is set again.
        _connectionDetailsList.value = _connectionDetailsList.value
    }

    fun clearConnectionDetails() {
        _connectionDetailsList.value = mutableListOf()
    }
    //endregion

    //region Logging Service

    fun requestLoggingServiceStateChange(request: ServiceStateChangeRequest) {
        _loggingServiceStateChangeRequest.value = GuiEvent(request)
    }

    fun replaceLogEntryList(logSourceName: String, logEntryList: List<OzLogEntry>) {
        if (_logEntryList.value == null) {
            _logEntryList.value = hashMapOf(Pair(logSourceName, logEntryList.toMutableList()))
            return
        }

        if (!_logEntryList.value!!.containsKey(logSourceName)) {
            _logEntryList.value!![logSourceName] = logEntryList.toMutableList()
            _logEntryList.value = _logEntryList.value
            return
        }

        // Overwrites the source's entries, unlike addToLogEntryList, which appends.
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

        _logEntryList.value!![logSourceName]!!.addAll(logEntryList)
        _logEntryList.value = _logEntryList.value
    }

    fun removeFromLogEntryList(logSourceName: String, removeCount: Int) {
        logEntryList.value?.get(logSourceName)
            ?.let {
                // With 5 entries and removeCount 3, the last 2 remain; removeCount of 5 or more
                // leaves an empty list.
                val startIndex = if (it.size <= removeCount) it.size else removeCount
                val newValue = it.subList(startIndex, it.lastIndex + 1)
                logEntryList.value!![logSourceName] = newValue.toMutableList()
            }
    }

    fun clearLogEntryList() {
        // A map that was never set stays null and observers are not notified.
        if (_logEntryList.value == null) return

        _logEntryList.value!!.clear()
        _logEntryList.value = _logEntryList.value
    }
    //endregion
}
