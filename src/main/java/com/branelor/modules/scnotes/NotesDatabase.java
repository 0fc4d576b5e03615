/*
 * SQLite store for one page's notes, one row per note with its JSON text, first image, date and
 * colour. The caller chooses the database file name. Queries return cursors that the caller must
 * close. Insert and update share toContentValues, so both write all four columns.
 */
package com.branelor.modules.scnotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * NotesDatabase
 * The notes of one page: the note's JSON text, its first image, date and colour.
 */
public class NotesDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "notes";

    public NotesDatabase(Context context, String databaseName) {
        // Schema version 1; raising it runs onUpgrade.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, image TEXT, date INTEGER, noteColor INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored note and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * All notes, newest first.
     */
    public Cursor getAllNotes() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "date DESC");
    }

    public Cursor getNote(long id) {
        // _id is the primary key, so the cursor has one row or none.
        return getReadableDatabase().query(TABLE, null, "_id = " + id, null, null, null, null);
    }

    public long insertNote(String text, String image, long date, int noteColor) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE, null, toContentValues(text, image, date, noteColor));
    }

    public void updateNote(long id, String text, String image, long date, int noteColor) {
        // Every column is overwritten; an id with no row changes nothing and raises no error.
        getWritableDatabase().update(TABLE, toContentValues(text, image, date, noteColor), "_id = " + id, null);
    }

    public void deleteNote(long id) {
        getWritableDatabase().delete(TABLE, "_id = " + id, null);
    }

    private ContentValues toContentValues(String text, String image, long date, int noteColor) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("image", image);
        values.put("date", date);
        values.put("noteColor", noteColor);
        return values;
    }
}
