/*
 * A serializable string that may hold several translations in the tagged form handled by
 * LangTextParser. The text field always holds the serialized form. The transient tl map is a
 * parsed working copy that getText() folds back into text.
 */
package ims.mobile.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MLString implements Serializable {
	private static final long serialVersionUID = 346845065858903638L;
	private transient HashMap<String, String> tl;
	private String text = "";

	public MLString() {

	}

	public MLString(String text) {
		if (text == null)
			throw new NullPointerException("txt cannot be null");
		this.text = text;
	}

	public MLString(MLString sp) {
		this.text = sp.getText();
	}

	public String getText(Locale loc) {
		// Plain text with no locale is returned directly. Otherwise the text is parsed once and
		// cached in tl, and untagged text then resolves through the default-language entry.
		if (loc == null && !text.startsWith("<LC.")) {
			return text;
		} else {
			if (tl == null) {
				tl = LangTextParser.xmlToHashMap(text);
			}
			return LangTextParser.getTextForLocale(tl, loc);
		}
	}

	
	public void setText(String text, Locale loc) {
		if (text == null)
			throw new NullPointerException("text cannot be null");
		// A null locale replaces the whole value. On untagged text, a locale starts a fresh
		// single-entry map and discards the old plain text. On tagged text, the translation is put
		// into tl only. A value equal to the first language's text is skipped: for
		// "<LC.en>Hi</LC.en>", setText("Hi", German) leaves the string unchanged.
		if (loc == null) {
			this.text = text;
			tl = null;
		} else if (!this.text.startsWith("<LC.")) {
			tl = new LinkedHashMap<String, String>();
			tl.put(loc.toString(), text);
			this.text = LangTextParser.hashMapToXml(tl);
		} else {
			if (tl == null)
				tl = LangTextParser.xmlToHashMap(this.text);
			Locale l = LangTextParser.getDefault(tl);
			if (l != null) {
				String s = tl.get(l.toString());
				if (s != null && s.equals(text))
					return;
			}
			tl.put(loc.toString(), text);
		}
	}

	public String getText() {
		// Edits made through setText(text, loc) reach the text field only here.
		if (tl != null)
			text = LangTextParser.hashMapToXml(tl);
		return text;
	}

	public void setText(String text) {
		if (text == null)
			throw new NullPointerException("text cannot be null");
		tl = null;
		this.text = text;
	}

	@Override
	public String toString() {
		return getText(LangTextParser.DEFAULT_LANG);
	}

}
