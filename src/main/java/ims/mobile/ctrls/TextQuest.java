/*
 * Renders a text-entry question as an edit field, or as an autocomplete field fed by a DictAdapter
 * when a dictionary is set. The field is widened to fit maxLength wide characters, and a keyboard
 * icon at its right end hides the soft keyboard when tapped. Entered text is checked against the
 * func property, which may hold a regular expression written as "return /.../.test(value);". A
 * failed check shows a toast and may clear the field. Answers move between the field and the store
 * through getAnswersSet, readAns and set, each handling a single MDSetAnswer with a null code.
 * Leaving the question records latency and the changed state unless a Done or Next editor action
 * has already recorded them.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.DictAdapter;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.store.MDSetAnswer;

public class TextQuest extends AbstractQuest implements TextView.OnEditorActionListener, TextWatcher
{
	/**
	 * Used both by the length filter and by the width sizing in countTextWidth; it must be set
	 * before addField runs for the filter to use it.
	 */
	private int maxLength = 20;
	
	/**
	 * Null means a plain edit field; setDictionary stores null for empty values.
	 */
	private String dictionary = null;
	
	protected EditText text = null;
	
	protected DictAdapter dictAdapter;

	/**
	 * Validation script text; an empty value turns content checks off.
	 */
	private String func = "";
	
	/**
	 * Text that afterTextChanged falls back to when its check returns a message; otherwise it is
	 * updated on every edit.
	 */
	private CharSequence lastProperValue = "";
	
	/**
	 * Set by onEditorAction after it has already recorded latency and the change, so the next
	 * setInactive skips recording them again and resets the flag.
	 */
	boolean isEditorAction = false;

	private boolean isMultiLine = false;

	/**
	 * Passed to DictAdapter; setSearchBegin makes it true only for the exact value "yes".
	 */
	private boolean searchBegin = true;
	
	/**
	 * Cached scaled keyboard icon, stored only once the field has a non-zero height;
	 * dispatchTouchEvent uses its bounds to locate the icon.
	 */
	public Drawable keyDraw;
	
	public TextQuest(ScreenForm screen, MDQuestion question)
	{
		super(screen, question);
	}

	/**
	 * Super handles every name first; only these three are also kept here, and they must arrive
	 * before initGUI because addField reads the dictionary and searchBegin values.
	 */
	public void setProperty(String name, String value)
	{
		super.setProperty(name, value);
		if (name.equals("dictionary")) {
			setDictionary(value);
		} else if (name.equals("func")) {
			setFunc(value);
		} else if (name.equals("searchBegin")) {
			setSearchBegin(value);
		}
	}
	
	public void initGUI()
	{
		super.initGUI();
		setFocusableInTouchMode(false);	//Отключаем получение фокуса касанием для самого вопроса
		addField();
	}

	protected void addField()
	{
		this.text = new AppCompatEditText(getProjectActivity());
		// With a dictionary, an autocomplete view takes the field's place, and the dictionary text
		// has screen variables replaced before the adapter gets it.
		if (getDictionary() != null) {
			this.text = new AppCompatAutoCompleteTextView(getProjectActivity());
			String dict = getScreen().replaceVars(getDictionary());
			DebugMessage.println(String.format("dictionary=%s, searchBegin=%b",
			        getDictionary(),
                    isSearchBegin()
            ), DebugMessage.MESSAGE);
			dictAdapter = new DictAdapter(this, dict, isSearchBegin());
			((AutoCompleteTextView)this.text).setAdapter(dictAdapter);
		}
		this.text.setTextColor(getForegroundColor().getRGB());
		this.text.setTypeface(getFont().getTypeface());
		this.text.setTextSize(getFont().getTextSize());
		this.text.getPaint().setUnderlineText(getFont().isUnderline());
        // Text class, with the multi-line flag only when setMultiLine(true) was called before
        // initGUI.
        int inputType = InputType.TYPE_CLASS_TEXT;
		if (isMultiLine) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
        this.text.setInputType(inputType);
		// Caps typed or pasted text at maxLength characters; text set through setText passes the
		// same filter.
		this.text.setFilters(new InputFilter[] { 
			new InputFilter.LengthFilter(this.getMaxLength())
		});
		
		// The control itself handles editor actions and text changes, so close must detach it.
		this.text.setOnEditorActionListener(this);
		this.text.addTextChangedListener(this);

		// A hidden question gets its icon later, from setVisible(true).
		if(isVisible()){
			addKeybordImg2Text(text);
		}
		addView(this.text);
	}
	
	//Проверяем содержимое поля по отпусканию кнопки "Назад"
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		CharSequence message;
		    if(event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
		    	message = checkContent(this.text);
		    	if(message != null && message != ""){
		    		Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
		    	}
		    }
		    return super.dispatchKeyEventPreIme(event);
	}
	
	/**
	 * Super dispatch runs first so the field still receives the touch. The icon edge is the larger
	 * of the bounds' right and left; with right 500, right padding 10 and bound 40, a release at x
	 * > 450 with the keyboard showing hides it.
	 */
	public boolean dispatchTouchEvent(MotionEvent event){
		boolean retValue = super.dispatchTouchEvent(event);
		
		if(keyDraw != null){
			int drawableBound = keyDraw.getBounds().right > keyDraw.getBounds().left ? keyDraw.getBounds().right
					: keyDraw.getBounds().left;
			boolean onClickKeyboardImg = ((text.getRight() - text.getPaddingRight() - drawableBound) < event.getX());
			if(event.getAction() == MotionEvent.ACTION_UP && getProjectActivity().isKeyboardVisible() && onClickKeyboardImg){
				getProjectActivity().hideKeyboard(this.text);
			}
		}
		return retValue;
	}
	
	@Override
	public void setVisible(boolean visible) {
	    super.setVisible(visible);
	    if(visible && text != null){
	        addKeybordImg2Text(text);
        }
    }
	
	/**
	 * Overridable so subclasses can attach a different icon.
	 */
	protected int getIcon(){
		return R.drawable.keyboard;
	}
	
	/**
	 * Scales the icon so its height matches one text line: a line height of 44 and a bitmap height
	 * of 88 give a ratio of 0.5. Before the view is laid out, a new unscaled-cache drawable is
	 * built and returned on each call.
	 */
	private Drawable getKeyboardDrawable(TextView textView){
		
		if(keyDraw != null){ //Изображение клавиатуры уже инициализировано ранее
			return keyDraw;
		}
		
		//Далее идет инициализация и масштабирование (под текущий размер шрифта) иконки клавиатуры
		Bitmap kBitmap = BitmapFactory.decodeResource(getResources(), getIcon());
		
		float ratio = textView.getLineHeight() * 1.0f / kBitmap.getHeight();
		Matrix matrix = new Matrix();
	    matrix.preScale(ratio, ratio);
	    
	    Bitmap scaledBitmap = Bitmap.createBitmap(kBitmap, 0, 0, kBitmap.getWidth(), kBitmap.getHeight(), matrix, true);
		
		Drawable keyDraw22dp = new BitmapDrawable(getResources(), scaledBitmap);
		
		if(textView.getHeight() == 0){
			//TextView ещё не размещён - изображение не сохраняем
			return keyDraw22dp;
		}
		
		keyDraw = keyDraw22dp;
		
		return keyDraw;
	}
	
	/**
	 * Waits for the next global layout so line height and paddings are known. The listener removes
	 * itself after one run, so each call attaches the icon once.
	 */
	protected void addKeybordImg2Text(final TextView tv){
		//Присоединяем иконку клавиатуры к полю ввода после отрисовки всех элементов экрана (чтобы информация о внутреннем Layout'е была доступна)
		tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
		
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getKeyboardDrawable(tv), null);
				tv.setCompoundDrawablePadding(7);
				
				//Подстраиваем размер TextView под размер maxLength'а
				if(text != null){
					// Total paddings already include the icon and its 7-pixel gap, so the text
					// area keeps room for maxLength "W" characters plus 2 pixels.
					int width = countTextWidth() + tv.getTotalPaddingLeft() + tv.getTotalPaddingRight() + 2;
					tv.setMinimumWidth(width);
				}
		        tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
				
	}
	
	//Ширина строки из maxLength символов "W"
	protected int countTextWidth(){
		String str = "";
		while(str.length() < getMaxLength()){
			str += "W";
		}
		Rect bounds = new Rect(); 
		text.getPaint().getTextBounds(str, 0, str.length(), bounds);
		return bounds.width();
	}
	
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);
		onFocusChangeAction(v, hasFocus);
	}
	

	/**
	 * On losing focus, text that fails the check is cleared before the toast appears.
	 */
	protected void onFocusChangeAction(View v, boolean hasFocus) {
		CharSequence message;
		if(!hasFocus && v instanceof TextView){
			message = checkContent((TextView)v);
			if(message != null){
				((TextView)v).setText("");
				Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	
	protected String checkContent(TextView textView){
		// Surrounding whitespace is ignored for the check.
		return checkContent(textView.getText().toString().trim(), false);
	}
	
	/**
	 * Returns null, meaning acceptable, for empty content, any call from user input, an empty or
	 * null func, "return true;" in any case, an unrecognised func form (logged as a warning), or
	 * any exception (logged). Only the regex form can produce the localized failure message.
	 */
	protected String checkContent(String content, boolean fromUserInput) {
		CharSequence message;
		String regExp;
		try {
			regExp = getFunc();
			if(content.equals("")){
				return null;
			}
			if(fromUserInput || regExp == null || regExp.equals("")){
				return null;
			}
			
			regExp = regExp.trim();
			
			if(regExp.equalsIgnoreCase("return true;")){
				return null;
			}
			
			if(regExp.startsWith("return /") && regExp.endsWith("/.test(value);")){
				// Takes the text between "return /" and the first "/.test(value);"; for "return
				// /^\d+$/.test(value);" the pattern is ^\d+$.
				regExp = regExp.substring("return /".length(), regExp.indexOf("/.test(value);"));
				RE regExpPtrn = new RE(regExp);
				if(!regExpPtrn.match(content)){
					message = getProjectActivity().getString(R.string.quest_func);
					return message.toString();
				}
			}
			else{
				DebugMessage.println(String.format("Bad regExp format %s", getFunc()), DebugMessage.WARNING);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return null;
	}

	/**
	 * Only Done and Next are handled. A failing check, or onAfter returning false, consumes the
	 * action and stops there. Otherwise latency and the change are recorded, the flag is set for
	 * setInactive, and the method returns false so default handling still runs.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		CharSequence message;
		if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
			message = checkContent(v);
			if(message != null){
				Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
				return true;
			}
			setLatency(null, null);
			setChanged();
			if (!onAfter())
				return true;
			isEditorAction = true;
			if (isGoNext())
				next();
			else
				getProjectActivity().hideKeyboard(this.text);
		}
		return false;
	}
	
	public void afterTextChanged(Editable s) {
		CharSequence message;
		// Passing true as fromUserInput makes checkContent return null here.
		message = checkContent(s.toString(), true);
		if(message != null){
			Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
			// Replacing the editable fires afterTextChanged again with the restored value.
			s.replace(0, s.length(), lastProperValue);
		}
		else{
			lastProperValue = s.toString();
		}
	}

	@Override
	protected void setActive() 
	{
		super.setActive();
		activeAction();
	}
	
	/**
	 * Does nothing before addField or after close, when the field is null.
	 */
	protected void activeAction() {
		if(this.text == null){
			return;
		}
		this.text.requestFocus();
		getProjectActivity().showKeyboard(this.text);
	}	

	protected void setInactive() throws ScriptGoException, ScriptBreakException
	{
		// The check runs before recording, so text that fails it is cleared first and the empty
		// value is what gets marked changed.
		getProjectActivity().hideKeyboard(this.text);
		inactiveAction();
		if (!isEditorAction) {
			setLatency(null, null);
			setChanged();
		} else {
			isEditorAction = false;
		}
		super.setInactive();
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,	int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	
	protected void inactiveAction(){
		CharSequence message = this.checkContent(text);
		if(message != null){
			text.setText("");
			Toast.makeText(getProjectActivity(), message, Toast.LENGTH_LONG).show();
		}
	}
	
	public boolean checkCanGo()
	{
		DebugMessage.println("check:" + this.text.getText().toString());
		// Passes when no answer is required or the trimmed text is non-empty.
		return !this.isAnswerRequired() || !this.text.getText().toString().trim().equals("");
	}

	public int getMaxLength()
	{
		return maxLength;
	}
	
	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public String getDictionary()
	{
		return dictionary;
	}

	public void setDictionary(String dictionary)
	{
		if (Utils.isNotEmpty(dictionary))
			this.dictionary = dictionary;
		else
			this.dictionary = null;
	}
	
	public String getFunc(){
		return func;
	}
	
	public void setFunc(String value){
		this.func = value;
	}
	
	public void setMultiLine(boolean value){
		this.isMultiLine = value;
	}
	
	public void setSearchBegin(String value){
		// Any value other than exactly "yes" gives false; value must be non-null.
		this.searchBegin = value.equals("yes");
	}

	public boolean isSearchBegin()
	{
		return searchBegin;
	}
	
	public void clear()
	{
		this.text.setText("");
	}
	
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq)
	{
		// Blank or whitespace-only input yields no answer, but a stored response keeps its
		// surrounding spaces.
		if(this.text.getText().toString().trim().equals("")){
			return null;
		}
		MDSetAnswer set = new MDSetAnswer();
		set.code = null;
		set.response = this.text.getText().toString();
		set.time = SystemClock.currentTimeMillis();
		set.latency = getLatency(null, null);
		return new MDSetAnswer[] {set};
	}

	protected void readAns()
	{
		MDSetAnswer[] sets = getStore(getStoreKey());
		// Restores only when exactly one set is stored.
		if (sets != null && sets.length == 1) {
			readLatency(null, null, sets[0].latency);
			text.setText(sets[0].response);
		}
	}

	/**
	 * Before init, the store is written directly, and a null or empty response removes the entry.
	 * After init, the field text is set and stored through the normal change path, then repainted.
	 */
	protected void set(MDSubQuest sq, String response)
	{
		super.set(sq, response);
		if (isInit()) {
			if (response == null || response.equals("")) { 
				setStore(getStoreKey(), null);
			} else {
				MDSetAnswer set = new MDSetAnswer();
				set.code = null;
				set.response = response;
				set.time = SystemClock.currentTimeMillis();
				set.latency = getLatency(null, null);
				setStore(getStoreKey(), new MDSetAnswer[] { set });
			}
		} else {
			if (response == null)
				text.setText("");
			else
				text.setText(response);
			setChanged();
			storeAns();
			repaint();
		}
	}

	//освобождение ресурсов поля ввода
    public void close() {
        // After this, text is null, so only methods that check for a null field, such as
        // activeAction and setVisible, still apply.
        if(text != null){
			text.removeTextChangedListener(this);
			text.setOnClickListener(null);
			text = null;
        }
        dictionary = null;
        dictAdapter = null;
        func = null;
    }	
}
