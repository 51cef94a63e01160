package hu.drareto.smsclient.receiver.smsdelivered

/**
 * Stores delivery reports; each SIM slot has its own database.
 */
interface SmsDeliveryReportDao {
    fun getAll(): List<SmsDeliveryReport>

    fun insert(report: SmsDeliveryReport)

    fun delete(report: SmsDeliveryReport)
}
