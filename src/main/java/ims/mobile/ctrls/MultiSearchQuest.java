/*
 * Presents a question's answers in a multi-select search field with autocomplete and keeps the
 * picked answers in selected, in the order they were picked. initGUI runs each answer through
 * SkipAskImpl.askAnswer and fills two lists that share indexes: answers holds the answer objects
 * and availableAnswers holds their rendered labels, which feed MultiSearchACTV. Tapping a
 * suggestion maps the row back to an answer. An Other answer first opens a text dialog, and the
 * typed text is kept in otherTxt. getAnswersSet turns the selection into stored records, readAns
 * rebuilds the selection from the store, and a long press opens a menu that removes selected
 * entries.
 */
package ims.mobile.ctrls;

import android.os.Build;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.MultiSearchACTV;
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
import java.util.Locale;

public class MultiSearchQuest extends AbstractQuest {
    private static final String MSQ_TAG = "MULTI_SEARCH_QUEST";
    private MultiSearchACTV multiSearchACTV;
    /**
     * Rendered labels at the same indexes as answers; the Other entry's label is replaced in place
     * when its text is set or cleared.
     */
    private final ArrayList<Spanned> availableAnswers = new ArrayList<>();
    protected ArrayList<MDAnswer> answers = new ArrayList<>();
    protected ArrayList<MDAnswer> selected = new ArrayList<>();
    /**
     * null means no Other answer has been added or it was cleared; addAnswer sets it to an empty
     * string when it adds an Other answer, so a second Other answer throws OneOtherException.
     */
    protected String otherTxt = null;
    private int maxOther = 3;



    /**
     * The removal menu opens only while the suggestion popup is closed; returning false otherwise
     * leaves the press to the view's default handling.
     */
    private final View.OnLongClickListener onLongClickListener = v -> {
        if (!multiSearchACTV.getMultiAutoCompleteTextView().isPopupShowing()) {
            showMSQContextMenu();
            return true;
        }
        return false;
    };

    private boolean isSet = false;


    public MultiSearchQuest(ScreenForm form, MDQuestion question) {
        super(form, question);
    }


