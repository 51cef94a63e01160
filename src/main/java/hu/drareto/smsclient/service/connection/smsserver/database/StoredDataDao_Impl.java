/*
 * Keeps StoredData rows in the stored_data table through three blocking operations: insert, delete
 * by id, and a size-capped read of all rows. The constructor prepares one insert adapter and one
 * delete adapter that bind entity fields to fixed SQL. insert and delete run those adapters on a
 * writable connection inside a transaction of the shared RoomDatabase. getAll prepares its own
 * statement on a read-only connection.
 */
package hu.drareto.smsclient.service.connection.smsserver.database;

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
public final class StoredDataDao_Impl implements StoredDataDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<StoredData> __insertAdapterOfStoredData;

  private final EntityDeleteOrUpdateAdapter<StoredData> __deleteAdapterOfStoredData;

  public StoredDataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfStoredData = new EntityInsertAdapter<StoredData>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR ABORT fails the statement on a conflicting id. nullif turns an id of 0 into
        // NULL so SQLite assigns the next AUTOINCREMENT key: getId() 0 stores a new row with a
        // fresh id, while getId() 7 stores id 7 and aborts if that row exists.
        return "INSERT OR ABORT INTO `stored_data` (`type`,`data`,`id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StoredData entity) {
        // A null type or data is bound as SQL NULL, and createAllTables in StoredDataDatabase_Impl
        // declares both columns NOT NULL, so such an insert fails with a constraint error.
        if (entity.getType() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getType());
        }
        if (entity.getData() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getData());
        }
        statement.bindLong(3, entity.getId());
      }
    };
    this.__deleteAdapterOfStoredData = new EntityDeleteOrUpdateAdapter<StoredData>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Rows are matched by id alone, so the entity's type and data play no part, and an id with
        // no matching row deletes nothing.
        return "DELETE FROM `stored_data` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final StoredData entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public void insert(@NonNull final StoredData storedData) {
    // Calling getClass() throws NullPointerException for a null argument before any database work
    // starts.
    storedData.getClass();
    // The flags ask for a writable connection inside a transaction, so a failed insert leaves no
    // partial change.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfStoredData.insert(_connection, storedData);
      return null;
    });
  }

  @Override
  public void delete(@NonNull final StoredData storedData) {
    storedData.getClass();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfStoredData.handle(_connection, storedData);
      return null;
    });
  }

  @Override
  @NonNull
  public List<StoredData> getAll(final int limit) {
    // With no ORDER BY, SQLite decides which rows the limit keeps and in what order they come
    // back.
    final String _sql = "SELECT * FROM stored_data LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // SQLite treats a negative LIMIT as no upper bound, and 0 returns no rows, so getAll(0)
        // yields an empty list.
        _stmt.bindLong(_argIndex, limit);
        // Column positions are looked up by name once, before stepping, and the lookup throws if
        // the result lacks a column.
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final List<StoredData> _result = new ArrayList<StoredData>();
        while (_stmt.step()) {
          final StoredData _item;
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          final String _tmpData;
          if (_stmt.isNull(_columnIndexOfData)) {
            _tmpData = null;
          } else {
            _tmpData = _stmt.getText(_columnIndexOfData);
          }
          _item = new StoredData(_tmpType,_tmpData);
          final int _tmpId;
          // The stored 64-bit id is narrowed to int to fit setId.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.setId(_tmpId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  // StoredDataDatabase_Impl.getRequiredTypeConverters records this empty list for StoredDataDao,
  // meaning no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
