/*
 * Shows a single-choice question as a dropdown spinner. Its first entry is a blank placeholder,
 * and the remaining entries mirror the answers list one-for-one, so spinner position p maps to
 * answers index p-1. initGUI fills both lists from the answers that pass SkipAskImpl.askAnswer.
 * onItemSelected turns a user pick into the single-element selected list, sending an other answer
 * through a text dialog first. The isSet flag marks selections made by code so that the listener
 * callback they cause is ignored. getAnswersSet and readAns convert between the selection and
 * stored MDSetAnswer records, and the two set overloads apply values coming from scripts.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class SingleComboQuest extends AbstractQuest implements AdapterView.OnItemSelectedListener{

    /**
     * Answers shown in the spinner, in display order; index i is spinner position i+1.
     */
    protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
    /**
     * Holds at most one answer, because setSelected clears the list before adding.
     */
    protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
    /**
     * Text typed for the other answer. addAnswer sets it to "" when an other answer is listed,
     * which makes a second one throw; clear resets it to null when a selected other answer is
     * dropped.
     */
    protected String otherTxt = null;
    /**
     * True while a selection made by code, or an open input dialog, should make onItemSelected
     * ignore its callback. It is cleared when the user opens the dropdown or when accepted other
     * text has been applied.
     */
    private boolean isSet=false;
    /**
     * Spinner labels: index 0 is the empty placeholder, followed by one rendered label per answers
     * entry.
     */
    private ArrayList<Spanned> ansList=new ArrayList<>();
    private Spinner spinner;

    public SingleComboQuest(ScreenForm screen, MDQuestion md) {
        super(screen, md);
    }

    public void initGUI(){
        DebugMessage.println("sq", DebugMessage.MESSAGE);
        super.initGUI();
        answers.clear();
        selected.clear();
        ansList.clear();
        otherTxt = null;
        // The placeholder sits at position 0, so picking it, or resetting to it, clears the answer
        // in onItemSelected.
        ansList.add(Html.fromHtml(getProjectActivity(),""));
        for(MDAnswer ans:getOrderAnswers())
            if(SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(),ans)){
                addAnswer(ans);
            }
        // The adapter wraps the same ansList, so the later remove and insert calls on the adapter
        // edit these labels in place.
        spinner=new AppCompatSpinner(getProjectActivity());
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(new MyCustomAdapter(ansList));
        Label lbl=getLabel();
        if(lbl!=null)
            spinner.setPrompt(lbl.getText());
        addView(spinner);
    }

    /**
     * Renders labels with the question's font and colour, hides the placeholder row in the
     * dropdown, and disables separator rows.
     */
    public class MyCustomAdapter extends ArrayAdapter<Spanned> {
        private int[] padding;
        public MyCustomAdapter(ArrayList<Spanned> strings) {
            super(getProjectActivity(), android.R.layout.simple_spinner_item, strings);
            this.setDropDownViewResource(R.layout.combo_item);
        }
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Opening the dropdown is a user action, so any pending suppression is dropped and the
            // next pick is handled normally.
            if(isSet) isSet=false;
            View cv= getCustomView(super.getDropDownView(position, convertView, parent), position);
           // The placeholder row is hidden and shrunk to 1 pixel so it cannot be picked from the
           // list, yet it keeps position 0.
           cv.setVisibility(position==0?View.GONE:View.VISIBLE);
            ViewGroup.LayoutParams lp=cv.getLayoutParams();
            lp.height=position==0?1:ViewGroup.LayoutParams.WRAP_CONTENT;
            cv.setLayoutParams(lp);
            // The padded values are computed once from the first row and then reused, so a
            // recycled row that already carries the extra padding is not padded twice. For
            // example, base 8 with air 4 gives 12 on every row.
            if(air>0){
                if(padding==null)
                    padding=new int[]{
                            cv.getPaddingLeft()+air,cv.getPaddingTop()+air,
                            cv.getPaddingRight()+air,cv.getPaddingBottom()+air
                    };
                cv.setPadding(padding[0],padding[1],
                        padding[2],padding[3]);
            }
            return cv;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(super.getView(position, convertView, parent),position);
        }
        public View getCustomView(View cv, int position) {
            // Only TextView rows are styled; any other view is returned unchanged.
            if(cv instanceof TextView){
                TextView tv=(TextView)cv;
                tv.setTextColor(getForegroundColor().getRGB());
                tv.setTypeface(getFont().getTypeface());
                tv.setTextSize(getFont().getTextSize());
                tv.getPaint().setUnderlineText(getFont().isUnderline());
            }
            return cv;
        }
        @Override
        public boolean isEnabled(int position) {
            // The placeholder (null) and separators are not selectable.
            return getAnsAtPosition(position)!=null && !(getAnsAtPosition(position) instanceof MDSepAnswer);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // This is checked before isSet, so a reset to the placeholder always clears the selection,
        // even when code caused it.
        if(position==0) {
            clear();
            return;
        }
        // Skips callbacks caused by setSelectedItem or arriving while the other-text dialog is
        // open.
        if(isSet) return;
        MDAnswer ans = getAnsAtPosition(position);
        DebugMessage.println("pos "+(position-1)+" "+ans, DebugMessage.MESSAGE);
        if (ans == null || ans instanceof MDSepAnswer)
            return;
        // An other answer is not selected yet; selection waits until the dialog returns non-blank
        // text.
        if(ans instanceof MDOtherAnswer){
            isSet = true;
            openInputDialog(ans);
        } else {
            setSelected(ans);
            setChanged();
            // isGoNext is consulted only when onAfter returns true; both must hold to advance.
            if (onAfter() && isGoNext())
                next();
        }
    }
    /**
     * Opens a dialog with a field prefilled with the current otherTxt. Yes validates the text
     * through setOther, while No or dismissal moves the spinner back to the previous selection, or
     * to the placeholder if there is none.
     */
    private void openInputDialog(final MDAnswer ans) {
        final EditText et=new AppCompatEditText(getProjectActivity());
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setText(otherTxt);
        AlertDialog.Builder alert = new AlertDialog.Builder(getProjectActivity())
                .setTitle(R.string.int_inputAns)
                .setView(et);
        alert.setPositiveButton(R.string.main_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setOther(et,ans);
                    }
                });
        alert.setNegativeButton(R.string.main_no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setSelectedItem(selected.size() == 0 ? null : selected.get(0));
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog restores the previous selection, the same as Cancel.
                setSelectedItem(selected.size() == 0 ? null : selected.get(0));
            }
        });
        alert.create();
        alert.show();
    }



    /**
     * Blank or whitespace-only text shows a toast and reopens the dialog, so the dialog repeats
     * until text is given or it is cancelled. setSelectedItem runs before setSelected because it
     * builds the "answer - text" label from otherTxt. Unlike a plain pick, this path runs onAfter
     * but does not advance.
     */
    private void setOther(EditText et,MDAnswer ansO){
        otherTxt=et.getText().toString();
        if(!otherTxt.trim().equals("")) {
            setSelectedItem(ansO);
            setSelected(ansO);
            setChanged();
            onAfter();
            isSet=false;
        }else{
            Toast.makeText(getProjectActivity(), R.string.int_inputAns, Toast.LENGTH_SHORT).show();
            openInputDialog(ansO);
        }
    }

    @Override
    public boolean checkCanGo() {
        // Moving on is allowed when the answer is optional or one answer is selected.
        return !isAnswerRequired() || selected.size() != 0;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public boolean isOther() {
        return otherTxt != null;
    }

    public void addAnswer(MDAnswer ans) {
        if (ans instanceof MDOtherAnswer) {
            // Only one other answer is allowed per question.
            if (otherTxt != null) throw new OneOtherException(this);
            otherTxt = "";
        }
        answers.add(ans);
        // Appended in the same order as answers, so the positions stay aligned.
        ansList.add(Html.fromHtml(getProjectActivity(),getScreen().replaceVars(getAnswerText(ans))));
    }

    public MDAnswer[] getAnswers() {
        return answers.toArray(new MDAnswer[0]);
    }

    /**
     * Re-selecting the current answer leaves the list untouched, but setLatency still runs on
     * every call.
     */
    public void setSelected(MDAnswer ans) {
        if (!isSelected(ans)) {
            clear();
            selected.add(ans);
        }
        setLatency(null, null);
    }

    /**
     * Returns null when nothing is selected, otherwise one record. The response is otherTxt for an
     * other answer and the code as a string otherwise; for example, code 3 gives response "3". A
     * dynamic answer stores its localized text instead, with the code taken from Utils.StrToInt on
     * that text and the question's other code as the second argument.
     */
    public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
        if (selected.size() == 0) return null;
        MDAnswer sel = selected.get(0);
        MDSetAnswer msa = new MDSetAnswer();
        msa.code = sel.getCode();
        msa.response = sel instanceof MDOtherAnswer ? otherTxt : String.valueOf(sel.getCode());
        if(sel instanceof MDDynaAnswer ) {
            msa.isDyna=true;
            msa.response=sel.getTxt(getProjectActivity().getProjectLocale());
            msa.code= Utils.StrToInt(msa.response,getOtherCode(getQuestion().getAnswers()));
        }
        msa.time = SystemClock.currentTimeMillis();
        msa.latency = getLatency(null, null);
        return new MDSetAnswer[]{msa};
    }

    /**
     * Each matching stored record becomes the selection; later records replace earlier ones
     * because setSelected keeps one. otherTxt is restored before setSelectedItem so the spinner
     * label includes it.
     */
    protected void readAns() {
        MDSetAnswer[] sets = getStore(getStoreKey());
        if (sets != null){
            for (int i = 0; i < sets.length; i++) {
                MDAnswer ans = getDynaAnswerForMDSet(getAnswers(),sets[i]);
            if (ans != null) {
                if(ans instanceof MDOtherAnswer)
                    otherTxt=sets[i].response;
                readLatency(null, null, sets[i].latency);
                setSelected(ans);
                setSelectedItem(ans);
            }
        }}
    }

    /**
     * Null moves the spinner to the placeholder. Otherwise the position is the index plus 1, and
     * an other answer's label at that position is replaced with "answer text - typed text". isSet
     * is raised so the callback from setSelection is skipped. Answers not in the list are only
     * logged.
     */
    private void setSelectedItem(MDAnswer ans){
        if(ans==null) spinner.setSelection(0);
        else {
            int pos = answers.indexOf(ans);
            if (pos != -1) {
                pos=pos + 1;
                if (ans instanceof MDOtherAnswer) {
                    ArrayAdapter<Spanned> adapter= (ArrayAdapter<Spanned>) spinner.getAdapter();
                    adapter.remove(adapter.getItem(pos));
                    adapter.insert(Html.fromHtml(getProjectActivity(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))+" - "+otherTxt), pos);
                }
                isSet = true;
                spinner.setSelection(pos);
            } else
                DebugMessage.println("Answer not found " + ans.toString(), DebugMessage.ERROR);
        }
    }

    public boolean isSelected(MDAnswer ans) {
        return selected.contains(ans);
    }

    public void clear() {
        // Dropping a selected other answer restores its plain label and sets otherTxt to null.
        if (selected.size() > 0) {
            if(selected.get(0) instanceof MDOtherAnswer){
                int pos=answers.indexOf(selected.get(0))+1;
                ArrayAdapter<Spanned> adapter= (ArrayAdapter<Spanned>) spinner.getAdapter();
                adapter.remove(adapter.getItem(pos));
                adapter.insert(Html.fromHtml(getProjectActivity(),getOtherText()), pos);
                otherTxt=null;
            }
        }
        selected.clear();
    }

    /**
     * Returns the text of the first other answer in the list, or "" if there is none.
     */
    private String getOtherText(){
        for(int i=0;i<answers.size();i++){
            if(answers.get(i)instanceof MDOtherAnswer){
                return getScreen().replaceVars(answers.get(i).getTxt(getProjectActivity().getProjectLocale()));
            }
        }
        return "";
    }
    /**
     * Applies text from a script. During init, only the store changes: empty text clears it, and
     * otherwise a record holding str is written for each other answer in the question's full
     * answer list, each write replacing the same key. After init, empty text clears the selection,
     * other text replaces otherTxt only while otherTxt is non-null, and then the result is stored
     * and repainted.
     */
    protected void set(MDSubQuest m, String str) {
        super.set(m, str);
        if (isInit()) { //init
            if (str.equals("")) {
                setStore(getStoreKey(), null);
            } else {
                for (int i = 0; i < getQuestion().getAnswersCount(); i++)
                    if (getQuestion().getAnswers()[i] instanceof MDOtherAnswer) {
                        MDSetAnswer msa = new MDSetAnswer();
                        msa.code = getQuestion().getAnswers()[i].getCode();
                        msa.response = str;
                        msa.time = SystemClock.currentTimeMillis();
                        msa.latency = getLatency(null, null);
                        setStore(getStoreKey(), new MDSetAnswer[]{msa});
                    }
            }
        } else { //non init
            if (str.equals("")) {
                setChanged();
                clear();
            }else if (otherTxt != null) {
                otherTxt = str;
                setChanged();
            }
            storeAns();
            repaint();
        }
    }
    /**
     * During init, only a stored record with the answer's code is written; after init, the answer
     * becomes the selection and is stored.
     */
    protected void set(MDSubQuest m, MDAnswer ans) {
        super.set(m, ans);
        if (isInit()) {
            MDSetAnswer msa = new MDSetAnswer();
            msa.code = ans.getCode();
            msa.response = String.valueOf(ans.getCode());
            msa.time = SystemClock.currentTimeMillis();
            msa.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[]{msa});
        } else {
            setChanged();
            setSelected(ans);
            storeAns();
            repaint();
        }
    }

    /**
     * Position 0, or a position past the end, gives null; position 1 gives answers[0].
     */
    private MDAnswer getAnsAtPosition(int position){
        if(position!=0 && position-1<answers.size())
            return answers.get(position-1);
        return null;
    }

    /**
     * Releases the lists and detaches the listener; methods that use these fields would meet null
     * afterwards.
     */
    public void close() {
        if (answers != null) {
            answers.clear();
            answers = null;
        }
        if (selected != null) {
            selected.clear();
            selected = null;
        }
        otherTxt = null;
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
            spinner = null;
        }
        if(ansList!=null){
            ansList.clear();
            ansList=null;
        }
    }
}
