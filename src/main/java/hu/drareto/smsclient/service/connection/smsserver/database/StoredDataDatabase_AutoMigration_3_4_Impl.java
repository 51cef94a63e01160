/*
 * Upgrades version 3 to version 4 by adding a timestamp column to sms_submit_report, then runs the
 * post-migration hook of the LocalDateTimeToZonedDateTimeAutoMigration spec on the same
 * connection.
 */
package hu.drareto.smsclient.service.connection.smsserver.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

final class StoredDataDatabase_AutoMigration_3_4_Impl extends Migration {
  private final AutoMigrationSpec callback = new StoredDataDatabase.LocalDateTimeToZonedDateTimeAutoMigration();

  public StoredDataDatabase_AutoMigration_3_4_Impl() {
    super(3, 4);
  }

  @Override
  public void migrate(@NonNull final SQLiteConnection connection) {
    // SQLite needs a non-null default to add a NOT NULL column, so existing rows receive 0. This
    // default must stay equal to the one onValidateSchema expects.
    SQLite.execSQL(connection, "ALTER TABLE `sms_submit_report` ADD COLUMN `timestamp` INTEGER NOT NULL DEFAULT 0");
    // The hook runs after the ALTER, so the new column already exists when it runs.
    callback.onPostMigrate(connection);
  }
}
