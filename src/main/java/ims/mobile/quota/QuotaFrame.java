/*
 * Builds a quota report view. A spinner lists the quotas the activity says to show; picking one
 * clears the table and fills it with a title row, a header row, one row per cell that fits the
 * stored answers, and a totals row. Spinner positions and quota2Show are filled together, so a
 * position indexes that list directly. Answers come from the activity's storage, questions come
 * through getQuest, and target and completed counts come from the cells.
 */
package ims.mobile.quota;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.store.AnswersStorage;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class QuotaFrame extends LinearLayout {

  /**
   * Light grey background used for the title, header and totals rows and for each cell's text
   * column.
   */
  private int backColor;
  private ProjectActivity pa;
  /**
   * Holds the rows of the selected quota; it is emptied and refilled on each spinner selection.
   */
  private TableLayout table;
  /**
   * Quotas that passed isShowQuota, in the same order as the spinner entries.
   */
  private ArrayList<MDQuota> quota2Show = new ArrayList<>();

  
  public QuotaFrame(ProjectActivity pa, boolean isSub) {
    super(pa);
    this.pa = pa;
    
    backColor = ContextCompat.getColor(pa, R.color.light_grey);
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);

    // A frame embedded in another screen gets no toolbar and leaves the activity's action bar
    // untouched.
    if (!isSub) {
      LayoutInflater inflater = LayoutInflater.from(pa);
      Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.toolbar, this, false);
      toolbar.setSubtitle(R.string.menu_target_quota);
      pa.setSupportActionBar(toolbar);
      addView(toolbar);
    }
    
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getProjectActivity(), android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(R.layout.combo_item);
    
    // With no quota to show, the spinner is empty, nothing is selected and the table stays blank.
    for (MDQuota q4s : pa.getQuotas()) {
      if (q4s.isShowQuota(pa)) {
        quota2Show.add(q4s);
        // Spinner labels are the titles passed through Utils.cut with a limit of 60.
        adapter.add(Utils.cut(q4s.getTitle(), 60));
      }
    }
    
    AppCompatSpinner qList = new AppCompatSpinner(getProjectActivity());
    qList.setAdapter(adapter);
    // Android also reports the initial selection through this listener, so the first quota is
    // drawn without a tap. The table is assigned further down in the constructor, which finishes
    // before any callback runs.
    qList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        // Clearing first stops the previous quota's rows from piling up under the new ones.
        table.removeAllViews();
        addQuota(qList.getSelectedItemPosition());
      }
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    spinnerLayout.setMargins(10, 0, 10, 0);
    qList.setLayoutParams(spinnerLayout);
    qList.setPadding(0, 10, 0, 10);
    addView(qList);

    ScrollView sv = new ScrollView(pa);
    LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT);
    layoutP.setMargins(10, 0, 10, 0);
    sv.setLayoutParams(layoutP);
    sv.setHorizontalScrollBarEnabled(false);
    sv.setVerticalScrollBarEnabled(true);
    sv.setFillViewport(true);
    addView(sv);

    table = new TableLayout(getProjectActivity());
    table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    table.setStretchAllColumns(true); // fill the screen horizontaly
    table.setShrinkAllColumns(true); // wordwrap instead fo larger screen

    sv.addView(table);
  }

  private void addQuota(int n) {
    MDQuota q4s = quota2Show.get(n);
    DebugMessage.println("pa=" + pa.getClass().getName() + ", quota=" + q4s.getTitle(), DebugMessage.MESSAGE);
    addTitleRow(q4s.getTitle());
    addRowB(getContext().getString(R.string.quota_answers), 
        getContext().getString(R.string.quota_filter),
        getContext().getString(R.string.quota_target),
        getContext().getString(R.string.quota_completed));
    // This block only logs each quota question's stored answers as code: response; any failure is
    // logged and the table is still built.
    try {
      AnswersStorage prev = pa.getStorage();
      for (int k = 0; k < q4s.getQuestIds().length; k++) {
        String qi = q4s.getQuestIds()[k];
        MDSetAnswer[] got = prev.get(qi);
        ArrayList<String> vals = new ArrayList<>();
        for (MDSetAnswer g: got) vals.add(g.code + ": " + g.response);  
        DebugMessage.println("ans for " + qi + " " + vals, DebugMessage.MESSAGE);
      }
    }
    catch (Exception e) {
      DebugMessage.println(e);
    }
    
    int trg = 0;
    int compl = 0;
    
    // Only cells that fit the stored answers are counted in the totals. In a filter quota, cells
    // with target 0 are hidden but still add their completed count to the totals.
    for (int i = 0; i < q4s.getCellsCount(); i++) {
      MDQuotaCell qc = q4s.getCells()[i];
      if (checkAnswered(q4s, qc)) {
        if (!q4s.isFilterQuota(pa) || qc.getTarget() != 0) {
          addRow(qc.getText(pa.getProjectLocale()), qc);
        }
        trg += qc.getTarget();
        compl += qc.getCompleted();
      }
    }
    // The totals row reuses the header layout; its percent comes from the summed target and summed
    // completed.
    addRowB(getContext().getString(R.string.quota_count), "-", String.valueOf(trg)
        , String.valueOf(compl) + percent(trg, compl));
  }

  /**
   * Quota question i is paired with the cell's answer id at index i. A question with no stored
   * answer is skipped, so it never excludes the cell. For each other question, at least one stored
   * code must map through the question to that answer id, and every such question must agree. If
   * anything throws, the error is logged and true is returned, so the cell is shown.
   */
  private boolean checkAnswered(MDQuota q4s, MDQuotaCell qc) {
    try {
      AnswersStorage prev = pa.getStorage();
      boolean res = true;
      for (int i = 0; i < q4s.getQuestIds().length; i++) {
        String qi = q4s.getQuestIds()[i];
        String ai = qc.getAnswerIds()[i];
        MDSetAnswer[] prevAns = prev.get(qi);
        if (prevAns == null || prevAns.length == 0) continue;
        MDQuestion question = pa.getQuest(qi);
        
        boolean ansNow = false;
        // Inside this loop pa names the stored answer, shadowing the activity field.
        for (MDSetAnswer pa : prevAns) {
          MDAnswer a = question.getAnswerForCode(pa.code);
          if (a != null && a.getAnswerId().equals(ai)) {
            ansNow = true;
            break;
          }
        }
        res = res & ansNow;
      }
      return res;
    } catch (Exception e) {
      DebugMessage.println(e);
      return true;
    }
  }

  /**
   * Builds a cell row of four columns: the cell text spanning 6, yes or no for isBlock, target,
   * and completed with percent spanning 2. These line up under the header from addRowB. When
   * progress is above zero, every column is bold.
   */
  public void addRow(String title, MDQuotaCell qc) {
    String trg = String.valueOf(qc.getTarget());
    String compl = String.valueOf(qc.getCompleted()) + percent(qc.getTarget(), qc.getCompleted());
    String block =  qc.isBlock() ? 
        getResources().getString(R.string.main_yes):
        getResources().getString(R.string.main_no);
    TableRow v = new TableRow(getContext());
    LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(tParam);

    TextView tv1 = new AppCompatTextView(getContext());
    tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv1.setText(title);
    tv1.setBackgroundColor(backColor);

    TableRow.LayoutParams layoutP = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    layoutP.setMargins(0, 0, 1, 2);
    layoutP.span = 6;
    tv1.setPadding(5, 5, 5, 5);
    tv1.setLayoutParams(layoutP);

    if (qc.getProgress() > 0) tv1.setTypeface(null, Typeface.BOLD);
    else tv1.setTypeface(null, Typeface.NORMAL);
    
    v.addView(tv1);

    TextView tvb = new AppCompatTextView(getContext());
    tvb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tvb.setText(block);
    tvb.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutBl = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutBl.setMargins(0, 0, 1, 2);
    tvb.setLayoutParams(layoutBl);

    if (qc.getProgress() > 0) tvb.setTypeface(null, Typeface.BOLD);
    else tvb.setTypeface(null, Typeface.NORMAL);
    
    v.addView(tvb);

    TextView tv2 = new AppCompatTextView(getContext());
    tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv2.setText(String.valueOf(trg));
    tv2.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutP2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP2.setMargins(0, 0, 1, 2);
    tv2.setLayoutParams(layoutP2);

    if (qc.getProgress() > 0) tv2.setTypeface(null, Typeface.BOLD);
    else tv2.setTypeface(null, Typeface.NORMAL);
    
    v.addView(tv2);
    
    TextView tv3 = new AppCompatTextView(getContext());
    tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv3.setText(String.valueOf(compl));
    tv3.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutP3 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP3.setMargins(0, 0, 1, 2);
    layoutP3.span = 2;
    tv3.setLayoutParams(layoutP3);

    if (qc.getProgress() > 0) tv3.setTypeface(null, Typeface.BOLD);
    else tv3.setTypeface(null, Typeface.NORMAL);
    
    v.addView(tv3);
    
    table.addView(v);
  }

  /**
   * Gives the integer percent of target reached, truncated: target 30 and completed 10 give "
   * (33%)". A zero target gives an empty string, which also avoids dividing by zero.
   */
  private String percent(int trg, int compl) {
    return trg == 0 ? "" : " (" + String.valueOf(compl * 100 / trg) + "%)";
  }

  /**
   * Builds a header or totals row with the same spans as addRow (6, 1, 1, 2), all on the grey
   * background. The second column holds the filter label or a dash.
   */
  public void addRowB(String title, String filter, String trg, String completed) {
    TableRow v = new TableRow(getContext());
    LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(tParam);

    TextView tv1 = new AppCompatTextView(getContext());
    tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv1.setText(title);

    TableRow.LayoutParams layoutP = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    layoutP.setMargins(0, 0, 1, 2);
    layoutP.span = 6;
    tv1.setPadding(5, 5, 5, 5);
    tv1.setBackgroundColor(backColor);
    tv1.setLayoutParams(layoutP);

    v.addView(tv1);

    TextView tv2 = new AppCompatTextView(getContext());
    tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv2.setText(filter);
    tv2.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutP2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP2.setMargins(0, 0, 1, 2);
    tv2.setBackgroundColor(backColor);
    tv2.setLayoutParams(layoutP2);
    v.addView(tv2);

    TextView tv3 = new AppCompatTextView(getContext());
    tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv3.setText(String.valueOf(trg));
    tv3.setBackgroundColor(backColor);

    tv3.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutP3 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP3.setMargins(0, 0, 1, 2);
    tv3.setLayoutParams(layoutP3);

    v.addView(tv3);

    TextView tv4 = new AppCompatTextView(getContext());
    tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv4.setBackgroundColor(backColor);
    
    tv4.setText(completed);
    tv4.setGravity(Gravity.CENTER);

    TableRow.LayoutParams layoutP4 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP4.setMargins(0, 0, 1, 2);
    layoutP4.span = 2;
    tv4.setLayoutParams(layoutP4);

    v.addView(tv4);

    table.addView(v);
  }

  private void addTitleRow(String title) {
    TableRow v = new TableRow(getContext());
    LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(tParam);

    TextView tv1 = new AppCompatTextView(getContext());
    tv1.setGravity(Gravity.CENTER_HORIZONTAL);
    tv1.setPadding(5, 5, 5, 5);
    tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    tv1.setText(title);
    tv1.setTypeface(Typeface.create(tv1.getTypeface(), Typeface.BOLD));
    tv1.setBackgroundColor(backColor);
    
    TableRow.LayoutParams layoutP = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
        TableRow.LayoutParams.FILL_PARENT);
    layoutP.setMargins(0, 2, 1, 4);
    // A span of 10 equals the 6 + 1 + 1 + 2 columns of the other rows, so the title covers the
    // full width.
    layoutP.span = 10;
    v.addView(tv1, layoutP);

    table.addView(v);
  }

  public ProjectActivity getProjectActivity() {
    return pa;
  }
}
