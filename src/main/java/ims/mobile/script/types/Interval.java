package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Interval {

	private static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	/**
	 * One part of the text: "HH:mm[:ss[.SSS]]" or a number with a unit, as in "1 month".
	 */
	private static final Pattern PART = Pattern.compile(
			"\\s*(?:(\\d+):(\\d{2})(?::(\\d{2})(?:\\.(\\d{3}))?)?|(\\d+(?:\\.\\d+)?)\\s*([a-z]+))\\s*");

	private long time;

	public Interval(long time) {
		this.time = time;
	}

	/**
	 * Reads parts such as "1 month", "2 days 3 hours" or "1 day 02:30:00" and adds them up; a
	 * leading '-' negates the whole. A month counts 30 days and a year 365 days, so "1 month" is
	 * 2,592,000,000 ms. A null string gives a zero length; other text becomes ScriptRunException.
	 */
	public Interval(String val) throws ScriptRunException {
		if (val == null)
			return;
		String s = val.trim().toLowerCase(Locale.US);
		int pos = s.startsWith("-") ? 1 : 0;
		Matcher m = PART.matcher(s);
		if (pos == s.length())
			throw new ScriptRunException("Invalid interval '" + val + "'");
		for (; pos < s.length(); pos = m.end()) {
			m.region(pos, s.length());
			if (!m.lookingAt())
				throw new ScriptRunException("Invalid interval '" + val + "'");
			if (m.group(1) != null) {
				time += Long.parseLong(m.group(1)) * HOUR + Long.parseLong(m.group(2)) * MINUTE
						+ (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * SECOND)
						+ (m.group(4) == null ? 0 : Long.parseLong(m.group(4)));
			} else {
				long unit = unitLength(m.group(6));
				if (unit == 0)
					throw new ScriptRunException("Invalid interval unit '" + m.group(6) + "'");
				time += Math.round(Double.parseDouble(m.group(5)) * unit);
			}
		}
		if (s.startsWith("-"))
			time = -time;
	}

	public Interval() {
		this(0);
	}

	private static long unitLength(String unit) {
		if (unit.length() > 2 && unit.endsWith("s"))
			unit = unit.substring(0, unit.length() - 1);
		switch (unit) {
			case "year": return 365 * DAY;
			case "month": case "mon": return 30 * DAY;
			case "week": return 7 * DAY;
			case "day": return DAY;
			case "hour": return HOUR;
			case "minute": case "min": return MINUTE;
			case "second": case "sec": return SECOND;
			case "millisecond": case "ms": return 1;
			default: return 0;
		}
	}

	public long getTime() {
		return time;
	}

	/**
	 * Days and "HH:mm:ss", with ".SSS" only for a part second: 30 days gives "30 days", 90,061,500 ms
	 * gives "1 day 01:01:01.500", a negative length gets a leading '-'. Interval(String) reads it back.
	 */
	public String toString() {
		long t = Math.abs(time), days = t / DAY;
		t %= DAY;
		String s = String.format(Locale.US, "%02d:%02d:%02d", t / HOUR, t % HOUR / MINUTE, t % MINUTE / SECOND)
				+ (t % SECOND == 0 ? "" : String.format(Locale.US, ".%03d", t % SECOND));
		if (days != 0)
			s = days + (days == 1 ? " day" : " days") + (t == 0 ? "" : " " + s);
		return (time < 0 ? "-" : "") + s;
	}
}
