/*
 * Keeps one project's target addresses in a SQLite table named after the project id, and reaches
 * it through a TargetCadasDatabase, either by content-URI style insert, update and delete or by
 * direct SQL. The constructor builds the URI and the database wrapper, and can create the table
 * the first time a project is seen in the process. readAddress and writeAddress map IMSAddress
 * fields to columns, storing availability as 'Y'/'N' and status as a single character.
 * endInterview updates one address's counts and then closes its clones, while the bulk
 * availability updates recompute flags for clones and for parent rows. Paged reads combine
 * availability, an optional filter and a status-priority ordering.
 */
package ims.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.Toast;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.StringUtils;
import ims.mobile.common.Utils;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.status.IMSAddressAcccess;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.target.IMSAddress;

import java.util.ArrayList;

public class TargetStorage
{
	private TargetCadasDatabase	tcd;
	private Uri					targetUri;
	private String				projectId;

	/**
	 * Shared by every instance in the process; it holds the project ids whose table has already
	 * been checked, so later instances skip the create step. Entries are only ever added.
	 */
	private static ArrayList<String>
								checked						= new ArrayList<String>();

	public TargetStorage(
		ProjectActivity projectActivity) throws RemoteException
	{
		this(projectActivity, projectActivity.getProjectId(), true);
	}

	public TargetStorage(
		CadasActivity cadasActivity,
		String projectId,
		boolean createIfNotExists) throws RemoteException
	{
		// The id names both the table and the URI, so it is required.
		if( Utils.isEmpty(projectId))
		{
			throw new IllegalArgumentException("projectId must be provided");
		}
		try
		{
			this.targetUri = Uri.parse("content://ims.mobile.provider.Target/target/" + projectId);
			this.projectId = projectId;
			// A ProjectActivity is handed to its own TargetCadasDatabase constructor; any other
			// activity passes the project id explicitly.
			if( cadasActivity instanceof ProjectActivity)
			{
				tcd = new TargetCadasDatabase((ProjectActivity)cadasActivity);
			}
			else
			{
				tcd = new TargetCadasDatabase(cadasActivity, projectId);
			}
			DebugMessage.println("projectId=" + projectId + " "
				+ cadasActivity.getClass().getName() + " "
				+ (cadasActivity instanceof ProjectActivity));
			// The id is recorded only after createIfNotExists returns, so if creation throws, a
			// later instance tries again.
			if( createIfNotExists && ! checked.contains(projectId))
			{
				createIfNotExists();
				checked.add(projectId);
			}
		}
		catch( SecurityException e)
		{
			// The user is told about the missing access, and the exception is rethrown so
			// construction still fails.
			cadasActivity.showToastInUiThread(cadasActivity
				.getString(R.string.target_noAccessToDB), Toast.LENGTH_LONG);
			throw e;
		}

	}

	public TargetCadasDatabase getTcd()
	{
		return tcd;
	}

	public boolean tableExists()
	{
		String tableName = getTargetTable();
		return tcd.tableExists(tableName);
	}

	private void createIfNotExists() throws RemoteException
	{
		DebugMessage.println("Check table " + targetUri.toString()
			+ " and create if not exists.");
		// The table name comes from the project id, e.g. project "42" gives "target_42".
		tcd.createTableIfNotExist(getTargetTable());
	}

	public void createIfColumnNotExists(String column) throws RemoteException
	{
		try
		{
			DebugMessage.println("Check column " + column + " in table "
				+ getTargetTable() + " and create if not exists.");
			tcd.addColumnIfNotExist(getTargetTable(), column);
		}
		catch( Exception e)
		{
			// Failures are only logged, so the caller cannot tell whether the column now exists.
			DebugMessage.println(e);
		}
	}

	/**
	 * Works as an upsert: any exception from the update, including the SQLException thrown when no
	 * row matched, falls back to an insert, and errors from the insert propagate.
	 */
	public void putAddress(IMSAddress address) throws Exception
	{
		try
		{
			updateAddress(address);
		}
		catch( Exception e)
		{
			insertAddress(address);
		}
	}

	public void insertAddress(IMSAddress address) throws Exception
	{
		ContentValues cv = new ContentValues();
		// Only inserts write addressid; updates select the row through the URI instead.
		cv.put("addressid", address.addressId);
		writeAddress(cv, address);
		insert(targetUri, cv);
	}

