/*
 * Holds a full date and time for scripts as epoch milliseconds, parsed from and printed as
 * yyyy-MM-dd HH:mm:ss in the default time zone. Date arithmetic with an Interval returns this
 * type, and it splits back into the other two types: toDate drops the time of day and toTime drops
 * the date. Each field getter reads a fresh GregorianCalendar built from the stored milliseconds.
 */
package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Timestamp {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private long time;

	public Timestamp(long time) {
		this.time = System.currentTimeMillis();
		this.time = time;
	}

	public Timestamp(String val) throws ScriptRunException {
		this.time = System.currentTimeMillis();
		// A null string keeps the current time, and a parse failure is rethrown as
		// ScriptRunException.
		if (val != null)
			try {
				this.time = sdf.parse(val).getTime();
			} catch (ParseException e) {
				throw new ScriptRunException(e.getMessage());
			}
	}
	
	public Timestamp() {
		this(System.currentTimeMillis());
	}

	public long getTime() {
		return time;
	}

	
	public String toString() {
		return sdf.format(new java.sql.Timestamp(time));
	}
	
	public Timestamp add(Interval value) {
		return new Timestamp(time + value.getTime());
	}

	public Timestamp rem(Interval value) {
		return new Timestamp(time - value.getTime());
	}
	
	public Date toDate() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
        // Zeroing all four fields gives local midnight of the same day, the same value Date stores
        // when it parses yyyy-MM-dd.
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        return new Date(c.getTimeInMillis());
	}

	public Time toTime() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
        // Moving to the first day of 1970 keeps the hour, minute, second and millisecond, so the
        // result matches what Time gets from parsing the same HH:mm:ss text.
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.YEAR, 1970);
        return new Time(c.getTimeInMillis());
	}
	
	public Interval diff(Timestamp valTo) {
		return new Interval(getTime() - valTo.getTime());
	}

	public int getYears() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.YEAR);
	}
	
	public int getMonths() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.MONTH) + 1;
	}
	
	public int getDays() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.DAY_OF_MONTH);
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
	
	public int getWeeks() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		// Week numbering follows the default locale's first day of the week and its minimal days
		// in the first week.
		return c.get(Calendar.WEEK_OF_YEAR);
	}
	
	public int getDow() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.DAY_OF_WEEK); //1=sunday
	}

}
