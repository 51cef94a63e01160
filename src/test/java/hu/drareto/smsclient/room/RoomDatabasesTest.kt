/*
 * Runs the app's Room databases under Robolectric. The first test opens each slot's
 * StoredDataDatabase and OutgoingSmsDatabase and drives every shown DAO through insert, read and
 * delete. The second builds a version 1 outgoing_sms file by hand and checks that opening it
 * through getDatabase converts its timestamps from local wall-clock seconds to UTC. Queries run
 * through io, whose get() blocks the test thread until the block finishes and rethrows any
 * failure. The migration test changes the JVM default time zone and puts it back in finally.
 */
package hu.drareto.smsclient.room

import android.database.sqlite.SQLiteDatabase
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReport
import hu.drareto.smsclient.receiver.smsreceived.SmsReceived
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReport
import hu.drareto.smsclient.service.connection.smsserver.database.StoredData
import hu.drareto.smsclient.service.connection.smsserver.database.StoredDataDatabase
import hu.drareto.smsclient.service.protocol.smsmanager.database.OutgoingSms
import hu.drareto.smsclient.service.protocol.smsmanager.database.OutgoingSmsDatabase
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Room databases as the app opens them (getDatabase, per SIM slot name) against the
 * checked-in *_Impl.java classes.
 */
@RunWith(RobolectricTestRunner::class)
class RoomDatabasesTest {

