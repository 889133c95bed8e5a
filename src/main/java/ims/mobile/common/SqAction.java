/*
 * Pairs a sub-question with an optional answer. Equality and hashing use the text
 * "sqId-answerCode", where the code part is "null" when there is no answer.
 */
package ims.mobile.common;

import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;

public class SqAction {

	private MDSubQuest sq;
	private MDAnswer ans ;
	
	public SqAction(MDSubQuest sq, MDAnswer ans ) {
		this.sq = sq;
		this.ans = ans;
	}

	public MDAnswer getAns() {
		return ans;
	}

	public void setAns(MDAnswer ans) {
		this.ans = ans;
	}
	
	public MDSubQuest getSq() {
		return sq;
	}
	
	public boolean equals(Object obj) {
		// Any object whose toString gives the same text counts as equal, whatever its class.
		if (obj.toString().equals(this.toString())) {
			return true;
		}
		return super.equals(obj);
	}

	public String toString() {
		return sq.getId() + "-" + (this.ans == null ? null : Integer.valueOf(this.ans.getCode()));
	}

	public int hashCode() {
		return this.toString().hashCode();
	}

}
