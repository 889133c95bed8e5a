/*
 * Holds one answer option: an id, a numeric code, text resolved per locale through an MLString,
 * and an image reference. Its hash follows the text alone, so answers with equal text hash alike.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Locale;

public class MDAnswer {
	private String img = "";

	private String answerId;
	private int code;
	protected int sort;
	private MLString txt;

	public MDAnswer(String answerId, int code, String txt, String img) {
		this.answerId = answerId;
		this.code = code;
		this.txt = new MLString(txt);
		this.img=img;
	}
	
	public String getAnswerId() {
		return answerId;
	}

	public int getSort() {
		return sort;
	}

	public int getCode() {
		return code;
	}
	
	public String getTxt(Locale locale) {
		return txt.getText(locale);
	}
	
	public String getImg() {
		return img;
	}
	
	public String toString() {
		return code + ": " + txt;
	}
	
	public int hashCode() {
		return txt.hashCode();
	}

}
