/*
 * Shows a question that has exactly one answer as a button, and pressing it marks that answer as
 * chosen. The rdy flag is the selection: onClick, readAns and the set overloads raise it through
 * setSelected, and clear lowers it. checkCanGo and getAnswersSet read it. While isInit is true the
 * set overloads write the store directly instead of changing the control. Subclasses replace
 * createCmpForAns and setSelected to use other widgets with the same flag.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import ims.mobile.capi.R;
import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

/**
 *  Button implementation.
 * 
 *  
 */
public class ButtonQuest extends AbstractQuest implements View.OnClickListener {
  /**
   * Built in initGUI and released in close; subclasses cast it to whatever widget their
   * createCmpForAns returns.
   */
  protected Button button;
  protected boolean rdy = false;
  private Color buttonColor = null;

  public ButtonQuest(final ScreenForm sf, final MDQuestion q) {
    super(sf, q);
  }

  @Override
  public void initGUI() {
    DebugMessage.println("bt: ", DebugMessage.MESSAGE);
    super.initGUI();
    // Any other count, zero included, aborts building the control.
    if (getQuestion().getAnswersCount() != 1) {
      throw new IllegalStateException("Number of answers must be 1 for button");
    }
    button = createCmpForAns(getQuestion().getAnswer(0));
    addView(button);
  }

  protected Button createCmpForAns(final MDAnswer answer) {
    final Button btn = new AppCompatButton(getProjectActivity());
    btn.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(answer.getTxt(getProjectActivity().getProjectLocale()))));
    btn.setTextColor(getForegroundColor().getRGB());
    btn.setTypeface(getFont().getTypeface());
    btn.setTextSize(getFont().getTextSize());
    btn.getPaint().setUnderlineText(getFont().isUnderline());
    btn.setOnClickListener(this);
    btn.setBackgroundResource(R.drawable.newtoggle);
    // The tint is applied only if a colour was set before initGUI; otherwise the newtoggle
    // background keeps its own look.
    if (getButtonColor() != null) {
      ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(getButtonColor(false)));
    }
    return btn;
  }

  protected int getButtonColor(boolean isDarker) {
    // This needs a colour to be set, and the callers here check getButtonColor() for null first.
    return isDarker ? getButtonColor().darker() : getButtonColor().getRGB();
  }

  public Color getButtonColor() {
    return buttonColor;
  }

  public void setButtonColor(final Color color) {
    buttonColor = color;
  }

  @Override
  public void onClick(final View v) {
    if (!(v instanceof Button)) {
      return;
    }
    if (!isActive()) {
      getScreen().setActive(this);
    }
    // A plain button has no off state, so every press selects again.
    setSelected(true);
    setChanged();
    // The form moves to the next question only when onAfter returns true and isGoNext allows it.
    if (onAfter()) {
      if (isGoNext()) {
        next();
      }
    }
  }

  @Override
  public boolean checkCanGo() {
    if (isAnswerRequired()) {
      return rdy;
    }
    return true;
  }

  @Override
  public void setSelected(final boolean selected) {
    rdy = selected;
    setLatency(null, null);
  }

  @Override
  protected void readAns() {
    MDSetAnswer[] sa = getStore(getStoreKey());
    if (sa != null) {
      for (int i = 0; i < sa.length; i++) {
        // The first stored entry whose code belongs to this question selects the button; entries
        // with unknown codes are skipped.
        if (getQuestion().getAnswerForCode(sa[i].code) != null) {
          readLatency(null, null, sa[i].latency);
          setSelected(true);
          return;
        }
      }
    }
  }

  @Override
  public MDSetAnswer[] getAnswersSet(final MDSubQuest rfq) {
    if (!rdy) {
      return null;
    }

    final MDAnswer a = getQuestion().getAnswer(0);
    final MDSetAnswer sa = new MDSetAnswer();
    sa.code = a.getCode();
    // The response holds the code as text, so code 3 is stored as "3".
    sa.response = String.valueOf(a.getCode());
    sa.time = SystemClock.currentTimeMillis();
    sa.latency = getLatency(null, null);
    return new MDSetAnswer[]{sa};
  }

  @Override
  public void clear() {
    setSelected(false);
  }

  @Override
  protected void set(final MDSubQuest rfq, final MDAnswer answer) {
    super.set(rfq, answer);
    // While isInit is true only the store is written; otherwise the control selects itself, marks
    // the change, saves it and repaints.
    if (isInit()) {
      final MDSetAnswer sa = new MDSetAnswer();
      sa.code = answer.getCode();
      sa.response = String.valueOf(answer.getCode());
      sa.time = SystemClock.currentTimeMillis();
      sa.latency = getLatency(null, null);
      setStore(getStoreKey(), new MDSetAnswer[]{sa});
    } else {
      setSelected(true);
      setChanged();
      storeAns();
      repaint();
    }
  }

  @Override
  protected void set(final MDSubQuest rfq, final String str) {
    super.set(rfq, str);
    // Only an empty string does anything here, and it removes the answer.
    if (str.equals("")) {
      if (isInit()) {
        setStore(getStoreKey(), null);
      } else {
        setChanged();
        clear();
      }
    }
  }

  @Override
  public void close() {
    if (button != null) {
      button.setOnClickListener(null);
      button = null;
    }
  }
}
