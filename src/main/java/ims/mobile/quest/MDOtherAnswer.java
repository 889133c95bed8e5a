/*
 * An answer whose fourth constructor argument is an empty string.
 */
package ims.mobile.quest;

public class MDOtherAnswer extends MDAnswer {

    public MDOtherAnswer(String _quest_id, int _code, String _presText) {
        super(_quest_id, _code, _presText, "");
    }

}
