package ims.mobile.common;

import java.util.Comparator;

public class NoEqualComparator implements Comparator<Object> {
	// Never returns 0, so sorted collections keep elements that compare as equal
	@Override
	public int compare(Object o1, Object o2) {
		// Non-Comparable pairs and ties both give -1, so the first argument sorts first.
		int retVal = -1;
		if (o1 instanceof Comparable && o2 instanceof Comparable) {
			retVal = ((Comparable) o1).compareTo(o2);
		}
		if (retVal != 0) {
			return retVal;
		} else {
			return -1;
		}
	}
}
