package hu.drareto.smsclient.receiver.smssubmitresult

/**
 * No update method, so changing a report means delete plus insert.
 */
interface SmsSubmitReportDao {
    fun getAll(): List<SmsSubmitReport>

    fun insert(result: SmsSubmitReport)

    fun delete(result: SmsSubmitReport)
}
