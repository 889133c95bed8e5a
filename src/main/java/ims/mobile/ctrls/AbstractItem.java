/*
 * Serves as an abstract base for form controls: a vertical LinearLayout that belongs to a
 * ScreenForm and takes its activity from it. Text properties from setProperty adjust its layout
 * params and padding; margin and padding strings go through textToTable. Colours and the font are
 * only stored here, except the background, which initGUI applies once, and the border, which
 * onDraw paints. Focus and navigation are delegated to the owning screen.
 */
package ims.mobile.ctrls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Font;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractItem extends LinearLayout {
	private boolean visible = true;
	private Color bgColor;
	private Color fontColor;
	private Color parityColor;
	private Color borderColor;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private boolean init = true;
	private boolean inline = true;
	private Paint borderPaint = new Paint(); 
	
	private ScreenForm screen;
	
	public AbstractItem(ScreenForm sf){
		super(sf.getProjectActivity());
		this.screen = sf; 
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		setLayoutParams(lay);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		// LinearLayout skips onDraw by default; without this the border lines in onDraw would
		// never be painted.
		setWillNotDraw(false);
		setPadding(2, 2, 2, 2);
	}
	
	public abstract void close(); 
	
	public void repaint(){
		
	}
	
	/** 
	 * Ustawia wartosc danej wlasciwosci obiektu
	 * @param name             nawa wlasciwosci
	 * @param value            wartosc wlasciwosci
	 */
	public void setProperty(String name, String value) {	
		// Property names match case-insensitively, values mostly case-sensitively; unknown names
		// are ignored silently.
		if (name.equalsIgnoreCase("inline")) {
			// Only "0" or "false" turn inline off. Any other value, including "1" and "true",
			// turns it on.
			inline = !(value.equals("0") || value.equals("false"));
		}
		else if (name.equalsIgnoreCase("style.width")) {
		  LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams)this.getLayoutParams();
		  // Besides "100%", the numeric text of the constant is accepted, so a value equal to
		  // String.valueOf(FILL_PARENT) also fills.
		  if (value.equals("100%") || value.equalsIgnoreCase(String.valueOf(LayoutParams.FILL_PARENT)))
				lay.width = LayoutParams.FILL_PARENT;
      else if (value.equals("") || value.equalsIgnoreCase(String.valueOf(LayoutParams.WRAP_CONTENT)))
        lay.width = LayoutParams.WRAP_CONTENT;
      else if (value.endsWith("%")) {
        try{
          value = value.substring(0,value.length() -1 );
          
          // A percentage becomes a layout weight with zero width, so the parent splits free space
          // by weight: "50%" gives weight 0.5.
          lay.weight = Float.valueOf(value)/100;
          lay.width = 0;
        }catch(NumberFormatException e) {
          // By this point value has lost its "%", so the warning shows the text without it.
          DebugMessage.println("Wrong width property value '"+value+"'", DebugMessage.WARNING);
        }
      }
      else 
        DebugMessage.println("Wrong width property value '"+value+"'", DebugMessage.WARNING);
		}
		else if (name.equalsIgnoreCase("style.height")) {
      LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams)this.getLayoutParams();
      if (value.equals("100%") || value.equalsIgnoreCase(String.valueOf(LayoutParams.FILL_PARENT)))
        lay.height = LayoutParams.FILL_PARENT;
      else if (value.equals("") || value.equalsIgnoreCase(String.valueOf(LayoutParams.WRAP_CONTENT)))
        lay.height = LayoutParams.WRAP_CONTENT;
      else {
        // TODO: Parsowac %
        DebugMessage.println("Wrong height property value '"+value+"'", DebugMessage.WARNING);
      }
    }
		else if (name.equalsIgnoreCase("style.margin")) {
		  // A null table means the text did not parse, and the margins stay as they were.
		  Integer[] table = textToTable(value);
      if (table != null) {
        LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams)this.getLayoutParams();
        lay.setMargins(Utils.getPixels(getProjectActivity(), table[0].intValue()), 
            Utils.getPixels(getProjectActivity(), table[1].intValue()), 
            Utils.getPixels(getProjectActivity(), table[2].intValue()), 
            Utils.getPixels(getProjectActivity(), table[3].intValue()));
      }
    }
    else if (name.equalsIgnoreCase("style.padding")) {
      Integer[] table = textToTable(value);
      if (table != null) 
        this.setPadding(Utils.getPixels(getProjectActivity(), table[0].intValue()), 
            Utils.getPixels(getProjectActivity(), table[1].intValue()), 
            Utils.getPixels(getProjectActivity(), table[2].intValue()), 
            Utils.getPixels(getProjectActivity(), table[3].intValue()));
		}
	}

	
  
  
  /**
   * Turns a four-value string into the order left, top, right, bottom expected by setMargins and
   * setPadding; returns null on any other count or on a parse error.
   */
  private Integer[] textToTable(String value) {
    try {
      // Input order is top, right, bottom, left. For "1px 2px 3px 4px" the result is [4, 1, 2, 3].
      RE exp = new RE("^(\\d+)px (\\d+)px (\\d+)px (\\d+)px$");
      if (exp.match(value)) return new Integer[] {Integer.valueOf(exp.getParen(4)),
          Integer.valueOf(exp.getParen(1)),
          Integer.valueOf(exp.getParen(2)),
          Integer.valueOf(exp.getParen(3))};
      else {
        if (value.startsWith("["))
          value = value.substring(1);
        if (value.endsWith("]"))
          value = value.substring(0, value.length()-1);
        // Tokens are not trimmed, so "[1, 2, 3, 4]" with spaces makes Integer.valueOf throw and
        // the method returns null.
        StringTokenizer tokenizer = new StringTokenizer(value,",");
        Vector vect = new Vector();
        while (tokenizer.hasMoreTokens()) {
          Integer i = Integer.valueOf(tokenizer.nextToken());
          vect.add(i);
        }
        if (vect.size() != 4) return null;
        // Moving the fourth value to the front applies the same rotation as the regex branch:
        // [1,2,3,4] becomes [4,1,2,3].
        vect.add(0, vect.remove(3));
        return (Integer[])vect.toArray(new Integer[0]);
      }
    } catch (Exception e) {
      DebugMessage.println(e);
    }
    return null;
  }

  public boolean isInline() {
		return inline;
	}
	
	public void initGUI() throws OtherException, ExcludeException {
		// Marks the item as built; isInit reports true until this runs. The background is set only
		// here, so a colour set later is not applied by setBgColor.
		init = false;
		if (getBgColor() != null)
			 setBackgroundColor(getBgColor().getRGB());		
	}
	
	public boolean isInit() {
		return init;
	}
	
  public ProjectActivity getProjectActivity() {
    return screen.getProjectActivity();
  }
	
	public ScreenForm getScreen() {
		return screen;
	}
	
	public boolean isActive() {
		// Compares by identity with the screen's active item.
		return getScreen().getActive() == this; 
	}	
	
	protected void setInactive() throws ScriptGoException, ScriptBreakException{
		getScreen().setActive(null);
	}
	
	protected void setActive() {
	}
	
	protected void nextItem() {
	      // Navigation runs on a new thread so the caller returns at once; two quick calls may
	      // reach the screen in either order.
	      new Thread(new Runnable() {
	         public void run() {
	            getScreen().next();
	         }
	      }).start();

	}
	
	protected void prevItem() {
	      new Thread(new Runnable() {
	         public void run() {
	            getScreen().prev();
	         }
	      }).start();

	}
	
  public boolean isVisible() {
    return visible;
  }

	/**
	 * Hiding uses GONE, so a hidden item also gives up its space in the layout.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (visible) 
		  super.setVisibility(View.VISIBLE);
		else 
		  super.setVisibility(View.GONE);
	}
	
	public Font getFont() {
		return font;
	}
	
	public void setFont(Font font) {
		this.font = font;
	}
	
	public Color getBgColor() {
		return bgColor;
	}
	
	public void setBgColor(Color color) {
		bgColor = color;
	}	
	
  public Color getBorderColor() {
    return borderColor;
  }
  
	public void setBorderColor(Color color) {
	  borderColor = color;
	  // A null colour clears the paint, which turns the border off in onDraw.
	  if (color != null) {
      borderPaint = new Paint();
      borderPaint.setColor(borderColor.getRGB());
    }
    else 
      borderPaint = null;
  }
	
	public Color getFontColor() {
		return fontColor;
	}
	
	/**
	 * A fresh Color object is returned on each call when no font colour is set.
	 */
	public Color getForegroundColor() {
	  // default: opaque black
	  if (getFontColor() == null) 
	    return new Color(0xFF000000);
	  return getFontColor();
	}
	
	public void setFontColor(Color color) {
		fontColor = color;
	}
	
	public Color getParityColor() {
		return parityColor;
	}
	
	public void setParityColor(Color color) {
		parityColor = color;
	}
	
	/**
	 * The border is drawn after the default drawing, so it sits on top of the background.
	 */
	protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  if (borderPaint != null) {
	    // Coordinates stop at size minus one so every edge stays inside the view: for a width of
	    // 100 the lines run from x 0 to 99.
	    canvas.drawLine(0, 0, getWidth()-1, 0, borderPaint);
	    canvas.drawLine(0, 0, 0, getHeight()-1, borderPaint);
	    canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, borderPaint);
	    canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1, borderPaint);
	  }
	}
}
