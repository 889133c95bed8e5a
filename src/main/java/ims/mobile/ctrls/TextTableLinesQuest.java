/*
 * Shows a table of text subquestions whose rows are revealed one at a time by an add button. At
 * init, rows with exactly one stored answer are shown and the others hidden; if none has an
 * answer, the first row is shown. The button is hidden when every row has an answer. Each click
 * reveals the next hidden row, and the button disappears once no hidden row remains. Under a
 * responsive layout, a row's wrapper tagged "ResponsiveWrap" is shown or hidden instead of the row
 * itself.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class TextTableLinesQuest extends TextTableQuest implements View.OnClickListener {

    private AppCompatImageButton nextLineButton;

    public TextTableLinesQuest(ScreenForm screen, MDQuestion question) {
        super(screen, question);
    }

    @Override
    public void initGUI() {
        super.initGUI();

        // A 30-unit icon and a 10-unit padding, converted to pixels by Utils.getPixels.
        int size = Utils.getPixels(getProjectActivity(), 30);
        int padding = Utils.getPixels(getProjectActivity(), 10);
        int color = ContextCompat.getColor(getProjectActivity(), R.color.bkgr_splash);
        BitmapDrawable buttonIconBM = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.add, null);
        Bitmap bMap = buttonIconBM.getBitmap();
        BitmapDrawable buttonIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bMap, size, size, true));

        nextLineButton = new AppCompatImageButton(getProjectActivity());
        nextLineButton.setImageDrawable(buttonIcon);
        ViewCompat.setBackgroundTintList(nextLineButton, ColorStateList.valueOf(color));
        nextLineButton.setPadding(padding, padding, padding, padding);
        nextLineButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nextLineButton.setOnClickListener(this);

        // Added after super.initGUI has run, so it follows the content built there.
        addView(nextLineButton);

        if (showHideSub()) {
            nextLineButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when every row has a stored answer. With three rows and an answer only for
     * the first, rows two and three are hidden, and both flags end false, so the button stays.
     */
    private boolean showHideSub() {
        boolean needAns = true;
        boolean hasAns = true;
        for (int i = 0; i < subquests.size(); i++) {
            MDSubQuest sq = subquests.get(i);
            MDSetAnswer[] sets = getStore(getStoreKey(sq));
            ViewGroup cmpg = getView4Sq(sq);
            if (sets != null && sets.length == 1) {
                cmpg.setVisibility(View.VISIBLE);
                needAns = false;
            } else {
                cmpg.setVisibility(View.GONE);
                hasAns = false;
            }
        }
        if (needAns) {
            MDSubQuest sq = subquests.get(0);
            ViewGroup cmpg = getView4Sq(sq);
            cmpg.setVisibility(View.VISIBLE);
        }
        return hasAns;
    }

    /**
     * Shows the first hidden row and returns true only if no other row is still hidden. With rows
     * two and three hidden, the first click shows row two and returns false; the second shows row
     * three and returns true.
     */
    private boolean showNextSub() {
        boolean shown = false;
        for (int i = 0; i < subquests.size(); i++) {
            MDSubQuest sq = subquests.get(i);
            ViewGroup cmpg = getView4Sq(sq);
            if(cmpg.getVisibility() == View.GONE){
                if(shown){
                    return false;
                }
                cmpg.setVisibility(View.VISIBLE);
                shown = true;
            }
        }
        return true;
    }

    /**
     * Falls back to the row component itself when the layout is not responsive or the parent is
     * not the tagged wrapper.
     */
    private ViewGroup getView4Sq(MDSubQuest sq) {
        ViewGroup view = super.getCmp4Sq(sq);
        if(isResponsive()){
            if(view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).getTag().equals("ResponsiveWrap")){
                view = (ViewGroup) view.getParent();
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The button is removed only after the last hidden row has been revealed.
        if(view == nextLineButton){
            if (showNextSub()) {
                nextLineButton.setVisibility(View.GONE);
            }
        }
    }

}
