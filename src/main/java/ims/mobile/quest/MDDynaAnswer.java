/*
 * Answer with an extra resp string, no answer id and an empty image.
 */
package ims.mobile.quest;

public class MDDynaAnswer extends MDAnswer {

	private String resp;

	public MDDynaAnswer(int code, String resp,String txt) {
		super(null,code, txt,"");
		this.resp = resp;
	}

	public String getResp() {
		return resp;
	}
}