    /**
     * A getter, so each use asks Robolectric for the current test's application rather than
     * keeping one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Room refuses queries on the main thread, as the app's callers avoid it too. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun eachDaoWritesReadsAndDeletesInItsSlotsDatabase() = io {
        val sim0 = StoredDataDatabase.getDatabase(context, "sim0")
        val sim1 = StoredDataDatabase.getDatabase(context, "sim1")
        // getDatabase returns the same instance for a repeated slot name and a separate one for
        // another slot, and the empty getAll on sim1 below shows that the slots keep separate
        // data.
        assertSame(sim0, StoredDataDatabase.getDatabase(context, "sim0"))
        assertNotSame(sim0, sim1)

        sim0.storedDataDao().insert(StoredData("PduSmsDeliver", "{}"))
        // single() fails on zero rows or on more than one, so this checks that the insert added
        // exactly one row.
        val stored = sim0.storedDataDao().getAll(10).single()
        assertEquals("PduSmsDeliver", stored.type)
        assertTrue(sim1.storedDataDao().getAll(10).isEmpty())
        sim0.storedDataDao().delete(stored)
        assertTrue(sim0.storedDataDao().getAll(10).isEmpty())

        // Nanoseconds are cleared before the reports are built, so comparing them with what getAll
        // reads back does not depend on sub-second precision.
        val now = ZonedDateTime.now().withNano(0)
        val received = SmsReceived(0, "r1", "+36301234567", "hello")
        val submit = SmsSubmitReport(0, "t1", 1, false, now, "Generic failure")
        val delivery = SmsDeliveryReport(0, "t1", 1, true, now, "")
        sim0.smsReceivedDao().insert(received)
        // The same received SMS is inserted twice, yet getAll below expects a single row, so a
        // repeated insert of an equal entity must not add a second one.
        sim0.smsReceivedDao().insert(received)
        sim0.submitReportDao().insert(submit)
        sim0.deliveryReportDao().insert(delivery)
        assertEquals(listOf(received), sim0.smsReceivedDao().getAll())
        assertEquals(listOf(submit), sim0.submitReportDao().getAll())
        assertEquals(listOf(delivery), sim0.deliveryReportDao().getAll())
        sim0.smsReceivedDao().delete(received)
        sim0.submitReportDao().delete(submit)
        sim0.deliveryReportDao().delete(delivery)
        // All three DAOs must be empty after the deletes; the && chain fails as one combined false
        // without saying which DAO still held a row.
        assertTrue(sim0.smsReceivedDao().getAll().isEmpty() && sim0.submitReportDao().getAll().isEmpty() && sim0.deliveryReportDao().getAll().isEmpty())

        val outgoing = OutgoingSmsDatabase.getDatabase(context, "sim0").outgoingSmsDao()
        assertNotSame(outgoing, OutgoingSmsDatabase.getDatabase(context, "sim1").outgoingSmsDao())
        outgoing.insert(OutgoingSms("t2", "+36301234567", "+36307654321", 2))
        // The row has two parts. After the first increment, the returned row still has
        // submittedDate at epoch second 0, the not-submitted value. After the second increment it
        // carries now, and delete later returns the row with submittedCount 2.
        assertEquals(0L, outgoing.incrementSubmittedCount("t2", now)!!.submittedDate.toEpochSecond())
        assertEquals(now.toEpochSecond(), outgoing.incrementSubmittedCount("t2", now)!!.submittedDate.toEpochSecond())
        // Queried with a moment after the insert, the t2 row is returned, and single() checks that
        // it is the only one.
        assertEquals("t2", outgoing.loadUntilSubmitRequestedDate(ZonedDateTime.now()).single().transferReferenceId)
        // delete hands back the removed row, so its part count can still be checked; after that, a
        // lookup by id yields null.
        assertEquals(2, outgoing.delete("t2")!!.submittedCount)
        assertNull(outgoing.loadByTransferReferenceId("t2"))
    }

    @Test
    fun version1OutgoingSmsFileIsMigratedToUtc() {
        // The JVM-wide default zone is saved first, because changing it would otherwise carry over
        // into other tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"))
        try {
            // A version 1 file: the same table, but seconds counted local wall-clock time and
            // LocalDateTime.MIN marked "not submitted".
            val requested = LocalDateTime.of(2024, 1, 15, 10, 30)
            // The path is the one Room opens for slot sim7. mkdirs makes sure the databases
            // directory exists before SQLite creates the file.
            val file = context.getDatabasePath("sms_manager_sim7").apply { parentFile!!.mkdirs() }
            // use closes the raw SQLite handle before Room opens the same file.
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE `outgoing_sms` (`transfer_reference_id` TEXT NOT NULL, `originator_address` TEXT NOT NULL, `recipient_address` TEXT NOT NULL, `part_count_total` INTEGER NOT NULL, `part_count_submitted` INTEGER NOT NULL, `part_count_delivered` INTEGER NOT NULL, `submitted_timestamp` INTEGER NOT NULL, `submit_requested_timestamp` INTEGER NOT NULL, PRIMARY KEY(`transfer_reference_id`))")
                // room_master_table is filled by hand as Room keeps it, with an arbitrary identity
                // hash.
                db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, ?)", arrayOf("version1"))
                // pending has no parts submitted and the MIN marker as its submitted time.
                // submitted has one part out, and its submitted time equals its request time. Both
                // raw values count the local clock reading as if it were UTC.
                db.execSQL(
                    "INSERT INTO outgoing_sms VALUES (?, ?, ?, 1, 0, 0, ?, ?), (?, ?, ?, 1, 1, 0, ?, ?)",
                    arrayOf<Any>(
                        "pending", "+361", "+362", LocalDateTime.MIN.toEpochSecond(ZoneOffset.UTC), requested.toEpochSecond(ZoneOffset.UTC),
                        "submitted", "+361", "+362", requested.toEpochSecond(ZoneOffset.UTC), requested.toEpochSecond(ZoneOffset.UTC)
                    )
                )
                // Setting user_version to 1 makes Room treat the file as version 1 and migrate it
                // on the next open.
                db.version = 1
            }

            val dao = OutgoingSmsDatabase.getDatabase(context, "sim7").outgoingSmsDao()
            // Room opens the file, and so migrates it, on this first query inside io.
            val pending = io { dao.loadByTransferReferenceId("pending") }!!
            val submitted = io { dao.loadByTransferReferenceId("submitted") }!!

            // On that winter day Budapest is an hour ahead of UTC, so the expected value is 3600
            // seconds less than the raw one written for 10:30.
            val utc = requested.atZone(ZoneId.of("Europe/Budapest")).toEpochSecond()
            assertEquals(utc, pending.submitRequestedDate.toEpochSecond())
            // Read back with the Budapest default, the migrated value shows the original 10:30
            // again.
            assertEquals(requested, pending.submitRequestedDate.toLocalDateTime())
            // The MIN marker becomes epoch second 0, the same not-submitted value that a new row
            // shows in the first test.
            assertEquals(0L, pending.submittedDate.toEpochSecond())
            assertEquals(utc, submitted.submittedDate.toEpochSecond())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
