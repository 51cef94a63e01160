/*
 * Migrates the stored-data database from schema version 2 to 3 by creating sms_received, keyed by
 * SIM slot index and transfer reference ID together; IF NOT EXISTS lets it run on a database that
 * already has that table.
 */
package hu.drareto.smsclient.service.connection.smsserver.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

final class StoredDataDatabase_AutoMigration_2_3_Impl extends Migration {
  public StoredDataDatabase_AutoMigration_2_3_Impl() {
    super(2, 3);
  }

  @Override
  public void migrate(@NonNull final SQLiteConnection connection) {
    // Adds the received SMS table in version 3.
    SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_received` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `originator_address` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`))");
  }
}
