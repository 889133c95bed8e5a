/*
 * Provides a time-of-day answer field that is filled only through a 24-hour TimePicker dialog,
 * never by typing. Touching the field opens the dialog, which is preset from the current "HH:MM"
 * text or else from the current time. An optional timeRange property limits the choice: setRange
 * parses the bounds and installs onTimeChanged, which clamps every change and narrows the minute
 * wheel. Confirming writes a zero-padded "HH:MM" string back to the field, marks the answer
 * changed and may advance the form.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimeQuest extends TextQuest implements TimePicker.OnTimeChangedListener, View.OnTouchListener {
	/**
	 * Raw "min,max" bound string from the timeRange property; null or empty leaves the picker
	 * unrestricted. Each side is "HH:MM" or a %name% token resolved through the screen.
	 */
	private String range=null;
	/**
	 * Bounds are filled by setRange and read by onTimeChanged, which only runs once setRange has
	 * installed it as the listener.
	 */
	private int minHour;
	private int maxHour;
	private int minMinute;
	private int maxMinute;
	/**
	 * Minute wheel of the current picker, found by reflection in setRange and re-limited on every
	 * time change; it stays null if the lookup fails.
	 */
	private NumberPicker mMinuteSpinner;
	protected AlertDialog pickerDialog;

	public TimeQuest(ScreenForm aScr, MDQuestion aQ) {
		super(aScr, aQ);};
		
	public void initGUI() {
		super.initGUI();
	    text.setOnTouchListener(this);
	    // Removing the key listener stops typing into the field, so the only way to set a value is
	    // the picker opened by onTouch.
	    text.setKeyListener(null);
	}

	public void setProperty(String aNm, String aVl) {
		if (aNm.equals("timeRange"))
			range=aVl; 
		else
			super.setProperty(aNm, aVl);
	}
	
	@Override
	protected void activeAction() {
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.time;
	}

	protected void openPicker() {
		LinearLayout tll = new LinearLayout(getProjectActivity());
		tll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tll.setGravity(Gravity.CENTER);		
		final TimePicker time = new TimePicker(getProjectActivity());
		time.setIs24HourView(true);
		Calendar calendar = Calendar.getInstance();
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // Preselect the stored value when there is one: characters 0-1 are read as hours and 3-4
        // as minutes, so "09:05" gives 9 and 5; a malformed value is logged and the current time
        // stays.
        if (text.getText().length()>0) {
        	try {
        		String tm=text.getText().toString();
        		hr=Integer.parseInt(tm.substring(0, 2));
        		min=Integer.parseInt(tm.substring(3, 5));
        	}
        	catch (Exception ex) {
        		DebugMessage.println(ex);
        	}
        }  	
        // setHour and setMinute exist from API 23 (M); older devices use setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	time.setHour(hr);
        	time.setMinute(min);        	
        }
        else {
        	time.setCurrentHour(hr);
        	time.setCurrentMinute(min);        	
        }

		if (Utils.isNotEmpty(range))
		    setRange(time);
		tll.addView(time);
        pickerDialog = new AlertDialog.Builder(getProjectActivity())
        .setTitle(R.string.ctrl_time_time)
        .setView(tll)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, 
                    			int whichButton) {
            	int hour;
            	int minute;
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            	hour = time.getHour();
	            	minute = time.getMinute();
            	}
            	else {
	            	hour = time.getCurrentHour();
	            	minute = time.getCurrentMinute();
            	}
            	// Zero-pad both parts so the text keeps the HH:MM shape that openPicker parses
            	// back, e.g. 7 and 5 become "07:05".
            	String ts=(hour<10?"0":"")+hour+":";
            	ts+=(minute<10?"0":"")+minute;
            	text.setText(ts);
            	// After the answer is marked changed, the form advances only when onAfter and
            	// isGoNext both return true.
            	setLatency(null, null);
            	setChanged();
            	if (onAfter())
            		if (isGoNext()) next();
            }})
        .setNegativeButton(android.R.string.cancel, null)
        .show();
	}

	/**
	 * Splits range at the first comma, resolves %...% bounds through the screen, and uses 00:00
	 * for a lower bound and 23:59 for an upper bound that has no colon; "08:30, 17:45" gives 8:30
	 * to 17:45. The hour wheel is limited once here, then the preset value goes through
	 * onTimeChanged so it is clamped before the user touches it.
	 */
	private void setRange(TimePicker time) { 
		String min=range.substring(0, range.indexOf(",")).trim();
		String max=range.substring(range.indexOf(",")+1).trim();
		if (min.startsWith("%") && min.endsWith("%")) {
			min=getScreen().replaceVars(min);
		}
		int minColon=min.indexOf(":");
		minHour=minColon<0?0:Utils.StrToInt(min.substring(0, minColon),0);
		minMinute=minColon<0?0:Utils.StrToInt(min.substring(minColon+1),0);
		
		if (max.startsWith("%") && max.endsWith("%")) {
			max=getScreen().replaceVars(max);
		}
		int maxColon=max.indexOf(":");
		maxHour=maxColon<0?23:Utils.StrToInt(max.substring(0, maxColon),23);
		maxMinute=maxColon<0?59:Utils.StrToInt(max.substring(maxColon+1),59);
		
		try {
			// The spinners are private fields of the TimePicker; a failed lookup is logged and the
			// picker keeps its own limits.
			NumberPicker mHourSpinner=getPicker(time, "mHourSpinner");
			setMinMaxSpinner(mHourSpinner, minHour, maxHour, 12);
			mMinuteSpinner=getPicker(time, "mMinuteSpinner");
		}
		catch (Exception ex) {
			DebugMessage.println(ex);
		}
		time.setOnTimeChangedListener(this); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onTimeChanged(time, time.getHour(), time.getMinute());
		}
		else {
            onTimeChanged(time, time.getCurrentHour(), time.getCurrentMinute());
		}
	} 

	/**
	 * Clamps the hour into minHour..maxHour, then the minute on a boundary hour, and narrows the
	 * minute wheel to match; with range 08:30-17:45, a choice of 07:10 becomes 08:30 with minutes
	 * 30..59, and 17:50 becomes 17:45 with minutes 0..45.
	 */
	public void onTimeChanged(TimePicker time, int hr, int min) { 
		int hour=hr;
		if (hour<minHour) hour=minHour;
		if (hour>maxHour) hour=maxHour;
		if (hour==minHour && min<minMinute)
			min=minMinute;
		if (hour==maxHour && min>maxMinute)
			min=maxMinute; 
		
		int minSpinMin=0;
		int minSpinMax=59;
		if (hour==minHour)
			minSpinMin=minMinute;
		if (hour==maxHour)
			minSpinMax=maxMinute;
				
		// With a threshold of 15, a window such as 30..59 (30 values) still wraps, but 40..45 (6
		// values) does not.
		setMinMaxSpinner(mMinuteSpinner, minSpinMin, minSpinMax, 15);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        time.setHour(hour);
	        time.setMinute(min);
		}
		else {
	        time.setCurrentHour(hour);
	        time.setCurrentMinute(min);
		}
		}
	
	/**
	 * Wrapping is turned on only when the range holds at least maxVisibleItems values; hours 8..17
	 * are 10 values, under 12, so that hour wheel does not wrap. Failures, including a null
	 * spinner, are only logged.
	 */
	private void setMinMaxSpinner(NumberPicker sp, int min, int max, int maxVisibleItems) {
		try {
			sp.setMinValue(min);
			sp.setMaxValue(max);
			sp.setWrapSelectorWheel((max-min+1)>=maxVisibleItems);
		}
		catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}
	
	
	// Reads a hidden NumberPicker field of the TimePicker by reflection
	private NumberPicker getPicker(TimePicker tp, String aNm) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Field fld=tp.getClass().getDeclaredField(aNm);
		fld.setAccessible(true);
		return (NumberPicker) fld.get(tp);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the finger lift opens the picker, and no second dialog is stacked over a visible
		// one; returning false leaves the event to the field's normal handling.
		if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pickerDialog!=null && pickerDialog.isShowing())
                return false;
            openPicker();
		}
		return false;
	}

}
