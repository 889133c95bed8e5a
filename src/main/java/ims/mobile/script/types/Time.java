/*
 * Holds a time of day for scripts as milliseconds, parsed from and printed as HH:mm:ss in the
 * default time zone. A parsed value lands on the epoch day, so in a UTC zone "01:30:00" becomes
 * 5400000. Arithmetic builds new Time objects, and the hour, minute and second getters read a
 * fresh GregorianCalendar on each call.
 */
package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Time {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	
	private long time;

	public Time(long time) {
		this.time = System.currentTimeMillis();
		this.time = time;
	}

	public Time(String val) throws ScriptRunException {
		this.time = System.currentTimeMillis();
		// A null string keeps the current clock time with its date included, and bad text becomes
		// a ScriptRunException.
		if (val != null)
			try {
				this.time = sdf.parse(val).getTime();
			} catch (ParseException e) {
				throw new ScriptRunException(e.getMessage());
			}
	}
	
	public Time() {
		this(System.currentTimeMillis());
	}

	public long getTime() {
		return time;
	}
	
	public String toString() {
		return sdf.format(new java.sql.Timestamp(time));
	}
	
	public Time add(Interval value) {
		return new Time(time + value.getTime());
	}

	public Time rem(Interval value) {
		return new Time(time - value.getTime());
	}
	
	public Time add(int val) {
		// The value is in minutes and is widened to long before multiplying: add(15) adds 900000
		// ms.
		return new Time(getTime() + val * 60000L); //val = minutes
	}

	public Time rem(int val) {
		return new Time(getTime() - val * 60000L); //val = minutes
	}

	public Date toDate() {
		// The milliseconds pass through unchanged, so the Date shows whatever day they fall on.
		return new Date(getTime());
	}

	public Timestamp toTimestamp() {
		return new Timestamp(getTime());
	}
	
	public Interval diff(Time valTo) {
		return new Interval(getTime() - valTo.getTime());
	}

	public int getHours() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getMinutes() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.MINUTE);
	}
	
	public int getSeconds() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.SECOND);
	}

}
