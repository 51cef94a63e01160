/*
 * Stores, deletes and lists received SMS messages in the sms_received table of a Room database.
 * Prebuilt insert and delete adapters hold the SQL and bind each SmsReceived into its
 * placeholders. insert and delete run these adapters on a writable connection inside a
 * transaction. getAll reads every row and rebuilds SmsReceived objects, turning SQL NULL back into
 * Java null for each text column. Unlike the two report DAOs, this one needs no type converter.
 */
package hu.drareto.smsclient.receiver.smsreceived;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SmsReceivedDao_Impl implements SmsReceivedDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<SmsReceived> __insertAdapterOfSmsReceived;

  private final EntityDeleteOrUpdateAdapter<SmsReceived> __deleteAdapterOfSmsReceived;

  public SmsReceivedDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Built once in the constructor and reused by every call to insert.
    this.__insertAdapterOfSmsReceived = new EntityInsertAdapter<SmsReceived>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE overwrites the row with the same slot and transfer id.
        return "INSERT OR REPLACE INTO `sms_received` (`sim_slot_index`,`transfer_reference_id`,`originator_address`,`payload`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsReceived entity) {
        // Binding positions 1 to 4 follow the column list in the INSERT string. Each text field
        // binds NULL when its getter returns null, so a missing sender or body is stored as NULL
        // rather than as text.
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
        if (entity.getOriginatorAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getOriginatorAddress());
        }
        if (entity.getPayload() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPayload());
        }
      }
    };
    this.__deleteAdapterOfSmsReceived = new EntityDeleteOrUpdateAdapter<SmsReceived>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on slot and transfer id only. A null transfer id binds NULL, and `= NULL` is
        // never true in SQL, so such a message deletes nothing.
        return "DELETE FROM `sms_received` WHERE `sim_slot_index` = ? AND `transfer_reference_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SmsReceived entity) {
        statement.bindLong(1, entity.getSimSlotIndex());
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTransferReferenceId());
        }
      }
    };
  }

  @Override
  public void insert(final SmsReceived sms) {
    // The null check runs before any connection is taken.
    if (sms == null) throw new NullPointerException();
    // The false and true arguments request a writable connection inside a transaction. The lambda
    // returns null because the block has no result.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSmsReceived.insert(_connection, sms);
      return null;
    });
  }

  @Override
  public void delete(final SmsReceived sms) {
    if (sms == null) throw new NullPointerException();
    // Deleting a message that is no longer stored touches zero rows and does not throw.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfSmsReceived.handle(_connection, sms);
      return null;
    });
  }

  @Override
  @NonNull
  public List<SmsReceived> getAll() {
    final String _sql = "SELECT * FROM sms_received";
    // Runs read-only and without a transaction. It returns an empty list when the table has no
    // rows.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per query, and getColumnIndexOrThrow fails
        // at once if the result lacks one of them.
        final int _columnIndexOfSimSlotIndex = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sim_slot_index");
        final int _columnIndexOfTransferReferenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transfer_reference_id");
        final int _columnIndexOfOriginatorAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originator_address");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final List<SmsReceived> _result = new ArrayList<SmsReceived>();
        while (_stmt.step()) {
          final int _tmpSimSlotIndex;
          // The long is narrowed to int, which keeps only the low 32 bits of a larger value.
          _tmpSimSlotIndex = (int) (_stmt.getLong(_columnIndexOfSimSlotIndex));
          final String _tmpTransferReferenceId;
          if (_stmt.isNull(_columnIndexOfTransferReferenceId)) {
            _tmpTransferReferenceId = null;
          } else {
            _tmpTransferReferenceId = _stmt.getText(_columnIndexOfTransferReferenceId);
          }
          final String _tmpOriginatorAddress;
          // Each nullable text column is checked with isNull first, so a stored NULL comes back as
          // Java null.
          if (_stmt.isNull(_columnIndexOfOriginatorAddress)) {
            _tmpOriginatorAddress = null;
          } else {
            _tmpOriginatorAddress = _stmt.getText(_columnIndexOfOriginatorAddress);
          }
          final String _tmpPayload;
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _tmpPayload = null;
          } else {
            _tmpPayload = _stmt.getText(_columnIndexOfPayload);
          }
          _result.add(new SmsReceived(_tmpSimSlotIndex,_tmpTransferReferenceId,_tmpOriginatorAddress,_tmpPayload));
        }
        return _result;
      } finally {
        // Closes the statement on a normal return and when an exception is thrown.
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no external converter classes.
    return Collections.emptyList();
  }
}
