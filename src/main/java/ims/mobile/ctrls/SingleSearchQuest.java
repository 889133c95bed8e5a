/*
 * Presents a single-choice question as an autocomplete text field. initGUI builds the lists
 * answers and availableAnswers in the same order from the answers the skip logic allows, so an
 * index into one list addresses the other. A pick from the suggestions goes through
 * onItemSelected, which maps the row back to an answer, records it in selected and may move to the
 * next screen. The other answer first asks for free text in a dialog and keeps that text in
 * otherTxt. getAnswersSet turns the chosen answer into one stored record, and readAns restores the
 * choice and the other answer's text from the store.
 */
package ims.mobile.ctrls;

import android.os.Build;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.SingleSearchACTV;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.List;

public class SingleSearchQuest extends AbstractQuest {

    private static final String SSQ_TAG = "SINGLE_SEARCH_QUEST";

    /**
     * Rendered suggestion texts, where entry i belongs to answers.get(i); the other answer's entry
     * may carry the typed text after its label.
     */
    private final ArrayList<Spanned> availableAnswers = new ArrayList<>();
    protected ArrayList<MDAnswer> answers = new ArrayList<>();
    /**
     * Holds at most one answer, because setSelected, the only method that adds to it, clears it
     * first.
     */
    protected ArrayList<MDAnswer> selected = new ArrayList<>();
    /**
     * Null when no other answer is offered, or after clear drops a selected other answer;
     * addAnswer sets it to empty when it meets the other answer, and it later holds the typed
     * text.
     */
    protected String otherTxt = null;
    private boolean isSet = false;
    private SingleSearchACTV singleSearchACTV;
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            singleSearchACTV.hideSoftKeyboard();
            onItemSelected(parent, view, position, id);
        }
    };

    public SingleSearchQuest(ScreenForm screen, MDQuestion question) {
        super(screen, question);
    }

    @Override
    public void initGUI() {
        DebugMessage.println("SingleSearchQuest", DebugMessage.MESSAGE);
        super.initGUI();

        // Resets all per-display state so a repeated initGUI rebuilds the lists rather than
        // appending to them; otherTxt must be null before addAnswer runs, or a rebuild would throw
        // OneOtherException on the other answer.
        answers.clear();
        selected.clear();
        availableAnswers.clear();
        otherTxt = null;

        //Add answers according to skip quest
        for (MDAnswer currentAnswer : getOrderAnswers()) {
            // Only answers the skip logic allows on this screen are added, so indexes in answers
            // can differ from those in the question's full answer list.
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), currentAnswer)) {
                addAnswer(currentAnswer);
            }
        }

        // The control is built after the loop, so it starts with every allowed suggestion.
        singleSearchACTV = new SingleSearchACTV(getProjectActivity(), availableAnswers);

        final Label questLabel = getLabel();
        //Use the label text as the hint when there is a label
        if (questLabel != null)
            singleSearchACTV.getAutoCompleteTextView().setHint(questLabel.getText());

        addView(singleSearchACTV);

        Log.d(SSQ_TAG, "Currently available answers list is: \n" + ansListPrintContent(availableAnswers) + "ArrayList<Spanned> availableAnswers size is: " + availableAnswers.size());

        //Handle picks from the suggestion list
        singleSearchACTV.getAutoCompleteTextView().setOnItemClickListener(onItemClickListener);
    }

    /**
     * @param answersList to get string content
     * @return A string formatted as "Spanned.toString() \n Spanned.toString() \n" e.g.
     * "http://github.com \n http://www.stackoverflow.com \n"
     */
    public String ansListPrintContent(ArrayList<Spanned> answersList) {

        StringBuilder sb = new StringBuilder();
        // Streams need API level 24 (N); older devices log a fixed note instead of the list.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Use a lambda expression to append each item as a string to sb with \n
            answersList.stream().forEach(item -> {
                sb.append(item.toString());
                sb.append("\n");
            });
        } else {
            sb.append("Streaming not supported on this device (SDK version < N)");
        }

        return sb.toString();

    }

    /**
     * A negative position clears the selection. When the control reports a filtered answer, the
     * clicked position is replaced by the one the control derives from its data, so that the
     * position can index answers.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0) {
            clear();
            return;
        }

        if (singleSearchACTV.getFilteredAnswer() != null) {
            position = singleSearchACTV.getItemPositionFromAutoCompleteData();
        }

        MDAnswer ans = getAnsAtPosition(position);
        DebugMessage.println("pos " + position + " " + ans, DebugMessage.MESSAGE);
        // Separators and positions that yield no answer are ignored, and the current selection
        // stays as it is.
        if (ans == null || ans instanceof MDSepAnswer) {
            return;
        }

        // The other answer is chosen only once the dialog returns non-blank text. A plain answer
        // is chosen at once, and the form moves on when onAfter succeeds and the question is set
        // to go to the next screen.
        if (ans instanceof MDOtherAnswer) {
            isSet = true;
            openInputDialog(ans);
        } else {
            setSelected(ans);
            setChanged();
            if (onAfter()) {
                if (isGoNext()) {
                    next();
                }
            }
        }
    }

    /**
     * Pre-fills the field with the last typed text; No or cancel puts the field back to the
     * current choice, or empties it when nothing is chosen.
     */
    private void openInputDialog(final MDAnswer ans) {
        final EditText input = new AppCompatEditText(getProjectActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(otherTxt);

        AlertDialog.Builder alert = new AlertDialog.Builder(getProjectActivity())
                .setTitle(R.string.int_inputAns)
                .setView(input)
                .setPositiveButton(R.string.main_yes, (dialog, which) -> setOther(input, ans))
                .setNegativeButton(R.string.main_no, (dialog, whichButton) -> setSelectedItem(selected.size() == 0 ? null : selected.get(0)))
                .setOnCancelListener(dialog -> setSelectedItem(selected.size() == 0 ? null : selected.get(0)));
        alert.create();
        alert.show();
    }

    /**
     * Non-blank text shows the other answer with its text and then records the choice; unlike
     * onItemSelected, this path never calls next. Blank or whitespace-only text shows a toast and
     * reopens the dialog.
     */
    private void setOther(EditText input, final MDAnswer ans) {
        otherTxt = input.getText().toString();
        if (!otherTxt.trim().equals("")) {
            setSelectedItem(ans);
            setSelected(ans);
            setChanged();

            onAfter();
            isSet = false;
        } else {
            Toast.makeText(getProjectActivity(), R.string.int_inputAns, Toast.LENGTH_SHORT).show();
            openInputDialog(ans);
        }
    }

    @Override
    public boolean checkCanGo() {
        // Passes when an answer is optional or one answer is chosen; an other answer still waiting
        // for its text does not count as chosen.
        return !isAnswerRequired() || selected.size() != 0;
    }

    public boolean isOther() {
        return otherTxt != null;
    }

    /**
     * Only one other answer may be offered: meeting a second while otherTxt is non-null throws
     * OneOtherException.
     */
    public void addAnswer(MDAnswer ans) {
        if (ans instanceof MDOtherAnswer) {
            if (otherTxt != null) {
                throw new OneOtherException(this);
            }
            otherTxt = "";
        }
        answers.add(ans);
        // Variables in the answer text are replaced before the HTML is rendered.
        availableAnswers.add(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(getAnswerText(ans)))); // Add the string to be rendered using the HTML processing class
    }

    public MDAnswer[] getAnswers() {
        return answers.toArray(new MDAnswer[0]);
    }

    /**
     * Choosing the answer already chosen keeps it; any other answer replaces the old choice
     * through clear, which also restores the other answer's label. setLatency runs in both cases.
     */
    public void setSelected(MDAnswer ans) {
        if (!isSelected(ans)) {
            clear();
            selected.add(ans);
        }
        setLatency(null, null);
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
        // Nothing chosen gives null, not an empty array.
        if (selected.size() == 0) {
            return null;
        }
        MDAnswer ans = selected.get(0);
        MDSetAnswer s = new MDSetAnswer();
        s.code = ans.getCode();
        // Plain answers store their code as text and the other answer stores the typed text. A
        // dynamic answer stores its localized text instead, and its code is that text converted by
        // StrToInt, with the question's other code as the default.
        s.response = ans instanceof MDOtherAnswer ? otherTxt : String.valueOf(ans.getCode());
        if (ans instanceof MDDynaAnswer) {
            s.isDyna = true;
            s.response = ans.getTxt(getProjectActivity().getProjectLocale());
            s.code = Utils.StrToInt(s.response, getOtherCode(getQuestion().getAnswers()));
        }
        s.time = SystemClock.currentTimeMillis();
        s.latency = getLatency(null, null);
        return new MDSetAnswer[]{s};
    }

    @Override
    protected void readAns() {
        // Each stored record is matched to an offered answer and unmatched records are skipped;
        // since setSelected replaces the choice, the last matching record wins.
        MDSetAnswer[] stored = getStore(getStoreKey());
        if (stored != null) {
            for (MDSetAnswer storedSet : stored) {
                MDAnswer answer = getDynaAnswerForMDSet(getAnswers(), storedSet);
                if (answer != null) {
                    if (answer instanceof MDOtherAnswer) {
                        // The text is restored before setSelectedItem, so the field shows it after
                        // the other answer's label.
                        otherTxt = storedSet.response;
                    }
                    readLatency(null, null, storedSet.latency);
                    setSelected(answer);
                    setSelectedItem(answer);
                }
            }
        }
    }

    /**
     * Null empties the field; passing false to setText keeps that change from starting a filter.
     */
    private void setSelectedItem(MDAnswer ans) {
        if (ans == null) {
            singleSearchACTV.getAutoCompleteTextView().setText("", false);
            return;
        }
        int index = answers.indexOf(ans);
        // An answer missing from answers, such as one hidden by the skip logic, is only logged.
        if (index == -1) {
            DebugMessage.println("Answer not found " + ans, DebugMessage.ERROR);
        } else {
            // setSelection takes index + 1, while the adapter is 0-based; no choice empties the field.
            // For example, the answer at index 2 is shown at position 3.
            int pos = index + 1;
            if (ans instanceof MDOtherAnswer) {
                // The other answer's entry is replaced by its text followed by " - " and the typed
                // text, in the whole list, which the control takes again: once the user has typed,
                // the adapter holds only the filtered rows.
                availableAnswers.set(index, Html.fromHtml(getProjectActivity(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale())) + " - " + otherTxt));
                singleSearchACTV.setAutoCompleteData(availableAnswers);
            }
            isSet = true;
            singleSearchACTV.setSelection(pos);
        }
    }

    public boolean isSelected(MDAnswer ans) {
        return selected.contains(ans);
    }

    @Override
    public void clear() {
        // When the other answer was chosen, its suggestion goes back to the bare label from
        // getOtherText and the typed text is dropped.
        if (selected.size() > 0 && selected.get(0) instanceof MDOtherAnswer) {
            int index = answers.indexOf(selected.get(0));
            int pos = index + 1;
            availableAnswers.set(pos - 1, Html.fromHtml(getProjectActivity(), getOtherText()));
            singleSearchACTV.setAutoCompleteData(availableAnswers);
            otherTxt = null;
        }
        selected.clear();
    }

    /**
     * Gives the first other answer's label with variables replaced, or an empty string when none
     * is offered.
     */
    private String getOtherText() {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i) instanceof MDOtherAnswer) {
                return getScreen().replaceVars(answers.get(i).getTxt(getProjectActivity().getProjectLocale()));
            }
        }
        return "";
    }

    @Override
    protected void set(MDSubQuest sub, String txt) {
        // During initialization the text goes straight to the store: empty text removes the stored
        // answer, and other text is written as a record under each other answer's code.
        super.set(sub, txt);
        if (isInit()) {
            if (txt.equals("")) {
                setStore(getStoreKey(), null);
            } else {
                for (int i = 0; i < getQuestion().getAnswersCount(); i++) {
                    MDAnswer ans = getQuestion().getAnswers()[i];
                    if (ans instanceof MDOtherAnswer) {
                        MDSetAnswer s = new MDSetAnswer();
                        s.code = ans.getCode();
                        s.response = txt;
                        s.time = SystemClock.currentTimeMillis();
                        s.latency = getLatency(null, null);
                        setStore(getStoreKey(), new MDSetAnswer[]{s});
                    }
                }
            }
        } else {
            // After initialization, empty text clears the choice, and non-empty text replaces the
            // typed text only while otherTxt is non-null; either way the answer is then stored and
            // the view redrawn.
            if (txt.equals("")) {
                setChanged();
                clear();
            } else if (otherTxt != null) {
                otherTxt = txt;
                setChanged();
            }
            storeAns();
            repaint();
        }
    }

    @Override
    protected void set(MDSubQuest sub, MDAnswer ans) {
        super.set(sub, ans);
        // During initialization the answer's code goes straight to the store; afterwards the
        // answer becomes the choice, is stored and the view redrawn.
        if (isInit()) {
            MDSetAnswer s = new MDSetAnswer();
            s.code = ans.getCode();
            s.response = String.valueOf(ans.getCode());
            s.time = SystemClock.currentTimeMillis();
            s.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[]{s});
        } else {
            setChanged();
            setSelected(ans);
            storeAns();
            repaint();
        }
    }

    private MDAnswer getAnsAtPosition(int pos) {
        if (pos >= 0 && pos - 1 < answers.size()) {
            return answers.get(pos);
        }
        return null;
    }

    @Override
    public void close() {
        // The lists are emptied in place and the control reference is dropped; initGUI creates a
        // new control in any case.
        clearList(answers);
        clearList(selected);
        clearList(availableAnswers);
        otherTxt = null;
        if (singleSearchACTV != null) {
            singleSearchACTV = null;
        }
    }

    public void clearList(List<?> list) {
        if (list != null) {
            list.clear();
        }
    }

}