    @Override
    public void initGUI() {
        DebugMessage.println("MultiSearchQuest", DebugMessage.MESSAGE);
        super.initGUI();

        // initGUI can run again on the same instance, so both lists and the Other text are reset
        // first; otherwise addAnswer would append duplicates, and a list with an Other answer
        // would throw OneOtherException on the second pass.
        answers.clear();
        selected.clear();
        availableAnswers.clear();
        otherTxt = null;

        // Only answers that pass the skip logic are added, so indexes in answers need not match
        // those in the question's full answer list.
        for (MDAnswer answer : getOrderAnswers()) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), answer)
            ) {
                addAnswer(answer);
            }
        }

        // The widget is built only after availableAnswers is filled, and it receives that list.
        multiSearchACTV = new MultiSearchACTV(getProjectActivity(), availableAnswers);


        Label label = getLabel();
        if (label != null)
          multiSearchACTV.getMultiAutoCompleteTextView().setHint(label.getText());

        addView(multiSearchACTV);

        //TESTING
        Log.d(MSQ_TAG, "Currently available answers list is: \n" + ansListPrintContent(availableAnswers)
                + "ArrayList<Spanned> availableAnswers size is: " + availableAnswers.size());


        // Listeners are attached last, once multiSearchACTV exists, because both of them
        // dereference it.
        multiSearchACTV.getMultiAutoCompleteTextView().setOnItemClickListener(onItemClickListener);
        multiSearchACTV.getMultiAutoCompleteTextView().setOnLongClickListener(onLongClickListener);
    }


    /**
     * Joins each label's plain text with a newline for the debug log; below API level 24 (Android
     * N), where streams are unavailable, it returns a fixed notice instead.
     */
    public String ansListPrintContent(ArrayList<Spanned> ansList){
        StringBuilder stringBuilder = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ansList.stream().forEach(spanned -> {
                stringBuilder.append(spanned.toString());
                stringBuilder.append("\n");
            });
        }
        else 
            stringBuilder.append("Streaming not supported on this device (SDK version < N)");

        return stringBuilder.toString();
    }
    
    /**
     * Hides the soft keyboard, then passes the click on unchanged.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            multiSearchACTV.hideSoftKeyboard();
            onItemSelected(parent, view, position, id);
        }
    };


    /**
     * A negative position clears the whole selection. When the widget reports a filtered answer,
     * the click position refers to the filtered rows, so it is replaced by the position in the
     * full list before the answer is looked up.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (position < 0) {
            clear();
            return;
        }

        if (multiSearchACTV.getFilteredAnswer() != null) {
            position = multiSearchACTV.getItemPositionFromAutoCompleteData();
        }

        MDAnswer answer = getAnsAtPosition(position);
        DebugMessage.println("pos " + position + " " + answer, DebugMessage.MESSAGE);

        // Separator rows and positions that resolve to no answer are ignored.
        if (answer == null || (answer instanceof MDSepAnswer))
            return;

        // An Other answer is not selected here; it joins selected only when setOther accepts
        // non-blank text.
        if (answer instanceof MDOtherAnswer) {
            isSet = true;
            openInputDialog(answer);
        } 
        else {
            setSelected(answer);
            setChanged();
        }
    }


    /**
     * The field is prefilled with the current Other text. Yes hands the text to setOther; No and
     * cancel show the first selected answer again, or empty the field when nothing is selected.
     */
    private void openInputDialog(final MDAnswer answer) {
        final EditText et = new AppCompatEditText(getProjectActivity());
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(otherTxt);

        AlertDialog.Builder builder = new AlertDialog.Builder(getProjectActivity())
                .setTitle(R.string.int_inputAns)
                .setView(et)
                .setPositiveButton(R.string.main_yes,
                        (dialog, which) -> setOther(et, answer))
                .setNegativeButton(R.string.main_no,
                    (dialog, which) -> setSelectedItem(selected.size() == 0 ? null : selected.get(0)))
                .setOnCancelListener(
                    dialog -> setSelectedItem(selected.size() == 0 ? null : selected.get(0)));

        builder.create();
        builder.show();
    }

    
    private void setOther(EditText et, MDAnswer answer) {
        // otherTxt is assigned before the check, so the reopened dialog shows whatever was typed.
        otherTxt = et.getText().toString();
        
        // Whitespace-only input shows a toast and reopens the dialog, so the dialog ends only with
        // text, No or cancel.
        if (otherTxt.trim().equals("")) {
            Toast.makeText(getProjectActivity(), R.string.int_inputAns, Toast.LENGTH_SHORT).show();
            openInputDialog(answer);
        } 
        else {
            // The label is updated first, because setSelectedItem builds the Other label from
            // otherTxt.
            setSelectedItem(answer);
            setSelected(answer);
            setChanged();
            onAfter();
            isSet = false;
        }
    }

    
    public int getMaxOther() {
        return maxOther;
    }

    public void setMaxOther(int maxOther) {
        this.maxOther = maxOther;
    }

    
    @Override
    public boolean checkCanGo() {
        // The question can be left when no answer is required or when at least one answer is
        // selected.
        return !isAnswerRequired() || selected.size() != 0;
    }

    public boolean isOther() {
        // True as soon as an Other answer is in the list, even before any text is typed, because
        // addAnswer sets otherTxt to an empty string.
        return otherTxt != null;
    }


    
    /**
     * Appends to answers and availableAnswers together to keep their indexes aligned; the label is
     * the answer text with screen variables replaced, parsed as HTML.
     */
    public void addAnswer(MDAnswer answer) {
        boolean isOtherAnswer = answer instanceof MDOtherAnswer;
        
        if (isOtherAnswer && otherTxt != null)
            throw new OneOtherException(this);

        if (isOtherAnswer)
            otherTxt = "";

        answers.add(answer);
        availableAnswers.add(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(getAnswerText(answer))));
    }

    public MDAnswer[] getAnswers() {
        return answers.toArray(new MDAnswer[0]);
    }

    

    public void setSelected(MDAnswer answer) {
        // A repeated answer is not added twice, but latency is recorded on every call.
        if (!isSelected(answer))
        {
            selected.add(answer);
            Log.d(MSQ_TAG, "Answer added to selected: " + answer.toString());
            Log.d(MSQ_TAG, "ArrayList<MDAnswer> selected size: " + selected.size() + " contains: ");
            logSelectedAnswers(selected);
        }
            
        setLatency(null, null);
    }

    
    /**
     * Returns null when nothing is selected, otherwise one record per selected answer in selection
     * order. A plain answer stores its code as the response, and an Other answer stores otherTxt.
     */
    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest subQuest) {
        MDSetAnswer[] setAnswer = null;
        if (selected.size() != 0) {
            setAnswer = new MDSetAnswer[selected.size()];
            int otherCode = getOtherCode(getQuestion().getAnswers());


            for (int i = 0; i < setAnswer.length; i++) {
                MDAnswer answer = selected.get(i);
                setAnswer[i] = new MDSetAnswer();
                setAnswer[i].code = answer.getCode();
                setAnswer[i].response = (answer instanceof MDOtherAnswer) ? otherTxt
                        : String.valueOf(answer.getCode());

                // A dynamic answer stores its text and, as its code, that text parsed as an
                // integer, falling back to the counter. The counter rises for every dynamic
                // answer: starting at 90, non-numeric texts get 90 and then 91.
                if (answer instanceof MDDynaAnswer) {
                    setAnswer[i].isDyna = true;
                    setAnswer[i].response = answer.getTxt(getProjectActivity().getProjectLocale());
                    setAnswer[i].code = Utils.StrToInt(setAnswer[i].response, otherCode);
                    otherCode++;
                }

                setAnswer[i].time = SystemClock.currentTimeMillis();
                setAnswer[i].latency = getLatency(null, answer);
            }
        }
        return setAnswer;
    }

    @Override
    protected void readAns() {
        MDSetAnswer[] answer = getStore(getStoreKey());
        if (answer != null) {
            for (MDSetAnswer setAnswer : answer) {
                MDAnswer dyna = getDynaAnswerForMDSet(getAnswers(), setAnswer);
                if (dyna != null) {
                    // The Other text is restored before selecting, because setSelectedItem builds
                    // the Other label from otherTxt.
                    if (dyna instanceof MDOtherAnswer)
                        otherTxt = setAnswer.response;
                    readLatency(null, null, setAnswer.latency);
                    setSelected(dyna);
                    if (selected.size() > 1) {
                        isSet = true;
                        multiSearchACTV.setMultipleSelection(selected);
                    }
                    else setSelectedItem(dyna);
                }
            }
        }
    }



    private void setSelectedItem(MDAnswer answer) {
        // A null answer empties the field.
        if (answer == null)
            multiSearchACTV.getMultiAutoCompleteTextView().setText("", false);
        else {
            // An answer not in the list is logged, and the field is left unchanged.
            int index = answers.indexOf(answer);

            if (index != -1) {
                index += 1;
                // The Other entry is shown as its label, " - " and the text, e.g. "Other - blue". It is
                // relabelled in the whole list, which the widget takes again: once the user has typed,
                // the adapter holds only the filtered rows.
                if (answer instanceof MDOtherAnswer) {
                    availableAnswers.set(index - 1, Html.fromHtml(getProjectActivity(),
                                                getScreen().replaceVars(answer.getTxt(getProjectActivity().getProjectLocale()))
                                                + " - " + otherTxt));
                    multiSearchACTV.setAutoCompleteData(availableAnswers);
                }
                isSet = true;
                // The widget receives the position shifted up by one: the third answer, at index
                // 2, is passed as 3.
                multiSearchACTV.setSelection(index);
            }
            else DebugMessage.println("Answer not found " + answer, DebugMessage.ERROR);
        }
    }


    public boolean isSelected(MDAnswer answer) {
        // Matching follows the list's contains, and so MDAnswer's equals.
        return selected.contains(answer);
    }

    
    @Override
    public void clear() {
        // When an Other answer is selected, its entry goes back to the plain label and
        // the text is dropped.
        MDAnswer selectedOther = null;
        for (MDAnswer a : selected)
            if (a instanceof MDOtherAnswer)
                selectedOther = a;
        if (selectedOther != null) {
            int index = answers.indexOf(selectedOther);
            index += 1;

            // The entry gets back the Other answer's text with screen variables replaced, without
            // the " - " suffix.
            availableAnswers.set(index - 1, Html.fromHtml(getProjectActivity(), getOtherText()));
            multiSearchACTV.setAutoCompleteData(availableAnswers);

            otherTxt = null;
        }
        // Only the selection and the Other label are reset here; the field's own text is left
        // unchanged.
        selected.clear();
    }


    /**
     * Returns the first Other answer's label with screen variables replaced, or an empty string
     * when no Other answer is listed.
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
    protected void set(MDSubQuest subQuest, String answer) {
        super.set(subQuest, answer);
        if (isInit()) {
            // During init the value goes straight to the store: an empty string deletes the stored
            // answer.
            if (answer.equals("")) {
                setStore(getStoreKey(), null);
            } 
            else {
                // Each Other answer of the question writes a one-record array under the same key,
                // so only the last one written stays.
                for (int i = 0; i < getQuestion().getAnswersCount(); i++) {
                    MDAnswer mda = getQuestion().getAnswers()[i];
                    if (mda instanceof MDOtherAnswer) {
                        MDSetAnswer setAnswer = new MDSetAnswer();
                        setAnswer.code = mda.getCode();
                        setAnswer.response = answer;
                        setAnswer.time = SystemClock.currentTimeMillis();
                        setAnswer.latency = getLatency(null, null);
                        setStore(getStoreKey(), new MDSetAnswer[] { setAnswer });
                    }
                }
            }
        } 
        else {
            // After init an empty string clears the selection; a non-empty value replaces otherTxt
            // only while an Other answer is present. The result is then stored and redrawn.
            if (answer.equals("")) {
                setChanged();
                clear();
            } 
            else if (otherTxt != null) {
                otherTxt = answer;
                setChanged();
            }
            storeAns();
            repaint();
        }
    }

    
    @Override
    protected void set(MDSubQuest subQuest, MDAnswer answer) {
        super.set(subQuest, answer);
        if (isInit()) {
            // During init the key is overwritten with a single record for this answer, dropping
            // earlier ones.
            MDSetAnswer setAnswer = new MDSetAnswer();
            setAnswer.code = answer.getCode();
            setAnswer.response = String.valueOf(answer.getCode());
            setAnswer.time = SystemClock.currentTimeMillis();
            setAnswer.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[] { setAnswer });
        } 
        else {
            // After init the answer is added to the current selection rather than replacing it.
            setChanged();
            setSelected(answer);
            storeAns();
            repaint();
        }
    }

    
    /**
     * Maps a list position to an answer; negative positions give null.
     */
    private MDAnswer getAnsAtPosition(int position) {
        if (position >= 0 && position - 1 < answers.size())
            return answers.get(position);
        else
            return null;
    }

    
    @Override
    public void close() {
        clearList(answers);
        clearList(selected);
        clearList(availableAnswers);
        otherTxt = null;

        if (multiSearchACTV != null)
            multiSearchACTV = null;
    }

    public void clearList(List<?> list) {
        // A null list is ignored.
        if (list != null)
            list.clear();
    }

    public void logSelectedAnswers(ArrayList<MDAnswer> answers){
        for (MDAnswer answer: answers)
            Log.d(MSQ_TAG, answer.toString());
    }

    /**
     * Creates a PopupMenu context menu to remove items from the selected list.
     */

    private void showMSQContextMenu(){
        PopupMenu menu = new PopupMenu(getContext(), multiSearchACTV.getMultiAutoCompleteTextView());
        Menu menuItems = menu.getMenu();

        // Each title is the answer's text in the device's default locale, followed by a space and
        // a multiplication sign; the click handler cuts those two characters off to get the text
        // back.
        for (MDAnswer item : selected)
            menuItems.add(item.getTxt(Locale.getDefault()) + " " + '\u00D7');

        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            handleContextMenuSelection(title.substring(0, title.length() - 2).trim());
            return true;
        });
        menu.show();
    }

    /**
     * Removes the first selected answer whose default-locale text equals the given text, so of two
     * answers sharing a text only the earlier one goes. The widget then gets the shortened list.
     * Text with no match changes nothing.
     */
    private void handleContextMenuSelection(String code) {
        int index = -1;
        for (int i = 0; i < selected.size(); i++) {
            if (selected.get(i).getTxt(Locale.getDefault()).equals(code)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            selected.remove(index);
            multiSearchACTV.setMultipleSelection(selected);

            Log.d(MSQ_TAG, "Removed from selected: " + code);
            Log.d(MSQ_TAG, "ArrayList<MDAnswer> selected size after removing: " + selected.size());

        }
    }
}
