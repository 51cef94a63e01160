/*
 * Persists OutgoingSms rows in the outgoing_sms table through Room on the SQLite driver API. The
 * constructor builds three statement adapters, for insert, delete and update, and each binds
 * entity fields to positional parameters in column order. The write methods run these adapters
 * inside a write transaction on a connection that DBUtil.performBlocking lends them. The three
 * methods keyed by a transfer reference id run the interface's default bodies inside the same kind
 * of transaction. The two read queries map rows back by column name and rebuild each OutgoingSms
 * through its constructor and then its setters, turning stored longs into ZonedDateTime through
 * the shared Converters field.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database;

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
public final class OutgoingSmsDao_Impl implements OutgoingSmsDao {
  // Database whose connections every method borrows through DBUtil.performBlocking.
  private final RoomDatabase __db;

  // One Converters instance shared by all adapters and queries; it turns ZonedDateTime into the
  // long stored in the two timestamp columns, and back again.
  private final Converters __converters = new Converters();

  private final EntityInsertAdapter<OutgoingSms> __insertAdapterOfOutgoingSms;

  private final EntityDeleteOrUpdateAdapter<OutgoingSms> __deleteAdapterOfOutgoingSms;

  private final EntityDeleteOrUpdateAdapter<OutgoingSms> __updateAdapterOfOutgoingSms;

  public OutgoingSmsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Parameters 1 to 8 follow the column list in the INSERT text, so reordering only one side
    // would write values into the wrong columns. OR ABORT means a second insert with an existing
    // transfer_reference_id, the primary key, fails with a constraint error instead of replacing
    // the row.
    this.__insertAdapterOfOutgoingSms = new EntityInsertAdapter<OutgoingSms>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR ABORT INTO `outgoing_sms` (`transfer_reference_id`,`originator_address`,`recipient_address`,`part_count_total`,`part_count_submitted`,`part_count_delivered`,`submitted_timestamp`,`submit_requested_timestamp`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final OutgoingSms entity) {
        // Nulls are bound as SQL NULL, but the table declares every column NOT NULL, so SQLite
        // rejects an entity whose id or address is null.
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTransferReferenceId());
        }
        if (entity.getOriginatorAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOriginatorAddress());
        }
        if (entity.getRecipientAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getRecipientAddress());
        }
        // The three part counters are ints widened to long, and no range check is made on them
        // here.
        statement.bindLong(4, entity.getNumberOfParts());
        statement.bindLong(5, entity.getSubmittedCount());
        statement.bindLong(6, entity.getDeliveredCount());
        statement.bindLong(7, __converters.zonedDateTimeToEpochSecond(entity.getSubmittedDate()));
        statement.bindLong(8, __converters.zonedDateTimeToEpochSecond(entity.getSubmitRequestedDate()));
      }
    };
    // Deletes by primary key only, so the other fields of the passed entity are ignored. A null id
    // binds NULL, and `= NULL` matches no row, so nothing is deleted.
    this.__deleteAdapterOfOutgoingSms = new EntityDeleteOrUpdateAdapter<OutgoingSms>() {
      @Override
      protected @NonNull String createQuery() {
        return "DELETE FROM `outgoing_sms` WHERE `transfer_reference_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final OutgoingSms entity) {
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTransferReferenceId());
        }
      }
    };
    // Rewrites all eight columns of the row whose key equals the entity's id. The id is bound
    // twice: at 1 for the SET and at 9 for the WHERE. If no row has that id, the statement changes
    // nothing and raises no error.
    this.__updateAdapterOfOutgoingSms = new EntityDeleteOrUpdateAdapter<OutgoingSms>() {
      @Override
      protected @NonNull String createQuery() {
        return "UPDATE OR ABORT `outgoing_sms` SET `transfer_reference_id` = ?,`originator_address` = ?,`recipient_address` = ?,`part_count_total` = ?,`part_count_submitted` = ?,`part_count_delivered` = ?,`submitted_timestamp` = ?,`submit_requested_timestamp` = ? WHERE `transfer_reference_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final OutgoingSms entity) {
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getTransferReferenceId());
        }
        if (entity.getOriginatorAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getOriginatorAddress());
        }
        if (entity.getRecipientAddress() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getRecipientAddress());
        }
        statement.bindLong(4, entity.getNumberOfParts());
        statement.bindLong(5, entity.getSubmittedCount());
        statement.bindLong(6, entity.getDeliveredCount());
        statement.bindLong(7, __converters.zonedDateTimeToEpochSecond(entity.getSubmittedDate()));
        statement.bindLong(8, __converters.zonedDateTimeToEpochSecond(entity.getSubmitRequestedDate()));
        if (entity.getTransferReferenceId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getTransferReferenceId());
        }
      }
    };
  }

  // The flags mark the block as a write (read-only false) run inside a transaction (true). The
  // adapter prepares, binds and executes the INSERT on that connection.
  @Override
  public void insert(@NonNull final OutgoingSms outgoingSms) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfOutgoingSms.insert(_connection, outgoingSms);
      return null;
    });
  }

  @Override
  public void delete(@NonNull final OutgoingSms outgoingSms) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfOutgoingSms.handle(_connection, outgoingSms);
      return null;
    });
  }

  @Override
  public void update(@NonNull final OutgoingSms outgoingSms) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfOutgoingSms.handle(_connection, outgoingSms);
      return null;
    });
  }

  // Wraps the interface's default delete-by-id in one write transaction, so any DAO calls that
  // default body makes commit or roll back together.
  @Override
  public OutgoingSms delete(final String transferReferenceId) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return OutgoingSmsDao.super.delete(transferReferenceId);
    });
  }

  // Runs the interface's default increment with newSubmittedDate inside a single write transaction
  // and returns whatever that body returns.
  @Override
  public OutgoingSms incrementSubmittedCount(final String transferReferenceId,
      final ZonedDateTime newSubmittedDate) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return OutgoingSmsDao.super.incrementSubmittedCount(transferReferenceId, newSubmittedDate);
    });
  }

  // Like incrementSubmittedCount, the default body runs in one write transaction.
  @Override
  public OutgoingSms incrementDeliveredCount(final String transferReferenceId) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return OutgoingSmsDao.super.incrementDeliveredCount(transferReferenceId);
    });
  }

  // Read-only and not transactional. Returns null when no row has the id, and otherwise one row,
  // because the id is the primary key. A null argument binds NULL and so also yields null.
  @Override
  public OutgoingSms loadByTransferReferenceId(final String transferReferenceId) {
    final String _sql = "SELECT * FROM outgoing_sms WHERE transfer_reference_id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (transferReferenceId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, transferReferenceId);
        }
        // Columns are looked up by name in the SELECT * result, so their order in the table does
        // not matter. A missing column throws instead of reading the wrong index.
        final int _columnIndexOfTransferReferenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transfer_reference_id");
        final int _columnIndexOfOriginatorAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originator_address");
        final int _columnIndexOfRecipientAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipient_address");
        final int _columnIndexOfNumberOfParts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_total");
        final int _columnIndexOfSubmittedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_submitted");
        final int _columnIndexOfDeliveredCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_delivered");
        final int _columnIndexOfSubmittedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "submitted_timestamp");
        final int _columnIndexOfSubmitRequestedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "submit_requested_timestamp");
        final OutgoingSms _result;
        // Only the first step is read.
        if (_stmt.step()) {
          final String _tmpTransferReferenceId;
          if (_stmt.isNull(_columnIndexOfTransferReferenceId)) {
            _tmpTransferReferenceId = null;
          } else {
            _tmpTransferReferenceId = _stmt.getText(_columnIndexOfTransferReferenceId);
          }
          final String _tmpOriginatorAddress;
          if (_stmt.isNull(_columnIndexOfOriginatorAddress)) {
            _tmpOriginatorAddress = null;
          } else {
            _tmpOriginatorAddress = _stmt.getText(_columnIndexOfOriginatorAddress);
          }
          final String _tmpRecipientAddress;
          if (_stmt.isNull(_columnIndexOfRecipientAddress)) {
            _tmpRecipientAddress = null;
          } else {
            _tmpRecipientAddress = _stmt.getText(_columnIndexOfRecipientAddress);
          }
          final int _tmpNumberOfParts;
          // The 64-bit stored value is narrowed to int by the cast, matching the int fields bound
          // on write.
          _tmpNumberOfParts = (int) (_stmt.getLong(_columnIndexOfNumberOfParts));
          // The constructor takes only the id, both addresses and the part total. The counters and
          // dates are filled in afterwards through setters, so any values the constructor gave
          // them are replaced by the stored ones.
          _result = new OutgoingSms(_tmpTransferReferenceId,_tmpOriginatorAddress,_tmpRecipientAddress,_tmpNumberOfParts);
          final int _tmpSubmittedCount;
          _tmpSubmittedCount = (int) (_stmt.getLong(_columnIndexOfSubmittedCount));
          _result.setSubmittedCount(_tmpSubmittedCount);
          final int _tmpDeliveredCount;
          _tmpDeliveredCount = (int) (_stmt.getLong(_columnIndexOfDeliveredCount));
          _result.setDeliveredCount(_tmpDeliveredCount);
          ZonedDateTime _tmpSubmittedDate;
          final long _tmp;
          // Stored epoch seconds become a ZonedDateTime through the converter, and Converters
          // decides the zone of the result.
          _tmp = _stmt.getLong(_columnIndexOfSubmittedDate);
          _tmpSubmittedDate = __converters.epochSecondToZonedDateTime(_tmp);
          _result.setSubmittedDate(_tmpSubmittedDate);
          ZonedDateTime _tmpSubmitRequestedDate;
          final long _tmp_1;
          _tmp_1 = _stmt.getLong(_columnIndexOfSubmitRequestedDate);
          _tmpSubmitRequestedDate = __converters.epochSecondToZonedDateTime(_tmp_1);
          _result.setSubmitRequestedDate(_tmpSubmitRequestedDate);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closed in finally, so the prepared statement is released even when binding, column
        // lookup or conversion throws.
        _stmt.close();
      }
    });
  }

  // Returns every row whose submit_requested_timestamp is at or before date, compared as converted
  // longs. If date converts to 1000, rows holding 999 and 1000 are returned and 1001 is not. With
  // no ORDER BY, list order is whatever SQLite yields; no match gives an empty list, never null.
  @Override
  public List<OutgoingSms> loadUntilSubmitRequestedDate(final ZonedDateTime date) {
    final String _sql = "SELECT * FROM outgoing_sms WHERE submit_requested_timestamp <= ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, __converters.zonedDateTimeToEpochSecond(date));
        final int _columnIndexOfTransferReferenceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "transfer_reference_id");
        final int _columnIndexOfOriginatorAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originator_address");
        final int _columnIndexOfRecipientAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "recipient_address");
        final int _columnIndexOfNumberOfParts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_total");
        final int _columnIndexOfSubmittedCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_submitted");
        final int _columnIndexOfDeliveredCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "part_count_delivered");
        final int _columnIndexOfSubmittedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "submitted_timestamp");
        final int _columnIndexOfSubmitRequestedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "submit_requested_timestamp");
        final List<OutgoingSms> _result = new ArrayList<OutgoingSms>();
        // Each row becomes a fresh OutgoingSms, built the same way as in
        // loadByTransferReferenceId.
        while (_stmt.step()) {
          final OutgoingSms _item;
          final String _tmpTransferReferenceId;
          if (_stmt.isNull(_columnIndexOfTransferReferenceId)) {
            _tmpTransferReferenceId = null;
          } else {
            _tmpTransferReferenceId = _stmt.getText(_columnIndexOfTransferReferenceId);
          }
          final String _tmpOriginatorAddress;
          if (_stmt.isNull(_columnIndexOfOriginatorAddress)) {
            _tmpOriginatorAddress = null;
          } else {
            _tmpOriginatorAddress = _stmt.getText(_columnIndexOfOriginatorAddress);
          }
          final String _tmpRecipientAddress;
          if (_stmt.isNull(_columnIndexOfRecipientAddress)) {
            _tmpRecipientAddress = null;
          } else {
            _tmpRecipientAddress = _stmt.getText(_columnIndexOfRecipientAddress);
          }
          final int _tmpNumberOfParts;
          _tmpNumberOfParts = (int) (_stmt.getLong(_columnIndexOfNumberOfParts));
          _item = new OutgoingSms(_tmpTransferReferenceId,_tmpOriginatorAddress,_tmpRecipientAddress,_tmpNumberOfParts);
          final int _tmpSubmittedCount;
          _tmpSubmittedCount = (int) (_stmt.getLong(_columnIndexOfSubmittedCount));
          _item.setSubmittedCount(_tmpSubmittedCount);
          final int _tmpDeliveredCount;
          _tmpDeliveredCount = (int) (_stmt.getLong(_columnIndexOfDeliveredCount));
          _item.setDeliveredCount(_tmpDeliveredCount);
          ZonedDateTime _tmpSubmittedDate;
          final long _tmp;
          _tmp = _stmt.getLong(_columnIndexOfSubmittedDate);
          _tmpSubmittedDate = __converters.epochSecondToZonedDateTime(_tmp);
          _item.setSubmittedDate(_tmpSubmittedDate);
          ZonedDateTime _tmpSubmitRequestedDate;
          final long _tmp_1;
          _tmp_1 = _stmt.getLong(_columnIndexOfSubmitRequestedDate);
          _tmpSubmitRequestedDate = __converters.epochSecondToZonedDateTime(_tmp_1);
          _item.setSubmitRequestedDate(_tmpSubmitRequestedDate);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Empty because the DAO creates its own Converters in a field; the database's
  // getRequiredTypeConverters files this list under OutgoingSmsDao.
  public static @NonNull List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
