/*
 * Answer variant built from id, code and text that passes an empty string as MDAnswer's fourth
 * argument.
 */
package ims.mobile.quest;

public class MDSepAnswer extends MDAnswer {
    public MDSepAnswer(String answerId, int code, String text) {
        super(answerId, code, text, "");
    }
}
