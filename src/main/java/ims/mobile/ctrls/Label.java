/*
 * Shows multilingual text, rendered as HTML, in a single TextView added to this item. The text is
 * given at construction and is resolved for the project's locale in initGUI, which also applies
 * the item's font, colour and alignment. In preview mode the control id is shown in grey before
 * the text. Text containing '%' has its variables replaced from the screen. Links in the text
 * respond to taps. close releases the view and text, so the label cannot be used afterwards.
 */
package ims.mobile.ctrls;

import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.MLString;

public class Label extends AbstractItem {

    private TextView textView;
    private String ctrlId;
    private MLString text;
    /**
     * Horizontal alignment only; initGUI adds vertical centring.
     */
    private int gravity = Gravity.LEFT;

    public Label(ScreenForm form, String s) {
        super(form);
        textView = new AppCompatTextView(form.getProjectActivity());
        this.text = new MLString(s);
    }

    public void setProperty(String name, String value) {
        // style.textAlign is consumed here and not passed to the parent; any value other than
        // right or center means left.
        if (name.equals("style.textAlign")) {
            if (value.equals("right")) {
                gravity = Gravity.RIGHT;
            } else if (value.equals("center")) {
                gravity = Gravity.CENTER;
            } else {
                gravity = Gravity.LEFT;
            }
        } else {
            super.setProperty(name, value);
        }
    }

    public void initGUI() {
        super.initGUI();
        textView.setTextColor(getForegroundColor().getRGB());
        textView.setTypeface(getFont().getTypeface());
        textView.setTextSize(getFont().getTextSize());
        textView.getPaint().setUnderlineText(getFont().isUnderline());
        
        String str = this.text.getText(getProjectActivity().getProjectLocale());
        if (getProjectActivity().isPreviewMode()) {
            // The id prefix is added before variable replacement, so it ends up inside the same
            // HTML as the text.
            str = addCtrlId(str);
        }
        str = str.indexOf('%') != -1 ? getScreen().replaceVars(str) : str;
        setText(str);
        
        // The stored horizontal gravity is combined with vertical centring, so text sits in the
        // middle of a taller view.
        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // Without a movement method, links in the rendered HTML would not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView);
    }
    
    /**
     * Picks the line-break strategy and hyphenation from the control id. L1–L3 use high quality,
     * L4–L6 simple, and L7–L9 balanced, each trio going none, normal, full; other ids keep the
     * defaults. ctrlId must be non-null here because equals is called on it. The settings are
     * logged before and after.
     */
    private void setBreakAndHyphenation(){
        DebugMessage.println(getCtrlId()+" break:"+textView.getBreakStrategy()+
                                           " hyphenation:"+textView.getHyphenationFrequency());
        if(getCtrlId().equals("L1")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		} else if(getCtrlId().equals("L2")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		} else if(getCtrlId().equals("L3")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);	
		} else if(getCtrlId().equals("L4")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		} else if(getCtrlId().equals("L5")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		} else if(getCtrlId().equals("L6")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		} else if(getCtrlId().equals("L7")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		} else if(getCtrlId().equals("L8")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		} else if(getCtrlId().equals("L9")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		}	
		DebugMessage.println(getCtrlId()+" break:"+textView.getBreakStrategy()+
                                           " hyphenation:"+textView.getHyphenationFrequency());
    }

    /**
     * Puts the grey id just after the first <p> when the text starts with one, keeping it inside
     * the paragraph; otherwise it is prepended. With id Q1, "<p>Hi</p>" becomes "<p><font
     * ...>Q1:</font> Hi</p>". With no id the text is returned unchanged.
     */
    private String addCtrlId(String txt) {
        if (getCtrlId() != null && !getCtrlId().equals("")) {
            String id = "<font color=\"#999999\">" + getCtrlId() + ":</font> ";
            if (txt.trim().startsWith("<p>")) {
                int pos = txt.indexOf("<p>") + 3;
                txt = txt.substring(0, pos) + id + txt.substring(pos);
            } else
                txt = id + txt;
        }
        return txt;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public void setCtrlId(String ctrlId) {
        this.ctrlId = ctrlId;
    }

    /**
     * Returns what the view shows as plain text, without the HTML markup.
     */
    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(Html.fromHtml(getProjectActivity(), text));
    }

    /**
     * Nulls textView, so getText and setText fail after this call.
     */
    public void close() {
        ctrlId = null;
        textView = null;
        text = null;
        removeAllViews();
    }
}
