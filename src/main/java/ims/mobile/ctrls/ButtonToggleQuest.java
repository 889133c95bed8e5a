/*
 * Shows the single answer as an on/off toggle on top of ButtonQuest. With no button colour, a
 * platform ToggleButton holds the on state. With a colour, a plain button is used and the state
 * shows as a tint: the normal colour when off and its darker shade when on. isChecked tracks the
 * state so that each click can flip it.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import ims.mobile.capi.R;
import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;

/**
 *  Toggle button implementation.
 * 
 *  
 */
public class ButtonToggleQuest extends ButtonQuest implements View.OnClickListener {
  private boolean isChecked;

  public ButtonToggleQuest(final ScreenForm sf, final MDQuestion q) {
    super(sf, q);
  }

  @Override
  protected Button createCmpForAns(final MDAnswer answer) {
    final Button btn;
    Spanned txt = Html.fromHtml(getProjectActivity(), getScreen().replaceVars(answer.getTxt(getProjectActivity().getProjectLocale())));
    if (getButtonColor() == null) {
      final ToggleButton toggle = new ToggleButton(getProjectActivity());
      // The same text is used for on and off, so the label does not change with the state.
      toggle.setTextOff(txt);
      toggle.setTextOn(txt);
      btn = toggle;
    } else {
      btn = new AppCompatButton(getProjectActivity());
      ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(getButtonColor(false)));
    }
    btn.setText(txt);
    btn.setTextColor(getForegroundColor().getRGB());
    btn.setTypeface(getFont().getTypeface());
    btn.setTextSize(getFont().getTextSize());
    btn.getPaint().setUnderlineText(getFont().isUnderline());
    btn.setOnClickListener(this);
    btn.setBackgroundResource(R.drawable.newtoggle);
    return btn;
  }

  @Override
  public void setSelected(final boolean selected) {
    super.setSelected(selected);
    this.isChecked = selected;
    // This branch must match createCmpForAns: the ToggleButton cast holds only when no colour is
    // set.
    if (getButtonColor() == null) {
      ((ToggleButton)button).setChecked(selected);
    } else {
      ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(getButtonColor(selected)));
    }
  }

  @Override
  public void onClick(final View v) {
    if (!(v instanceof Button)) {
      return;
    }
    if (!isActive()) {
      getScreen().setActive(this);
    }
    // Each click inverts the current state, so a second press deselects the answer.
    setSelected(!isChecked);
    setChanged();
    if (onAfter()) {
      if (isGoNext()) {
        next();
      }
    }
  }
}
