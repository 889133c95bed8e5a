/*
 * Places children in wrapping lines. onMeasure measures every visible child with its margins,
 * splits them into lines with getLines, and sums the lines into its own size. onLayout runs
 * getLines again on the size it was given, then places each line and uses offset to shift the
 * block and each line by gravity. Both passes work along the orientation's main axis and across
 * it, so the same code serves rows and columns. GONE children are skipped everywhere and take no
 * space.
 */
package ims.mobile.common.layouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Places children one after another and wraps to a new line when the next one does not fit or
 * its LayoutParams.newLine is set. Horizontal orientation gives rows, vertical gives columns.
 * Gravity aligns each line along it and the block of lines across it.
 */
public class FlowLayout extends ViewGroup {

	private int orientation = LinearLayout.HORIZONTAL;
	private int gravity = Gravity.TOP | Gravity.START;

	public FlowLayout(Context context) {
		super(context);
	}

	/**
	 * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1)
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		requestLayout();
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
		requestLayout();
	}

	private boolean isHorizontal() {
		return orientation == LinearLayout.HORIZONTAL;
	}

	/**
	 * Splits the measured children into lines no longer than limit. Each line is
	 * {first child, end child (exclusive), length along the line, thickness across it}.
	 */
	private ArrayList<int[]> getLines(int limit) {
		ArrayList<int[]> lines = new ArrayList<int[]>();
		int[] line = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			int along = isHorizontal() ? w : h;
			// A new line starts at the first child, at newLine, or when the child would pass
			// limit. For example, a limit of 100 with widths 60, 50 and 30 gives lines [60] and
			// [50, 30]. A child longer than limit alone still gets its own line, which then
			// exceeds limit.
			if (line == null || lp.newLine || line[2] + along > limit) {
				line = new int[]{i, i, 0, 0};
				lines.add(line);
			}
			// The end index covers any GONE children in between, so a loop over a line's range
			// must skip them.
			line[1] = i + 1;
			line[2] += along;
			line[3] = Math.max(line[3], isHorizontal() ? h : w);
		}
		return lines;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			}
		}
		int spec = isHorizontal() ? widthMeasureSpec : heightMeasureSpec;
		int padding = isHorizontal() ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
		// UNSPECIFIED gives no size to wrap at, so all children stay on one line unless newLine is
		// set.
		int limit = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(spec) - padding;

		int along = 0;
		int across = 0;
		for (int[] line : getLines(limit)) {
			// The longest line sets the length, and the line thicknesses add up across.
			along = Math.max(along, line[2]);
			across += line[3];
		}
		int w = (isHorizontal() ? along : across) + getPaddingLeft() + getPaddingRight();
		int h = (isHorizontal() ? across : along) + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps an EXACTLY size as given and caps the wanted size at an AT_MOST limit.
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int height = b - t - getPaddingTop() - getPaddingBottom();
		// Lines are rebuilt from the final inner size, so wrapping follows the bounds actually
		// given rather than the measure spec.
		ArrayList<int[]> lines = getLines(isHorizontal() ? width : height);

		// Horizontal gravity is resolved for the layout direction, turning START and END into LEFT
		// or RIGHT, which offset can compare.
		int hGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
		int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int across = 0;
		for (int[] line : lines) {
			across += line[3];
		}
		// The whole block of lines is aligned across the axis once; each line is then aligned
		// along it.
		int acrossPos = isHorizontal() ? offset(vGravity, height - across) : offset(hGravity, width - across);
		for (int[] line : lines) {
			int alongPos = isHorizontal() ? offset(hGravity, width - line[2]) : offset(vGravity, height - line[2]);
			for (int i = line[0]; i < line[1]; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int cw = child.getMeasuredWidth();
				int ch = child.getMeasuredHeight();
				int x = getPaddingLeft() + lp.leftMargin + (isHorizontal() ? alongPos : acrossPos);
				int y = getPaddingTop() + lp.topMargin + (isHorizontal() ? acrossPos : alongPos);
				child.layout(x, y, x + cw, y + ch);
				// The step includes both margins, so the next child starts after this child's far
				// margin.
				alongPos += isHorizontal() ? cw + lp.leftMargin + lp.rightMargin : ch + lp.topMargin + lp.bottomMargin;
			}
			// Thickness already holds the margins, so the next line clears them.
			acrossPos += line[3];
		}
	}

	// Start of a block of the given size in free space, by gravity: start, center or end
	private static int offset(int gravity, int free) {
		// When there is no free space, the block starts at 0 rather than at a negative offset.
		if (free <= 0) {
			return 0;
		}
		// Callers pass one axis masked out of gravity, so exact matches suffice. Centering with 30
		// px free gives 15; fill or no gravity falls back to the start.
		if (gravity == Gravity.CENTER_HORIZONTAL || gravity == Gravity.CENTER_VERTICAL) {
			return free / 2;
		}
		if (gravity == Gravity.RIGHT || gravity == Gravity.BOTTOM) {
			return free;
		}
		return 0;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// A foreign params object keeps its size, and its margins when it has them; newLine starts
		// false.
		LayoutParams lp = new LayoutParams(p.width, p.height);
		if (p instanceof MarginLayoutParams) {
			MarginLayoutParams m = (MarginLayoutParams) p;
			lp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
		}
		return lp;
	}

	/**
	 * Margins count into each child's length and thickness in measuring and in layout.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		/**
		 * Starts a new line before this child.
		 */
		public boolean newLine = false;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
