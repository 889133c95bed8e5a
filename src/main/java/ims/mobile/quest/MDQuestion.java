/*
 * Describes one question: ids, a one-character type, ordered answers, subquestions and an address
 * field. Adding answers or subquestions numbers them 1-based in insertion order, and the type
 * character is tested against fixed sets to classify the question.
 */
package ims.mobile.quest;

import java.util.Vector;

public class MDQuestion {
    protected String quest_id = null;
    protected char quest_type = 'S';
    protected String innerId = "";
    protected Vector<MDAnswer> answers = new Vector<MDAnswer>();
    protected Vector<MDSubQuest> subquests = new Vector<MDSubQuest>();

    protected String addressField = null;

    /**
     * New vectors that hold the same answer and subquestion objects, so edits to an answer show in
     * both copies.
     */
    public MDQuestion(MDQuestion o) {
        this.quest_id = o.quest_id;
        this.innerId = o.innerId;
        this.quest_type = o.quest_type;
        this.answers = new Vector<MDAnswer>(o.answers);
        this.subquests = new Vector<MDSubQuest>(o.subquests);
        this.addressField = o.addressField;
    }



    public MDQuestion(String quest_id, String innerId, char quest_type, String addressField) {
        this.quest_id = quest_id;
        this.innerId = innerId;
        this.quest_type = quest_type;
        this.addressField = addressField;
    }


    public MDQuestion(String quest_id, String innerId, char quest_type) {
        this(quest_id, innerId, quest_type, null);
    }

    public String getQuestId() {
        return quest_id;
    }


    public void setQuestId(String quest_id) {
        this.quest_id = quest_id;
    }

    public char getQuestType() {
        return quest_type;
    }

    public String getInnerId() {
        return innerId;
    }

    public void setInnerId(String innerId) {
        this.innerId = innerId;
    }

    /**
     * Its sequence becomes its 1-based position.
     */
    public void addSubQuest(MDSubQuest answer) {
        subquests.addElement(answer);
        answer.sequence = subquests.size();
    }

    public MDSubQuest[] getSubQuest() {
        MDSubQuest[] returnSubQuestion = new MDSubQuest[subquests.size()];
        subquests.copyInto(returnSubQuestion);
        return returnSubQuestion;
    }

    /**
     * Returns null for an out-of-range index, while getAnswer throws instead.
     */
    public MDSubQuest getSubQuest(int idx) {
        if (idx < 0 || idx >= subquests.size())
            return null;
        return subquests.elementAt(idx);
    }

    public int getSubsCount()
    {
        return subquests.size();
    }

    /**
     * Its sort becomes its 1-based position.
     */
    public void addAnswer(MDAnswer answer) {
        answers.addElement(answer);
        answer.sort = answers.size();
    }

    public MDAnswer getAnswer(int idx) {
        return answers.elementAt(idx);
    }

    public MDAnswer[] getAnswers() {
        MDAnswer[] returnAnswers = new MDAnswer[answers.size()];
        answers.copyInto(returnAnswers);
        return returnAnswers;
    }

    public int getAnswersCount() {
        return answers.size();
    }

    /**
     * First answer with the code, or null.
     */
    public MDAnswer getAnswerForCode(int code) {
        MDAnswer itm;
        for (int i = 0; i < answers.size(); i++) {
            itm = answers.elementAt(i);
            if ( itm.getCode()==code) {
                return itm;
            }
        }
        return null;
    }

    public MDAnswer getAnswerForId(String id) {
        MDAnswer itm;
        for (int i = 0; i < answers.size(); i++) {
            itm = answers.elementAt(i);
            if (itm.getAnswerId().equals(id)) {
                return itm;
            }
        }
        return null;

    }

    /**
     * Type sets overlap: 's' and 'v' also count as sub, 'm' as multi and sub, 't' and 'n' as text
     * and sub. The default 'S' counts as single.
     */
    public boolean isSingle() {
        return ("SsBGPxv".indexOf(quest_type) != -1);
    }
    public boolean isMulti() {
        return ("MmU".indexOf(quest_type) != -1);
    }

    public boolean isText() {
        return ("1234TtNnu".indexOf(quest_type) != -1);
    }

    public boolean isSub() {
        return ("smtncvO".indexOf(quest_type) != -1);
    }

    public String getAddressField() {
        return addressField;
    }

}
