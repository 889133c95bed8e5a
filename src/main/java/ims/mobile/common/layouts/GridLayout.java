/*
 * Arranges children in rows. An AbstractItem child that reports itself inline starts a new row,
 * and each later child joins that row until the next such child. Measuring works row by row:
 * zero-width children take a weighted share of the available width, other children are measured at
 * wrap-content height and given weights from their natural widths, each child is re-measured at
 * its final width, and match-parent children are stretched to the row height. Layout splits the
 * rows the same way and places each row below the previous one.
 */
package ims.mobile.common.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ims.mobile.common.DebugMessage;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;

import java.util.ArrayList;

public class GridLayout extends ViewGroup {

	/**
	 * When true, measuring and layout print their intermediate widths and heights through
	 * DebugMessage.
	 */
	private boolean debugLayout = false;

	public GridLayout(Context context) {

		super(context);
	}

	/**
	 * Scratch list for one row, cleared at the start of each row in onMeasure; it holds the
	 * visible children with a nonzero layout width, whose weights are then recomputed from their
	 * measured widths.
	 */
	ArrayList<View> toResize = new ArrayList<View>();

	// Returns the children of the row starting at the given index; the row ends before the next inline item.
	private View[] getInlineItems(int j) {

		ArrayList<View> first = new ArrayList<View>();

		for (int i = j; i < getChildCount(); i++) {
			View current = getChildAt(i);
			if (current != null && current instanceof AbstractItem) {
				AbstractItem c = (AbstractItem) current;
				// The first child is taken even when it is inline, so a call with an index below
				// the child count always returns at least one view and the row loops keep
				// advancing.
				if (first.size() > 0 && c.isInline()) {
					break;
				}
			}
			first.add(current);
		}
		// Null only once j reaches the child count, which ends the row loops in onMeasure and
		// onLayout.
		if (first.size() == 0) {
			return null;
		}

		return first.toArray(new View[0]);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (debugLayout) {
			DebugMessage.println("start measure");
		}

		// Padding is removed from the width only; the full height size is kept and later serves as
		// a floor for the measured height.
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

		int layoutHeight = 0;

		int layoutWidth = 0;

		int i = 0;

		View[] inlineItems;

		while ((inlineItems = getInlineItems(i)) != null) {

			toResize.clear();

			if (debugLayout) {
				DebugMessage.println("Unspecified count");
			}
			// compute width for items with layout_width = 0
			int availableUnspecifiedWidth = availableWidth;

			int freeAreaWidth = 0;

			for (int j = 0; j < inlineItems.length; j++) {

				View v = inlineItems[j];
				if (v == null || v.getVisibility() == View.GONE) {
					continue;
				}

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

				// A fixed or wrap width clears any weight, so a weight of 0 later marks a child
				// that keeps its natural width.
				if (lp.width != 0) {
					lp.weight = 0;
				}

				if (lp.width == 0) {

					// Zero-width children reserve weight times the whole available width, plus
					// margins. For example, 600 px at weight 0.5 reserves 300 px plus margins,
					// which is taken out of availableUnspecifiedWidth. The real width is applied
					// in the recount pass.
					int partWidth = (int) (availableWidth * lp.weight);
					int childWidth = partWidth + lp.leftMargin + lp.rightMargin;
					measureChildWithMargins(v, widthMeasureSpec, 0 /* widthUsed */, heightMeasureSpec, 0 /* heightUsed */);
					freeAreaWidth += childWidth;
					availableUnspecifiedWidth -= childWidth;
				} else {
					// The height is forced to wrap content only for this measurement and then
					// restored, so the child's natural size is read without changing its own
					// setting.
					int mh = lp.height;
					// compute height for WRAP_CONTENT items
					lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					measureChildWithMargins(v, widthMeasureSpec, 0 /* widthUsed */, heightMeasureSpec, 0 /* heightUsed */);

					lp.height = mh;

					freeAreaWidth += v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
					toResize.add(v);
				}
			}

			if (debugLayout) {
				DebugMessage.println("Screen proportion count");
			}
			// compute proportional widths for the remaining items
			boolean noProportional = false;
			float weights = 0;

			for (int j = 0; j < toResize.size(); j++) {

				View v = toResize.get(j);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

				// A wrap-content child keeps its natural width if the natural row fits, or if an
				// even split of the leftover width is at least its measured width. For example,
				// 400 px over two children gives 200 px each, so a 150 px child stays. Any other
				// child gets a weight equal to its share of the natural row width.
				if (lp.width == LinearLayout.LayoutParams.WRAP_CONTENT
						&& (freeAreaWidth < availableWidth || availableUnspecifiedWidth / toResize.size() >= v.getMeasuredWidth())) {
					noProportional = true;
				} else {
					lp.weight = 1.0f * (v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin) / freeAreaWidth;
					weights += lp.weight;
				}
			}

			// When some child keeps its width, the weights are rebuilt. Kept children subtract
			// their full margin box from the leftover width, and the rest get their shares again,
			// so the weight total covers only the stretched children.
			if (noProportional) {
				weights = 0;
				for (int j = 0; j < toResize.size(); j++) {
					View v = toResize.get(j);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

					if (lp.weight == 0) {
						availableUnspecifiedWidth -= v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
					} else {
						lp.weight = 1.0f * (v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin) / freeAreaWidth;
						weights += lp.weight;
					}
				}
			}

			// The row width is at least the suggested minimum, and the widest resolved row becomes
			// the layout width.
			freeAreaWidth = Math.max(freeAreaWidth, getSuggestedMinimumWidth());
			layoutWidth = Math.max(resolveSize(freeAreaWidth, widthMeasureSpec), layoutWidth);

			if (debugLayout) {
				DebugMessage.println("Child width recount");
			}

			// Starting at -1 lets the first visible child set the height; a row with no visible
			// child ends at the suggested minimum height.
			int freeAreaHeight = -1;
			boolean anyMathParent = false;
			for (int j = 0; j < inlineItems.length; j++) {

				View v = inlineItems[j];

				if (v == null || v.getVisibility() == View.GONE) {
					continue;
				}

				if (debugLayout) {
					DebugMessage.println("------ i" + (i + j) + getClassInfo(inlineItems[j]));
				}

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

				if (lp.height == LinearLayout.LayoutParams.MATCH_PARENT) {
					anyMathParent = true;
				}

				int mh = lp.height;
				// compute height for WRAP_CONTENT items
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				// This is a height spec, built from the parent height spec with the vertical
				// margins and the temporary wrap-content height; it is used only when a child is
				// re-measured at a new width.
				int childWidthSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);

				int childWidth = v.getMeasuredWidth();

				// Zero-width children get weight times the full available width. Weighted children
				// split availableUnspecifiedWidth by their fraction of the total, minus their
				// margins; for example, 500 px with weights 0.3 and 0.2 gives 300 minus margins
				// for the first. Any other child keeps its measured width.
				if (lp.width == 0) {
					childWidth = (int) (availableWidth * lp.weight);
				} else if (lp.weight != 0) {

					childWidth = Math.round((availableUnspecifiedWidth * lp.weight / weights))
							- (lp.leftMargin + lp.rightMargin);
				}

				// Only children whose width changed are measured again, at that exact width.
				if (childWidth != v.getMeasuredWidth()) {
					if (debugLayout) {
						DebugMessage.println("adjust width from:" + v.getMeasuredWidth() + " to:" + childWidth + ";lp.width:"
								+ lp.width + ";lp.weight:" + lp.weight);
					}
					v.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), childWidthSpec);
				}

