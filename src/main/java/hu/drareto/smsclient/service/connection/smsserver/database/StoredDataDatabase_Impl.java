/*
 * Builds the Room database that holds the stored_data, sms_submit_report, sms_delivery_report and
 * sms_received tables at schema version 4, and hands out one DAO per table group. When the
 * database is opened, the open delegate either creates every table in its current form or the
 * three chained auto-migrations lift an older file to version 4. onValidateSchema then compares
 * each table with the expected columns. The invalidation tracker watches the same four tables. The
 * DAO accessors create each implementation lazily on first call and then share it across threads.
 */
package hu.drareto.smsclient.service.connection.smsserver.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportDao;
import hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReportDao_Impl;
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedDao;
import hu.drareto.smsclient.receiver.smsreceived.SmsReceivedDao_Impl;
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportDao;
import hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReportDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoredDataDatabase_Impl extends StoredDataDatabase {
  // The four DAO fields are volatile so the double-checked locking in the accessors publishes a
  // fully built instance to other threads.
  private volatile StoredDataDao _storedDataDao;

  private volatile SmsSubmitReportDao _smsSubmitReportDao;

  private volatile SmsDeliveryReportDao _smsDeliveryReportDao;

  private volatile SmsReceivedDao _smsReceivedDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 4 is the level the auto-migrations must reach, and the first string is the identity
    // hash that createAllTables writes into room_master_table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(4, "0c67a4503dfa60fc97f9b272d4ec85e0", "62ef813fe3b7f8ab7030e0e449cbc9fd") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Tables are created directly in their version 4 shape, so sms_submit_report already has
        // timestamp with DEFAULT 0. That is the same definition
        // StoredDataDatabase_AutoMigration_3_4_Impl produces and onValidateSchema expects.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `stored_data` (`type` TEXT NOT NULL, `data` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_submit_report` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `reference_number` INTEGER NOT NULL, `is_successfully_sent` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL DEFAULT 0, `error_message` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`, `reference_number`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_delivery_report` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `reference_number` INTEGER NOT NULL, `is_successfully_delivered` INTEGER NOT NULL, `delivery_date_timestamp` INTEGER NOT NULL, `error_message` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`, `reference_number`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_received` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `originator_address` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id keeps room_master_table at one row, overwriting an
        // earlier hash instead of failing.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0c67a4503dfa60fc97f9b272d4ec85e0')");
      }

      // Drops only the four entity tables; room_master_table stays in place.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `stored_data`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sms_submit_report`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sms_delivery_report`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sms_received`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Hands the opened connection to the invalidation tracker built by
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes FTS sync triggers on the connection before migration steps alter the tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Checks the tables in a fixed order and returns at the first mismatch, so a failure names
      // only one table even if several differ.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsStoredData = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, declared type, NOT NULL flag, position in the primary key (0
        // when not part of it) and default value; id is the sole key column, at position 1.
        _columnsStoredData.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredData.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysStoredData = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesStoredData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoredData = new TableInfo("stored_data", _columnsStoredData, _foreignKeysStoredData, _indicesStoredData);
        final TableInfo _existingStoredData = TableInfo.read(connection, "stored_data");
        // TableInfo equality covers columns, foreign keys and indices, so an extra column or a
        // changed NOT NULL flag fails validation with both descriptions in the message.
        if (!_infoStoredData.equals(_existingStoredData)) {
          return new RoomOpenDelegate.ValidationResult(false, "stored_data(hu.drareto.smsclient.service.connection.smsserver.database.StoredData).\n"
                  + " Expected:\n" + _infoStoredData + "\n"
                  + " Found:\n" + _existingStoredData);
        }
        final Map<String, TableInfo.Column> _columnsSmsSubmitReport = new HashMap<String, TableInfo.Column>(6);
        // Positions 1 to 3 follow the column order of the composite PRIMARY KEY clause; a file
        // keyed in another order would not match.
        _columnsSmsSubmitReport.put("sim_slot_index", new TableInfo.Column("sim_slot_index", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsSubmitReport.put("transfer_reference_id", new TableInfo.Column("transfer_reference_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsSubmitReport.put("reference_number", new TableInfo.Column("reference_number", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsSubmitReport.put("is_successfully_sent", new TableInfo.Column("is_successfully_sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default "0" must match DEFAULT 0 in both createAllTables and the 3 to 4 migration; a
        // migrated file whose column had another default fails here.
        _columnsSmsSubmitReport.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsSubmitReport.put("error_message", new TableInfo.Column("error_message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSmsSubmitReport = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSmsSubmitReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSmsSubmitReport = new TableInfo("sms_submit_report", _columnsSmsSubmitReport, _foreignKeysSmsSubmitReport, _indicesSmsSubmitReport);
        final TableInfo _existingSmsSubmitReport = TableInfo.read(connection, "sms_submit_report");
        if (!_infoSmsSubmitReport.equals(_existingSmsSubmitReport)) {
          return new RoomOpenDelegate.ValidationResult(false, "sms_submit_report(hu.drareto.smsclient.receiver.smssubmitresult.SmsSubmitReport).\n"
                  + " Expected:\n" + _infoSmsSubmitReport + "\n"
                  + " Found:\n" + _existingSmsSubmitReport);
        }
        // sms_delivery_report keeps its time in delivery_date_timestamp with no default, unlike
        // the timestamp of sms_submit_report.
        final Map<String, TableInfo.Column> _columnsSmsDeliveryReport = new HashMap<String, TableInfo.Column>(6);
        _columnsSmsDeliveryReport.put("sim_slot_index", new TableInfo.Column("sim_slot_index", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsDeliveryReport.put("transfer_reference_id", new TableInfo.Column("transfer_reference_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsDeliveryReport.put("reference_number", new TableInfo.Column("reference_number", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsDeliveryReport.put("is_successfully_delivered", new TableInfo.Column("is_successfully_delivered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsDeliveryReport.put("delivery_date_timestamp", new TableInfo.Column("delivery_date_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsDeliveryReport.put("error_message", new TableInfo.Column("error_message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSmsDeliveryReport = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSmsDeliveryReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSmsDeliveryReport = new TableInfo("sms_delivery_report", _columnsSmsDeliveryReport, _foreignKeysSmsDeliveryReport, _indicesSmsDeliveryReport);
        final TableInfo _existingSmsDeliveryReport = TableInfo.read(connection, "sms_delivery_report");
        if (!_infoSmsDeliveryReport.equals(_existingSmsDeliveryReport)) {
          return new RoomOpenDelegate.ValidationResult(false, "sms_delivery_report(hu.drareto.smsclient.receiver.smsdelivered.SmsDeliveryReport).\n"
                  + " Expected:\n" + _infoSmsDeliveryReport + "\n"
                  + " Found:\n" + _existingSmsDeliveryReport);
        }
        final Map<String, TableInfo.Column> _columnsSmsReceived = new HashMap<String, TableInfo.Column>(4);
        // The two-column key means each transfer reference id can appear only once per sim slot in
        // sms_received.
        _columnsSmsReceived.put("sim_slot_index", new TableInfo.Column("sim_slot_index", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsReceived.put("transfer_reference_id", new TableInfo.Column("transfer_reference_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsReceived.put("originator_address", new TableInfo.Column("originator_address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsReceived.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSmsReceived = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSmsReceived = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSmsReceived = new TableInfo("sms_received", _columnsSmsReceived, _foreignKeysSmsReceived, _indicesSmsReceived);
        final TableInfo _existingSmsReceived = TableInfo.read(connection, "sms_received");
        if (!_infoSmsReceived.equals(_existingSmsReceived)) {
          return new RoomOpenDelegate.ValidationResult(false, "sms_received(hu.drareto.smsclient.receiver.smsreceived.SmsReceived).\n"
                  + " Expected:\n" + _infoSmsReceived + "\n"
                  + " Found:\n" + _existingSmsReceived);
        }
        // Reaching this point means all four tables matched their expected layout.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, so changes are tracked on the four listed tables alone, with no
    // shadow-table or view mappings.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "stored_data", "sms_submit_report", "sms_delivery_report", "sms_received");
  }

  @Override
  public void clearAllTables() {
    // The false argument matches the empty foreign-key sets in onValidateSchema. Every row of the
    // four tables is removed while the tables themselves remain.
    super.performClear(false, "stored_data", "sms_submit_report", "sms_delivery_report", "sms_received");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports;
    // StoredDataDao_Impl reports none.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StoredDataDao.class, StoredDataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmsSubmitReportDao.class, SmsSubmitReportDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmsDeliveryReportDao.class, SmsDeliveryReportDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmsReceivedDao.class, SmsReceivedDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The empty set means callers pass in no spec instances;
    // StoredDataDatabase_AutoMigration_3_4_Impl builds its own spec.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The supplied spec map is never read. The steps chain 1 to 2, 2 to 3 and 3 to 4, so a file at
    // version 1, 2 or 3 reaches 4 by running the remaining steps in sequence.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    _autoMigrations.add(new StoredDataDatabase_AutoMigration_1_2_Impl());
    _autoMigrations.add(new StoredDataDatabase_AutoMigration_2_3_Impl());
    _autoMigrations.add(new StoredDataDatabase_AutoMigration_3_4_Impl());
    return _autoMigrations;
  }

  @Override
  public StoredDataDao storedDataDao() {
    // Once the DAO exists it is returned without locking. The second null check inside
    // synchronized stops two racing threads from each creating an instance.
    if (_storedDataDao != null) {
      return _storedDataDao;
    } else {
      synchronized(this) {
        if(_storedDataDao == null) {
          _storedDataDao = new StoredDataDao_Impl(this);
        }
        return _storedDataDao;
      }
    }
  }

  @Override
  public SmsSubmitReportDao submitReportDao() {
    // Lazily builds one SmsSubmitReportDao_Impl bound to this database, using the same locking as
    // storedDataDao.
    if (_smsSubmitReportDao != null) {
      return _smsSubmitReportDao;
    } else {
      synchronized(this) {
        if(_smsSubmitReportDao == null) {
          _smsSubmitReportDao = new SmsSubmitReportDao_Impl(this);
        }
        return _smsSubmitReportDao;
      }
    }
  }

  @Override
  public SmsDeliveryReportDao deliveryReportDao() {
    // Lazily builds one SmsDeliveryReportDao_Impl for this database; later calls return the same
    // instance.
    if (_smsDeliveryReportDao != null) {
      return _smsDeliveryReportDao;
    } else {
      synchronized(this) {
        if(_smsDeliveryReportDao == null) {
          _smsDeliveryReportDao = new SmsDeliveryReportDao_Impl(this);
        }
        return _smsDeliveryReportDao;
      }
    }
  }

  @Override
  public SmsReceivedDao smsReceivedDao() {
    // Lazily builds one SmsReceivedDao_Impl for this database, guarded like the other accessors.
    if (_smsReceivedDao != null) {
      return _smsReceivedDao;
    } else {
      synchronized(this) {
        if(_smsReceivedDao == null) {
          _smsReceivedDao = new SmsReceivedDao_Impl(this);
        }
        return _smsReceivedDao;
      }
    }
  }
}
