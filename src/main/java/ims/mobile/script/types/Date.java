/*
 * Holds a calendar date for scripts as epoch milliseconds, parsed from and printed as yyyy-MM-dd
 * in the default time zone through one shared formatter. Arithmetic returns new objects and leaves
 * this one unchanged: adding an Interval yields a Timestamp, while adding whole hours yields
 * another Date. Each field getter rebuilds a GregorianCalendar from the stored milliseconds on
 * every call.
 */
package ims.mobile.script.types;

import ims.mobile.script.ScriptRunException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Date {
	
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private long time;

	public Date(long time) {
		this.time = System.currentTimeMillis();
		this.time = time;
	}
    
	public Date(String val) throws ScriptRunException {
		this.time = System.currentTimeMillis();
		// A null string keeps the current time, and an unparseable one is rethrown as
		// ScriptRunException carrying the parse message.
		if (val != null)
			try {
				this.time = sdf.parse(val).getTime();
			} catch (ParseException e) {
				throw new ScriptRunException(e.getMessage());
			}
	}

	public Date() {
		this(System.currentTimeMillis());
	}
    
	public long getTime() {
		return time;
	}
	
	public String toString() {
		return sdf.format(new java.util.Date(time));
	}
    
	public Timestamp add(Interval value) {
		return new Timestamp(time + value.getTime());
	}

	public Timestamp rem(Interval value) {
		return new Timestamp(time - value.getTime());
	}
	
	public Date add(int val) {
		// The long literal makes the product long, so large hour counts do not overflow int;
		// add(24) adds 86400000 ms.
		return new Date(getTime() + val * 3600000L); //val = hours
	}

	public Date rem(int val) {
		return new Date(getTime() - val * 3600000L); //val = hours
	}

	public Timestamp toTimestamp() {
		return new Timestamp(getTime());
	}
	
	public Time toTime() {
		// Keeps only the milliseconds past UTC midnight: 90000000 % 86400000 = 3600000, one hour.
		return new Time(getTime() % (1000 * 60 * 60 * 24));
	}

	public Interval diff(Date valTo) {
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
		// Calendar.MONTH counts from 0, so January gives 1.
		return c.get(Calendar.MONTH) + 1;
	}
	
	public int getDays() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getWeeks() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.WEEK_OF_YEAR);
	}
	
	public int getDow() {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new java.sql.Timestamp(getTime()));
		return c.get(Calendar.DAY_OF_WEEK); //1=sunday
	}
	
}
