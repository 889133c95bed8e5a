/*
 * Upgrades one target table by running each version step between the old and new versions in
 * order, with the table name substituted into each SQL template.
 */
package ims.mobile.db;

import android.database.sqlite.SQLiteDatabase;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

public class TargetUpdateSet
{
	public static final String DATABASE_TABLE = "%%DATABASE_TABLE%%";

	private static final String V2_ADD_INTERRUPTED = "ALTER TABLE "+DATABASE_TABLE+" ADD COLUMN interrupted TEXT";

	public static void upgrade(
		SQLiteDatabase db,
		int oldVersion,
		int newVersion,
		String tableName)
	{
		// Example: old 1 and new 3 run v = 2 and 3, and only 2 has a step; if old is already at or
		// above new, nothing runs.
		for( int v = (oldVersion + 1); v <= newVersion; v++)
		{
			DebugMessage.println("Upgrading "+tableName+" version "+oldVersion+ " -> "+newVersion, DebugMessage.INFO);
			switch( v)
			{
				case 2:
					db.execSQL(replaceTableName(V2_ADD_INTERRUPTED, tableName));
			}
		}
	}

	public static String replaceTableName(String sql, String tableName)
	{
		return Utils.replace(sql,DATABASE_TABLE,tableName);
	}
}