	/**
	 * Update the database from address
	 */
	public void updateAddress(IMSAddress address) throws Exception
	{
		// The row is chosen by the address id appended as the last path segment; the where
		// arguments are null.
		Uri uri = targetUri.buildUpon().appendPath(address.addressId).build();
		ContentValues cv = new ContentValues();
		writeAddress(cv, address);
		int ins = update(uri, cv, null, null);
		// Zero rows means no such address exists; the exception is what makes putAddress insert
		// instead.
		if( ins == 0)
		{
			throw new SQLException("Update not made for address "
				+ address.addressId);
		}
	}

	public void endInterview(
		String addressId,
		boolean tryAgain,
		boolean skipable,
		boolean forceEnd) throws Exception
	{
		// A null id is a silent no-op.
		if( addressId == null)
		{
			return;
		}
		IMSAddress address = getAddress(addressId);
		if( address == null)
			throw new SQLException("Address not found for addressId "
				+ addressId);

		// Example: target 2, completed 1, tryAgain set gives completed 2, which reaches 2 and
		// hides the address. A skipable forced end does not count toward completion but is still
		// disabled below.
		if( tryAgain || (! skipable && forceEnd))
		{
			address.completed++;
			if( address.completed >= address.target_count)
			{
				DebugMessage.println("set not available/ hide address  "
					+ address.addressId + " " + address.target_count, DebugMessage.MESSAGE);
				address.available = false;
			}
		}

		if( forceEnd)
		{
			DebugMessage.println("disable address  " + address.addressId + " "
				+ address.target_count, DebugMessage.MESSAGE);
			address.available = false;
		}

		// The address is saved before its clones are closed.
		putAddress(address);
		// Check and finish all other, uncompleted addresses for current
		// interview.
		if( ! forceEnd && address.completed >= address.target_count)
		{
			// Runs only when the target was reached normally; a forced end leaves the clones as
			// they are.
			cleanInterrupted(addressId);
		}
	}

	/**
	 * Sets available to 'N' on rows whose cloneid matches and whose completed is still below
	 * target. Errors are logged and swallowed, so endInterview succeeds even if this step fails.
	 */
	private void cleanInterrupted(String cloneId) throws Exception
	{
		SQLiteDatabase db;
		SQLiteStatement ss = null;
		// Mark all uncompleted clones of this address as not available
		try
		{
			String sql = "UPDATE " + getTargetTable() + " SET available = 'N'";
			sql += " WHERE cloneid = ? AND completed < target";
			DebugMessage.println("sql:" + sql);
			db = tcd.getDatabase();
			ss = db.compileStatement(sql);
			ss.bindString(1, cloneId);
			int dsss = ss.executeUpdateDelete();
			DebugMessage.println("updated rows:" + dsss);
		}
		catch( Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if( ss!= null)
			{
				// The compiled statement is released on both the success and the failure path.
				ss.close();
			}
		}
	}

	/**
	 * Sets the availability of uncompleted clones depending on whether
	 * their parent address still has targets left.
	 */
	public void cleanInterrupted() throws RemoteException
	{
		SQLiteDatabase db;
		SQLiteStatement ss = null;
		// Touches only clone rows that have not started (completed '0'). Each gets 'Y' while its
		// parent row, where addressId equals the clone's cloneId, still has target above
		// completed. Example: a parent at target 3 and completed 3 sets its clones to 'N'. With no
		// parent row the subquery yields NULL and the ELSE gives 'N'.
		try
		{
			StringBuffer buf = new StringBuffer();
			buf.append("UPDATE " + getTargetTable() + " ");
			buf.append("SET available = (CASE ");
			buf.append("WHEN (");
			buf.append("SELECT t2.target > t2.completed ");
			buf.append("FROM " + getTargetTable() + " t2 ");
			buf.append("WHERE " + getTargetTable() + ".cloneId = t2.addressId) ");
			buf.append("THEN 'Y' ");
			buf.append("ELSE 'N' ");
			buf.append("END) ");
			buf.append("WHERE completed = '0' AND cloneid IS NOT NULL;");
			String sql = buf.toString();
			DebugMessage.println("sql:" + sql);
			db = tcd.getDatabase();
			ss = db.compileStatement(sql);
			int dsss = ss.executeUpdateDelete();
			DebugMessage.println("updated rows:" + dsss);
		}
		catch( Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if ( ss != null)
			{
				ss.close();
			}
		}
	}
	
