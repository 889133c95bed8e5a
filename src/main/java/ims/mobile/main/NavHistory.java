/*
 * Keeps a stack of MDItem screens in an ArrayList whose end is the top. addScreen pushes a screen,
 * prevScreen steps back one, and getCurrent pops the top.
 */
package ims.mobile.main;

import ims.mobile.common.DebugMessage;
import ims.mobile.quest.MDItem;

import java.util.ArrayList;

public class NavHistory {
    private ArrayList<MDItem> history = new ArrayList<>();

    protected void addScreen(MDItem item) {
        DebugMessage.println("screen add " + item.getInnerId() + ": " + item.getId()+";historySize:" + (history.size() + 1), DebugMessage.MESSAGE);
        history.add(item);
    }

    /**
     * Drops the top and returns the new top, so [A,B,C] becomes [A,B] and B is returned. With a
     * single entry nothing is removed and null is returned, so the first screen stays.
     */
    protected MDItem prevScreen() {
        if (history.size() == 1) {
            return null;
        } else {
            MDItem item = history.remove(history.size() - 1);
            if (history.size() == 0) {
                return null;
            }
            MDItem result = history.get(history.size() - 1);
            DebugMessage.println("screen prev " + ((result != null) ? result.getInnerId() + ": " + result.getId() : null), DebugMessage.MESSAGE);
            return result;
        }
    }

    public MDItem getCurrent() {
        if (history.size() == 0) {
            return null;
        }
        // Removes the item it returns, so a second call yields the one beneath it.
        return history.remove(history.size() - 1);
    }

    public boolean contains(MDItem item) {
        return history.contains(item);
    }

    public void clear() {
        history.clear();
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter this history.
     */
    public ArrayList<MDItem> getHistory() {
        return history;
    }


}
