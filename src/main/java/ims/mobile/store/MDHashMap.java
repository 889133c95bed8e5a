/*
 * String-to-string map that round-trips through StoreUtil's text form of a two-dimensional String
 * array: the constructor decodes one key/value pair per row, and toString encodes the entries back
 * the same way.
 */
package ims.mobile.store;

import java.util.HashMap;

public class MDHashMap extends HashMap<String, String> {

	public MDHashMap(String arr) {
		String[][] trans = (String[][]) StoreUtil.strToObj(arr,
				String[][].class);
		for (String[] pair : trans)
			put(pair[0], pair[1]);
	}

	public String toString() {
		String[][] pairs = new String[size()][];
		int i = 0;
		for (Entry<String, String> e : entrySet())
			pairs[i++] = new String[] { e.getKey(), e.getValue() };
		return StoreUtil.objToStr(pairs);
	}

}