	/**
	 * For parent rows (cloneid NULL) that are below target, sets 'N' once completed plus the count
	 * of unstarted clones reaches target. Example: target 3, completed 1 and two unstarted clones
	 * gives 1 + 2 = 3, so 'N'; with one clone the sum is 2, so 'Y'. Errors are logged and
	 * swallowed.
	 */
	public void recountTargetRecord() throws RemoteException{
		SQLiteDatabase db;
		SQLiteStatement ss = null;
		try
		{
			StringBuffer buf = new StringBuffer();
			buf.append("UPDATE " + getTargetTable() + " ");
			buf.append("SET available = (CASE ");
			buf.append("WHEN completed + (");
			buf.append("SELECT COUNT(*) ");
			buf.append("FROM " + getTargetTable() + " t2 ");
			buf.append("WHERE t2.cloneId IS NOT NULL AND " + getTargetTable() + ".addressId = t2.cloneId ");
			buf.append("AND t2.completed = '0') >= target ");
			buf.append("THEN 'N' ");
			buf.append("ELSE 'Y' ");
			buf.append("END) ");
			buf.append("WHERE target > completed AND cloneid IS NULL;");
			String sql = buf.toString();
			DebugMessage.println("sql:" + sql);
			db = tcd.getDatabase();
			ss = db.compileStatement(sql);
			int dsss = ss.executeUpdateDelete();
			DebugMessage.println("updated rows:" + dsss);
		}
		catch( Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if ( ss != null)
			{
				ss.close();
			}
		}
	}

	/**
	 * Returns null when no row matches, and only the first row if several share the id.
	 */
	public IMSAddress getAddress(String addressId) throws Exception
	{
		Cursor c = null;
		try
		{
			IMSAddress address = null;
			String sql = "SELECT *  FROM " + getTargetTable();
			sql += " WHERE addressid= ?";

			c = tcd.getDatabase().rawQuery(sql, new String[] {addressId});
			if( c.moveToFirst())
			{
				address = readAddress(c);
			}
			return address;
		}
		finally
		{
			if( c != null)
			{
				// The cursor is closed in the finally block even when reading throws.
				c.close();
				c = null;
			}
		}
	}

	public String getTargetTable()
	{
		return "target_" + projectId;
	}

