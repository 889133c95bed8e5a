/*
 * Splits one text answer into several input boxes laid out in a row, following a format string
 * made of field characters and literal separators. parseFormat turns the format into runs of field
 * characters (FieldsInfo) and separator strings. addField then builds one filtered, length-limited
 * EditText per run, with TextViews for the separators between them, inside a horizontally
 * scrolling LinearLayout. multiAnsw joins the layout's children back into one string, and setText
 * splits a stored string across the boxes in the same child order. Each override falls back to the
 * TextQuest behaviour while fieldsInfo is empty, which holds before addField and whenever the
 * format has no field characters.
 */
package ims.mobile.ctrls;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class TextFormattedQuest extends TextQuest implements OnTouchListener
{
	//***************************************************
	private class FieldsInfo
	{
		/**
		 * One run of identical field characters: the character and how many times it repeats. The
		 * length becomes the box's LengthFilter maximum and scales its minimum width.
		 */
		public FieldsInfo(char format, int length)
		{
			this.format = format;
			this.length = length;
		}
		private char format;
		private int length;
	}
	/**
	 * Field characters: '*' anything, 'A' letter or digit, '#' digit, '?' letter. Any other
	 * character in the format is a literal separator.
	 */
	private static final char TYPE_ANYTHING = '*';
	private static final char TYPE_LETTER_DIGIT = 'A';
	private static final char TYPE_DIGIT = '#';
	private static final char TYPE_LETTER = '?';
	
	//---------------------------------------------------
	private class InputFilterLetter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			// An editable SpannableStringBuilder is trimmed in place, walking backwards so each
			// deletion leaves the indexes still to be checked unchanged, and the same object is
			// returned with its spans kept. Any other source gets a new string holding only the
			// letters, which replaces the source range.
			if (source instanceof SpannableStringBuilder) 
			{
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
				for (int i = end - 1; i >= start; i--) 
				{
					char currentChar = source.charAt(i);
					if (!Character.isLetter(currentChar)) 
					{
						sourceAsSpannableBuilder.delete(i, i+1);
					}
				}
				return source;
			}else
			{
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = start; i < end; i++) 
				{
					char currentChar = source.charAt(i);
					if (Character.isLetter(currentChar)) 
					{
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
		}
	}
	//---------------------------------------------------
	private class InputFilterLetterOrDigit implements InputFilter
	{
		/**
		 * Works the same way as InputFilterLetter, but keeps digits as well as letters.
		 */
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) 
		{
			if (source instanceof SpannableStringBuilder) 
			{
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
				for (int i = end - 1; i >= start; i--) 
				{
					char currentChar = source.charAt(i);
					if (!Character.isLetterOrDigit(currentChar)) 
					{
						sourceAsSpannableBuilder.delete(i, i+1);
					}
				}
				return source;
			}else
			{
				StringBuilder filteredStringBuilder = new StringBuilder();
				for (int i = start; i < end; i++) 
				{
					char currentChar = source.charAt(i);
					if (Character.isLetterOrDigit(currentChar)) 
					{
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
		}
	}
	//***************************************************
	private String format;
	/**
	 * One box per FieldsInfo, at the same index; null until addField builds them.
	 */
	private EditText []texts;
	private LinearLayout layout;
	private FieldsInfo fieldsInfo[];
	/**
	 * True while setText fills the boxes, so onTextChanged does not auto-advance or submit on
	 * programmatic input.
	 */
	private boolean isSettingAnswer;
	/**
	 * Separator strings in format order, one per maximal run of non-field characters.
	 */
	private ArrayList<String> separatorList;
	//---------------------------------------------------
	public TextFormattedQuest(ScreenForm parent, MDQuestion model)
	{
		super(parent, model);
		this.format = "";
		this.texts = null;
		this.fieldsInfo = new FieldsInfo[0];
		this.isSettingAnswer = false;
		this.separatorList = new ArrayList<String>();
	}
	//---------------------------------------------------
	public void setProperty(String name, String svalue)
	{
		super.setProperty(name, svalue);
		// Only the format is stored here; it is parsed later, in addField.
		if (name.equals("format"))
		{
			setFormat(svalue);
		}
	}
	//---------------------------------------------------
	private void setFormat(String svalue)
	{
		this.format = svalue;
	}
	//---------------------------------------------------
	private boolean parseFormat()
	{
		// Example: for "AAA-##", fields become [('A',3),('#',2)] and separators ["-"]. Adjacent
		// runs of different field characters, as in "AA##", give two fields with no separator
		// between them.
		separatorList.clear();
		ArrayList<FieldsInfo> fieldsInfoList = new ArrayList<FieldsInfo>();
		int fieldLen = 0;
		String separator = "";
		for (int i=0; i < this.format.length();i++)
		{
			char currentChar = this.format.charAt(i);
			if (!isFieldChar(currentChar)){
				separator = separator + currentChar;
			}
			// The last character is not handled here, because it has no next character to compare
			// against; the block below closes its run.
			if (isFieldChar(currentChar) && (i+1 < this.format.length()) )
			{
				if (separator != ""){
					separatorList.add(separator);
					separator = "";
				}
				fieldLen++;
				if (this.format.charAt(i+1)!=currentChar)	//consecutive equal chars form one field, e.g. "AAAAA-AA"
				{
					fieldsInfoList.add(new FieldsInfo(currentChar, fieldLen));
					fieldLen = 0;
				}
			}
			// At the end of the format, close the open field run or flush the pending separator.
			if (i == this.format.length()-1){
				if (isFieldChar(currentChar))  {
					fieldLen++;
					fieldsInfoList.add(new FieldsInfo(currentChar, fieldLen));
				}
				if (separator != ""){
					separatorList.add(separator);
				}
			}
		}
		
		
		this.fieldsInfo = fieldsInfoList.toArray(new FieldsInfo[0]);
		// A format with no field characters, such as "--", yields zero fields. Returning false
		// makes addField build the plain text field, and every override then delegates to
		// TextQuest.
		if (this.fieldsInfo.length==0) 
		{
			DebugMessage.println("Incorrect question format: " + this.format + ". Turning back to TextQuest.", DebugMessage.WARNING);
			Toast.makeText(this.getProjectActivity(), getProjectActivity().getString(R.string.quest_textFormatted_badFormat, this.format), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	//---------------------------------------------------
	protected void addField()
	{
		if (!parseFormat()) 
		{
			super.addField();
			return;
		}
		this.texts = new EditText[fieldsInfo.length];
		
		for (int i = 0; i < fieldsInfo.length; i++) 
		{
			EditText text = new AppCompatEditText(this.getProjectActivity());
			ArrayList<InputFilter> filters = new ArrayList<InputFilter>(); 
			// The length cap is what onTextChanged uses to detect that a box is full.
			filters.add(new InputFilter.LengthFilter(fieldsInfo[i].length));
			switch (fieldsInfo[i].format) 
			{
				case TYPE_DIGIT:
				{
					// Digit fields restrict input through the numeric keyboard type rather than a
					// filter, while 'A' and '?' use the custom filters above.
					text.setInputType(InputType.TYPE_CLASS_NUMBER);
					break;
				}
				case TYPE_LETTER_DIGIT:
				{
					filters.add(new InputFilterLetterOrDigit());
					break;
				}
				case TYPE_LETTER:
				{
					filters.add(new InputFilterLetter());
					break;
				}
				case TYPE_ANYTHING:
				{

					text.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				}
				default:
					break;
			}
			
			text.setFilters(filters.toArray(new InputFilter[0]));
			text.setTextColor(getForegroundColor().getRGB());
			text.setTypeface(getFont().getTypeface());
			text.setTextSize(getFont().getTextSize());
			text.getPaint().setUnderlineText(getFont().isUnderline());
			
			// Example: a run of 3 with text size 20 gives 3*20*0.85+30 = 81.
			int minWidth = (int)(fieldsInfo[i].length * getFont().getTextSize() * 0.85 + 30);
			
			// Every listener points back to this object, so the overrides below receive events
			// from all the boxes.
			text.setOnEditorActionListener(this);
			text.addTextChangedListener(this);
			text.setOnFocusChangeListener(this);
			text.setMinWidth(minWidth);
			text.setOnTouchListener(this);
			
			texts[i] = text;
			
		}
		
		layout = new LinearLayout(this.getProjectActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		// Walks the format again, skipping a whole separator or field run per step, with j
		// indexing separators and k indexing boxes. This relies on parseFormat having produced the
		// same runs in the same order. For "AAA-##": box 0 moves i to 3, separator 0 moves it to
		// 4, and box 1 moves it to 6.
		for (int i=0,j=0,k=0;i < format.length();)
		{
			char currentChar = this.format.charAt(i);
			if (!isFieldChar(currentChar)){
				TextView tv = new AppCompatTextView(this.getProjectActivity());
				tv.setTextColor(getForegroundColor().getRGB());
				tv.setTypeface(getFont().getTypeface());
				tv.setTextSize(getFont().getTextSize());
				tv.getPaint().setUnderlineText(getFont().isUnderline());
				tv.setText(String.valueOf(separatorList.get(j)));
				i = i + separatorList.get(j).length();
				j++;
				layout.addView(tv);
			}
			if (isFieldChar(currentChar))
			{
				layout.addView(texts[k]);
				i = i + fieldsInfo[k].length;
				k++;
			}

		}
		
		// Wide formats scroll sideways instead of being squeezed.
		HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this.getProjectActivity());
		horizontalScrollView.addView(layout);
		addView(horizontalScrollView);
	}
	//---------------------------------------------------
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		// On release of the back key, the joined answer is validated only when every box holds
		// text. The check loop stops at the first empty box.
		if (fieldsInfo.length > 0 && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			String err = "";
			Boolean filled = true;
			for (int i=0;i<texts.length && filled == true;i++)
			{
				if (texts[i].getText().length() == 0 ){
					filled = false;
				}
			}
			if (filled){
				err =  checkContent(multiAnsw(), false);
			}
			if (err != null && err != "")
			{
				Toast.makeText(this.getProjectActivity(),err, Toast.LENGTH_SHORT).show();
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
	//---------------------------------------------------
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);
		// Every focus move between boxes records latency and marks the question changed.
		setLatency(null, null);
		setChanged();
	}
	//---------------------------------------------------
	protected void onFocusChangeAction(View v, boolean hasFocus)
	{
		// With fields present, focus moves between boxes skip the parent's focus action. The null
		// check also covers the state after close.
		if (fieldsInfo!=null && fieldsInfo.length == 0) super.onFocusChangeAction(v, hasFocus);
	}
	//---------------------------------------------------
	public boolean onEditorAction(TextView v, int actionID, KeyEvent event) 
	{
		if (fieldsInfo.length == 0) return super.onEditorAction(v, actionID, event);
		
		// Done or Next on any box but the last moves focus to the box on the right and consumes
		// the action. On the last box, the joined answer is validated and the question completes.
		// Any other action returns false.
		if (actionID == EditorInfo.IME_ACTION_DONE || actionID == EditorInfo.IME_ACTION_NEXT){
			if (!v.equals(texts[texts.length - 1]))
			{
				((EditText) focusSearch(v, View.FOCUS_RIGHT)).requestFocus();
				return true;
			}
		} else {
			return false;
		}
		String err =  checkContent(multiAnsw(), false);
		if (err != null) {
			Toast.makeText(this.getProjectActivity(),err, Toast.LENGTH_SHORT).show();
			return true;
		}
		else {
			setLatency(null, null);
			this.setChanged();
			// If onAfter refuses, stop here with the action consumed.
			if (!onAfter()) return true;
			if (isGoNext())
				next();
			else {
				getProjectActivity().hideKeyboard((EditText)v);
			}
		}
		return false;
	}
	//---------------------------------------------------
	protected String checkContent(TextView v)
	{
		if (fieldsInfo.length == 0) return super.checkContent(v);
		else return checkContent(multiAnsw(), false);
	}
	//---------------------------------------------------
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		if (fieldsInfo.length == 0)  super.onTextChanged(s, start, before, count);
		else
		{
			// Ignore changes made while setText fills the boxes.
			if (isSettingAnswer) return;
			
			// The boxes are direct children of the layout, so its focused child is the box being
			// typed in.
			TextView currentTV = (TextView) layout.getFocusedChild();
			int focusView = -1;
			
			for(int i=0; i<texts.length; i++)
			{
				if( currentTV == texts[i]) 
				{
					focusView = i;
					break;
				}
			}
			// A box that reaches its run length hands off: the last box validates and completes
			// the question, and any other box moves focus to the right.
			if (currentTV != null && focusView != -1 && currentTV.getText().length() == fieldsInfo[focusView].length)
			{
				if( currentTV.equals(texts[texts.length - 1])) //last field
				{
					String err =  checkContent(multiAnsw(), false);
					if (err != null) {
						Toast.makeText(this.getProjectActivity(),err, Toast.LENGTH_SHORT).show();
					} else {
						setLatency(null, null);
						this.setChanged();
						if (!onAfter()) return;
						if (isGoNext())
							next();
						else {
							getProjectActivity().hideKeyboard((EditText) currentTV);
						}
					}
				}
				else	//other fields
				{
					((EditText)focusSearch(currentTV, View.FOCUS_RIGHT)).requestFocus();
				}
			}
		}
	}
	//---------------------------------------------------
	protected void addKeybordImg2Text(TextView text) 
	{
	}
	//---------------------------------------------------
	public void afterTextChanged(Editable s) 
	{
		if (fieldsInfo.length == 0) super.afterTextChanged(s);
	}
	//---------------------------------------------------
	protected void activeAction()
	{
		if (fieldsInfo.length == 0) super.activeAction();
		else
		{
			// Activation puts focus on the first box and opens the keyboard there.
			this.texts[0].requestFocus();
			this.getProjectActivity().showKeyboard(this.texts[0]);
		}
	}
	//---------------------------------------------------
	protected void inactiveAction()
	{
		if (fieldsInfo.length == 0) super.inactiveAction();
		else
		{
			// On leaving the question, a blank box only shows a warning. A full set that fails
			// validation clears every box before the error is shown.
			boolean emptyField = false;
			for (int i=0; i<texts.length; i++)
			{
				String text = texts[i].getText().toString().trim();
				if( text.equals("") ) 
				{
					emptyField = true;
					break;
				}
			}
			if (emptyField)
			{
				Toast.makeText(this.getProjectActivity(), R.string.ctrl_text_notFilled, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String err =  checkContent(multiAnsw(), false);
				if (err != null) 
				{
					for(EditText text:texts)text.setText("");
					Toast.makeText(this.getProjectActivity(), err, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	//---------------------------------------------------
	public boolean checkCanGo()
	{
		if (fieldsInfo.length == 0) return super.checkCanGo();
		else
		{
			// A required answer needs non-blank text in every box; whitespace-only counts as
			// blank.
			if (!isAnswerRequired()) 
			{
				return true;
			}
			else
			{
				for (int i=0; i<texts.length; i++)
				{
					String text = texts[i].getText().toString().trim();
					if( text.equals("") ) 
					{
						return false;
					}
				}
				return true;
			}
		}
	}
	//---------------------------------------------------
	public void clear()
	{
		if (fieldsInfo.length == 0) super.clear();
		else
		{
			for (int i=0; i<texts.length; i++)
			{
				texts[i].setText("");
			}
		}
	}
	//---------------------------------------------------
	public MDSetAnswer[] getAnswersSet(MDSubQuest dependentQuestion)
	{
		if (fieldsInfo.length == 0) return super.getAnswersSet(null);
		else
		{
			// Returns null while any box is blank. Otherwise it returns one answer with no code,
			// whose response is the joined string including separators.
			for (int i=0; i<texts.length; i++)
			{
				String text = texts[i].getText().toString().trim();
				if( text.equals("") ) 
				{
					return null;
				}
			}
			MDSetAnswer ans = new MDSetAnswer();
			ans.code = null;
			ans.response = multiAnsw();
			ans.time = SystemClock.currentTimeMillis();
			ans.latency = getLatency(null, null);
			return new MDSetAnswer[]{ans};
		}
	}
	//---------------------------------------------------
	protected void readAns()
	{
		if (fieldsInfo.length == 0) super.readAns();
		else
		{
			MDSetAnswer []tmp = getStore(getStoreKey());
			// Only a single stored answer is applied; anything else leaves the boxes as they are.
			if (tmp == null || tmp.length != 1) return;
			readLatency(null, null, tmp[0].latency);
			setText(tmp[0].response);
			setChanged();
			storeAns();
			repaint();
		}
	}
	//---------------------------------------------------
	private void setText(String svalue)
	{
		isSettingAnswer = true;
		try 
		{
			// Splits the string by walking the layout children in order. A box ends at the string
			// end if it is the last child, after its run length if another box follows it, and
			// otherwise at the next separator; a separator child skips past its next occurrence.
			// Example with "AAA-##" and "AB1-42": box 0 ends at index 3 and gets "AB1", the
			// separator moves start to 4, and box 1 gets "42".
			int startposition=0;
			int multiControlIdentifier = 0;
			
			int sepIdentifier = 0;
			
			for (int i=0;i<layout.getChildCount();i++){
				if (layout.getChildAt(i) instanceof EditText) {
					int endposition;
					if (i+1 >= layout.getChildCount()) {
						endposition = svalue.length();
					} else if (layout.getChildAt(i+1) instanceof EditText) {
						// Math.min keeps a short string from pushing the end past its length.
						endposition = Math.min(svalue.length(), startposition + fieldsInfo[multiControlIdentifier].length);
					} else {
						endposition = svalue.indexOf(separatorList.get(sepIdentifier), startposition);
						// If the separator is missing, the catch below logs the error and shows a
						// toast. Boxes already filled keep their text.
						if (endposition == -1) {throw new IllegalArgumentException("Data doesn't meet format '" + format + "'");} //catch bad format
					}
					texts[multiControlIdentifier].setText(svalue.substring(startposition, endposition));
					startposition = endposition;
					multiControlIdentifier++;
				} else {
					String sep = separatorList.get(sepIdentifier);
					int separatorIndex = (svalue.indexOf(sep, startposition));
					if (separatorIndex == -1) {throw new IllegalArgumentException("Data doesn't meet format '" + format + "'");} //catch bad format
					startposition = separatorIndex + sep.length();
					sepIdentifier++;
				}
			}
		}	
		catch (Exception ex) 
		{
			DebugMessage.println(ex);
			Toast.makeText(this.getProjectActivity(), this.getProjectActivity().getString(R.string.quest_hotmap_ansError, svalue), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			isSettingAnswer = false;
		}
	}
	//---------------------------------------------------
	protected void set(MDSubQuest quest, String svalue)
	{
		if (fieldsInfo.length == 0) super.set(quest, svalue);
		else
		{
			// Before initialization, the value is written straight to the store, and null or empty
			// clears it. After initialization, it goes into the boxes and is stored from them.
			if (this.isInit())
			{
				if (svalue == null || svalue.equals(""))
				{
					setStore(getStoreKey(), null);
				} 
				else 
				{
					MDSetAnswer ans = new MDSetAnswer();
					ans.code = null;
					ans.response = svalue;
					ans.time = SystemClock.currentTimeMillis();
					ans.latency = getLatency(null, null);
					setStore(getStoreKey(), new MDSetAnswer[]{ans});
				}
			}
			else
			{
				if (svalue == null)
				{
					for(EditText et:texts)
					{
						et.setText("");
					}
				}else 
				{
					setText(svalue);
				}
				setChanged();
				storeAns();
				repaint();
			}
		}
	}
	//---------------------------------------------------
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Giving the touched box focus lets onTextChanged find it through the layout. Returning
		// false leaves normal touch handling to the EditText.
		v.requestFocus();
		return(false);
	}
	//---------------------------------------------------
	private String multiAnsw(){  //gets all content of all edittexts
		String outputString = "";
		// Separators are added between boxes in layout order, so "AB1" and "42" join to "AB1-42",
		// and two empty boxes give just "-".
		int multiControlIdentifier = 0;
		
	    for (int i=0;i<layout.getChildCount();i++)
	   {
	      if (layout.getChildAt(i) instanceof EditText ) outputString = outputString + ((EditText)layout.getChildAt(i)).getText();
	      else {
			outputString = outputString + separatorList.get(multiControlIdentifier);
			multiControlIdentifier++;
		  }
	   }
		return outputString;
	}
	//---------------------------------------------------
	public void close() 
	{
		super.close();
		this.format = null;
		this.fieldsInfo = null;
		this.layout = null;
		// Detaching the listeners stops the boxes from calling back into this object.
		if (texts != null) 
		{
			for (EditText text : texts) {
				if (text != null) 
				{
					text.removeTextChangedListener(this);
					text.setOnTouchListener(null);
					text.setOnClickListener(null);
				}
			}
			this.texts = null;
		}
		
		if (separatorList !=null ) {
			separatorList.clear();
			separatorList = null;
			}
	}
	//---------------------------------------------------
	private boolean isFieldChar(char c) 
	{
		// Any character not listed here is treated as part of a separator.
		return c == TYPE_LETTER_DIGIT || c == TYPE_DIGIT ||  c == TYPE_ANYTHING ||  c == TYPE_LETTER;
	}
	
}