				// The row height is the tallest child including its vertical margins.
				freeAreaHeight = Math.max(freeAreaHeight, v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);

				lp.height = mh;
			}
			freeAreaHeight = Math.max(freeAreaHeight, getSuggestedMinimumHeight());

			if (anyMathParent && debugLayout) {
				DebugMessage.println("Same height recount");
			}

			// A match-parent child whose height differs from the row height is re-measured.
			// lp.width is set to its current width during the call so its width spec stays exact,
			// and measureChildWithMargins takes padding and margins out of the exact row height.
			if (anyMathParent) {

				// stretch MATCH_PARENT items to the row height
				for (int j = 0; j < inlineItems.length; j++) {
					View v = inlineItems[j];

					if (v == null || v.getVisibility() == View.GONE) {
						continue;
					}

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

					if (lp.height == LinearLayout.LayoutParams.MATCH_PARENT) {

						int lastHeight = v.getMeasuredHeight();

						if (lastHeight != freeAreaHeight) {
							int mw = lp.width;
							lp.width = v.getMeasuredWidth();
							measureChildWithMargins(v, MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), MeasureSpec.EXACTLY),
									0 /* widthUsed */, MeasureSpec.makeMeasureSpec(freeAreaHeight, MeasureSpec.EXACTLY),
									0 /* heightUsed */);
							lp.width = mw;

							if (debugLayout) {
								DebugMessage.println("fill height from:" + lastHeight + " to:" + v.getMeasuredHeight() + ";width:"
										+ v.getMeasuredWidth());
							}
						}
					}
				}
			}

			// i then jumps past the whole row, so the next getInlineItems call starts at the first
			// child of the next row.
			layoutHeight += freeAreaHeight;

			i += inlineItems.length;

		}
		if (debugLayout) {
			DebugMessage.println("screen:" + availableWidth + "/" + availableHeight + ";layout:" + layoutWidth + "/" + layoutHeight
					+ ";heightMode:" + MeasureSpec.toString(heightMeasureSpec));
		}

		// The height is never below the offered spec size; the width is the widest row, with no
		// padding added.
		setMeasuredDimension(layoutWidth, Math.max(availableHeight, layoutHeight + getPaddingTop() + getPaddingBottom()));

	}

	/**
	 * Debug label: for an AbstractQuest, the superclass simple name in parentheses followed by the
	 * enclosing class's simple name; for any other view, its own simple name.
	 */
	private String getClassInfo(View view) {
		if (view instanceof AbstractQuest) {
			AbstractQuest quest = (AbstractQuest) view;
			return " (" + quest.getClass().getSuperclass().getSimpleName() + ")" + quest.getClass().getEnclosingClass().getSimpleName();
		}
		return " (" + view.getClass().getSimpleName() + ")";
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int i = 0;

		View[] inlineItems;

		int y = getPaddingTop();
		// Uses the same row split as onMeasure, so the children must not change between the two
		// passes.
		while ((inlineItems = getInlineItems(i)) != null) {
			i += inlineItems.length;

			int x = getPaddingLeft();
			int maxHeight = 0;

			for (int j = 0; j < inlineItems.length; j++) {

				View v = inlineItems[j];

				if (v == null || v.getVisibility() == View.GONE) {
					continue;
				}
				int cw = v.getMeasuredWidth();

				int ch = v.getMeasuredHeight();

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();

				// Each child sits at its measured size, offset by its left and top margins; x
				// advances past the whole margin box.
				v.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + cw, y + lp.topMargin + ch);
				x += cw + lp.leftMargin + lp.rightMargin;

				maxHeight = Math.max(maxHeight, ch + lp.topMargin + lp.bottomMargin);
			}
			// The next row starts below this row's tallest margin box; unlike onMeasure, no
			// suggested minimum height is applied here.
			y += maxHeight;

			if (debugLayout) {
				DebugMessage.println("y:" + y + ";maxHeight:" + maxHeight + ";x:" + x);
			}
		}

	}

}
