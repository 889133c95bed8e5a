/*
 * Writes a quota through QuotaXml, raises its cell's progress and writes it again. A fresh quota
 * read back must show progress 1, so the rewrite keeps the new count rather than the first write's
 * 0.
 */
package ims.mobile.quota;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuotaXmlTest {

	private static MDQuota quota() {
		// Builds a new, equal quota on each call, so the read-back starts from progress 0.
		return new MDQuota("quota1", new String[] {"q1"}, "t", new MDQuotaCell[] {new MDQuotaCell(new String[] {"a1"}, 'A', 5, "")});
	}

	@Test
	public void progressSurvivesRewrite() throws Exception {
		QuotaXml xml = new QuotaXml(Robolectric.buildActivity(Activity.class).get(), "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f");
		MDQuota quota = quota();
		xml.updateQuota(quota, false);
		quota.getCell(0).incProgress();
		xml.updateQuota(quota, false);
		MDQuota back = quota();
		xml.readQuota(back);
		assertEquals(1, back.getCell(0).getProgress());
	}
}
