/*
 * Checks the database upgrade path by comparing two schemas, both read through HekaModel. One
 * comes from the file that the app start created; the other comes from a hand-built version 1
 * file, which HekaModel upgrades on open. Both are reduced to table names mapped to sets of
 * "column type" strings. The test therefore compares names and declared types only, not column
 * order or constraints.
 */
package com.solrodor.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrodor.AppTestCase;

import org.junit.Test;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

public class HekaModelTest extends AppTestCase {

    // The version 17 tables less what onUpgrade's steps 2-17 add.
    private static final String[] VERSION_1 = {
            "CREATE TABLE `user` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER, `email` VARCHAR,"
                    + " `nickName` VARCHAR, `country` VARCHAR, `activeAttendance_id` INTEGER, `pairedDevice_id` INTEGER)",
            "CREATE TABLE `attendance` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER)",
            "CREATE TABLE `device` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER, `name` VARCHAR,"
                    + " `lastSync` VARCHAR, `batteryPercent` INTEGER, `lastBatteryUpdate` VARCHAR)",
            "CREATE TABLE `stepsblock` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT, `id` INTEGER, `start` VARCHAR,"
                    + " `count` INTEGER, `duration` INTEGER, `synced` SMALLINT, `attendance_id` INTEGER)"};

    @Test
    public void versionOneFileUpgradesToTheSchemaOfANewOne() {
        // the app's start made the database with onCreate
        ModelManager.getInstance(app).getModel().close();
        Map<String, Set<String>> created = schema();

        app.deleteDatabase("HekaModel.sqlite");
        // The old file is made without HekaModel, so only these statements and version 1 are in
        // it; opening it through HekaModel in schema then runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("HekaModel.sqlite"), null);
        for (String sql : VERSION_1) {
            old.execSQL(sql);
        }
        old.setVersion(1);
        old.close();

        assertEquals(created, schema());
    }

    // table -> "column type" of each column, read through a HekaModel (which upgrades an old file)
    private Map<String, Set<String>> schema() {
        HekaModel model = new HekaModel(app);
        Map<String, Set<String>> tables = new TreeMap<>();
        try (Cursor c = model.getWritableDatabase().rawQuery("SELECT m.name, p.name, p.type FROM sqlite_master m,"
                + " pragma_table_info(m.name) p WHERE m.type = 'table' AND m.name != 'sqlite_sequence'", null)) {
            while (c.moveToNext()) {
                // Sorted maps and sets make the comparison independent of the query's row order.
                tables.computeIfAbsent(c.getString(0), t -> new TreeSet<>()).add(c.getString(1) + " " + c.getString(2));
            }
        }
        model.close();
        return tables;
    }
}
