/*
 * Persists SmsSubmitReport entities in the sms_submit_report table and reads them back. The
 * constructor sets up an insert adapter and a delete adapter whose bind methods copy entity fields
 * into numbered placeholders. insert and delete hand one entity to those adapters inside a write
 * transaction. getAll walks the result row by row, turning the integer flag into a boolean and the
 * timestamp column back into a ZonedDateTime through the same Converters instance that bind used
 * to write it.
 */
package hu.drareto.smsclient.receiver.smssubmitresult;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import hu.drareto.smsclient.utils.Converters;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SmsSubmitReportDao_Impl implements SmsSubmitReportDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SmsSubmitReport> __insertAdapterOfSmsSubmitReport;

  private final EntityDeleteOrUpdateAdapter<SmsSubmitReport> __deleteAdapterOfSmsSubmitReport;

  // One instance serves both directions: bind writes the timestamp with
  // zonedDateTimeToEpochSecond, and getAll reads it back with epochSecondToZonedDateTime.
  private final Converters __converters = new Converters();

  public SmsSubmitReportDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSmsSubmitReport = new EntityInsertAdapter<SmsSubmitReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Conflicting rows are not overwritten. On a constraint violation, OR ABORT stops the
        // statement and insert throws.
        return "INSERT OR ABORT INTO `sms_submit_report` (`sim_slot_index`,`transfer_reference_id`,`reference_number`,`is_successfully_sent`,`timestamp`,`error_message`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsSubmitReport entity) {
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
        statement.bindLong(3, entity.getReferenceNumber());
        // Send success is stored as 1 or 0, since SQLite has no boolean column type.
        final int _tmp = entity.isSuccessfullySent() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The value from getDateTime goes into the column named timestamp, and getAll reads that
        // column back into the same constructor argument.
        statement.bindLong(5, __converters.zonedDateTimeToEpochSecond(entity.getDateTime()));
        if (entity.getErrorMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getErrorMessage());
        }
      }
    };
    this.__deleteAdapterOfSmsSubmitReport = new EntityDeleteOrUpdateAdapter<SmsSubmitReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Slot, transfer id and reference number must all match for a row to be deleted. With a
        // null transfer id, the bound NULL never equals anything in SQL, so the call removes no
        // row.
        return "DELETE FROM `sms_submit_report` WHERE `sim_slot_index` = ? AND `transfer_reference_id` = ? AND `reference_number` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsSubmitReport entity) {
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
        // The reference number is bound last, matching the third placeholder in the WHERE clause.
        statement.bindLong(3, entity.getReferenceNumber());
      }
    };
  }

  @Override
  public void insert(final SmsSubmitReport result) {
    // Throws before taking a connection when given null.
    if (result == null) throw new NullPointerException();
    // Runs on a writable connection inside a transaction, so the insert commits or rolls back as a
    // whole.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSmsSubmitReport.insert(_connection, result);
      return null;
    });
  }

  @Override
  public void delete(final SmsSubmitReport result) {
    if (result == null) throw new NullPointerException();
    // When no row matches, nothing is deleted and the call returns without error.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfSmsSubmitReport.handle(_connection, result);
      return null;
    });
  }

  @Override
  @NonNull
  public List<SmsSubmitReport> getAll() {
    final String _sql = "SELECT * FROM sms_submit_report";
    // The true and false arguments request a read-only connection without a transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the loop does not depend on the table's column order.
        // A renamed column throws here.
        final int _columnIndexOfSimSlotIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sim_slot_index");
        final int _columnIndexOfTransferReferenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transfer_reference_id");
        final int _columnIndexOfReferenceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reference_number");
        final int _columnIndexOfIsSuccessfullySent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_successfully_sent");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_message");
        final List<SmsSubmitReport> _result = new ArrayList<SmsSubmitReport>();
        while (_stmt.step()) {
          final int _tmpSimSlotIndex;
          _tmpSimSlotIndex = (int) (_stmt.getLong(_columnIndexOfSimSlotIndex));
          final String _tmpTransferReferenceId;
          if (_stmt.isNull(_columnIndexOfTransferReferenceId)) {
            _tmpTransferReferenceId = null;
          } else {
            _tmpTransferReferenceId = _stmt.getText(_columnIndexOfTransferReferenceId);
          }
          final int _tmpReferenceNumber;
          // Narrowed to int, so a stored value outside int range would keep only its low 32 bits.
          _tmpReferenceNumber = (int) (_stmt.getLong(_columnIndexOfReferenceNumber));
          final boolean _tmpIsSuccessfullySent;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsSuccessfullySent));
          // For example, a stored 1 yields true and 0 yields false, and any other nonzero value
          // also yields true.
          _tmpIsSuccessfullySent = _tmp != 0;
          final ZonedDateTime _tmpDateTime;
          final long _tmp_1;
          _tmp_1 = _stmt.getLong(_columnIndexOfTimestamp);
          _tmpDateTime = __converters.epochSecondToZonedDateTime(_tmp_1);
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          _result.add(new SmsSubmitReport(_tmpSimSlotIndex,_tmpTransferReferenceId,_tmpReferenceNumber,_tmpIsSuccessfullySent,_tmpDateTime,_tmpErrorMessage));
        }
        // Returns an empty list when the table has no rows.
        return _result;
      } finally {
        // Releases the statement even if a read or a converter throws partway through the loop.
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns nothing to supply, because this class creates its own Converters instance.
    return Collections.emptyList();
  }
}
