/*
 * Turns the parent number grid into tap counters: edit fields take no keyboard input, a tap adds
 * one, a long press clears the field, and focus switches between an empty field and 0. The
 * long-click listener that createCmp sets on each field is removed again in close before the
 * parent closes.
 */
package ims.mobile.ctrls;

import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

public class TrafficTableQuest extends NumberGridQuest implements View.OnLongClickListener {

	public TrafficTableQuest(ScreenForm aScr, MDQuestion aQ) {
		super(aScr, aQ);
	}

	@Override
	protected View createCmp(MDSubQuest aSQ, MDAnswer anAns) {
		View v=super.createCmp(aSQ, anAns);
		// Only edit fields are changed; other views from the parent pass through as they are. The
		// width in ems and the length filter both follow getMaxLength.
		if (v instanceof EditText) {
			EditText et=(EditText)v;
			// TYPE_NULL keeps the soft keyboard hidden; values change only by taps.
			et.setInputType(InputType.TYPE_NULL);
			et.setMaxLines(1);
			et.setEms(getMaxLength());
			et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(getMaxLength())});
			et.setGravity(Gravity.CENTER_HORIZONTAL);
			et.setOnLongClickListener(this);
		}
		return v;
	}

	@Override
	public boolean onLongClick(View v) {
		DebugMessage.println("v="+v,DebugMessage.MESSAGE);
		if (v instanceof EditText) {
			try {
				EditText et=(EditText)v;
				// Returning true marks the long press as handled once the field is cleared.
				et.setText("");
				return true;
			}
			catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
		return false;
	}

    // Each click increments the counter in the field
    @Override
    public void onClick(View v) {
        DebugMessage.println("v="+v,DebugMessage.MESSAGE);
        if (v instanceof EditText) {
            try {
                EditText et=(EditText)v;
                String s=et.getText().toString();
                // An empty field counts as 0, so the first tap gives 1 and "4" becomes 5; text
                // that is not a number throws and is only logged.
                int n= Utils.isEmpty(s) ? 1 : (Integer.valueOf(s)+1);
                et.setText(Integer.valueOf(n).toString());
            }
            catch (Exception ex) {
                DebugMessage.println(ex);
            }
        }
    }

    @Override
	public void onFocusChange(View v, boolean hasFocus) {
		DebugMessage.println("v="+v,DebugMessage.MESSAGE);
		if (v instanceof EditText) {
			try {
				EditText et=(EditText)v;
				String s=et.getText().toString();
				// Gaining focus on an empty field shows 0 and losing it with 0 empties it again,
				// so untouched counters stay blank; the parent's focus handling runs afterwards in
				// every case.
				if (!hasFocus && s.equals("0"))
					et.setText("");
				else
				if (hasFocus && Utils.isEmpty(s))
					et.setText("0");
				
			}
			catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
		super.onFocusChange(v, hasFocus);
	}
	
	@Override
	public void close() {
		if (cmp!=null)
			for (ViewGroup vg:cmp)
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child=vg.getChildAt(i);
					if (child instanceof EditText) {
						EditText et=(EditText)child;
						// hasOnLongClickListeners exists only from API 30 (R), so on older devices
						// the listener is left in place.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && et.hasOnLongClickListeners())
							et.setOnLongClickListener(null);
					}
				}
		super.close();
	}

}
