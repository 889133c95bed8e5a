/*
 * Holds one iteration of a loop: an id, its 1-based position in the loop, and named values whose
 * text can be read per locale through MLString.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MDLoopElem {
    private String id = null;
    private HashMap<String, MLString> vars = new HashMap<String, MLString>();
    public int sequence = 0;

    /**
     * The new map holds the same MLString objects, so setVar on a name that already exists changes
     * the source too.
     */
    public MDLoopElem(MDLoopElem _src) {
        this.sequence = _src.sequence;
        this.id = _src.id;
        this.vars = new HashMap<String, MLString>(_src.vars);
    }

    public MDLoopElem(String _id) {
        id = _id;
    }

    public String getId() {
        return id;
    }

    public Iterator<String> getVarNames() {
        return vars.keySet().iterator();
    }

    public String getVar(String varName, Locale l) {
        MLString ml = vars.get(varName);
        return ml == null ? null : ml.getText(l);
    }

    /**
     * Creates an empty MLString on first use, then sets its text.
     */
    public void setVar(String varName, String txt) {
        MLString ml = vars.get(varName);
        if (ml == null) {
            ml = new MLString("");
            vars.put(varName, ml);
        }
        ml.setText(txt);
    }

    /**
     * Compares ids case-sensitively, unlike MDLoop.getLoop; returns -1 if there is no match.
     */
    protected static int getIndexOf(MDLoopElem[] elems, MDLoopElem _elem)
    {
        for (int i = 0; i < elems.length; i++)
        {
            if (elems[i].id.equals(_elem.id))
                return i;
        }
        return -1;
    }

}
