package ims.mobile.script;

import java.util.Arrays;

public class ArrSortImpl
{
	/**
	 * Sorts the given array in place and returns that same array. Passing false reverses every
	 * comparison.
	 */
	public Object [] sort(Object [] list, boolean ascending)
	{
		Arrays.sort(list, new BidirectionalComparator(ascending ? 1 : -1));
		return list;
	}
}
