/*
 * Holds a code and a response string, plus latency, an isDyna flag and a creation time taken from
 * SystemClock; StoreUtil.getObj reads code as a type code and response as the encoded value.
 */
package ims.mobile.store;

import ims.mobile.common.SystemClock;

public class MDSetAnswer {
	public Integer code = null;
	public String response = null;
	public int latency = 0;
	public boolean isDyna = false;
	public long time = SystemClock.currentTimeMillis();

	public MDSetAnswer() {

	}

	public MDSetAnswer(Integer code, String response) {
		this.code = code;
		this.response = response;
	}

	public MDSetAnswer( Integer code, String response, Boolean isDyna) {
		this(code, response);
		// A null isDyna argument throws here when it is unboxed.
		this.isDyna = isDyna;
	}
	
	public String toString(){
		return "code " + code + ", response " + response + ", latency " + latency;
	}
}
