/*
 * Supplies the concrete OutgoingSmsDatabase. It defines how the single outgoing_sms table is
 * created, dropped and checked against the expected schema, which table the invalidation tracker
 * watches, which migrations exist, and a lazily created DAO. Room drives the open delegate's hooks
 * as connections are created, migrated and opened, and onOpen starts invalidation tracking. The
 * DAO is handed this database object, so all of its queries go through the same connections.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OutgoingSmsDatabase_Impl extends OutgoingSmsDatabase {
  // Volatile, so a DAO built under the lock in outgoingSmsDao is seen fully constructed by threads
  // that read it without locking.
  private volatile OutgoingSmsDao _outgoingSmsDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 2 is the current schema version. The first hash is the identity that createAllTables
    // writes into room_master_table, and the two strings must stay identical.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(2, "f18b58c18122c8baa3004d327b25cf5e", "f8f8bad33b94d9ef702ee05bb0c63368") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Mirrors the entity: every column is NOT NULL and transfer_reference_id is the primary
        // key. IF NOT EXISTS lets a rerun leave an existing table untouched.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `outgoing_sms` (`transfer_reference_id` TEXT NOT NULL, `originator_address` TEXT NOT NULL, `recipient_address` TEXT NOT NULL, `part_count_total` INTEGER NOT NULL, `part_count_submitted` INTEGER NOT NULL, `part_count_delivered` INTEGER NOT NULL, `submitted_timestamp` INTEGER NOT NULL, `submit_requested_timestamp` INTEGER NOT NULL, PRIMARY KEY(`transfer_reference_id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row at its fixed id and overwrites any hash already
        // stored there.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f18b58c18122c8baa3004d327b25cf5e')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops only outgoing_sms and leaves room_master_table in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `outgoing_sms`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      // Removes any FTS sync triggers before migration steps run.
      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Builds the expected shape of outgoing_sms and compares it with what TableInfo.read finds
        // on disk. That shape has eight non-null columns, transfer_reference_id as the only
        // primary-key column (position 1, the others 0), and no foreign keys or indices. Any
        // difference, such as a changed type or nullability, returns a failed result whose message
        // holds both descriptions.
        final Map<String, TableInfo.Column> _columnsOutgoingSms = new HashMap<String, TableInfo.Column>(8);
        _columnsOutgoingSms.put("transfer_reference_id", new TableInfo.Column("transfer_reference_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("originator_address", new TableInfo.Column("originator_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("recipient_address", new TableInfo.Column("recipient_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("part_count_total", new TableInfo.Column("part_count_total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("part_count_submitted", new TableInfo.Column("part_count_submitted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("part_count_delivered", new TableInfo.Column("part_count_delivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("submitted_timestamp", new TableInfo.Column("submitted_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOutgoingSms.put("submit_requested_timestamp", new TableInfo.Column("submit_requested_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOutgoingSms = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOutgoingSms = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOutgoingSms = new TableInfo("outgoing_sms", _columnsOutgoingSms, _foreignKeysOutgoingSms, _indicesOutgoingSms);
        final TableInfo _existingOutgoingSms = TableInfo.read(connection, "outgoing_sms");
        if (!_infoOutgoingSms.equals(_existingOutgoingSms)) {
          return new RoomOpenDelegate.ValidationResult(false, "outgoing_sms(hu.drareto.smsclient.service.protocol.smsmanager.database.OutgoingSms).\n"
                  + " Expected:\n" + _infoOutgoingSms + "\n"
                  + " Found:\n" + _existingOutgoingSms);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // With no shadow tables or views, change notifications are tracked for outgoing_sms alone.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "outgoing_sms");
  }

  @Override
  public void clearAllTables() {
    // false tells performClear there are no foreign keys to handle, which matches the empty
    // foreign-key set used in validation.
    super.performClear(false, "outgoing_sms");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OutgoingSmsDao.class, OutgoingSmsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty set: the one migration builds its own spec instance, so none needs to be registered.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The passed spec map is not read; the list always holds one migration, from version 1 to 2.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new OutgoingSmsDatabase_AutoMigration_1_2_Impl());
    return _autoMigrations;
  }

  @Override
  public OutgoingSmsDao outgoingSmsDao() {
    // Double-checked locking. The unlocked read is the fast path once the DAO exists, and the
    // second null check under the lock keeps two racing threads from building two DAOs.
    if (_outgoingSmsDao != null) {
      return _outgoingSmsDao;
    } else {
      synchronized(this) {
        if(_outgoingSmsDao == null) {
          _outgoingSmsDao = new OutgoingSmsDao_Impl(this);
        }
        return _outgoingSmsDao;
      }
    }
  }
}
