/*
 * Moves the database from schema version 1 to 2 by running only the post-migrate hook of
 * LocalDateTimeToZonedDateTimeAutoMigration on the connection; no table statements are issued
 * here.
 */
package hu.drareto.smsclient.service.protocol.smsmanager.database;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;

@SuppressWarnings({"unchecked", "deprecation"})
final class OutgoingSmsDatabase_AutoMigration_1_2_Impl extends Migration {
  private final AutoMigrationSpec callback;

  public OutgoingSmsDatabase_AutoMigration_1_2_Impl() {
    super(1, 2);
    callback = new OutgoingSmsDatabase.LocalDateTimeToZonedDateTimeAutoMigration();
  }

  @Override
  public void migrate(@NonNull final SQLiteConnection connection) {
    callback.onPostMigrate(connection);
  }
}
