/*
 * Lets a question be answered by scanning a barcode. A tap activates the control and, if a camera
 * is found, opens BarcodeActivity with REQUEST_BARCODE through the project activity. The result
 * comes back in onActivityResult, which stores the BARCODE_RESULT extra in answer, shows it and
 * signals the change. The answer field is the only state that checkCanGo, getAnswersSet and
 * readAns read, and initGUI must run before results or stored answers arrive because both write to
 * tv.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.barcode.BarcodeActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

/**
 * Barcode control implementation.
 *
 */
public class BarcodeQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener {
  private TextView tv;
  /**
   * Null means nothing has been scanned yet; a required question then cannot go on and produces no
   * answer record.
   */
  private String answer = null;

  public BarcodeQuest(final ScreenForm sf, final MDQuestion q) {
    super(sf, q);
  }

  @Override
  public void onClick(final View v) {
    if (!isActive()) {
      getScreen().setActive(this);
    }
    startBarcodeScan();
  }

  @Override
  public void initGUI() {
    super.initGUI();

    final Drawable bcImg = ContextCompat.getDrawable(getProjectActivity(), R.drawable.barcode);
    tv = new AppCompatTextView(getProjectActivity());
    // The third argument is the right-hand slot, so the barcode image sits at the end of the text.
    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, bcImg, null);
    addView(tv);
    // Clicks are taken by the whole control, not just the text view.
    setOnClickListener(this);
  }

  @Override
  public boolean checkCanGo() {
    return !isAnswerRequired() || (answer != null);
  }

  @Override
  public void clear() {
    answer = null;
    // tv is null before initGUI and after close, and clearing must still work then.
    if (tv != null) {
      tv.setText(null);
    }
    setChanged();
  }

  private void startBarcodeScan() {
    try {
      final ProjectActivity c = getProjectActivity();

      // Without a camera the user gets a short message and no activity is started.
      if (!Info.isCameraAvailable(c)) {
        Toast.makeText(c, c.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
        return;
      }

      Intent barcodeIntent = new Intent(getProjectActivity(), BarcodeActivity.class);
      c.startQuestIntent(this, barcodeIntent, ProjectActivity.REQUEST_BARCODE);
    } catch (Throwable e) {
      DebugMessage.println(e);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes, a non-OK result or a missing extras bundle leave the answer as it was.
    if (requestCode == ProjectActivity.REQUEST_BARCODE) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null && data.getExtras() != null) {
          answer = data.getStringExtra("BARCODE_RESULT");
          tv.setText(answer);
          setLatency(null, null);
          setChanged();
          onAfter();
        }
      }
    }
  }

  /**
   * Gets answers.
   */
  @Override
  public MDSetAnswer[] getAnswersSet(final MDSubQuest rfq) {
    if (answer == null) {
      return null;
    }

    final MDSetAnswer sa = new MDSetAnswer();
    // A scanned value has no answer code, so only the response carries the text.
    sa.code = null;
    sa.response = answer;
    sa.time = SystemClock.currentTimeMillis();
    sa.latency = getLatency(null, null);

    return new MDSetAnswer[]{sa};
  }

  @Override
  protected void readAns() {
    MDSetAnswer[] setAns = getStore(getStoreKey());
    // Only a stored set with exactly one entry is restored, which is the shape getAnswersSet
    // produces.
    if ((setAns != null) && (setAns.length == 1)) {
      readLatency(null, null, setAns[0].latency);
      answer = setAns[0].response;
      tv.setText(answer);
    }
  }

  @Override
  public void close() {
    answer = null;
    setOnClickListener(null);
    tv = null;
  }
}
