package ims.mobile.store;

import java.util.HashMap;

public class MDHashMap extends HashMap<String, String> {

	/**
	 * arr must be in objToStr array form, for example {a,b},{c,d}.
	 */
	public MDHashMap(String arr) {
		String[][] trans = (String[][]) StoreUtil.strToObj(arr,
				String[][].class);
	}

	public String toString() {
		return StoreUtil.objToStr(new String[][] { { "klucz1", "wartosc" },
				{ "klucz2", "wartosc" } });
	}

}
