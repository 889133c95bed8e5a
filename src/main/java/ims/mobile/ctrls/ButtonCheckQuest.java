/*
 * Shows the single answer of a question as a check box, and reuses ButtonQuest for selection,
 * storage and answer records. A click copies the box's checked state into the selection, and
 * setSelected keeps the box in step when the selection is set from code.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatCheckBox;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;

/**
 *  Check box implementation.
 * 
 *  
 */
public class ButtonCheckQuest extends ButtonQuest implements View.OnClickListener {

  public ButtonCheckQuest(final ScreenForm sf, final MDQuestion q) {
    super(sf, q);
  }

  @Override
  protected Button createCmpForAns(final MDAnswer answer) {
    final CheckBox btn = new AppCompatCheckBox(getProjectActivity());
    btn.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(answer.getTxt(getProjectActivity().getProjectLocale()))));
    btn.setTextColor(getForegroundColor().getRGB());
    btn.setTypeface(getFont().getTypeface());
    btn.setTextSize(getFont().getTextSize());
    btn.getPaint().setUnderlineText(getFont().isUnderline());
    btn.setOnClickListener(this);
    return btn;
  }

  @Override
  public void setSelected(final boolean selected) {
    super.setSelected(selected);
    ((CheckBox)button).setChecked(selected);
  }

  @Override
  public void onClick(final View v) {
    if (v instanceof CheckBox) {
      if (!isActive()) {
        getScreen().setActive(this);
      }
      // The box has already toggled itself when the click arrives, so its new state is copied and
      // a second click deselects.
      setSelected(((CheckBox)v).isChecked());
      DebugMessage.println("bt " + isSelected(), DebugMessage.MESSAGE);
      setChanged();
      if (onAfter()) {
        if (isGoNext()) {
          next();
        }
      }
    }
  }
}
