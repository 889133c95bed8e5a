/*
 * Holds a sub-question's id and its text, kept as an MLString and read per locale. sequence has no
 * setter here, so it stays 0 unless set from within the package or a subclass.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Locale;

public class MDSubQuest {
    private String id;
    private MLString txt;
    protected int sequence;

    public MDSubQuest(String id, String text) {
        this.id = id;
        this.txt = new MLString(text);
    }

    public String getId() {
        return id;
    }

    public String getTxt(Locale locale) {
        return txt.getText(locale);
    }

    public int getSequence() {
        return sequence;
    }

}
