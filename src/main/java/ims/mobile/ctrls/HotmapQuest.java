/*
 * A questionnaire control that shows a picture and lets the respondent tap points on it. Each
 * shown, non-other answer's text defines a rectangle, circle or polygon hotspot in the picture's
 * original pixel coordinates. initGUI loads the picture and check image and builds a
 * RelativeLayout holding one Shape view per answer, kept in the parallel lists answers and cmp.
 * onMeasure derives proportion (displayed width over original width), and the shapes and marks
 * rescale their cached coordinates lazily from it. Taps go through onTouch to setSelected, which
 * toggles Mark views in cmpPoint; getAnswersSet turns the marks into stored records, and readAns
 * replays stored records as taps.
 */
package ims.mobile.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.Polygon;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to touches on its own background layout rather than on itself, so tap coordinates are
 * relative to the picture area.
 */
public class HotmapQuest extends AbstractQuest implements View.OnTouchListener {
    /**
     * Parallel to cmp: answers.get(i) is the answer whose hotspot is cmp.get(i); ansForCmp and
     * cmpForAns depend on both being appended together in addAnswer.
     */
    private ArrayList<MDAnswer> answers = new ArrayList<>();

    // Computer mask
    private ArrayList<Shape> cmp = new ArrayList<>();

    // Computer point shows the respondent selection
    private ArrayList<Mark> cmpPoint = new ArrayList<>();
    /**
     * Factor from original image pixels to displayed pixels; stays 1 until onMeasure computes
     * width / picOrgWidth.
     */
    private double proportion = 1;
    /**
     * Replaced by the check bitmap's width in loadCheckImg; each Mark takes half of it as its
     * hit-box half-size.
     */
    private int pointSize = 20;
    private String src = null;
    private Drawable picture = null;
    private Bitmap check;
    /**
     * X and Y of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    private float[] downPoint = new float[2];
    /**
     * When true a shape keeps at most one mark, so a new tap in it moves the mark; set from the
     * "oneclick" property equal to "yes".
     */
    private boolean oneClick = true;

    private RelativeLayout background;
    /**
     * Other answers in display order; when present, their count caps the number of marks and each
     * supplies the code for the mark at the same index.
     */
    private ArrayList<MDAnswer> otherAns;
    /**
     * Width read in the bounds-only decode pass, before any sampling, so hotspot coordinates are
     * measured against the full-size file.
     */
    private int picOrgWidth;
    private String checkImg;

    public HotmapQuest(ScreenForm form, MDQuestion question) {
        super(form, question);

    }

