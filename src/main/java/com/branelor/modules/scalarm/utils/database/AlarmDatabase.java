/*
 * Stores alarms in a single SQLite table, Alarms, through SQLiteOpenHelper at schema version 7.
 * Inserts take explicit column values and updates take a ManageAlarmData object; two
 * toContentValues overloads map each onto columns, and reads return cursors over the same thirteen
 * columns. Each write runs in its own transaction, and any exception is logged and swallowed, so
 * callers get no sign of failure.
 */
package com.branelor.modules.scalarm.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.branelor.modules.scalarm.model.ManageAlarmData;

public class AlarmDatabase extends SQLiteOpenHelper {
    private final static String logTag = AlarmDatabase.class.getSimpleName();


    public AlarmDatabase(Context context, String databaseName) {
        // 7 is the schema version. Raising it triggers onUpgrade, which wipes the table.
        super(context, databaseName, null, 7);
    }


    /**
     * Maps each argument one-to-one onto a column, including _id. The ringtone passes through
     * String.valueOf, so a null ringtone is stored as the text "null" rather than breaking the NOT
     * NULL rule.
     */
    private ContentValues toContentValues(long id, String repeatState, String days, long timeInMillis, int firstDay, int hour, int minutes, String ringtone, int vibrateAlarmSounds, int deleteAfter, String label, long createDate, int enabled) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", id);
        contentValues.put("Create_Date", createDate);
        contentValues.put("Enabled", enabled);
        contentValues.put("Repeat_state", repeatState);
        contentValues.put("Days", days);
        contentValues.put("Time_in_milliseconds", timeInMillis);
        contentValues.put("First_day", firstDay);
        contentValues.put("Hour", hour);
        contentValues.put("Minutes", minutes);
        contentValues.put("Ringtone", String.valueOf(ringtone));
        contentValues.put("Vibrate_alarm_sounds", vibrateAlarmSounds);
        contentValues.put("Delete_after", deleteAfter);
        contentValues.put("Label", label);
        return contentValues;
    }

    /**
     * Leaves out _id because updateAlarm picks the row with its where clause. First_day is also
     * left out when negative, which keeps the stored value: for example, a getFirstDay() of -1
     * leaves the column unchanged. Boolean fields become 1 or 0.
     */
    private ContentValues toContentValues(ManageAlarmData alarmData) {
        ContentValues contentValues = new ContentValues();
        int firstDay = alarmData.getFirstDay();
        if (firstDay > -1) {
            contentValues.put("First_day", firstDay);
        }
        contentValues.put("Create_Date", alarmData.getTimestamp());
        contentValues.put("Enabled", alarmData.getEnabled() ? 1 : 0);
        contentValues.put("Repeat_state", alarmData.getRepeatMode());
        contentValues.put("Days", alarmData.getDays());
        contentValues.put("Time_in_milliseconds", alarmData.getAlarmTimeMillis());
        contentValues.put("Hour", alarmData.getHour());
        contentValues.put("Minutes", alarmData.getMinute());
        contentValues.put("Ringtone", String.valueOf(alarmData.getRingtone()));
        contentValues.put("Vibrate_alarm_sounds", alarmData.getVibrate() ? 1 : 0);
        contentValues.put("Delete_after", alarmData.getDeleteAfter() ? 1 : 0);
        contentValues.put("Label", alarmData.getLabel());
        return contentValues;
    }

    public Cursor getAllAlarms() {
        // Returns alarms newest first by Create_Date. The caller owns the cursor and has to close
        // it.
        return getReadableDatabase().query("Alarms", new String[]{"_id", "Create_Date", "Enabled", "Repeat_state", "Days", "Time_in_milliseconds", "First_day", "Hour", "Minutes", "Ringtone", "Vibrate_alarm_sounds", "Delete_after", "Label"}, null, null, null, null, "Create_Date DESC");
    }

    public Cursor getAlarmById(long alarmId) {
        // The cursor is moved to its first row, so a caller can read columns right away. If no row
        // has that id, moveToFirst returns false and the cursor holds no row.
        Cursor cursor = getReadableDatabase().query("Alarms", new String[]{"_id", "Create_Date", "Enabled", "Repeat_state", "Days", "Time_in_milliseconds", "First_day", "Hour", "Minutes", "Ringtone", "Vibrate_alarm_sounds", "Delete_after", "Label"}, "_id = " + alarmId, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    public void insertAlarm(long id, String repeatState, String days, long timeInMillis, int firstDay, int hour, int minutes, String ringtone, int vibrateAlarmSounds, int deleteAfter, String label, long createDate, int enabled) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // insertOrThrow throws on a constraint failure such as a duplicate _id. The catch then
            // logs it, and the transaction ends without being marked successful, so nothing is
            // written.
            database.insertOrThrow("Alarms", null, toContentValues(id, repeatState, days, timeInMillis, firstDay, hour, minutes, ringtone, vibrateAlarmSounds, deleteAfter, label, createDate, enabled));
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(logTag, "Error while trying to insert to database");
        } finally {
            database.endTransaction();
        }
    }


    public void updateAlarm(ManageAlarmData alarmData) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        try {
            // Changes every row whose _id matches. A missing id changes zero rows and is not
            // treated as an error.
            database.update("Alarms", toContentValues(alarmData), "_id=" + alarmData.getId(), null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(logTag, "Error while trying to update to database");
        } finally {
            database.endTransaction();
        }
    }

    public void deleteAlarm(long alarmId) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // Deleting an id that is not stored removes zero rows without raising an error.
            database.delete("Alarms", "_id=" + alarmId, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(logTag, "Error while trying to delete item by id and users");
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id is the only column that may be null; every other column is NOT NULL, which is why
        // the insert path always supplies all of them.
        String createAlarmsTable = "CREATE TABLE Alarms (_id TEXT PRIMARY KEY,Create_Date INTEGER NOT NULL,Enabled INTEGER NOT NULL,Repeat_state TEXT NOT NULL,Days TEXT NOT NULL,Time_in_milliseconds INTEGER NOT NULL,First_day INTEGER NOT NULL,Hour INTEGER NOT NULL,Minutes INTEGER NOT NULL,Ringtone INTEGER NOT NULL,Vibrate_alarm_sounds INTEGER NOT NULL,Delete_after INTEGER NOT NULL,Label TEXT NOT NULL)";
        sqLiteDatabase.execSQL(createAlarmsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version increase drops the table and recreates it empty, so every stored alarm is
        // lost. Downgrades fall to the helper's default onDowngrade, which throws.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Alarms");
        onCreate(sqLiteDatabase);
    }

}
