/*
 * A horizontal slider question: it draws optional axis labels from min to max every dis units, a
 * track bar, a thumb at the current value, and an optional value/max label. A drag maps the touch
 * x offset to a value snapped to the answer step and clamped to [min, max]. A release, or
 * checkCanGo after an unreleased drag, commits through setChanged, setLatency and onAfter. Answers
 * are stored as one MDSetAnswer whose response is the value as decimal text. initGUI must run
 * before measuring and drawing use text metrics, and close drops the paints so later draws do
 * nothing.
 */
package ims.mobile.ctrls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class ProgressQuest extends AbstractQuest {
	protected int minVal = 0;
	protected int maxVal = 100;
	protected int disStep = 25;
	protected int ansStep = 1;

	protected boolean showAxisDesc = true;
	protected boolean showLabel = true;

	protected Integer val = null;

	/**
	 * Set by every drag and cleared by any other touch action, so a true value means the shown
	 * value was never committed.
	 */
	private boolean notSavedAfterMove = false;

	private Paint textPaint;
	private Paint activePaint;

	private int mAscent;
	/**
	 * Ascent-to-descent line height, used as the unit of the whole vertical layout in onDraw and
	 * measureHeight.
	 */
	private int textHeight;
	/**
	 * Width of a "0" glyph, reused as the thumb width.
	 */
	private int textWidth;

	public ProgressQuest(ScreenForm form, MDQuestion q) {
		super(form, q);

		this.setPadding(4, 4, 4, 4);
	}

	@Override
	public void initGUI() {
		super.initGUI();

		this.setFocusableInTouchMode(true);

		this.textPaint = new Paint();
		textPaint.setColor(getForegroundColor().getRGB());
		textPaint.setTextSize(getFont().getTextSize());
		textPaint.setTypeface(getFont().getTypeface());
		textPaint.setAntiAlias(true);
		textPaint.setUnderlineText(getFont().isUnderline());

		this.activePaint = new Paint();
		activePaint.setColor(this.getActiveColor().getRGB());
		activePaint.setAntiAlias(true);

		Rect bounds = new Rect();
		textPaint.getTextBounds("0", 0, 1, bounds);
		// ascent() is negative, so negating it gives a positive height.
		this.textHeight = (int) (-this.textPaint.ascent() + this.textPaint.descent());
		this.textWidth = bounds.width();

		this.setOnFocusChangeListener(this);
	}

	@Override
	public void setProperty(String property, String val) {
		super.setProperty(property, val);

		if (property.equals("min"))
			this.setMinVal(Utils.StrToInt(val));
		else if (property.equals("max"))
			this.setMaxVal(Utils.StrToInt(val));
		else if (property.equals("dis"))
			this.setDisStep(Utils.StrToInt(val));
		else if (property.equals("step"))
			this.setAnsStep(Utils.StrToInt(val));
		else if (property.equals("header"))
			this.setShowAxisDesc(!val.equals("no"));
		else if (property.equals("label"))
			this.setShowLabel(!val.equals("no"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * Width fills whatever the spec offers in every mode.
	 */
	private int measureWidth(int measureSpec) {
		return View.MeasureSpec.getSize(measureSpec);
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int heightMode = View.MeasureSpec.getMode(measureSpec);
		int heightSize = View.MeasureSpec.getSize(measureSpec);

		// Before initGUI there is no paint to size text with, so the offered height is taken as
		// is.
		if (this.textPaint == null) {
			return heightSize;
		}

		mAscent = (int) textPaint.ascent();

		if (heightMode == View.MeasureSpec.EXACTLY) {
			result = heightSize;
		} else {
			// four text lines plus vertical padding
			result = (int) (-this.textPaint.ascent() + this.textPaint.descent()) * 4
					+ getPaddingTop() + getPaddingBottom();
			if (heightMode == View.MeasureSpec.AT_MOST) {
				result = Math.min(result, heightSize);
			}
		}

		return result;
	}

	@Override
	public boolean checkCanGo() {
		// commit a value that was dragged to but never released
		if (this.notSavedAfterMove && this.val != null) {
			DebugMessage.println("notSavedAfterMove", DebugMessage.ERROR);
			this.setChanged();
			this.setLatency(null, null);

			this.onAfter();

			this.notSavedAfterMove = false;
		}

		// An optional question may be left with no value; a required one needs a value, including
		// one committed just above.
		if (!this.isAnswerRequired())
			return true;

		return this.val != null;
	}

	public int getMinVal() {
		return minVal;
	}

	public void setMinVal(int minVal) {
		this.minVal = minVal;
	}

	public int getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public int getDisStep() {
		return disStep;
	}

	public void setDisStep(int disStep) {
		// Non-positive steps are ignored because onDraw's tick loop adds disStep each pass, and
		// ansStep is used as a modulus when snapping.
		if (disStep > 0)
			this.disStep = disStep;
	}

	public int getAnsStep() {
		return ansStep;
	}

	public void setAnsStep(int ansStep) {
		if (ansStep > 0)
			this.ansStep = ansStep;
	}

	public boolean isShowAxisDesc() {
		return showAxisDesc;
	}

	public void setShowAxisDesc(boolean showAxisDesc) {
		this.showAxisDesc = showAxisDesc;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public Integer getVal() {
		return val;
	}

	public void setVal(Integer val) {
		this.val = getInRange(val);
	}

	@Override
	public void clear() {
		this.setVal(null);
	}

	/**
	 * Linear map from value to pixel offset; with min 0, max 100 and width 200, value 25 gives 50.
	 */
	private int val2pos(int val, int width) {
		int sub = this.getMaxVal() - this.getMinVal();
		double pos = (val - this.getMinVal()) * 1.0 * width / sub;
		return (int) Math.round(pos);
	}

	// maps a pixel offset to a value rounded to the nearest answer step
	private Integer pos2val(int pos, int width) {
		// Adding half a step then removing the remainder rounds to the nearest step counted from
		// min; with min 0, max 100, width 200, step 10 and pos 47: 23.5 + 5 = 28.5, minus 8.5
		// gives 20.
		double val = (getMaxVal() - getMinVal()) * pos * 1.0 / width
				+ (getAnsStep() / 2.0);
		val = val - val % getAnsStep() + getMinVal();

		return getInRange((int) val);
	}

	/**
	 * Null passes through so clearing still works; any other value is clamped to [min, max].
	 */
	private Integer getInRange(Integer v) {
		if (v == null)
			return null;

		if (v > this.getMaxVal()) {
			v = this.getMaxVal();
		} else if (v < getMinVal()) {
			v = getMinVal();
		}

		return v;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Consuming DOWN is needed for the MOVE and UP events of the same gesture to arrive.
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.notSavedAfterMove = true;

			// -1 stands for no value, so the first drag repaints unless the snapped value is also
			// -1.
			int oldVal = this.val == null ? -1 : this.val;

			this.val = pos2val((int) event.getX(), this.getWidth()
					- this.getPaddingLeft() - this.getPaddingRight());

			if (oldVal != this.val)
				invalidate();

			// A drag only shows the value; committing waits for the release or for checkCanGo.
			return super.onTouchEvent(event);
		}

		// Every non-DOWN, non-MOVE action reaches here, and each commits the current value, but
		// only UP first takes the value from the touch position.
		DebugMessage.println(
				"other event " + event.getAction() + " x:" + event.getX()
						+ " y:" + event.getY(), DebugMessage.MESSAGE);

		if (!this.isFocused()) {
			this.requestFocus();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			this.val = pos2val((int) event.getX(), this.getWidth()
					- this.getPaddingLeft() - this.getPaddingRight());
			invalidate();
		}

		this.notSavedAfterMove = false;

		this.setChanged();
		this.setLatency(null, null);

		// Moves to the next screen only when onAfter accepts the answer and the question is set to
		// go on automatically.
		if (this.onAfter() && this.isGoNext())
			this.next();

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.textPaint == null)
			return;

		int y = this.textHeight + this.getPaddingTop();
		int width = getWidth() - this.getPaddingLeft() - this.getPaddingRight();

		if (this.isShowAxisDesc()) {
			// With min 0, max 100 and dis 25, 0 is drawn left-aligned, 25, 50 and 75 centred, and
			// 100 right-aligned, so the end labels stay inside the view; max is labelled only when
			// dis divides max - min.
			for (int i = this.getMinVal(); i <= this.getMaxVal(); i = i
					+ this.getDisStep()) {
				int x = this.val2pos(i, this.getWidth()
						- this.getPaddingLeft() - this.getPaddingRight());

				String desc = String.valueOf(i);
				if (i == this.getMinVal()) {
					this.textPaint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(desc, this.getPaddingLeft() + x, y, this.textPaint);
				} else if (i + this.getDisStep() > this.getMaxVal()) {
					this.textPaint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(desc, this.getPaddingLeft() + x, y, this.textPaint);
				} else {
					this.textPaint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(desc, this.getPaddingLeft() + x, y, this.textPaint);
				}
			}
		}

		// The track starts half a line below the axis baseline and is one line tall, drawn with
		// the text paint.
		y = y + this.textHeight / 2;

		int rx = this.getPaddingLeft();
		int ry = y;
		int rwidth = width;

		canvas.drawRect(rx, ry, rx + rwidth, y + this.textHeight, this.textPaint);

		int val_pos = 0;

		if (this.val == null) {
			// With no value the thumb is still drawn, in the middle of the track.
			val_pos = (width) / 2;
		} else {
			val_pos = this.val2pos(this.val, this.getWidth()
					- this.getPaddingLeft() - this.getPaddingRight());
		}

		// The thumb is centred on the value position, inset 1 px from the track top and 2 px from
		// its bottom.
		canvas.drawRoundRect(
				new RectF(this.getPaddingLeft() + val_pos - this.textWidth / 2,
						ry + 1, this.getPaddingLeft() + val_pos
								- this.textWidth / 2 + this.textWidth, y
								+ this.textHeight - 2), 2.0f, 2.0f,
				this.activePaint);

		// The label baseline sits two lines lower, centred across the whole view width.
		y += this.textHeight * 2;

		if (this.val != null && this.isShowLabel()) {
			this.textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(this.val.toString() + "/" + this.getMaxVal(),
					this.getWidth() / 2, y, this.textPaint);
		}
	}

	@Override
	protected void set(MDSubQuest subq, String val) {
		super.set(subq, val);
		// During initialisation the answer is written straight to the store, leaving the control
		// untouched; "" or -1 stores no answer.
		if (isInit()) {
			if (val.equals("") || Utils.StrToInt(val) == -1) {
				MDSetAnswer[] a = null;
				setStore(getStoreKey(), a);
			} else {

				Integer iVal = str2ProgressValue(val);
				MDSetAnswer as = new MDSetAnswer();
				as.code = null;
				as.response = String.valueOf(iVal);
				as.time = SystemClock.currentTimeMillis();
				as.latency = getLatency(null, null);

				MDSetAnswer[] a = new MDSetAnswer[1];
				a[0] = as;
				setStore(getStoreKey(), a);
			}

		} else {
			// Otherwise the control is cleared or set, then the answer is stored and redrawn.
			if (val.equals("") || Utils.StrToInt(val) == -1) {
				setChanged();
				this.clear();
			} else {
				Integer iVal = str2ProgressValue(val);
				this.setVal(iVal);
			}
			this.storeAns();
			this.repaint();
		}
	}

	/**
	 * Rounds to the nearest step counted from zero, not from min; with step 5, 12 becomes 14 - 4 =
	 * 10 and 13 becomes 15.
	 */
	private Integer str2ProgressValue(String s) {
		Integer iVal = Utils.StrToInt(s);
		iVal = iVal + this.getAnsStep() / 2;
		iVal = iVal - iVal % this.getAnsStep();
		return getInRange(iVal);
	}

	@Override
	public void repaint() {
		super.repaint();
		invalidate();
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest subq) {
		// No value gives no answer set; otherwise there is one entry with no code and the value as
		// text.
		if (val == null)
			return null;
		MDSetAnswer as = new MDSetAnswer();
		as.code = null;
		as.response = String.valueOf(this.val);
		as.time = SystemClock.currentTimeMillis();
		as.latency = getLatency(null, null);

		MDSetAnswer[] a = new MDSetAnswer[1];
		a[0] = as;

		return a;

	}

	@Override
	protected void readAns() {
		MDSetAnswer[] a = getStore(getStoreKey());

		if (a != null) {
			// Only a single stored entry is restored; setVal clamps it to the current range, and
			// Integer.parseInt throws on non-numeric text.
			if (a.length == 1) {
				this.readLatency(null, null, a[0].latency);

				this.setVal(Integer.parseInt(a[0].response));
			}
		}
	}

	@Override
	public void close() {
		// onDraw and measureHeight check textPaint, so after this drawing is skipped and the
		// height fills the spec.
		this.textPaint = null;
		this.activePaint = null;
	}

}
