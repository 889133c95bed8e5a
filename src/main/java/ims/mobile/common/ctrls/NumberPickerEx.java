package ims.mobile.common.ctrls;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * Extended number picker for setting the step of the values.
 * 
 * Changed to support negative range using getters and setters.
 * 
 * Also added method getValueEx to return proper values with the step.
 * It is up to the user to decide which to use, getValue or getValueEx in order to manipulate values based on step.
 */
public class NumberPickerEx extends NumberPicker {
	
	/**
	 * A negative minimum is stored as raw minimum 0 plus this offset. For example, setMinValue(-5)
	 * gives raw min 0, zeroIndex 5, and getMinValue -5.
	 */
	private int zeroIndex; // Index for actual, logic zero, value. 
	
	private int step; // Value step
	
	public NumberPickerEx(Context context) {
		super(context);
		
		zeroIndex = 0;
		step = 1;
	}

	/**
	 * Sets the step of the values, mapping between the index and the value.
	 */
	public void setStep(int step) {
		
		// The raw maximum is rescaled from the current raw range. For example, raw 0..10 with step
		// 2 becomes raw 0..5.
		this.step = step;
		
		// Init values to recalculate the new step
		super.setMaxValue(super.getMinValue() + (super.getMaxValue() - super.getMinValue()) / step);
		initDisplayedValues();
	}
	
	/**
	 * Sets the actual value of the picker. 
	 * Notice due to the step value the index will be translated to column:
	 * index = column / step
	 * @param value Vaule to be set base on the step.
	 */
	@Override
	public void setValue(int value) {
		// The value is converted to a raw index. With min -10 and step 5, value 5 maps to raw 3.
		// Integer division snaps off-step values, so 7 also maps to raw 3 and shows 5.
		super.setValue(super.getMinValue() + (value - getMinValue()) / step);
	}
	
	/**
	 * Gets actual, raw value of the picker
	 * NOTE: For actual value based on step use getValueEx.
	 */
	@Override
	@Deprecated
	public int getValue() {
		return super.getValue();
	}

	/**
	 * Gets the actual column corresponding to the index of the value.
	 * 
	 * @return Column of the picker depending on the step value.
	 */
	public int getValueEx() {
		return getDisplayedValue(super.getValue());
	}

	private int getDisplayedValue(int rawvalue) {
		// This is the inverse of setValue. Raw 3 with min -10 and step 5 gives 5.
		return getMinValue() + (rawvalue - super.getMinValue()) * step;
	}
	
	@Override
	public int getMinValue() {
		return super.getMinValue() - zeroIndex;
	}

	@Override
	public void setMinValue(int minValue) {
		// Displayed values are cleared before the range changes, so the picker never holds labels
		// sized for the old range.
		if (minValue < 0) {
			setDisplayedValues(null);
			if (zeroIndex > 0) {
				// If the value is second call
				// Resize maxValue to the new minValue
				super.setMaxValue((getMaxValue() - minValue) / step);
			}
			zeroIndex = -minValue;
			super.setMinValue(0);
			
			initDisplayedValues();
		}
		else {
			zeroIndex = 0;
			super.setMinValue(minValue);
		}
	}
	
	@Override
	public int getMaxValue() {
		return getDisplayedValue(super.getMaxValue());
	}

	@Override
	public void setMaxValue(int maxValue) {
		// A maximum below the current logical minimum pulls the minimum down to it. With zeroIndex
		// 5 and max -8, zeroIndex becomes 8 and the minimum becomes -8.
		if (zeroIndex + maxValue < 0) {
			zeroIndex = -maxValue;
		}
		
		setDisplayedValues(null);
		
		// Set max value knowing the raw step
		super.setMaxValue(super.getMinValue() + (maxValue - getMinValue()) / step);

		initDisplayedValues();
	}
	
	private void initDisplayedValues() {
		// Labels are only needed when there is an offset or a step. For -10..10 with step 5, the
		// array holds 5 labels: -10, -5, 0, 5 and 10.
		if ((zeroIndex != 0 || step != 1) && getMaxValue() - getMinValue() >= 0) {
			String[] displayedValues = new String[(getMaxValue() - getMinValue()) / step + 1];
			
			for (int i = 0; i < displayedValues.length; i++) {
				displayedValues[i] = String.valueOf(getMinValue() + step * i);
			}
			
			setDisplayedValues(displayedValues);
			
			EditText view = getEditText();
			if (view != null) {
				// The signed flag lets the user type a minus sign for negative values.
				view.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);		
			}
			
		}
	}
	
	private EditText getEditText() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof EditText) {
				return ((EditText)getChildAt(i));
			}
		}
				
		return null;
	}
	
	@Override
	public void setOnValueChangedListener(OnValueChangeListener listener) {
		
		// Listeners receive stepped values instead of raw indexes. Passing null clears the
		// listener.
		super.setOnValueChangedListener(listener != null ? new OnValueChangeListenerWrap(listener) : null);
	}
	
	private class OnValueChangeListenerWrap implements OnValueChangeListener {
		
		private OnValueChangeListener listener;
		
		public OnValueChangeListenerWrap(OnValueChangeListener listener) {
			
			this.listener = listener;
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			
			listener.onValueChange(picker, getDisplayedValue(oldVal), getDisplayedValue(newVal));
			
		}
	}
	
}
