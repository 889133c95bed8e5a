/*
 * Publishes the target tables as a ContentProvider, handing each query, insert, update, delete and
 * getType call to a TargetCadasDatabase that wraps the shared database. onCreate opens that
 * database through its own helper; opening it runs onUpgrade on every "target" table when
 * DATABASE_VERSION has risen. After each write, the resolver is notified for the affected URI, and
 * query cursors register on their URI so observers can reload.
 */
package ims.mobile.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import ims.mobile.common.DebugMessage;

import java.util.ArrayList;

public class TargetProvider extends ContentProvider {
    private TargetCadasDatabase cadasDatabase;

    /**
     * Returns false when no writable database comes back, so no wrapper is built. The table
     * listing here only logs the names.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

        if (sqLiteDatabase == null) {
            return false;
        }

        getAllTables(sqLiteDatabase);
        cadasDatabase = new TargetCadasDatabase(sqLiteDatabase);
        return true;
    }

    /**
     * Keeps names beginning with "target"; on an error it logs it and returns whatever was
     * collected before the failure.
     */
    private static ArrayList<String> getAllTables(SQLiteDatabase db) {
        DebugMessage.println("getAllTables");
        ArrayList<String> tables = new ArrayList<String>();
        Cursor cur = null;
        try {
            cur = db.rawQuery("select DISTINCT tbl_name from sqlite_master", null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    String tableName = cur.getString(0);
                    DebugMessage.println("table:" + tableName);
                    if (tableName.startsWith("target")) {
                        tables.add(tableName);
                    }
                }
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return tables;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor mCursor = cadasDatabase.query(uri, projection, selection, selectionArgs, sortOrder);
        // Lets the cursor's observers learn of later notifyChange calls on this URI.
        mCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return mCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Notifies with the returned URI, which carries the appended row id.
        Uri _uri = cadasDatabase.insert(uri, values);
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = cadasDatabase.update(uri, values, selection, selectionArgs);
        // The notification is sent even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = cadasDatabase.delete(uri, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return cadasDatabase.getType(uri);
    }

    /**
     * onCreate does nothing, so project tables come only from TargetCadasDatabase.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, TargetCadasDatabase.DATABASE_NAME, null, TargetCadasDatabase.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * Upgrades every target table found in the database, each through TargetUpdateSet.upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ArrayList<String> tables = getAllTables(db);
            for (String tableName : tables) {
                DebugMessage.println("Upgrading database " + tableName + " from version "
                        + oldVersion + " to " + newVersion);
                TargetUpdateSet.upgrade(db, oldVersion, newVersion, tableName);
            }
        }

    }
}
