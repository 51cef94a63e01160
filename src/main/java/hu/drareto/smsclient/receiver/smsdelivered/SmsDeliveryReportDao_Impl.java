/*
 * Stores, deletes and lists SmsDeliveryReport rows in the sms_delivery_report table of a Room
 * database. The constructor builds one insert adapter and one delete adapter, and each pairs a SQL
 * string with a bind method that fills the placeholders from an entity. insert and delete run
 * those adapters on a write connection, while getAll runs its own SELECT and rebuilds each entity
 * column by column. The delivery date passes through the shared Converters instance in both
 * directions, so the long written by bind must be one that getAll can turn back into a
 * ZonedDateTime.
 */
package hu.drareto.smsclient.receiver.smsdelivered;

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
public final class SmsDeliveryReportDao_Impl implements SmsDeliveryReportDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SmsDeliveryReport> __insertAdapterOfSmsDeliveryReport;

  private final EntityDeleteOrUpdateAdapter<SmsDeliveryReport> __deleteAdapterOfSmsDeliveryReport;

  // The class creates this instance itself with new rather than receiving it, and both the insert
  // binding and getAll use it.
  private final Converters __converters = new Converters();

  public SmsDeliveryReportDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSmsDeliveryReport = new EntityInsertAdapter<SmsDeliveryReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a row that breaks a table constraint makes the statement fail and insert
        // throw, and the existing row stays untouched.
        return "INSERT OR ABORT INTO `sms_delivery_report` (`sim_slot_index`,`transfer_reference_id`,`reference_number`,`is_successfully_delivered`,`delivery_date_timestamp`,`error_message`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsDeliveryReport entity) {
        // Placeholder positions follow the column list in the INSERT string, so adding or
        // reordering a column means changing both together.
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
        statement.bindLong(3, entity.getReferenceNumber());
        // SQLite has no boolean column type, so delivery success is stored as 1 or 0.
        final int _tmp = entity.isSuccessfullyDelivered() ? 1 : 0;
        statement.bindLong(4, _tmp);
        // The ZonedDateTime is stored as the long that Converters returns, and getAll reverses it
        // with the matching converter.
        statement.bindLong(5, __converters.zonedDateTimeToEpochSecond(entity.getDeliveryDate()));
        if (entity.getErrorMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getErrorMessage());
        }
      }
    };
    this.__deleteAdapterOfSmsDeliveryReport = new EntityDeleteOrUpdateAdapter<SmsDeliveryReport>() {
      @Override
      @NonNull
      protected String createQuery() {
        // All three columns must match for a row to be deleted. When transferReferenceId is null,
        // bindNull produces `transfer_reference_id = NULL`, which SQL never treats as true, so no
        // row is deleted for such a report.
        return "DELETE FROM `sms_delivery_report` WHERE `sim_slot_index` = ? AND `transfer_reference_id` = ? AND `reference_number` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsDeliveryReport entity) {
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
        statement.bindLong(3, entity.getReferenceNumber());
      }
    };
  }

  @Override
  public void insert(final SmsDeliveryReport report) {
    // Rejects a null report before any connection is taken.
    if (report == null) throw new NullPointerException();
    // The arguments ask for a writable connection inside a transaction, so the insert commits or
    // rolls back as one unit. The lambda returns null because the block has no result.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSmsDeliveryReport.insert(_connection, report);
      return null;
    });
  }

  @Override
  public void delete(final SmsDeliveryReport report) {
    if (report == null) throw new NullPointerException();
    // Uses the same write-transaction setup as insert. A report that matches no row deletes
    // nothing and raises no error.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfSmsDeliveryReport.handle(_connection, report);
      return null;
    });
  }

  @Override
  @NonNull
  public List<SmsDeliveryReport> getAll() {
    final String _sql = "SELECT * FROM sms_delivery_report";
    // Runs read-only and outside a transaction. An empty table yields an empty list.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indices are resolved by name once, before stepping, so they do not depend on the column
        // order that SELECT * returns. A missing column throws here rather than producing a
        // half-filled entity.
        final int _columnIndexOfSimSlotIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sim_slot_index");
        final int _columnIndexOfTransferReferenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transfer_reference_id");
        final int _columnIndexOfReferenceNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reference_number");
        final int _columnIndexOfIsSuccessfullyDelivered = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_successfully_delivered");
        final int _columnIndexOfDeliveryDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "delivery_date_timestamp");
        final int _columnIndexOfErrorMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error_message");
        final List<SmsDeliveryReport> _result = new ArrayList<SmsDeliveryReport>();
        while (_stmt.step()) {
          final int _tmpSimSlotIndex;
          // The narrowing cast keeps only the low 32 bits, so a stored value outside int range
          // would wrap.
          _tmpSimSlotIndex = (int) (_stmt.getLong(_columnIndexOfSimSlotIndex));
          final String _tmpTransferReferenceId;
          if (_stmt.isNull(_columnIndexOfTransferReferenceId)) {
            _tmpTransferReferenceId = null;
          } else {
            _tmpTransferReferenceId = _stmt.getText(_columnIndexOfTransferReferenceId);
          }
          final int _tmpReferenceNumber;
          _tmpReferenceNumber = (int) (_stmt.getLong(_columnIndexOfReferenceNumber));
          final boolean _tmpIsSuccessfullyDelivered;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsSuccessfullyDelivered));
          // For example, a stored 1 gives true and 0 gives false, and any other nonzero value also
          // gives true.
          _tmpIsSuccessfullyDelivered = _tmp != 0;
          final ZonedDateTime _tmpDeliveryDate;
          final long _tmp_1;
          _tmp_1 = _stmt.getLong(_columnIndexOfDeliveryDate);
          _tmpDeliveryDate = __converters.epochSecondToZonedDateTime(_tmp_1);
          final String _tmpErrorMessage;
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null;
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage);
          }
          _result.add(new SmsDeliveryReport(_tmpSimSlotIndex,_tmpTransferReferenceId,_tmpReferenceNumber,_tmpIsSuccessfullyDelivered,_tmpDeliveryDate,_tmpErrorMessage));
        }
        return _result;
      } finally {
        // Runs even when reading a row throws, so the prepared statement is always released.
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because the Converters this DAO uses is created inside the class.
    return Collections.emptyList();
  }
}
