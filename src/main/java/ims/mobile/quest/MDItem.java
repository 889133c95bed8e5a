/*
 * Base node of the screen tree, holding an id, an inner id, a parent link and an ordered list of
 * questions. The copy constructor gives the new item its own question list that holds the same
 * question objects. The parent has two slots: parentId is assigned directly by same-package code
 * such as MDFolder.addItem, and parentId2 is set through setParentId. When parentId2 is non-null
 * it overrides parentId, while getParentBaseId always returns the first slot.
 */
package ims.mobile.quest;

import java.util.Arrays;
import java.util.Vector;

public class MDItem {
	private String id;
	private String innerId;
	protected String parentId;
	private String parentId2;
	private Vector<MDQuestion> questions = new Vector<MDQuestion>();
    public int sequence=0;
    
    public char type='I';
	
	public MDItem(MDItem mi) {
		this.id = mi.id;
		this.innerId = mi.innerId;
		this.questions = new Vector<MDQuestion>(mi.questions);
	}
	
	public MDItem(String id,String innerId) {
		this.id = id;
		this.innerId = innerId;
	}

	public String getId() {
		return id;
	}
	
	protected void setId(String id) {
		this.id = id;
	}

	public String getInnerId() {
		return innerId;
	}
	
	protected void setInnerId(String innerId) {
		this.innerId = innerId;
	}

	
	public MDQuestion[] getQuestions() {
		MDQuestion[] eles=new MDQuestion[questions.size()];
		questions.copyInto(eles);
		return eles;
	}
	
	protected void setQuestions(MDQuestion[] q) {
		questions= new Vector<MDQuestion>(Arrays.asList(q));
	}

	public void addQuestion(MDQuestion question) {
		questions.addElement(question);
	}

	public MDQuestion getQuestion(int i) {
		return questions.elementAt(i);
	}

	public int getQuestionsLen() {
		return questions.size();
	}

	protected void setParentId(String parentId) {
		this.parentId2 = parentId;
	}
	public String getParentId() {
		return parentId2 == null ? parentId : parentId2;
	}
	public String getParentBaseId() {
		return parentId;
	}
}
