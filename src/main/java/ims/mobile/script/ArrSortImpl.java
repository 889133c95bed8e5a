/*
 * Sorts an object array in place, reversed when ascending is false.
 */
package ims.mobile.script;

import java.util.Arrays;

public class ArrSortImpl<T>
{
	public T sort(T list, boolean ascending)
	{
		Arrays.sort((Object[]) list, new BidirectionalComparator(ascending ? 1 : -1));
		return list;
	}
}
