package ims.mobile.common;

import android.graphics.Typeface;

public class Font
{

	
	
	/**
	 * The <code>SIZE_SMALL</code> constant specifies the "small" font size.
	 */
	public final static int SIZE_SMALL = 8;

	/**
	 * The <code>SIZE_MEDIUM</code> constant specifies the "medium" font size.
	 */
	public final static int SIZE_MEDIUM = 0;

	/**
	 * The <code>SIZE_LARGE</code> constant specifies the "large" font size.
	 */
	public final static int SIZE_LARGE = 16;

	/**
	 * The plain style constant. This may be combined with the other style constants for mixed styles. Example for setting plain, not-bold, italic style:
	 * <code>Font f = new Font(...,STYLE_PLAIN | STYLE_ITALIC,...);</code>
	 */
	public final static int STYLE_PLAIN = 0;

	/**
	 * The bold style constant. This may be combined with the other style constants (except <code>PLAIN</code>) for mixed styles. Example for setting bold, italic
	 * style: <code>Font f = new Font(...,STYLE_BOLD | STYLE_ITALIC,...);</code>
	 */
	public final static int STYLE_BOLD = 1;

	/**
	 * The italicized style constant. This may be combined with the other style constants (except <code>PLAIN</code>) for mixed styles. Example for setting bold, italic
	 * style: <code>Font f = new Font(...,STYLE_BOLD | STYLE_ITALIC,...);</code>
	 */
	public final static int STYLE_ITALIC = 2;

	/**
	 * The underlined style constant. This may be combined with the other style constants (except <code>PLAIN</code>) for mixed styles. Example for setting bold,
	 * italic style: <code>Font f = new Font(...,STYLE_BOLD | STYLE_ITALIC,...);</code>
	 */
	public final static int STYLE_UNDERLINED = 4;

	/**
	 * The <code>FONT_STATIC_TEXT</code> constant is used to specify the Font returned should be appropriate for static text items and other non-editable uses (e.g. Labels,
	 * Lists).
	 */
	public final static int FONT_STATIC_TEXT = 0;

	/**
	 * The <code>FONT_INPUT_TEXT</code> constant is used to specify the Font returned should be appropriate for user editable text items.
	 */
	public final static int FONT_INPUT_TEXT = 0x00000001;

	/**
	 * The system font face constant (<code>0</code>).
	 */
	public final static int FACE_SYSTEM = 0;

	/**
	 * The monospace font face constant (<code>32</code>).
	 */
	public final static int FACE_MONOSPACE = 32;

	/**
	 * The proportional font face constant (<code>64</code>).
	 */
	public final static int FACE_PROPORTIONAL = 64;

	/** Font face, one of the FACE_ constants */
	private int face = Font.FACE_MONOSPACE;

	/** Font family name */
	private String fontName;

	/** Combination of the STYLE_ constants */
	private int style;

	/** Font size, one of the SIZE_ constants */
	private int size = Font.SIZE_MEDIUM;

	
	/** Size in points, e.g. 12pt (converted to pixels in getTextSize); -1 if not set */
	private int sizept = -1;
	
	
	/* constructors **************************************************************************************************/

	public Font(String fontName, int style, String aSize)
	{
		// This constructor leaves face at FACE_MONOSPACE and always sets sizept, so getTextSize
		// converts the point size and ignores the SIZE_ constants.
		this.fontName = fontName;
		this.style = style;

		setSize(aSize);
	}

	/**
	 * Leaves sizept at -1 and fontName null, so getTextSize uses the SIZE_ table and getTypeface
	 * picks the face.
	 */
	public Font(int face, int style, int size)
	{
		this.face    = face;
		this.style   = style;
		this.size    = size;
	}
	
	/* methods ********************************************************************************************************/
	
	public static Font getFont(int face, int style, int size)
	{
		return new Font(face, style, size);
	}

	public static Font getFont(String fontName, int style, String size)
	{
		return new Font(fontName, style, size);
	}

	public boolean isUnderline()
	{
		return (style & STYLE_UNDERLINED) != 0;
	}

	public boolean isBold()
	{
		return (style & STYLE_BOLD) != 0;
	}

	public boolean isItalic()
	{
		return (style & STYLE_ITALIC) != 0;
	}

	
	protected int getFace()
	{
		return face;
	}

	protected int getStyle()
	{
		return style;
	}
	
	protected int getSize()
	{
		return size;
	}
	
	/**
	 * Set font size
	 *
	 * @param aSize new size in points, optionally with a "pt" suffix
	 */
	private void setSize(String aSize)
	{
		if (Utils.isNotEmpty(aSize))
		{
			if (aSize.indexOf("pt") != -1)
			{
				aSize = aSize.substring(0, aSize.indexOf("pt"));
			}
			
			// A value like "10pt" becomes "10", which gives 10. 12 is passed to StrToInt as the
			// fallback.
			sizept = Utils.StrToInt(aSize.trim(), 12);
		}
		else
		{
			sizept = 12;
		}
	}

	
	public float getTextSize()
	{
		// Converts points to pixels at 96 per inch. For example, 12pt is 12/72*96 = 16.
		if(sizept != -1) return ((float)sizept/ 72f) * 96f;
		
		// Any size other than the three constants falls back to the medium value of 20.
		switch (getSize())
		{
			case Font.SIZE_SMALL:
				return 16f;
			case Font.SIZE_MEDIUM:
				return 20f;
			case Font.SIZE_LARGE:
				return 24f;
			default:
				return 20f;
		}	
	}
	
	public Typeface getTypeface()
	{
		// Only bold and italic are mapped. STYLE_UNDERLINED has no Typeface flag and is not
		// included.
		int style = 0;
		if (isBold()) style = Typeface.BOLD;
		if (isItalic()) style |= Typeface.ITALIC; 		

		Typeface tf;
		
		if (fontName != null)
		{
			// Names are matched case-insensitively to a generic family, and any other name gets
			// sans-serif.
			if (fontName.equalsIgnoreCase("Times New Roman") || fontName.equalsIgnoreCase("Georgia"))
			{
				tf = Typeface.create(Typeface.SERIF, style);
			}
			else if (fontName.equalsIgnoreCase("Courier New"))
			{
				tf = Typeface.create(Typeface.MONOSPACE, style);
			}
			else
			{
				tf = Typeface.create(Typeface.SANS_SERIF, style);
			}
		
			// The platform may not provide the requested style. The mismatch is only logged and
			// the typeface is still returned.
			if (style != tf.getStyle())
			{
				DebugMessage.println("Typeface style '" + style + "' not supported for font '" + fontName + "'", DebugMessage.WARNING);
			}

			return tf;
		}
		else
		{
			switch (getFace())
			{
				case Font.FACE_SYSTEM:
					return Typeface.create(Typeface.DEFAULT, style);
				case Font.FACE_MONOSPACE:
					return Typeface.create(Typeface.MONOSPACE, style);
				case Font.FACE_PROPORTIONAL:
					return Typeface.create(Typeface.SANS_SERIF, style);
				// An unknown face falls back to the default typeface.
				default:
					return Typeface.create(Typeface.DEFAULT, style);
			}
		}
	}
	
}