	/**
	 * Returns the distinct values of a column in the target table.
	 */
	public String[] getValues(String column, String selection)
	{
		// column and selection are pasted into the SQL as they are, so they must be valid SQL
		// fragments. Values come back sorted by the column; the result is an empty array when
		// nothing matches, and a NULL value becomes a null entry.
		ArrayList<String> list = new ArrayList<String>();
		Cursor cPrj = null;
		String sql = null;
		try
		{
			sql = "SELECT DISTINCT ";
			sql += column;
			sql += " FROM " + getTargetTable();
			if( selection != null)
			{
				sql += " WHERE " + selection;
			}
			sql += " ORDER BY " + column;
			DebugMessage.println("tableName:target"
				+ projectId + " selection:" + selection);

			cPrj = tcd.getDatabase().rawQuery(sql, null);

			String temp = null;
			while( cPrj.moveToNext())
			{
				temp = cPrj.getString(0);
				list.add(temp);
			}
		}
		finally
		{
			if( cPrj != null)
			{
				cPrj.close();
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Builds a CASE expression that ranks addresses by the priority of their status.
	 * @param access
	 * @param statuses
	 */
	protected String getStatusOrderConstruction(IMSAddressAcccess access, IMSIntStatus[] statuses)
	{

		// Returns an empty string when priority is off. Otherwise it appends a sorter column to
		// SELECT *, e.g. " WHEN status = 'A' THEN 1 " for a returning status whose priority is 1.
		// Only statuses flagged returns get a branch, and a NULL status takes the priority of ' '.
		// Any other status yields a NULL sorter.
		StringBuffer sb = new StringBuffer();
		if( ! access.isNoPriority())
		{
			sb.append(", CASE ");
			for( int i = 0; i < statuses.length; i++)
				if( statuses[i].returns)
				{
					sb.append(" WHEN ");
					sb.append(" status " + " = " + "'"
						+ statuses[i].status + "'");
					sb.append(" THEN " + access.getPriority(statuses[i].status)
						+ " ");
				}
			sb.append(" WHEN  status IS NULL");
			sb.append(" THEN " + access.getPriority(' ') + " ");

			sb.append(" END AS sorter");
		}

		return sb.toString();
	}

	/**
	 * Explicit sort columns come first, then sorter whenever priority is on; this must use the
	 * same isNoPriority test as getStatusOrderConstruction, since the sorter alias exists only
	 * then. Example: name ascending with priority on gives "name ASC, sorter ASC". "interrupted
	 * DESC" is used only when both are absent.
	 */
	private String getOrder(IMSAddressAcccess access, SortColumn[] sort)
	{
		String order = "";
		for( SortColumn s: sort)
		{
			order += order.length() == 0 ? "" : ", ";
			order += s.columnName + (s.ascending ? " ASC" : " DESC");
		}
		if( ! access.isNoPriority())
		{
			order += order.length() == 0 ? "" : ", ";
			order += "sorter ASC";
		}
		if( order.length() == 0)
		{
			order = "interrupted DESC";
		}
		return order;
	}

	/**
	 * 
	 * @param sort
	 * @param off
	 * @param len
	 * @param cadasFilter
	 * @param addressAccessControl
	 * @param statuses
	 * @return available addresses of the requested page
	 * @throws Exception
	 */
	public IMSAddress[] getTargetAdresses(SortColumn[] sort,
		int off,
		int len,
		String cadasFilter,
		IMSAddressAcccess addressAccessControl,
		IMSIntStatus[] statuses) throws Exception
	{
		// Returns a page of rows with available 'Y'. The filter is wrapped in parentheses so an OR
		// inside it cannot bypass the availability test. Example: off 20 and len 10 return rows 21
		// to 30 of the ordering. Exceptions are logged and rethrown.
		ArrayList<IMSAddress> list = new ArrayList<IMSAddress>();
		Cursor c = null;
		try
		{
			String select = "SELECT *";
			select += getStatusOrderConstruction(addressAccessControl, statuses);

			String tableName = getTargetTable();

			String sql = select + " FROM " + tableName;

			sql += " WHERE available = 'Y'";

			if( StringUtils.isNotEmpty(cadasFilter))
			{
				sql += " AND (" + cadasFilter + ")";
			}

			String order = getOrder(addressAccessControl, sort);
			// getOrder never returns an empty string, so an ORDER BY is always added.
			if( StringUtils.isNotEmpty(order))
			{
				sql += " ORDER BY " + order;
			}

			sql += " LIMIT ? OFFSET ?";

			c = tcd.getDatabase().rawQuery(sql,
				new String[] {String.valueOf(len), String.valueOf(off)});
			DebugMessage.println("count=" + c.getCount() + ", sql=" + sql, DebugMessage.MESSAGE);

			while( c.moveToNext())
			{
				list.add(readAddress(c));
			}
		}
		catch( Exception e)
		{
			DebugMessage.println(e);
			throw e;
		}
		finally
		{
			if( c != null)
			{
				c.close();
			}
		}
		return list.toArray(new IMSAddress[0]);
	}

	/**
	 * Uses the same availability and filter conditions as getTargetAdresses, so the count matches
	 * the rows that paging can reach; it is 0 if no row comes back.
	 */
	public int getTargetCount(String cadasFilter) throws Exception
	{
		int count = 0;
		Cursor c = null;
		try
		{
			String sql = "SELECT COUNT(*) FROM " + getTargetTable();

			sql += " WHERE available = 'Y'";
			if( StringUtils.isNotEmpty(cadasFilter))
			{
				sql += " AND (" + cadasFilter + ")";
			}

			c = tcd.getDatabase().rawQuery(sql, null);

			DebugMessage.println("count=" + c.getCount() + ", sql=" + sql, DebugMessage.MESSAGE);
			if( c.moveToFirst())
			{
				count = c.getInt(0);
			}
		}
		catch( Exception e)
		{
			DebugMessage.println(e);
			throw e;
		}
		finally
		{
			if( c != null)
			{
				c.close();
			}
		}
		return count;
	}

	private IMSAddress readAddress(Cursor c)
	{
		IMSAddress address = new IMSAddress();

		// Columns are read by name, so the column order in the table does not matter.
		address.addressId = c.getString(c
			.getColumnIndex("addressid"));
		address.cloneId = c.getString(c.getColumnIndex("cloneid"));
		address.target_count = c.getInt(c
			.getColumnIndex("target"));
		address.completed = c.getInt(c
			.getColumnIndex("completed"));
		address.interrupted = c.getString(c
			.getColumnIndex("interrupted"));

		String status = c
			.getString(c.getColumnIndex("status"));
		// Only the first character of the stored status is kept.
		address.status = status == null ? null : status.charAt(0);
		// When availability is not stored, an address counts as available while target exceeds
		// completed.
		address.available = getAvailable(c, address.target_count > address.completed);

		// Fields are read from the columns f0 up to f(FIELDS_COUNT - 1).
		for( int i = 0; i < IMSAddress.FIELDS_COUNT; i++)
		{
			address.setFieldAsStr(i, c.getString(c
				.getColumnIndex("f" + i)));
		}
		return address;
	}

	/**
	 * Reads the available column.
	 * @param c Cursor
	 * @param defualt returned when the column is missing or empty.
	 * @return
	 */
	private boolean getAvailable(Cursor c, boolean defualt)
	{
		int idx = c.getColumnIndex("available");
		// getColumnIndex returns -1 when the cursor has no such column.
		if( idx == - 1)
			return defualt;
		String s = c.getString(idx);
		if( Utils.isEmpty(s))
			return defualt;
		char val = s.charAt(0);
		// Any value not starting with 'Y' counts as unavailable.
		return val == 'Y';
	}

	/**
	 * Mirrors readAddress for every column except addressid, which insertAddress adds itself.
	 */
	private void writeAddress(ContentValues cv, IMSAddress address)
	{
		cv.put("cloneid", address.cloneId);
		cv.put("target", address.target_count);
		cv.put("completed", address.completed);
		cv.put("interrupted", address.interrupted);
		cv.put("status", address.status == null
			? null
			: String.valueOf(address.status));
		cv.put("available", (address.available
			? "Y"
			: "N"));
		for( int i = 0; i < IMSAddress.FIELDS_COUNT; i++)
		{
			cv
				.put("f" + i, address.getFieldAsStr(i));
		}
	}

	public void dropTable() throws Exception
	{
		// Deletes through the base URI with no condition, and throws when the delete reports zero
		// rows.
		int ins = delete(targetUri, null, null);
		if( ins == 0)
		{
			throw new SQLException("Table not removed " + targetUri);
		}
	}

	public boolean remove(String addressId) throws Exception
	{
		// Returns true only when at least one row was deleted.
		Uri uri = targetUri.buildUpon().appendPath(addressId).build();
		int ins = delete(uri, null, null);
		return ins > 0;
	}

	public boolean removeMain() throws Exception
	{
		// Deletes only rows whose interrupted column is NULL.
		String cadasFilter = "interrupted IS NULL";
		try
		{
			int ins = delete(targetUri, cadasFilter, null);
			return ins > 0;
		}
		catch( Exception e)
		{
			// A missing table, recognised from the SQLiteException message, is logged as a warning
			// and reported as false; any other exception is rethrown.
			if( ! (e instanceof SQLiteException) || e.getMessage().indexOf("no such table") == - 1)
			{
				throw e;
			}
			DebugMessage.println(e.getMessage(), DebugMessage.WARNING);
			return false;
		}
	}

	/*
	 * Delegates to the target database.
	 */
	private final Cursor query(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder) throws RemoteException
	{
		return tcd.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	private int delete(Uri uri, String where, String[] whereArgs)
		throws RemoteException
	{
		return tcd.delete(uri, where, whereArgs);
	}

	private int update(
		Uri uri,
		ContentValues values,
		String where,
		String[] whereArgs) throws RemoteException
	{
		return tcd.update(uri, values, where, whereArgs);
	}

	private void insert(Uri uri, ContentValues values) throws RemoteException
	{
		tcd.insert(uri, values);
	}

	public void close()
	{
		// Releases the database wrapper.
		if( tcd != null)
		{
			tcd.close();
		}
	}
}
