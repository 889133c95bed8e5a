/*
 * Orders mixed values for sorting: a non-empty string array compares by its first element, numeric
 * strings compare as numbers, and the result is multiplied by the direction, 1 or -1.
 */
package ims.mobile.script;

import java.util.Comparator;

class BidirectionalComparator implements Comparator<Object>
{
	private int direction;

	public BidirectionalComparator(int direction)
	{
		this.direction = direction;
	}

	@Override
	public int compare(Object a1, Object a2)
	{
		if(a1 instanceof String[])
			if(((String[])a1).length > 0)
				a1 = ((String[])a1)[0];
		if(a2 instanceof String[])
			if(((String[])a2).length > 0)
				a2 = ((String[])a2)[0];
		// Strings that parse as numbers become Doubles, so "10" sorts after "9"; others stay
		// strings.
		if(a1 instanceof String)
			try
			{
				a1 = Double.valueOf((String)a1);
			}
			catch(NumberFormatException e) { }
		if(a2 instanceof String)
			try
			{
				a2 = Double.valueOf((String)a2);
			}
			catch(NumberFormatException e) { }
		// In ascending order nulls come after non-nulls and text after numbers; any other type
		// pair, such as an empty array, compares as equal.
		int i = 0;
		if(a1 == null && a2 != null)
			i = 1;
		else
		if(a1 != null && a2 == null)
			i = -1;
		else
		if(a1 == null && a2 == null)
			i = 0;
		else if((a1 instanceof String) && (a2 instanceof Double))
			i = 1;
		else if((a1 instanceof Double) && (a2 instanceof String))
			i = -1;
		else if((a1 instanceof String) && (a2 instanceof String))
			i = ((String)a1).compareTo((String)a2);
		else if((a1 instanceof Double) && (a2 instanceof Double))
			i = ((Double)a1).compareTo((Double)a2);
		return direction * i;
	}
}
