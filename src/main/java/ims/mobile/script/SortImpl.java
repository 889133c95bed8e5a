/*
 * Sorts a question's answers or subquestions by their displayed text in the project locale,
 * ignoring letter case, and passes the resulting order to orderImpl. setSort decides between
 * answers and subquestions from the form of the code and rejects the question types listed for
 * each kind. The sort helpers expand the range text through RangeSet, look up each entry, and
 * collect the entries through a TreeMap keyed by lowercased text, ordered by its comparator.
 */
package ims.mobile.script;

import ims.mobile.common.NoEqualComparator;
import ims.mobile.common.RE;
import ims.mobile.common.RangeSet;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class SortImpl {
    /**
     * Supplies the screen's project locale and the orderImpl that applies the new order.
     */
    private ScriptJavaCall scriptJavaCall;

    public SortImpl(ScriptJavaCall scriptJavaCall) {
        this.scriptJavaCall = scriptJavaCall;
    }

    /**
     * "i1-3,5" or "1-3" sorts answers, and "s2-4" sorts subquestions; any other code does nothing.
     * The leading "i" or "s" is stripped before the range text is passed on.
     */
    public void setSort(String code, AbstractQuest quest) throws ScriptRunException {
        if (new RE("^i?\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(code)) {
            char type = quest.getQuestion().getQuestType();
            if ((type == '2')
                    || (type == '3')
                    || (type == 'N')
                    || (type == 'P')
                    || (type == 'T')
                    || (type == 'n')
                    || (type == 't')
                    || (type == 'u')
            ) {
                throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF1", quest.getQuestion().getInnerId()));
            }
            sortAnsByText(quest, code.startsWith("i") ? code.substring(1) : code);
        } else if (new RE("^s\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(code)) {
            char type = quest.getQuestion().getQuestType();
            if ((type == '2')
                    || (type == '3')
                    || (type == 'G')
                    || (type == 'P')
                    || (type == 'u')
                    || (type == 'M')
                    || (type == 'N')
                    || (type == 'S')
                    || (type == 'T')
                    || (type == 'U')
            ) {
                throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF2", quest.getQuestion().getInnerId()));
            }
            sortSubByText(quest, code.startsWith("s") ? code.substring(1) : code);
        }
    }

    private void sortSubByText(AbstractQuest quest, String seq) throws ScriptRunException {
        TreeMap<String, MDSubQuest> map = new TreeMap<>(new NoEqualComparator());
        for (Iterator<Integer> iterator = RangeSet.fromString(seq).iterator(); iterator.hasNext(); ) {
            Integer sequence = iterator.next();
            // Subquestion numbers in the code start at 1 and are turned into a zero-based index
            // here; a missing one throws with the number given.
            MDSubQuest subQuest = quest.getQuestion().getSubQuest(sequence - 1 /* я считаю с нуля */);
            if (subQuest == null) {
                throw new ScriptRunException(RES.get("ims.script.SortImpl.WTF4", String.valueOf(sequence)));
            }
            map.put(clearText(subQuest.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale())), subQuest);
        }

        ArrayList<MDSubQuest> arrayList = new ArrayList<>();
        for (MDSubQuest mdSubQuest : map.values()) {
            arrayList.add(mdSubQuest);
        }
        // The array follows the map's iteration order, that is, the sorted text order.
        scriptJavaCall.orderImpl.orderSub(arrayList.toArray(new MDSubQuest[0]), true);
    }

    private void sortAnsByText(AbstractQuest quest, String seq) throws ScriptRunException {
        TreeMap<String, MDAnswer> map = new TreeMap<>(new NoEqualComparator());
        for (Iterator<Integer> iterator = RangeSet.fromString(seq).iterator(); iterator.hasNext(); ) {
            Integer sequence = iterator.next();
            // Answers are found by their code, not their position, so "3" means the answer with
            // code 3.
            MDAnswer mdAnswer = quest.getQuestion().getAnswerForCode(sequence);
            if (mdAnswer == null) {
                throw new ScriptRunException(RES.get("ims.script.SortImpl.WTF4", String.valueOf(sequence)));
            }
            map.put(clearText(mdAnswer.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale())), mdAnswer);
        }

        ArrayList<MDAnswer> arrayList = new ArrayList<>();
        for (MDAnswer mdAns : map.values()) {
            arrayList.add(mdAns);
        }
        scriptJavaCall.orderImpl.orderAns(arrayList.toArray(new MDAnswer[0]), true);
    }

    /**
     * Lowercasing makes the sort key ignore case, so "Apple" and "apple" both become "apple".
     */
    private String clearText(String str) {
        return str.toLowerCase();
    }


}
