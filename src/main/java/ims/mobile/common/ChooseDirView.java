/*
 * Shows an editable path field with a folder button on its right edge. Pressing the button opens a
 * ChooseFileDialog, and when that dialog is dismissed with a selection, the chosen directory's
 * path is written into the field. The EditText and ImageButton are stacked inside the FrameLayout,
 * and onLayout then trims the field's right edge so the two do not overlap. onMeasure keeps the
 * measured height and replaces only the width, which measureWidth derives from both children.
 */
package ims.mobile.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ims.mobile.capi.R;

/**
 * Text field with a button that opens a directory chooser.
 */
public class ChooseDirView extends FrameLayout implements View.OnClickListener {
	private EditText text;
	private ImageButton choose;

	/**
	 * @see android.view.ViewGroup#ViewGroup(android.content.Context)
	 */
	public ChooseDirView(Context context) {
		super(context);

		text = new EditText(context);
		text.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		addView(text);

		choose = new ImageButton(context);
		choose.setImageBitmap(BitmapFactory.decodeResource(context
				.getResources(), R.drawable.folder));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		choose.setLayoutParams(params);
		choose.setOnClickListener(this);
		addView(choose);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call measures both children and sets the height that is kept below; only the
		// width is replaced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// This runs after the frame has placed both children and cuts the text field back to end
		// where the button begins; for a 400-pixel view with a 48-pixel button, the field ends at
		// 352.
		text.layout(text.getLeft(), text.getTop(), getWidth()
				- choose.getWidth(), text.getBottom());
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Otherwise the natural width is the two children's widths added, capped under AT_MOST, so
		// a 300-pixel field plus a 48-pixel button gives 348, which becomes 320 against a limit of
		// 320.
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = Utils.measureWidth(text) + Utils.measureWidth(choose);
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * @return
	 * @see android.widget.EditText#getText()
	 */
	public String getText() {
		return text.getText().toString();
	}

	/**
	 * @param text
	 * @see android.widget.EditText#setText(java.lang.CharSequence)
	 */
	public void setText(String text) {
		this.text.setText(text);
	}

	/**
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == this.choose) {
			try {
				ChooseFileDialog dialog = new ChooseFileDialog(getContext());
				// The result is read on dismiss rather than right after show, because show returns
				// at once while the user is still browsing.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ChooseFileDialog d = (ChooseFileDialog) dialog;
						DebugMessage.println("selected "+d.getSelected(), DebugMessage.MESSAGE);
						// OK and Cancel both close the dialog, so this runs either way;
						// getSelected is null after Cancel or a back press, and then the field
						// keeps its current text.
						if(d.getSelected() != null)
							setText(d.getSelected().getPath());
					}
				});
				dialog.show();
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
	}
}
