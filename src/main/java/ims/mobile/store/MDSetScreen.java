package ims.mobile.store;

import ims.mobile.common.SystemClock;

import java.util.Hashtable;

/**
 * The stored state of one screen: content keys (without '#') map to values of the types
 * StoreUtil can store, such as var_, pub_, oa_, os_ and ca_ entries.
 */
public class MDSetScreen {
	public String screenId;
	/**
	 * Creation time; the screen's latency is counted from it.
	 */
	public long time = SystemClock.currentTimeMillis();
	public Hashtable<String, Object> content = new Hashtable<String, Object>();

	public MDSetScreen(String screenId) {
		this.screenId = screenId;
	}
}
