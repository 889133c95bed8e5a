/*
 * Answer subclass that adds no state; only its type tells it apart.
 */
package ims.mobile.quest;

public class MDExclAnswer extends MDAnswer {

 
	public MDExclAnswer(String answerid, int code, String txt,String img) {
		super(answerid, code, txt,img);
	}

}
