/*
 * Keeps per-project address target records in SQLite tables named "target_<id>" inside one shared
 * database, and serves content-provider style query, insert, update, delete and type calls against
 * them. The second path segment of each URI picks the table, and a third segment narrows the call
 * to the row whose addressid equals it. Each table has fixed tracking columns plus
 * IMSAddress.FIELDS_COUNT text columns f0 upward, and further columns can be added later, with the
 * available flag backfilled. An instance either wraps a database it is given or opens one through
 * DBHelper, which creates the project's table when the file is first made and hands version
 * upgrades to TargetUpdateSet.
 */
package ims.mobile.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.target.IMSAddress;

import java.util.HashMap;
import java.util.List;

public class TargetCadasDatabase {
    public static final String PROVIDER_NAME = "ims.mobile.provider.Target";
    public static final String QUERY_PARAMETER_OFFSET = "offset";
    public static final String QUERY_PARAMETER_LIMIT = "limit";
    public static final String FIELD_ADDRESS_ID = "addressid";
    public static final String FIELD_CLONE_ID = "cloneid";
    public static final String FIELD_TARGET = "target";
    public static final String FIELD_COMPLETED = "completed";
    public static final String FIELD_INTERRUPTED = "interrupted";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_AVAILABLE = "available";
    /**
     * Sorts provider URIs into whole-table (TARGET_ALL) or single-row (TARGET_ID) codes; query,
     * update, delete and getType branch on these and throw for anything unmatched.
     */
    static final UriMatcher uriMatcher;
    static final int TARGET_ALL = 1;
    static final int TARGET_ID = 2;
    static final String DATABASE_NAME = "ProjectTarget";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the onUpgrade methods in both helpers run
     * TargetUpdateSet.upgrade on the existing tables.
     */
    static final int DATABASE_VERSION = 2;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "target/*/", TARGET_ALL);
        uriMatcher.addURI(PROVIDER_NAME, "target/*/*", TARGET_ID);
    }

    /**
     * Set as the projection map for whole-table queries only.
     */
    private static HashMap<String, String> projectionMap;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Wraps a database that is already open; dbHelper stays null, so close() leaves this database
     * to its owner.
     */
    public TargetCadasDatabase(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Opens the shared database with table name "target_" + project id; the table is created here
     * only if the database file itself is being created.
     */
    public TargetCadasDatabase(ProjectActivity activity) {
        dbHelper = new DBHelper(activity, "target_" + activity.getProjectId());
        database = dbHelper.getWritableDatabase();
        if (database == null) {
            throw new IllegalArgumentException("Table not created for project " + activity.getProjectId());
        }
    }

    /**
     * Same as the activity constructor, but takes the project id directly, so the table name is
     * "target_" + projectId.
     */
    public TargetCadasDatabase(CadasActivity activity, String projectId) {
        dbHelper = new DBHelper(activity, "target_" + projectId);
        database = dbHelper.getWritableDatabase();
        if (database == null) {
            throw new IllegalArgumentException("Table not created for project " + projectId);
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The table name is concatenated as given, and the loop ends the statement with ");" on the
     * last f column, so FIELDS_COUNT must be at least 1; with FIELDS_COUNT 2 the tail reads " f0
     * TEXT NOT NULL, f1 TEXT NOT NULL);".
     */
    private static void createTable(SQLiteDatabase db, String tbName) {
        String sql = " CREATE TABLE " + tbName + " (" +
                FIELD_ADDRESS_ID + " TEXT NOT NULL PRIMARY KEY, " +
                FIELD_CLONE_ID + " TEXT, " +
                FIELD_TARGET + " INTEGER NOT NULL, " +
                FIELD_COMPLETED + " INTEGER NOT NULL, " +
                FIELD_INTERRUPTED + " TEXT, " +
                FIELD_AVAILABLE + " TEXT, " +
                FIELD_STATUS + " TEXT, ";

        for (int i = 0; i < IMSAddress.FIELDS_COUNT; i++) {
            sql += " f" + i + " TEXT NOT NULL" + ((i == IMSAddress.FIELDS_COUNT - 1) ? ");" : ",");
        }

        DebugMessage.println("createTable:" + sql);
        db.execSQL(sql);
    }

    /**
     * Returns false on a query error as well as on a missing name, so callers cannot tell the two
     * apart.
     */
    protected boolean tableExists(String tbname) {
        Cursor cur = null;
        try {
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            cur = database.rawQuery(sql, new String[]{tbname});
            return !(cur == null || cur.getCount() <= 0);
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return false;
    }

    /**
     * Builds the table name from the first two path segments: ".../target/42/A7" gives
     * "target_42". Fewer than two segments, or a first segment other than "target", throws
     * SQLException.
     */
    public String getTableName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !segments.get(0).equals("target")) {
            throw new SQLException("TableName not set properly in URL " + uri);
        }
        return segments.get(0) + "_" + segments.get(1);
    }

    /**
     * Doubles any embedded double quote and wraps the name in double quotes, so a"b becomes
     * "a""b", which SQLite reads as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void createTableIfNotExist(String tbName) {
        if (!tableExists(tbName)) {
            createTable(database, tbName);
        }
    }

    public void addColumnIfNotExist(String tbName, String column) {
        if (!columnExists(tbName, column)) {
            addColumn(database, tbName, column);
        }
    }

    /**
     * LIMIT 0,0 returns no rows, but the cursor still carries the column names to check. Any
     * error, such as a missing table, yields false.
     */
    private boolean columnExists(String tbName, String column) {
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + tbName + " LIMIT 0,0";
            cursor = database.rawQuery(sql, null);
            if (cursor.getColumnIndex(column) != -1) {
                return true;
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Every added column is TEXT. For the available column, existing rows are backfilled: 'N' when
     * completed >= target, else 'Y'; target 3 with completed 3 gives 'N', and completed 1 gives
     * 'Y'.
     */
    private void addColumn(SQLiteDatabase db, String tbName, String column) {
        String sql = " ALTER TABLE " + tbName + " ADD COLUMN " + column;
        sql += " TEXT";
        DebugMessage.println("addColumn:" + column + " sql:" + sql);
        db.execSQL(sql);

        if (FIELD_AVAILABLE.equals(column)) {
            sql = "UPDATE " + tbName + " SET " + FIELD_AVAILABLE + " = (CASE WHEN " + FIELD_COMPLETED + " >= " + FIELD_TARGET + " THEN 'N' ELSE 'Y' END)";
            DebugMessage.println("updateColumn:" + column + " sql:" + sql);
            db.execSQL(sql);
        }
    }

    /**
     * Only unfinished original rows (cloneid NULL, target > completed) are touched. Each row's
     * completed count is raised by the clones whose cloneid points to it and whose completed is
     * '0', then compared with target: target 5, completed 3 and two such clones gives 5 >= 5, so
     * 'N'; one clone gives 4, so 'Y'. Errors are logged, not thrown.
     */
    private void checkRecordInterrupted(String tbName) {
        SQLiteStatement sqliteStatement = null;
        try {
            String sql = "UPDATE " + tbName + " " +
                    "SET " + FIELD_AVAILABLE + " = " +
                    "(CASE WHEN " + FIELD_COMPLETED + " + " +
                    "(SELECT COUNT(*) FROM " + tbName + " t2 " +
                    "WHERE t2." + FIELD_CLONE_ID + " IS NOT NULL AND " +
                    tbName + "." + FIELD_ADDRESS_ID + " = t2." + FIELD_CLONE_ID + " AND " +
                    "t2." + FIELD_COMPLETED + " = '0'" +
                    ") >= " + FIELD_TARGET + " THEN 'N' ELSE 'Y' END) " +
                    "WHERE " + FIELD_TARGET + " > " + FIELD_COMPLETED + " AND " + FIELD_CLONE_ID + " IS NULL;";
            DebugMessage.println("sql:" + sql);
            sqliteStatement = database.compileStatement(sql);
            int row = sqliteStatement.executeUpdateDelete();
            DebugMessage.println("updated rows:" + row);
        } catch (Exception e) {
            DebugMessage.println(e);
        } finally {
            if (sqliteStatement != null) {
                sqliteStatement.close();
            }
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tbName = getTableName(uri);
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(quoteIdentifier(tbName));

        String limit = null;
        // For TARGET_ID, the last path segment is escaped as an SQL string literal before being
        // put into the WHERE clause.
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                sqLiteQueryBuilder.setProjectionMap(projectionMap);
                break;
            case TARGET_ID:
                sqLiteQueryBuilder.appendWhere(FIELD_ADDRESS_ID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String offset = uri.getQueryParameter(QUERY_PARAMETER_OFFSET);
        String pageSize = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
        // Paging applies only when both parameters are present; offset=20&limit=10 gives SQLite's
        // "20,10", skipping 20 rows and returning at most 10. Otherwise every matching row is
        // returned.
        if (pageSize != null && offset != null) {
            limit = offset + "," + pageSize;
        }

        DebugMessage.println(
                "tableName:" + tbName +
                        " selection:" + selection +
                        " order:" + sortOrder +
                        " offset:" + offset +
                        " limit:" + pageSize);

        return sqLiteQueryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder, limit);
    }

    public Uri insert(Uri uri, ContentValues values) {
        String tbName = getTableName(uri);

        try {
            // CONFLICT_NONE makes a duplicate addressid fail. Any exception is rethrown as
            // SQLException naming the URI and addressid, and on success the new row id is appended
            // to the URI.
            long row = database.insertWithOnConflict(quoteIdentifier(tbName), "", values, SQLiteDatabase.CONFLICT_NONE);
            return ContentUris.withAppendedId(uri, row);
        } catch (Exception e) {
            throw new SQLException("Fail to add a new record into " + uri + "; addressId: " + values.get(FIELD_ADDRESS_ID) + "; " + e.getMessage());
        }
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tbName = getTableName(uri);
        DebugMessage.println("tableName:" + tbName + " selection:" + selection + " uri:" + uri);

        int count = 0;
        // For TARGET_ID, the addressid match is ANDed with the caller's selection in parentheses,
        // so selectionArgs still bind only to the caller's placeholders.
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                count = database.update(quoteIdentifier(tbName), values, selection, selectionArgs);
                break;
            case TARGET_ID:
                count = database.update(quoteIdentifier(tbName), values, FIELD_ADDRESS_ID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " " +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        return count;
    }


    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tbName = getTableName(uri);
        DebugMessage.println("tableName:" + tbName + " selection:" + selection + " uri:" + uri);

        int count = 0;
        // A whole-table URI with null selection drops the table rather than deleting rows,
        // returning 1 if the table is gone afterwards, else 0. An empty selection string takes the
        // row-delete branch instead.
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                if (selection == null) {
                    String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(tbName);
                    DebugMessage.println(sql, DebugMessage.MESSAGE);
                    database.execSQL(sql);
                    count = !tableExists(tbName) ? 1 : 0;
                } else {
                    count = database.delete(quoteIdentifier(tbName), selection, selectionArgs);
                }
                break;
            case TARGET_ID:
                String addressId = uri.getLastPathSegment();
                count = database.delete(quoteIdentifier(tbName), FIELD_ADDRESS_ID + " = " + DatabaseUtils.sqlEscapeString(addressId) + " " +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return count;
    }

    /**
     * Returns a directory MIME type for whole-table URIs and an item type for single-row URIs.
     */
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case TARGET_ALL:
                return "vnd.android.cursor.dir/vnd.example.friends";
            case TARGET_ID:
                return "vnd.android.cursor.item/vnd.example.friends";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Closes only a helper this object opened; clearing the field makes repeat calls do nothing.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Every project shares DATABASE_NAME, and onCreate runs only when that file is first created.
     * Later projects' tables therefore have to come from createTableIfNotExist.
     */
    public static class DBHelper extends SQLiteOpenHelper {
        private String tableName;

        public DBHelper(Context context, String tbName) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.tableName = tbName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, tableName);
        }

        /**
         * Upgrades only this helper's own table, unlike the provider's helper, which walks every
         * target table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugMessage.println("Upgrading database " + tableName + " from version "
                    + oldVersion + " to " + newVersion);
            TargetUpdateSet.upgrade(db, oldVersion, newVersion, tableName);
        }
    }
}
