package ims.mobile.common;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Class that stores a range set.
 * 
 * @see #toString()
 */
public class RangeSet implements Serializable {
	private static final long serialVersionUID = 6588924286631978810L;
	private TreeSet<Integer> ts = new TreeSet<Integer>();

	public void add(int value) {
		ts.add(value);
	}

	public void add(int valuefrom, int valueto) {
		// Both bounds are inclusive, and nothing is added when valuefrom > valueto.
		for (int i = valuefrom; i <= valueto; i++) {
			ts.add(i);
		}
	}

	public void remove(int value) {
		ts.remove(value);
	}

	public void remove(int valuefrom, int valueto) {
		for (int i = valuefrom; i <= valueto; i++) {
			ts.remove(i);
		}
	}

	public boolean contains(Object o) {
		return ts.contains(o);
	}

	/**
	 * Iterate over elements.
	 */
	public Iterator<Integer> iterator() {
		return ts.iterator();
	}

	public int size() {
		return ts.size();
	}

	/**
	 * Return string that represents the RangeSet.
	 */
	public String toString() {
		String rangeSetStr = "";
		Integer i = null;

		/*
		 * Example: iterator yields values: 0 5 6 10, yields rangeSetStr: 0,5-6,10 .
		 */
		for (Iterator j = this.iterator(); j.hasNext();) {

			Integer previous = i; // Store previous value for next checks.
			i = (Integer) j.next(); // Next iterator value.
			// first value
			if (previous == null) {
				rangeSetStr += i.intValue();
			} else {
				// range from previous value
				if (i.intValue() == (previous.intValue() + 1)) {
					// A run of consecutive values writes "-" only once. The run's last value is
					// written when the run breaks or the iteration ends.
					if (!rangeSetStr.endsWith("-")) {
						rangeSetStr += "-";
					}
				} else {
					// close range
					if (rangeSetStr.endsWith("-")) {
						// range to previous
						rangeSetStr += previous.intValue();
					}

					// next value
					rangeSetStr += "," + i.intValue();
				}
			}
		}
		// end range
		if (i != null) {
			if (rangeSetStr.endsWith("-")) {
				// range to last
				rangeSetStr += i.intValue();
			}
		}

		return rangeSetStr;
	}

	/**
	 * Parse range set.
	 */
	static public RangeSet fromString(String rangeSetStr) {
		RangeSet _rangeSet = new RangeSet();
		try {
			RE re = new RE("(\\d+)(-(\\d+))?");
			// find skips separators such as commas, and each search starts where the previous
			// match ended. "0,5-6,10" yields 0, 5, 6 and 10.
			for (int pos = 0; re.match(rangeSetStr, pos); pos = re.getParenEnd(0)) {
				int v0 = Utils.StrToInt(re.getParen(1));
				// A lone number has no group 3 and becomes a one-value range. A reversed range
				// like "6-5" adds nothing.
				int v1 = Utils.StrToInt(re.getParen(3) == null ? re.getParen(1) : re.getParen(3));
				for (int i = v0; i <= v1; i++) {
					_rangeSet.add(i);
				}
			}
		} catch (Exception _e) {
			// Any exception is logged, and the values parsed before it are kept.
			DebugMessage.println(_e);
		}
		return _rangeSet;
	}
}
