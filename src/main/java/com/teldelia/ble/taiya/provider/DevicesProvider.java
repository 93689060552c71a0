/*
 * Keeps the receiver's wheel IDs in one SQLite row, created on first open with "00000000" in each
 * of id1..id4, and serves that row through a ContentProvider that ignores its URI argument when
 * picking a table. Updates notify CONTENT_URI, which is how BleManager's stored reports reach
 * observers such as OtherBaseActivity.
 */
package com.teldelia.ble.taiya.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The receiver's four sensor IDs, one row with the columns id1..id4; "00000000" means unset. */
public class DevicesProvider extends ContentProvider {
    private static final String TABLE = "devices";

    public static final class DevicesColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.teldelia.ble.taiya.provider/" + TABLE);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 database; this onCreate runs only when devices.db does not yet exist, so the
        // seed row is written once.
        helper = new SQLiteOpenHelper(getContext(), "devices.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, id1 TEXT, id2 TEXT, id3 TEXT, id4 TEXT)");
                ContentValues values = new ContentValues();
                for (int i = 1; i <= 4; i++) {
                    values.put("id" + i, "00000000");
                }
                db.insert(TABLE, null, values);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // With a null selection every row is updated, which here is the single seeded row; a
        // ContentValues holding only id3 leaves the other columns as they are.
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // Notifies after writing even when count is 0, so observers re-read on every update call.
        getContext().getContentResolver().notifyChange(DevicesColumns.CONTENT_URI, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(DevicesColumns.CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.teldelia.devices";
    }
}