    /**
     * Rebuilds the control: the lists are cleared so the shapes built below start from empty, then
     * each answer the script allows becomes either a hotspot or an other answer.
     */
    public void initGUI() throws OtherException, ExcludeException {

        super.initGUI();
        setPadding(0, 0, 0, 0);
        // loadImg must run before setBackgroundDrawable uses picture, and loadCheckImg before any
        // Mark reads pointSize.
        loadImg();
        loadCheckImg();
        answers.clear();
        cmp.clear();
        cmpPoint.clear();

        if (otherAns != null)
            otherAns.clear();

        // Draws each child straight onto the background's canvas without child translation, so
        // shapes and marks paint in the background's own coordinates, where their scaled points
        // live; false reports that no invalidation was issued.
        background = new RelativeLayout(getProjectActivity()) {
            @Override
            protected boolean drawChild(Canvas canvas, View child,
                                        long drawingTime) {
                child.draw(canvas);
                return false;
            }
        };

        background.setOnTouchListener(this);
        background.setBackgroundDrawable(picture);
        background.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(background);

        MDAnswer[] orderAnswers = getOrderAnswers();

        // Only answers SkipAskImpl.askAnswer allows are used; other answers are collected in order
        // instead of getting a hotspot.
        for (MDAnswer answer : orderAnswers) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), answer)) {
                if (!(answer instanceof MDOtherAnswer)) {
                    addAnswer(answer);
                } else {
                    if (otherAns == null)
                        otherAns = new ArrayList<>();

                    otherAns.add(answer);
                }
            }
        }
    }

    /**
     * Decodes in two passes: bounds only to learn the original width, then a real decode
     * sub-sampled against the screen size. On any failure the bundled photo drawable is used
     * instead.
     */
    private void loadImg() {
        InputStream input = null;

        try {
            input = getProjectActivity().openProjectFile(src);
            TypedValue value = new TypedValue();
            // The same TypedValue serves both passes so they decode under the same density
            // settings.
            value.density = TypedValue.DENSITY_DEFAULT;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResourceStream(getResources(), value, input, null, opts);

            picOrgWidth = opts.outWidth;

            DebugMessage.println("src=" + src + ", size=" + opts.outWidth + "x" + opts.outHeight, DebugMessage.MESSAGE);

            // The bounds pass consumed the stream, so a fresh one is opened for the real decode.
            input.close();
            input = getProjectActivity().openProjectFile(src);
            // Calculate inSampleSize

            opts.inJustDecodeBounds = false;

            DisplayMetrics metrics = new DisplayMetrics();
            getProjectActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The sample size is sized against the longer side of the screen, so the decoded
            // drawable may be smaller than the file; proportion therefore uses picOrgWidth, not
            // the drawable's width.
            opts.inSampleSize = Utils.calculateInSampleSize(opts,
                    Math.max(metrics.widthPixels, metrics.heightPixels), -1);

            picture = Drawable.createFromResourceStream(getResources(), value, input, null,
                    opts);

        } catch (Exception e) {
            // Errors are only logged; the fallback drawable keeps the view drawable.
            DebugMessage.println(e);
            try {
                picture = ContextCompat.getDrawable(getProjectActivity(), R.drawable.photo);
            } catch (Exception ex) {
            }


        } finally {
            // Closes whichever stream is open at this point; the first one was already closed
            // above.
            if (input != null)
                try {
                    input.close();
                } catch (IOException e1) {
                }
        }
    }

    /**
     * Loads the tick image drawn at each mark, passing the bundled check drawable id along with
     * the configured asset name; pointSize follows its width so the hit box matches the image.
     */
    private void loadCheckImg() {
        check = Utils.getBitmapFromAssets(getProjectActivity(), checkImg, R.drawable.check, -1, -1);
        pointSize = check.getWidth();

    }

    /**
     * Null input leaves src unchanged; a leading "./" or ".\" is removed so the path is resolved
     * relative to the project.
     */
    public void setSrc(String src) {
        if (src != null && src != "") {
            this.src = src;
            if (this.src.startsWith("./") || this.src.startsWith(".\\"))
                this.src = this.src.substring(2);
        }
    }

    /**
     * Empty input is ignored; the same "./" or ".\" prefix stripping as setSrc applies.
     */
    public void setCheckImg(String img) {
        if (Utils.isNotEmpty(img)) {
            checkImg = img;

            if (checkImg.startsWith("./") || checkImg.startsWith(".\\"))
                checkImg = checkImg.substring(2);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as given when EXACTLY; otherwise the picture's intrinsic width is used,
        // capped by the size limit under AT_MOST.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            int minw = picture.getIntrinsicWidth();
            if (widthMode == MeasureSpec.AT_MOST) {
                minw = Math.min(minw, widthSize);
            }

            widthSize = minw;
        }

        double oldProp = proportion;
        // Example: original 2000 px wide shown at 1000 px gives 0.5, so a rect 100,100,400,300 is
        // drawn and hit-tested at 50,50,200,150.
        proportion = widthSize / (double) picOrgWidth;
        if (oldProp != proportion) {
            // Fire Shapes that propirtion was changed
            DebugMessage.println("oldProp:" + oldProp + " proportion:" + proportion
                    + " width:" + widthSize + " pictureWidth:"
                    + picture.getIntrinsicWidth() + " picOrgWidth:" + picOrgWidth);
            // Shapes and marks cache scaled coordinates, so they are reset here and recomputed on
            // their next draw or hit test.
            fireProportionChanged();
        }

        // Keeps the picture's aspect ratio with integer division: an intrinsic 1000x750 picture at
        // width 800 gets height 600.
        int heightSize = picture.getIntrinsicHeight() * widthSize
                / picture.getIntrinsicWidth();

        int w = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

        super.onMeasure(w, h);
    }

    /**
     * Parses the answer text in the project locale into a hotspot; on any failure neither list
     * grows, so they stay aligned, and a toast names the answer code.
     */
    private void addAnswer(MDAnswer answer) {
        try {
            createCmpForAns(answer.getTxt(getProjectActivity().getProjectLocale()));
            answers.add(answer);
        } catch (Exception e) {
            DebugMessage.println(e);
            Toast.makeText(
                    getProjectActivity(),
                    getProjectActivity().getString(R.string.quest_hotmap_ansError,
                            String.valueOf(answer.getCode())), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Example: "a1;rect;10,20,110,80" gives a rect, "c;circle;50,50,30" a circle centred at 50,50
     * with radius 30, and poly takes x,y pairs. The pattern is anchored only at the start, so text
     * after the digits is ignored. Since only digits and commas match, every coordinate is
     * non-negative. Too few values make points.get throw, and addAnswer reports it.
     */
    private void createCmpForAns(String ansTxt) {
        // * answerFormat=[id];[type];[points]
        // * [id] - unique identifier
        // * [type] - type of object:rect,circle,poly
        // * [point] - coordinates of object:int,int,int,... (pairs x,y)

        RE re = new RE("^(.+?);(rect|circle|poly);([0-9,]+)");

        if (re.match(ansTxt)) {
            String type = re.getParen(2);
            ArrayList<String> points = Utils.extractValues(re.getParen(3), ",");

            if (type.equals("rect")) {
                int ltx, lty, rbx, rby;

                ltx = Integer.valueOf(points.get(0));
                lty = Integer.valueOf(points.get(1));
                rbx = Integer.valueOf(points.get(2));
                rby = Integer.valueOf(points.get(3));

                // The shape view is added to the background before it joins cmp, so it is drawn
                // whenever selected is true.
                RectShape shape = new RectShape(getProjectActivity(), ltx, lty, rbx, rby);
                background.addView(shape);
                cmp.add(shape);

            } else if (type.equals("circle")) {
                int x, y, r;

                x = Integer.valueOf(points.get(0));
                y = Integer.valueOf(points.get(1));
                r = Integer.valueOf(points.get(2));

                CircleShape shape = new CircleShape(getProjectActivity(), x, y, r);
                background.addView(shape);
                cmp.add(shape);

            } else if (type.equals("poly")) {
                // Values alternate x, y, so each array gets half the list: "p;poly;0,0,10,0,5,8"
                // gives xpoints 0,10,5 and ypoints 0,0,8.
                int[] xpoints = new int[points.size() / 2];
                int[] ypoints = new int[points.size() / 2];
                int x = 0;
                int y = 0;

                for (int i = 0; i < points.size(); i++) {
                    if (i % 2 == 0) {
                        xpoints[x++] = Integer.valueOf(points.get(i));
                    } else {
                        ypoints[y++] = Integer.valueOf(points.get(i));
                    }
                }

                PolygonShape poly = new PolygonShape(getProjectActivity(), xpoints, ypoints);
                background.addView(poly);
                cmp.add(poly);

            } else {
                throw new IllegalArgumentException("HotMap: Unknown shape type " + type);
            }

        } else {
            throw new IllegalArgumentException("HotMap: Bad format of answer: " + ansTxt);
        }
    }

    /**
     * Returns null for a shape not in cmp; otherwise the answer at the same index.
     */
    protected MDAnswer ansForCmp(Shape shape) {
        int i = cmp.indexOf(shape);

        if (i == -1)
            return null;

        return answers.get(i);
    }

    /**
     * Inverse of ansForCmp, using the same index pairing.
     */
    protected Shape cmpForAns(MDAnswer answer) {
        int i = answers.indexOf(answer);
        if (i == -1)
            return null;

        return cmp.get(i);
    }

    /**
     * A required question can move on only once at least one mark exists; an optional one always
     * can.
     */
    public boolean checkCanGo() {

        if (isAnswerRequired()) {
            if (cmpPoint.size() > 0)
                return true;
            else
                return false;
        } else
            return true;

    }

    /**
     * Removes every mark view and clears the selected flag of its shape so the hotspot highlight
     * disappears too.
     */
    @Override
    public void clear() {
        // Delete all selected point
        for (Mark mark : cmpPoint) {
            background.removeView(mark);
            mark.shape.selected = false;
        }
        cmpPoint.clear();
    }

    @Override
    public void setProperty(String propName, String propValue) {
        super.setProperty(propName, propValue);

        // Recognised names are "img", "checkImg" and "oneclick"; others are left to the
        // superclass.
        if (propName.equals("img"))
            setSrc(propValue);
        else if (propName.equals("checkImg"))
            setCheckImg(propValue);
        else if (propName.equals("oneclick"))
            oneClick = propValue.equals("yes");
    }

    /**
     * Detaches the touch listener and drops all views, lists and images held by the control.
     */
    @Override
    public void close() {

        if (background != null) {
            background.setOnTouchListener(null);
            background = null;
        }

        if (answers != null) {
            answers.clear();
            answers = null;
        }

        if (cmp != null) {
            cmp.clear();
            cmp = null;
        }

        if (cmpPoint != null) {
            cmpPoint.clear();
            cmpPoint = null;
        }

        src = null;
        picture = null;
        check = null;

        if (otherAns != null) {
            otherAns.clear();
            otherAns = null;
        }
    }

    /**
     * Builds one record per answer hit, plus one record per mark carrying the answer code and the
     * mark's original-pixel point. Example: answers coded 1..3, no other answers, two marks in
     * answer 2 at original 120,80 and 300,40 give record 2, record 4 "2#120x80" and record 5
     * "2#300x40". Returns null when there are no marks.
     */
    public MDSetAnswer[] getAnswersSet(MDSubQuest subQuest) {
        if (cmpPoint.size() == 0)
            return null;

        HashMap<Integer, MDSetAnswer> setsAnsers = new HashMap<>();
        int otherCode = getMaxCode() + 1;

        for (int i = 0; i < cmpPoint.size(); i++) {
            MDAnswer ans = null;
            // The first shape in cmp order containing the mark's displayed point wins, matching
            // how setSelected picked it.
            for (Shape shape : cmp) {
                if (shape.contains(cmpPoint.get(i).getPoint())) {
                    ans = ansForCmp(shape);
                    break;
                }
            }

            if (ans != null) {
                MDSetAnswer ansForHashMap;
                // Several marks in one answer share a record: latency is summed and time refreshed
                // on each.
                if (!setsAnsers.containsKey(ans.getCode())) {
                    ansForHashMap = new MDSetAnswer();
                    ansForHashMap.code = ans.getCode();
                    ansForHashMap.response = ans.getTxt(getProjectActivity().getProjectLocale());
                    ansForHashMap.latency = getLatency(null, ans);
                    setsAnsers.put(ansForHashMap.code, ansForHashMap);
                } else {
                    ansForHashMap = setsAnsers.get(ans.getCode());
                    ansForHashMap.latency += getLatency(null, ans);
                }

                ansForHashMap.time = SystemClock.currentTimeMillis();

                MDSetAnswer otherAns1 = new MDSetAnswer();

                // Find out if it has an answer with MDOtherAnswer
                MDAnswer otherMDAns = null;
                // Indexed by mark position; setSelected never lets the mark count exceed
                // otherAns.size(), so i stays in range.
                if (otherAns != null)
                    otherMDAns = otherAns.get(i);

                int code;
                if (otherMDAns != null)
                    code = otherMDAns.getCode();
                else
                    code = otherCode++;


                otherAns1.code = code;
                Point rpoint = cmpPoint.get(i).getRealCoord();
                otherAns1.response = ansForHashMap.code + "#" + rpoint.x + "x" + rpoint.y;
                otherAns1.time = ansForHashMap.time;
                // Copies the answer's running latency at this point in the loop, so later marks of
                // the same answer carry larger totals.
                otherAns1.latency = ansForHashMap.latency;
                setsAnsers.put(otherAns1.code, otherAns1);
            }
        }
        return setsAnsers.values().toArray(new MDSetAnswer[]{});
    }

    public void setPointLimit(int l) {
        // Do nothing
    }

    /**
     * Scans all of the question's answers, not only those shown; returns 0 when there are none or
     * none is positive.
     */
    private int getMaxCode() {
        int maxCode = 0;
        for (MDAnswer answer : getQuestion().getAnswers()) {
            if (answer.getCode() > maxCode)
                maxCode = answer.getCode();
        }
        return maxCode;
    }

    /**
     * Restores marks from the store: only "code#XxY" point records match, so plain answer records
     * are skipped. Each point is scaled by the current proportion and replayed through setSelected
     * as a tap, so the same toggle, oneClick and cap rules apply, and the leading code is ignored
     * in favour of the location.
     */
    protected void readAns() {
        MDSetAnswer[] setAns = getStore(getStoreKey());

        if (setAns == null)
            return;

        for (MDSetAnswer ans : setAns) {
            DebugMessage.println(ans.code + " -> " + ans.response);
            RE re = new RE("^(\\d+)#(\\d+)x(\\d+)$");

            if (re.match(ans.response)) {
                Point point = new Point(Utils.StrToInt(re.getParen(2)), Utils.StrToInt(re.getParen(3)));
                point.x = (int) Math.round(point.x * proportion);
                point.y = (int) Math.round(point.y * proportion);

                Shape shape = setSelected(point);
                if (shape != null) {
                    MDAnswer mdAns = ansForCmp(shape);
                    // Latency is restored only when the replayed point created a mark inside a
                    // hotspot.
                    readLatency(null, mdAns, ans.latency);
                }
            }
        }
    }

    public boolean onTouch(View v, MotionEvent ev) {
        // Consuming ACTION_DOWN makes the view receive the MOVE and UP events that follow.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint[0] = ev.getX();
            downPoint[1] = ev.getY();
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            DebugMessage.println("difference x:" + Math.abs(ev.getX() - downPoint[0])
                    + " y:" + Math.abs(ev.getY() - downPoint[1]));
            // If we had a big move of finger (more than 10 pix) then we do not handle it
            if (Math.abs(ev.getX() - downPoint[0]) > 10)
                return true;
            if (Math.abs(ev.getY() - downPoint[1]) > 10)
                return true;

            // A tap makes this control the active one on its screen before the selection changes.
            if (!isActive())
                getScreen().setActive(this);

            Point point = getPoint(ev);
            Shape shape = setSelected(point);
            DebugMessage.println("point=" + point + ", shape=" + shape, DebugMessage.MESSAGE);
            if (shape != null) {
                MDAnswer ans = ansForCmp(shape);
                // Latency is recorded only when a new mark landed in a hotspot, not when a mark
                // was removed.
                setLatency(null, ans);
            }
            setChanged();
            onAfter();
            return false;
        }
        return false;
    }

    /**
     * Applies a tap: a tap inside an existing mark's box removes that mark. Otherwise the first
     * containing shape is found, an existing mark in it is dropped under oneClick, and a new mark
     * is added unless the other-answer cap is reached. Returns the shape that got a mark, else
     * null.
     */
    private Shape setSelected(Point point) {
        if (cmpPoint.size() > 0) {
            for (Mark mark : cmpPoint) {
                if (mark.contains(point)) {
                    background.removeView(mark);
                    // Changing the list mid-loop is tolerated only because the method returns
                    // right after.
                    cmpPoint.remove(mark);
                    mark.shape.selected = false;
                    // Several marks can share a shape when oneClick is off, so the highlight stays
                    // while another mark remains in it.
                    for (Mark other : cmpPoint) {
                        if (other.shape == mark.shape)
                            mark.shape.selected = true;
                    }
                    return null;
                }
            }
        }

        Shape shape = null;
        // With overlapping hotspots the earlier answer in display order wins.
        for (Shape sh : cmp) {
            if (sh.contains(point)) {
                shape = sh;
                break;
            }
        }

        if (oneClick) {
            for (Mark mark : cmpPoint) {
                // equals(null) is false, so a tap outside every hotspot removes nothing; the break
                // ends the loop right after the list changes.
                if (mark.shape.equals(shape)) {
                    background.removeView(mark);
                    cmpPoint.remove(mark);
                    mark.shape.selected = false;
                    break;
                }
            }
        }

        // Checked after the oneClick removal, so moving a mark within a shape still works when the
        // cap is full.
        if (otherAns != null) {
            // Every point gets the code of its own other answer, so there
            // cannot be more points than other answers.
            if (cmpPoint.size() >= otherAns.size())
                return null;
        }

        if (shape != null) {
            // Add a mark on specified point
            Mark mark = new Mark(getProjectActivity(), point.x, point.y, shape);
            cmpPoint.add(mark);
            background.addView(mark);
            shape.selected = true;
            return shape;
        }

        return null;
    }

    /**
     * Padding is zeroed in initGUI, so this normally returns the raw event position in background
     * coordinates.
     */
    private Point getPoint(MotionEvent ev) {
        int x = (int) (ev.getX() - getPaddingLeft());
        int y = (int) (ev.getY() - getPaddingTop());
        return new Point(x, y);
    }

    /**
     * Resets cached scaled coordinates of all hotspots and marks; each recomputes from the new
     * proportion when next used.
     */
    private void fireProportionChanged() {
        for (Shape shape : cmp) {
            shape.proportionChanged();
        }

        for (Mark mark : cmpPoint) {
            mark.proportionChanged();
        }
    }

    // *******************************************************
    // *                      SHAPES		           	 	 *
    // *******************************************************
    public abstract class Shape extends View {
        /**
         * Hotspots draw with a gray outline and a light gray fill at alpha 80 of 255, so the
         * picture stays visible underneath.
         */
        public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public boolean selected = false;

        public Shape(Context context) {
            super(context);
            // TODO Add to attrs
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(Color.GRAY);

            int fillColor = Color.argb(80, Color.red(Color.LTGRAY), Color.green(Color.LTGRAY),
                    Color.blue(Color.LTGRAY));
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
        }

        /**
         * Hit tests take displayed-pixel points; proportionChanged drops the cached scaled values
         * and checkProp rebuilds them from the original ones.
         */
        abstract public boolean contains(Point point);

        abstract public void proportionChanged();

        abstract public void checkProp();
    }

    public class RectShape extends Shape {
        /**
         * Left-top and right-bottom corners in original image pixels.
         */
        private int ltx, lty, rbx, rby;
        /**
         * Scaled corners; -1 means not yet computed, which cannot clash with a real value since
         * parsed coordinates are non-negative.
         */
        private int ltxp = -1, ltyp = -1, rbxp = -1, rbyp = -1;

        public RectShape(Context context, int ltx, int lty, int rbx, int rby) {
            super(context);
            this.ltx = ltx;
            this.lty = lty;
            this.rbx = rbx;
            this.rby = rby;
        }

        /**
         * Only a selected hotspot is painted: outline first, then the translucent fill.
         */
        protected void onDraw(Canvas canvas) {
            if (selected) {
                checkProp();

                DebugMessage.println("selected:" + selected + " " + toString());
                canvas.drawRect(ltxp, ltyp, rbxp, rbyp, strokePaint);
                canvas.drawRect(ltxp, ltyp, rbxp, rbyp, fillPaint);
            }
        }


        public boolean contains(Point point) {
            checkProp();

            // Inclusive on left, top and right but exclusive at the bottom: at proportion 0.5 the
            // rect 100,100,400,300 contains 200,149 but not 200,150.
            if (point.x >= ltxp && point.x <= rbxp && point.y >= ltyp && point.y < rbyp)
                return true;

            return false;
        }

        @Override
        public void proportionChanged() {
            ltxp = -1;
            ltyp = -1;
            rbxp = -1;
            rbyp = -1;
        }

        @Override
        public void checkProp() {
            // Each corner is recomputed on its own, so a partial reset still works.
            if (ltxp == -1)
                ltxp = (int) Math.round(ltx * proportion);

            if (ltyp == -1)
                ltyp = (int) Math.round(lty * proportion);

            if (rbxp == -1)
                rbxp = (int) Math.round(rbx * proportion);

            if (rbyp == -1)
                rbyp = (int) Math.round(rby * proportion);
        }

        public String toString() {
            return "RectShape [ltx=" + ltxp + ", lty=" + ltyp + ", rbx=" + rbxp + ", rby=" + rbyp
                    + "]";
        }

    }

    public class CircleShape extends Shape {
        private int x, y, r;
        /**
         * Scaled centre and radius; -1 means not yet computed.
         */
        private int xp = -1, yp = -1, rp = -1;

        public CircleShape(Context context, int x, int y, int r) {
            super(context);
            this.x = x;
            this.y = y;
            this.r = r;
        }

        public boolean contains(Point point) {
            checkProp();

            double length = Math.sqrt(((xp - point.x) * (xp - point.x)) + ((yp - point.y) * (yp - point.y)));

            // Strictly inside only: centre 100,100, radius 40 at proportion 0.5 scales to 50,50 r
            // 20, and point 62,66 lies at distance 20, so it is outside.
            if (length >= rp)
                return false;

            return true;
        }

        protected void onDraw(Canvas canvas) {
            if (selected) {
                checkProp();

                DebugMessage.println("selected:" + selected + " " + toString());
                canvas.drawCircle(xp, yp, rp, strokePaint);
                canvas.drawCircle(xp, yp, rp, fillPaint);
            }
        }

        @Override
        public void checkProp() {
            if (xp == -1)
                xp = (int) Math.round(x * proportion);

            if (yp == -1)
                yp = (int) Math.round(y * proportion);

            if (rp == -1)
                rp = (int) Math.round(r * proportion);
        }

        @Override
        public void proportionChanged() {
            xp = -1;
            yp = -1;
            rp = -1;
        }

        public String toString() {
            return "CircleShape [x=" + xp + ", y=" + yp + ", r=" + rp + "]";
        }

    }

    /**
     * Polygon hotspot drawn through drawPath; polygonp holds the points scaled by the current
     * proportion and is used for every hit test and draw.
     */
    public class PolygonShape extends Shape {
        /*
        * polygon keeps the original points, polygonp the points
        * scaled by the current proportion.
        * */
        Polygon polygon, polygonp;
        /**
         * Original pair coordinates, equal in length because both come from half the parsed
         * values.
         */
        int[] xpoints, ypoints;

        public PolygonShape(Context context, int[] xpoints, int[] ypoints) {
            super(context);
            polygon = new Polygon(xpoints, ypoints, xpoints.length);
            this.xpoints = xpoints;
            this.ypoints = ypoints;
        }

        public boolean contains(Point point) {
            checkProp();
            return polygonp.contains(point);
        }

        protected void onDraw(Canvas canvas) {
            if (selected) {
                checkProp();

                DebugMessage.println("selected:" + selected + " " + toString());
                canvas.drawPath(polygonp, strokePaint);
                canvas.drawPath(polygonp, fillPaint);
            }
        }

        @Override
        public void proportionChanged() {
            polygonp = null;
        }

        @Override
        public void checkProp() {
            // polygonp doubles as the cache flag: null after proportionChanged, rebuilt whole on
            // next use.
            if (polygonp != null)
                return;

            int[] _xpoints = new int[xpoints.length];
            int[] _ypoints = new int[ypoints.length];

            for (int i = 0; i < xpoints.length; i++) {
                _xpoints[i] = (int) Math.round(xpoints[i] * proportion);
                _ypoints[i] = (int) Math.round(ypoints[i] * proportion);
            }

            polygonp = new Polygon(_xpoints, _ypoints, _xpoints.length);
        }

        /**
         * Unlike the other shapes, lists the original points rather than the scaled ones.
         */
        public String toString() {
            String points = "PolygonShape [real points=";
            for (int i = 0; i < xpoints.length; i++) {
                points += xpoints[i] + "x" + ypoints[i] + ", ";
            }
            return points + "]";
        }
    }

    /**
     * Selection marker reusing Shape: it draws the check image centred on the tapped point, keeps
     * the hotspot it landed in, and stores its point in original pixels so it survives rescaling.
     */
    public class Mark extends Shape {

        private int x, y;
        private int xp = -1, yp = -1;
        private Shape shape;
        /**
         * Read from pointSize when the mark is created, so it follows the check image loaded in
         * initGUI.
         */
        private int size = pointSize / 2;

        public Mark(Context context, int x, int y, Shape shape) {
            super(context);
            strokePaint.setColor(Color.RED);

            // Displayed tap coordinates go back to original pixels: at proportion 0.5 a tap at
            // 60,40 is stored as 120,80.
            this.x = (int) Math.round(x / proportion);
            this.y = (int) Math.round(y / proportion);
            this.shape = shape;
        }

        protected void onDraw(Canvas canvas) {
            checkProp();
            // Offsetting by size centres the image horizontally, and vertically too when the image
            // is square.
            canvas.drawBitmap(check, xp - size, yp - size, null);
        }

        public boolean contains(Point point) {
            checkProp();
            // Square hit box of side 2*size around the scaled point, exclusive at the bottom edge
            // like RectShape.
            if (point.x >= (xp - size) && point.x <= (xp + size)
                    && point.y >= (yp - size) && point.y < (yp + size))
                return true;

            return false;
        }

        /**
         * Original-pixel point written into the stored response.
         */
        public Point getRealCoord() {
            return new Point(x, y);
        }

        @Override
        public void checkProp() {
            if (xp == -1)
                xp = (int) Math.round(x * proportion);

            if (yp == -1)
                yp = (int) Math.round(y * proportion);
        }

        /**
         * Scaled point, used by getAnswersSet to find the containing hotspot at the current size.
         */
        public Point getPoint() {
            checkProp();
            return new Point(xp, yp);
        }

        @Override
        public void proportionChanged() {
            xp = -1;
            yp = -1;
        }

    }
}
