/*
 * Keeps a static, process-wide table of show/hide flags for the questions on each screen item, and
 * answers whether an item, question, answer, subquestion or label should be asked. setAsk parses a
 * rule string, and addAskToSession writes "true" or "false" flags under the item id, the question
 * id or label, and a key of "all", "i<code>" or "s<sequence>". The ask methods read these flags.
 * In the per-answer and per-subquestion checks, an explicit "true" on any one of a kind turns the
 * unflagged rest of that kind off; otherwise everything not flagged "false" is asked. Flags
 * persist across calls until clear or clearContent removes them.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SkipAskImpl {


    /**
     * Item id, then question id or label, then flag key, then "true" or "false". Flag keys are
     * "all", "i" or "s" followed by a number, and the bare "i" and "s" markers added by
     * getContent(MDItem, String).
     */
    private static Hashtable<String, Hashtable<String, Hashtable<String, String>>> skipMap = new Hashtable<>();

    public static void clear() {
        skipMap.clear();
    }

    /**
     * Returns the live table, so changes made through it affect every later ask call.
     */
    public static Hashtable<String, Hashtable<String, Hashtable<String, String>>> getMap() {
        return skipMap;
    }


    public static void setAsk(MDItem item, String ident, String ask) {
        DebugMessage.println("(" + ident + ", " + ask + ");", DebugMessage.MESSAGE);

        // Group 1 is the question id: a 32-hex-digit id with optional four-character prefixes,
        // q<n> or l<n>. Group 5 is the optional range suffix; without it the rule covers "all",
        // and an "m" suffix is stored as "s". For example, "q5i1-3" shows answers 1 to 3 of q5.
        RE re = new RE("^((([0-9a-z]{4,4}_)*[0-9a-f]{32,32})|q\\d+|l(\\d+))([ims]\\d+([,-]\\d+)*)?$");
        if (re.match(ask)) {
            String questId = re.getParen(1);
            String what = "all";
            if (re.getParen(5) != null) {
                what = re.getParen(5);
            }
            if (what.startsWith("m")) {
                what = "s" + what.substring(1);
            }
            addAskToSession(item, questId, what, true);
            return;
        }
        // The same pattern behind "!" hides instead of shows, so "!q5" turns off the whole of q5;
        // strings matching neither pattern are only logged.
        re = new RE("^!((([0-9a-z]{4,4}_)*[0-9a-f]{32,32})|q\\d+|l(\\d+))([ims]\\d+([,-]\\d+)*)?$");
        if (re.match(ask)) {
            String questId = re.getParen(1);
            String what = "all";
            if (re.getParen(5) != null) {
                what = re.getParen(5);
            }
            if (what.startsWith("m")) {
                what = "s" + what.substring(1);
            }
            addAskToSession(item, questId, what, false);
            return;
        }
        DebugMessage.println("Unknown skip para " + ask, DebugMessage.MESSAGE);
    }

    /**
     * Creates the item's map on first use, so even a read for an unknown item leaves an empty
     * entry behind.
     */
    private static Hashtable<String, Hashtable<String, String>> getContent(MDItem item) {
        Hashtable<String, Hashtable<String, String>> result = skipMap.get(item.getId());
        if (result == null) {
            result = new Hashtable<>();
            skipMap.put(item.getId(), result);
        }
        return result;
    }

    /**
     * Creates the label map if absent, then sets marker "i" to "true" when any key starting with
     * "i" is "true", and "s" likewise. askAnswer and askSubQuest can then detect a show-list with
     * one containsKey. Markers are only removed by clearing the label or the item.
     */
    public static Hashtable<String, String> getContent(MDItem item, String lab) {
        Hashtable<String, Hashtable<String, String>> mH = getContent(item);
        Hashtable<String, String> qH = mH.get(lab);
        if (qH == null) {
            qH = new Hashtable<>();
            mH.put(lab, qH);
        }
        Enumeration<String> mHenum = qH.keys();
        while (mHenum.hasMoreElements()) {
            String s = mHenum.nextElement();
            if (s.startsWith("i")) {
                if (qH.get(s).equals("true")) {
                    qH.put("i", "true");
                }
            } else if (s.startsWith("s")) {
                if (qH.get(s).equals("true")) {
                    qH.put("s", "true");
                }
            }
        }
        return qH;
    }

    /**
     * Uses a plain get for the label, so no label entry is created; returns null when the label or
     * the key is absent.
     */
    private static String getContent(MDItem item, String lab, String ident) {
        String result = null;
        Hashtable<String, String> mH = getContent(item).get(lab);
        if (mH == null)
            return null;
        result = mH.get(ident);
        return result;
    }

    private static void addContent(MDItem item, String lab, String ident, String val) {
        // Goes through the creating lookup, so markers are recomputed from the flags present
        // before this put.
        Hashtable<String, String> mH = getContent(item, lab);
        mH.put(ident, val);
    }

    /**
     * Drops every label's flags for the item but keeps the item's own entry.
     */
    public static void clearContent(MDItem item) {
        DebugMessage.println("screen=" + item.getId(), DebugMessage.MESSAGE);
        Hashtable<String, Hashtable<String, String>> mH = getContent(item);
        mH.clear();
    }

    private static void clearContent(MDItem item, String lab) {
        Hashtable<String, String> mH = getContent(item).get(lab);
        if (mH != null)
            mH.clear();
    }

    /**
     * An "all" rule replaces every flag of the label with the single "all" flag. A range rule that
     * shows something also flips a stored "all"="false" back to "true", so the shown parts are not
     * masked by the whole-question hide.
     */
    private static void addAskToSession(MDItem item, String questId, String what, boolean val) {
        DebugMessage.println("what=" + what + ", val=" + val, DebugMessage.MESSAGE);
        if (what.equals("all")) {
            clearContent(item, questId);
            addContent(item, questId, what, String.valueOf(val));
        } else {
            char type = what.charAt(0);
            String seq = what.substring(1);
            if (val) {
                String allVal = getContent(item, questId, "all");
                if ((allVal != null) && (allVal.equals("false"))) {
                    addContent(item, questId, "all", String.valueOf(true));
                }
            }
            // Each match is one number or an a-b range, and pos moves past it to find the next.
            // Type 'i' with "1-3,7" writes i1, i2, i3 and i7; a range whose end is below its start
            // writes nothing.
            RE re = new RE("(\\d+)(-(\\d+))?");
            int pos = 0;
            while (re.match(seq, pos)) {
                int st = Utils.StrToInt(re.getParen(1));
                int end = Utils.StrToInt(re.getParen(3));
                if (re.getParen(3) != null) {
                    while (st <= end) {
                        addContent(item, questId, "" + type + st, String.valueOf(val));
                        st = st + 1;
                    }
                } else {
                    addContent(item, questId, "" + type + st, String.valueOf(val));
                }
                pos = re.getParenEnd(0);
            }
        }
    }

    /**
     * An item with no questions is always asked; otherwise the loop stops at the first question
     * that is asked.
     */
    public static boolean askItem(MDItem item) {
        if (item.getQuestionsLen() == 0)
            return true;
        boolean result = false;
        for (int i = 0; i < item.getQuestionsLen(); i++) {
            result |= askQuestion(item, item.getQuestion(i));
            if (result)
                break;
        }
        return result;
    }

    public static boolean askAnswer(MDItem item, MDQuestion question, MDAnswer a) {
        return askAnswer(item, question, a.getCode());
    }

    /**
     * With flags {i2:true} the marker "i" exists, so answer 2 is asked and answer 3 is not. With
     * {i2:false} there is no marker, so answer 2 is skipped and answer 3 is asked.
     */
    public static boolean askAnswer(MDItem item, MDQuestion question, int id) {
        Hashtable<String, String> qH = getContent(item, question.getQuestId());
        String val = qH.get("i" + id);
        if (Utils.killNull(val).equals("true"))
            return true;
        if (qH.containsKey("i")) return false;
        else return !Utils.killNull(val, "true").equals("false");

    }

    public static boolean askSubQuest(MDItem item, MDQuestion question, MDSubQuest sub) {
        return askSubQuest(item, question, sub.getSequence());
    }

    public static boolean askSubQuest(MDItem item, MDQuestion question, int id) {
        Hashtable<String, String> qH = getContent(item, question.getQuestId());
        String val = qH.get("s" + id);
        if (Utils.killNull(val).equals("true"))
            return true;
        if (qH.containsKey("s")) return false;
        else return !Utils.killNull(val, "true").equals("false");
    }

    /**
     * The bare marker keys "i" and "s" also match their prefix and are counted.
     */
    private static boolean atLeastOneAsk(Hashtable<String, String> qH, String str) {
        Enumeration<String> qHenum = qH.keys();
        while (qHenum.hasMoreElements()) {
            String s = qHenum.nextElement();
            if (s.startsWith(str))
                if (qH.get(s).equals("true")) {
                    return true; //Если хоть один TRUE - остальное не важно)
                }
        }
        return false;
    }

    /**
     * Same rule as askAnswer, but the show-list test is derived from the keys of qH directly, so
     * it works on a table whose markers were never refreshed.
     */
    private static boolean askAS(Hashtable<String, String> qH, String code, int id) {
        boolean atLeast = atLeastOneAsk(qH, code);
        String val = qH.get(code + id);
        if (Utils.killNull(val).equals("true"))
            return true;
        if (atLeast) return false;
        else return !Utils.killNull(val, "true").equals("false");

    }


    public static boolean askAns(Hashtable<String, String> qH, int id) {
        return askAS(qH, "i", id);
    }

    public static boolean askSub(Hashtable<String, String> qH, int id) {
        return askAS(qH, "s", id);
    }

    /**
     * Checks run in this order: no flags means asked, and "all"="false" means skipped. If every
     * answer is flagged "false", the question is asked only if "all" is explicitly "true". With
     * subquestions, it is skipped only when every one is flagged "false". For example, answers 1
     * and 2 both "false" with no "all" key gives false.
     */
    public static boolean askQuestion(MDItem item, MDQuestion question) {
        Hashtable<String, String> qH = getContent(item, question.getQuestId());
        if (qH.size() == 0)
            return true;
        if (Utils.killNull(qH.get("all"), "true").equals("false"))
            return false;
        Vector<String> toHide = new Vector<>(), toShow = new Vector<>();
        Vector<String> toHideS = new Vector<>(), toShowS = new Vector<>();
        for (int i = 0; i < question.getAnswersCount(); i++) {
            MDAnswer answer = question.getAnswer(i);
            String s = "i" + answer.getCode();
            if (qH.containsKey(s) && qH.get(s).equals("true")) {
                toShow.addElement(s);
            } else if (qH.containsKey(s) && qH.get(s).equals("false")) {
                toHide.addElement(s);
            }
        }
        DebugMessage.println("answers:" + question.getAnswersCount() + " skip:" + toHide.size() + " all:" + qH.get("all"));
        // The count guard keeps a question without answers from counting as fully hidden.
        if (question.getAnswersCount() > 0 && toHide.size() == question.getAnswersCount())
            return Utils.killNull(qH.get("all"), "false").equals("true");

        if (question.getSubsCount() > 0) {
            for (int i = 0; i < question.getSubsCount(); i++) {
                String s = "s" + question.getSubQuest(i).getSequence();
                if (qH.containsKey(s) && qH.get(s).equals("true")) {
                    toShowS.addElement(s);
                } else if (qH.containsKey(s) && qH.get(s).equals("false")) {
                    toHideS.addElement(s);
                }
            }
            if (toHideS.size() == question.getSubsCount())
                return false;
            else return true;
        } else return true;

    }


    /**
     * Asked only if at least one subquestion (when there are any) and at least one answer (when
     * there are any) passes askSub or askAns. With {s1:true}, subquestion 1 passes and subquestion
     * 2 would not.
     */
    public static boolean askQuestion(Hashtable<String, String> qH, MDQuestion question) {
        if (qH.size() == 0)
            return true;
        if (Utils.killNull(qH.get("all"), "true").equals("false"))
            return false;
        MDSubQuest[] subQuest = question.getSubQuest();
        if (subQuest.length > 0) {
            boolean ok = false;
            for (int i = 0; i < subQuest.length; i++) {
                ok |= askSub(qH, subQuest[i].getSequence());
                if (ok) break;
            }
            if (!ok)
                return false;
        }

        MDAnswer[] ans = question.getAnswers();
        if (ans.length > 0) {
            boolean ok = false;
            for (int i = 0; i < ans.length; i++) {
                ok |= askAns(qH, ans[i].getCode());
                if (ok) break;
            }
            return ok;
        } else return true;

    }

    /**
     * Only the "all" flag is consulted; the lookup also creates an empty entry for the lowercased
     * label.
     */
    public static boolean askLabel(MDItem item, String lab) {
        if (Utils.isEmpty(lab))
            return true;
        Hashtable<String, String> qH = getContent(item, lab.toLowerCase());
        if (qH.size() == 0)
            return true;
        if (Utils.killNull(qH.get("all"), "true").equals("false"))
            return false;
        return true;

    }

}
