/*
 * Presents a question's answers as a grid of image buttons, with at most one answer selected at a
 * time. initGUI filters the ordered answers through the skip rules into answers, builds the grid,
 * and gives it an adapter that draws each answer as a button with its image, caption, and a check
 * overlay when selected. Taps, answers read back by readAns, and scripted set calls all go through
 * setSelected, which updates the shared selected list and redraws the grid. getAnswersSet turns
 * selected into store records. Size, check-image and text-placement properties must be set before
 * initGUI and measuring read them.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatButton;

import ims.mobile.capi.R;
import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.ExpandableHeightGridView;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.List;

public class ImgSingleQuest extends AbstractQuest implements AdapterView.OnItemClickListener {

    /**
     * Created in initGUI; setSelected and clear invalidate it, so they need initGUI to have run
     * first.
     */
    protected ExpandableHeightGridView grid;
    /**
     * Answers actually shown, in display order; adapter positions and item ids index into this
     * list.
     */
    protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
    /**
     * The current selection: at most one answer in this class, possibly several in the
     * multi-choice subclass.
     */
    protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
    /**
     * Defaults to 100 passed through Utils.getPixels. setButtonWidth replaces it, or onMeasure
     * recomputes it per column in column mode.
     */
    private int buttonWidth = Utils.getPixels(getProjectActivity(), 100);
    private int buttonHeight = Utils.getPixels(getProjectActivity(), 100);
    /**
     * Column count derived from a percentage width; 0 when the width is absolute.
     */
    private int colCount = 0;
    private Color button_color = null;
    private Bitmap check;
    private String checkImg = "";
    private String textAlign = "bottom";
    /**
     * True when colCount fixes the number of grid columns, false when the columns auto-fit to
     * buttonWidth.
     */
    private boolean isColumnNumber = false;
    /**
     * Button height as a fraction of button width (for example 0.75 from "75%"); null keeps
     * buttonHeight as set.
     */
    private Double proportionalHeight = null;

    public ImgSingleQuest(ScreenForm form, MDQuestion quest) {
        super(form, quest);
    }

    /**
     * The parent sees every property first, then this control picks up its own. Names are matched
     * case-sensitively, so "textalign" must arrive all in lower case.
     */
    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        if (name.equals("checkImg")) {
            setCheckImg(value);
        } else if (name.equals("buttonWidth")) {
            setButtonWidth(value);
        } else if (name.equals("buttonHeight")) {
            setButtonHeight(value);
        } else if (name.equals("textalign")) {
            setTextAlign(value);
        }
    }

    public void initGUI() {
        DebugMessage.println("sq", DebugMessage.MESSAGE);
        super.initGUI();
        // Both lists are cleared so that calling initGUI again starts without stale answers or
        // selection.
        answers.clear();
        selected.clear();
        MDAnswer[] ans = getOrderAnswers();
        for (int a = 0; a < ans.length; a++) {
            MDAnswer answ = ans[a];
            // Answers excluded by the skip rules never enter answers, so the grid can be shorter
            // than the question's answer list.
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), answ)) {
                addAnswer(answ);
            }
        }
        // The check bitmap must be loaded before the adapter draws a selected answer.
        loadCheckBmp();
        grid = new ExpandableHeightGridView(getProjectActivity());
        grid.setExpanded(true);
        grid.setAdapter(new ImgAdapter());
        grid.setOnItemClickListener(this);
        // A percentage width gives a fixed column count with stretched columns. Otherwise columns
        // are buttonWidth wide, as many as fit, with the spare space spread between them.
        if(isColumnNumber){
            grid.setNumColumns(colCount);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        } else {
            grid.setColumnWidth(getButtonWidth());
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        }
        // The 4-unit value from Utils.getPixels is doubled for both row and column gaps.
        int space = Utils.getPixels(getProjectActivity(), 4);
        grid.setVerticalSpacing(2*space);
        grid.setHorizontalSpacing(2*space);
        addView(grid);
    }

    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        // The adapter position indexes answers.
        MDAnswer ans = answers.get(position);
        DebugMessage.println("id " + v.getId() + " <-> " + id + " ans:" + ans, DebugMessage.MESSAGE);
        setSelected(ans);
        setChanged();
        // A tap moves to the next screen only when onAfter returns true and isGoNext is set.
        if(onAfter() && isGoNext())
            next();
    }

    public boolean checkCanGo() {
        // An optional question can always proceed; a required one needs at least one selected
        // answer.
        return !isAnswerRequired() || selected.size() != 0;
    }

     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
     {
         int lastWidth = getWidth();
         int newWidth = MeasureSpec.getSize(widthMeasureSpec);
         int newHeight = MeasureSpec.getSize(heightMeasureSpec);
         
         DebugMessage.println("old width:" + lastWidth + " spec width:" + newWidth+
                                            " spec height:"+newHeight);
                 
         // Button size is recomputed only when the offered width differs from the current one. For
         // example, width 620, padding 10 per side and 3 columns give (620-20)/3 = 200 per button;
         // with a 75% height that makes 150.
         if(lastWidth !=  newWidth){
             if(isColumnNumber)
                 buttonWidth = (newWidth - getPaddingLeft() - getPaddingRight()) / colCount;
             if(proportionalHeight !=null)
                 buttonHeight = (int)Math.round(buttonWidth*proportionalHeight);
         }
         // The new button sizes are already in place when the children are measured.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     }

    public void addAnswer(MDAnswer a) 
    {
        // 'Other' and exclusive answers are refused with exceptions carrying this control, so this
        // grid never lists them.
        if (a instanceof MDOtherAnswer) {
            throw new OtherException(this);
        }
        if (a instanceof MDExclAnswer) {
            throw new ExcludeException(this);
        }
        answers.add(a);
    }

    public MDAnswer[] getAnswers() 
    {
        return answers.toArray(new MDAnswer[0]);
    }

    /**
     * Tapping an already-selected answer keeps it selected rather than toggling it. Any other
     * answer replaces the whole selection and calls setLatency with no sub-question or answer.
     */
    public void setSelected(MDAnswer v) {
        if (!isSelected(v)) {
            clear();
            selected.add(v);
            setLatency(null, null);
        }
        grid.invalidateViews();
    }

    public MDSetAnswer[] getAnswersSet(MDSubQuest subQ) 
    {
        // Returns null, not an empty array, when nothing is selected.
        if (selected.size() == 0)
            return null;
        List<MDSetAnswer> list = new ArrayList<MDSetAnswer>();
        for (int i = 0; i < selected.size(); i++) {
            MDAnswer ans = selected.get(i);
            // One record per selected answer: both code and response come from the answer code,
            // stamped with the current time.
            MDSetAnswer a = new MDSetAnswer();
            a.code = ans.getCode();
            a.response = String.valueOf(ans.getCode());
            a.time = SystemClock.currentTimeMillis();
            // getLatencyEx lets the subclass supply per-answer latency; here every record gets the
            // question-wide value.
            a.latency = getLatencyEx(ans);
            list.add(a);
        }
        return list.toArray(new MDSetAnswer[0]);
    }

    protected int getLatencyEx(MDAnswer ans) 
    {
        return super.getLatency(null, null);
    }

    protected void readAns() 
    {
        // Stored codes with no matching answer in the question are skipped. An 'other' answer is
        // rejected, since the grid cannot show one.
        MDSetAnswer[] sans = getStore(getStoreKey());
        if(sans != null){
            for (int i = 0; i < sans.length; i++) {
                MDAnswer a = getQuestion().getAnswerForCode(sans[i].code);
                if (a != null) {
                    if (a instanceof MDOtherAnswer) {
                        throw new IllegalArgumentException();
                    }
                    // Latency is restored before the answer is selected.
                    readLatency(a, sans[i].latency);
                    setSelected(a);
                }
            }
        }
    }

    /**
     * Single-choice questions keep one latency for the whole question; otherwise it is kept per
     * answer, matching getLatencyEx in the subclass.
     */
    private void readLatency(MDAnswer a, int latency) 
    {
        if (getQuestion().isSingle())
            readLatency(null, null, latency);
        else
            readLatency(null, a, latency);
    }

    public boolean isSelected(MDAnswer ans) 
    {
        return selected.contains(ans);
    }

    public void clear() 
    {
        selected.clear();
        grid.invalidateViews();
    }

    protected void set(MDSubQuest subQ, String value) 
    {
        super.set(subQ,value);
        // An empty value clears the answer: during initialisation by dropping the stored record,
        // afterwards by clearing the selection. Outside initialisation the answer is stored and
        // redrawn for any value.
        if (isInit()) {
            if (value.equals(""))
                setStore(getStoreKey(), null);
        } else {
            if (value.equals("")) {
                setChanged();
                clear();
            }
            storeAns();
            repaint();
        }
    }

    protected void set(MDSubQuest subQ, MDAnswer ans) 
    {
        super.set(subQ,ans);
        // During initialisation the store is written directly with a single record, replacing any
        // earlier one. Afterwards the answer takes the same selection path as a tap, then is
        // stored and redrawn.
        if (isInit()) {
            MDSetAnswer a = new MDSetAnswer();
            a.code = ans.getCode();
            a.response = String.valueOf(ans.getCode());
            a.time = SystemClock.currentTimeMillis();
            a.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[] { a });
        } else {
            setChanged();
            setSelected(ans);
            storeAns();
            repaint();
        }
    }

    public int getButtonWidth() 
    {
        return buttonWidth;
    }

    /**
     * A percentage sets a column count: "25%" gives 100/25 = 4 columns, "30%" gives 3 by integer
     * division, and "0%" gives none, falling back to auto-fit. Values above 100 take the other
     * branch. There, a plain or "px" number is passed through Utils.getPixels, and a parse result
     * of -1 leaves the width unchanged.
     */
    public void setButtonWidth(String value) 
    {
        if (value.contains("%") && Utils.StrToInt(value.replace("%","")) <= 100) {
            int percent = Utils.StrToInt(value.replace("%",""));
            colCount = percent != 0 ? 100 / percent : 0;
            isColumnNumber = colCount > 0;
        } else {
            isColumnNumber = false;
            int count = Utils.StrToInt(value.contains("px") ? value.replace("px", "") : value);
            if (count != -1)
                buttonWidth = Utils.getPixels(getProjectActivity(), count);
        }
    }

    public int getButtonHeight() 
    {
        return buttonHeight;
    }

    /**
     * A percentage is kept as a fraction of the button width and applied only in onMeasure ("50%"
     * stores 0.5). Otherwise the value is a fixed height passed through Utils.getPixels. A parse
     * result of -1 changes nothing in either branch.
     */
    public void setButtonHeight(String value) 
    {
        if (value.contains("%")) {
            int count = Utils.StrToInt(value.replace("%",""));
            if (count != -1)
                proportionalHeight = count * 1.00 / 100.00; 
        } else {
            int count = Utils.StrToInt(value.contains("px") ? value.replace("px", "") : value);
            if (count != -1)
                buttonHeight = Utils.getPixels(getProjectActivity(), count);
        }
    }

    public void loadCheckBmp() 
    {
        check = Utils.getBitmapFromAssets(getProjectActivity(), checkImg, R.drawable.check, -1, -1);
    }

    public void setCheckImg(String checkImg) 
    {
        this.checkImg = checkImg;
    }

    public String getTextAlign() 
    {
        return textAlign;
    }
    
    public void setTextAlign(String textAlign) 
    {   //left, top, right, bottom (default) or "none"
        // Accepts left, top, right, bottom or none; null or empty keeps the current value.
        if (textAlign != null && !textAlign.equals(""))
            this.textAlign = textAlign;
    }
    
    public Color getButtonColor() 
    {
        return button_color;
    }

    public void setButtonColor(Color button_color) 
    {
       this.button_color = button_color; 
    }

    /**
     * Detaches the click listeners of the grid's current children and nulls both lists. Nothing
     * may be drawn or selected afterwards, because the adapter and selection methods read these
     * lists.
     */
    public void close() 
    {
        if (grid != null) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                grid.getChildAt(i).setOnClickListener(null);
            }
            grid = null;
        }
        checkImg = null;
        textAlign = null;
        if (answers != null) {
            answers.clear();
            answers = null;
        }
        if (selected != null) {
            selected.clear();
            selected = null;
        }
    }

    /**
     * Draws one button per entry of answers; item ids are simply positions. Separator answers are
     * disabled, so taps on them never reach onItemClick.
     */
    public class ImgAdapter extends BaseAdapter 
    {
        public final int getCount() 
        {
            return answers.size();
        }

        public final Object getItem(int position) 
        {
            return answers.get(position);
        }

        public final long getItemId(int position) 
        {
            return position;
        }
        
        public boolean isEnabled(int position) 
        {
            return answers.get(position) instanceof MDSepAnswer ? false : super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            Button view = (Button) convertView;
            MDAnswer answ = answers.get(position);
            // Text and style are applied on every call, so a recycled view matches its position.
            // Layout params are reapplied every time because onMeasure can change the button
            // size.
            if (view == null) {
                view = new AppCompatButton(getProjectActivity());
            }

                view.setPadding(8, 8, 8, 8);
                view.setId(position);
                // Separators get a transparent background. Other buttons are made non-focusable
                // and non-clickable so that the grid, not the button, receives the tap.
                if(answ instanceof MDSepAnswer){
                   view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                } else {
                    if(getButtonColor() != null)
                        view.setBackgroundColor(getButtonColor().getRGB());
                    view.setFocusable(false);
                    view.setClickable(false);
                }
                // With "none" the button shows no caption, only the image.
                if(!getTextAlign().equals("none")){
                    view.setTextColor(getForegroundColor().getRGB());
                    view.setTypeface(getFont().getTypeface());
                    view.setTextSize(getFont().getTextSize());
                    view.getPaint().setUnderlineText(getFont().isUnderline());
                    view.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(answ.getTxt(
                                                     getProjectActivity().getProjectLocale()))));
                }
                                
            view.setLayoutParams(new GridView.LayoutParams(getButtonWidth(), getButtonHeight()));
            // A separator ends here as a caption-only cell with no image.
            if(answ instanceof MDSepAnswer)
                return view;

            // Without a caption the image goes in the top slot by default; scaling below may move
            // it to the left slot.
            boolean vcenter = getTextAlign().equals("none") ? true : false;
            boolean hcenter = false; 
            Bitmap bitmap;
            try {
                DebugMessage.println("load assets img:"+answ.getImg());
                bitmap = Utils.getBitmapFromAssets(getProjectActivity(), answ.getImg(), R.drawable.image, 
                                                               getButtonWidth(), getButtonHeight());
               int bH = bitmap.getHeight();
               int bW = bitmap.getWidth();
               int d = Utils.getPixels(getProjectActivity(), 10);
               // Images larger than the button minus a 10-unit margin are shrunk by the larger
               // ratio, keeping their shape. For a 300x200 bitmap in a 200x200 button with a
               // 10-pixel margin: k_w = 300/190 ≈ 1.58 and k_h ≈ 1.05, so the image becomes about
               // 190x126.
               if(bH > getButtonHeight()-d || bW > getButtonWidth()-d){
                   float k_h = bH / (float)(getButtonHeight()-d);
                   float k_w = bW / (float)(getButtonWidth()-d);
                   float k = k_h > k_w ? k_h : k_w;
                   bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bW/k),(int)(bH/k), false);
                   // Without a caption, a height-limited image stays in the top slot and a
                   // width-limited one moves to the left slot.
                   if(getTextAlign().equals("none"))
                   { 
                       vcenter = k == k_h ? true : false; 
                       hcenter = k != k_h ? true : false;
                   }
               }
               
            } catch (Exception e) {
                DebugMessage.println(e);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image);     
            }
            try {
                // A selected answer gets the check bitmap drawn centred on an ARGB copy of its
                // image. If drawing fails, the plain image is shown.
                if (isSelected(answ)) {                
                    Bitmap tmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                                     Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(tmp);
                    cv.drawBitmap(bitmap, 0, 0, null);
                    // The integer division happens before the float conversion, so odd differences
                    // round down: (101-30)/2 gives 35.
                    float x = (tmp.getWidth() - check.getWidth()) / 2;
                    float y = (tmp.getHeight() - check.getHeight()) / 2;
                    cv.drawBitmap(check, x, y, null);
                    bitmap = tmp;
                } 
            } catch (Exception e) {
                DebugMessage.println(e);
            }
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Arguments are left, top, right, bottom, and each takes the slot opposite the
            // textAlign value. "bottom" puts the image on top with the caption below it; "right"
            // puts the image on the left.
            view.setCompoundDrawablesWithIntrinsicBounds(getTextAlign().equals("right") || hcenter ? drawable : null, 
                                                 getTextAlign().equals("bottom") || vcenter ? drawable : null, 
                                                 getTextAlign().equals("left") ? drawable : null,
                                                 getTextAlign().equals("top") ? drawable : null);

            return view;
        }
    }
}
