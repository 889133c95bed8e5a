/*
 * Checks the SQL that MDQuota.getAutoFilter builds for a multi-answer question stored in the
 * address field "region". Cell a4 reaches its limit of 1 and cells a5 and a6 stay open. The filter
 * then runs as the WHERE clause over comma-separated code lists in an in-memory SQLite table. Rows
 * "4", "4,5" and "6,4" hold code 4 as a whole item and are dropped. "14" is kept, because it only
 * contains the digit.
 */
package ims.mobile.quest;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ims.mobile.main.ProjectActivity;
import ims.mobile.target.IMSAddressField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDQuotaTest {

	@Test
	public void multiAnswerAutoFilterRunsInSQLite() {
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();
		IMSAddressField field = new IMSAddressField();
		field.name = "region";
		field.index = 1;
		pa.setIMSAddressFields(new IMSAddressField[] {field});
		MDQuestion q = new MDQuestion("q1", "q1", 'M', "region");
		for (int code = 4; code <= 6; code++)
			q.addAnswer(new MDAnswer("a" + code, code, "answer " + code, null));
		MDItem screen = new MDItem("s1", "s1");
		screen.addQuestion(q);
		pa.addItem(screen);
		MDQuotaCell full = new MDQuotaCell(new String[] {"a4"}, 'A', 1, "");
		// One completed against a limit of 1 makes this cell full.
		full.setCompleted(1);
		MDQuota quota = new MDQuota("quota1", new String[] {"q1"}, "t", new MDQuotaCell[] {full,
				new MDQuotaCell(new String[] {"a5"}, 'A', 5, ""), new MDQuotaCell(new String[] {"a6"}, 'A', 5, "")});

		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (f1 TEXT)");
		for (String v : new String[] {"4", "1,5", "14", "5,7", "4,5", "6,4"})
			db.execSQL("INSERT INTO t VALUES (?)", new Object[] {v});
		Cursor c = db.rawQuery("SELECT f1 FROM t WHERE " + quota.getAutoFilter(pa) + " ORDER BY f1", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getString(0)).append(' ');
		c.close();
		// The rows come back sorted by ORDER BY f1; each is followed by a space.
		assertEquals("1,5 14 5,7 ", rows.toString());
	}
}
