/*
 * Upgrades a version 1 schema to version 2 by adding the sms_submit_report and sms_delivery_report
 * tables, each keyed by sim slot, transfer reference id and reference number.
 */
package hu.drareto.smsclient.service.connection.smsserver.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

final class StoredDataDatabase_AutoMigration_1_2_Impl extends Migration {
  public StoredDataDatabase_AutoMigration_1_2_Impl() {
    super(1, 2);
  }

  @Override
  public void migrate(@NonNull final SQLiteConnection connection) {
    // IF NOT EXISTS leaves an already present table untouched. The submit report table gets no
    // timestamp column here; StoredDataDatabase_AutoMigration_3_4_Impl adds it later.
    SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_submit_report` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `reference_number` INTEGER NOT NULL, `is_successfully_sent` INTEGER NOT NULL, `error_message` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`, `reference_number`))");
    SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_delivery_report` (`sim_slot_index` INTEGER NOT NULL, `transfer_reference_id` TEXT NOT NULL, `reference_number` INTEGER NOT NULL, `is_successfully_delivered` INTEGER NOT NULL, `delivery_date_timestamp` INTEGER NOT NULL, `error_message` TEXT NOT NULL, PRIMARY KEY(`sim_slot_index`, `transfer_reference_id`, `reference_number`))");
  }
}
