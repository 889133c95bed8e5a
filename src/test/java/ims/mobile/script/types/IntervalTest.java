/*
 * Checks Interval parsing and formatting. One month is 30 days (30 × 86400000 = 2592000000 ms).
 * Text written by toString parses back to the same milliseconds, including 0 and a negative day.
 * For example, 90061500 ms is one day plus 3661500 ms, shown as "1 day 01:01:01.500".
 */
package ims.mobile.script.types;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntervalTest {

	@Test
	public void oneMonthIsThirtyDays() throws Exception {
		assertEquals(2592000000L, new Interval("1 month").getTime());
		assertEquals("30 days", new Interval("1 month").toString());
	}

	@Test
	public void textReadsBack() throws Exception {
		for (long ms : new long[] { 0, 5400000L, 90061500L, -86400000L }) {
			assertEquals(ms, new Interval(new Interval(ms).toString()).getTime());
		}
		assertEquals("1 day 01:01:01.500", new Interval(90061500L).toString());
	}

	@Test
	public void unitsAddUp() throws Exception {
		assertEquals(5400000L, new Interval("1 hour 30 minutes").getTime());
		assertEquals(5400000L, new Interval("01:30:00").getTime());
	}

	@Test(expected = ims.mobile.script.ScriptRunException.class)
	public void badTextIsRejected() throws Exception {
		// A unit count must be a number; "one" makes the constructor throw ScriptRunException.
		new Interval("one month");
	}
}
