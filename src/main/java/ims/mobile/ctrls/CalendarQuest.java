/*
 * A date question built on TimeQuest: the picker is a DatePicker dialog, and the chosen date is
 * written into the inherited text field. setProperty collects dateFormat, separator and range, and
 * initGUI then builds the formatter and turns range into minDate and maxDate. Properties must
 * therefore arrive before initGUI. A range end may be a literal date, a number of days from now, a
 * %variable% or '*' for no limit. Confirming the dialog formats the date into the text and records
 * latency and the change, and onAfter decides whether to move on.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 *  Calendar implementation.
 * 
 *  
 */
public class CalendarQuest extends TimeQuest {
  private SimpleDateFormat sdf;
  /**
   * initGUI converts Y and D to lower case, so this default becomes the yyyy and dd pattern
   * letters of SimpleDateFormat.
   */
  private String dateFormat = "YYYY MM DD";
  private String separator = " ";
  /**
   * Two ends split at the first comma; for example "0,30" means from now to thirty days ahead, and
   * "*,0" means any date up to now.
   */
  private String range = null;
  private Long minDate = null;
  private Long maxDate = null;

  public CalendarQuest(final ScreenForm sf, final MDQuestion q) {
    super(sf, q);
  }

  @Override
  public void initGUI() {
    super.initGUI();
    // For example, "YYYY MM DD" with separator "/" becomes "yyyy/MM/dd", and "MMM" becomes "LLLL",
    // the stand-alone full month name.
    String sf = dateFormat.replace(" ", separator).replace('Y', 'y').replace('D', 'd').replace("MMM", "LLLL");
    sdf = new SimpleDateFormat(sf, getProjectActivity().getProjectLocale());
    setRange();
  }

  @Override
  public void setProperty(final String name, final String value) {
    super.setProperty(name, value);
    if (name.equals("dateFormat")) {
      setDateFormat(value);
    } else if (name.equals("separator")) {
      separator = value;
    } else if (name.equals("range")) {
      range = value;
    }
  }

  private void setRange() {
    if (range != null && !range.trim().equals("")) {
      try {
        // Without a comma indexOf gives -1 and substring throws; the catch below then leaves both
        // limits unset.
        String dmin = range.substring(0, range.indexOf(",")).trim();
        String dmax = range.substring(range.indexOf(",") + 1).trim();
        minDate = getDate(dmin);
        maxDate = getDate(dmax);
        if (minDate != null && maxDate != null) {
          // A reversed or zero-length range keeps minDate but drops maxDate after warning the
          // user.
          if (minDate >= maxDate) {
            getProjectActivity().showToastInUiThread("minDate '" + sdf.format(new Date(minDate)) + "' >= maxDate '" + sdf.format(new Date(maxDate)) + "'", Toast.LENGTH_LONG);
            maxDate = null;
          }
        }
      } catch (final Exception e) {
        DebugMessage.println(e);
      }
    }
  }

  private Long getDate(final String dateStr) {
    String ds = dateStr;
    // Only a value wrapped in % on both sides goes through variable replacement.
    if (ds.startsWith("%") && ds.endsWith("%")) {
      ds = getScreen().replaceVars(ds);
    }
    if (ds.equals("*")) {
      return null;
    } else if (ds.equals("0")) {
      return SystemClock.currentTimeMillis();
    } else if (Utils.StrToIntObj(ds) != null) {
      int dayAfter = Utils.StrToInt(ds);
      return SystemClock.currentTimeMillis() + ((long)dayAfter) * 1000 * 24 * 60 * 60;
    }
    return parseDate(ds);
  }

  private Long parseDate(final String s) {
    try {
      String str = s;
      int day;
      int year;
      int month;
      String monthStr;
      // Year-first form: four digits, then a space, dot, slash or hyphen, then anything, and a
      // one- or two-digit day at the end. Group 1 keeps the separator used for splitting.
      RE re = new RE("^\\d{4}([ ./-]).*[ ./-]\\d{1,2}$", RE.MATCH_CASEINDEPENDENT);
      // Day-first form with the year at the end, split the same way.
      RE re2 = new RE("^\\d{1,2}([ ./-]).*[ ./-]\\d{4}$", RE.MATCH_CASEINDEPENDENT);
      // The formatter's own calendar is reused, so its locale and time zone apply and its fields
      // are overwritten.
      Calendar calendar = sdf.getCalendar();
      if (re.match(str)) {
        ArrayList<String> list = Utils.extractValues(s, re.getParen(1));
        year = Utils.StrToInt(list.get(0));
        monthStr = list.get(1);
        day = Utils.StrToInt(list.get(2));
      } else if (re2.match(str)) {
        ArrayList<String> list = Utils.extractValues(s, re2.getParen(1));
        year = Utils.StrToInt(list.get(2));
        monthStr = list.get(1);
        day = Utils.StrToInt(list.get(0));
      } else {
        throw new IllegalArgumentException("Date format not recognized:" + s);
      }

      month = Utils.StrToInt(monthStr);
      // a non-numeric month is parsed as a month name
      if (month == -1) {
        calendar.setTime(new SimpleDateFormat("MMMM", getProjectActivity().getProjectLocale()).parse(monthStr));
        month = calendar.get(Calendar.MONTH);
      } else {
        // Calendar months count from zero, so a numeric month of 1 becomes 0.
        month = month - 1;
      }

      DebugMessage.println("y:" + year + " m:" + (month + 1) + " d:" + day);
      // Only the year, month and day are set, so the time of day stays whatever the calendar last
      // held.
      calendar.set(year, month, day);
      return calendar.getTimeInMillis();
    } catch (final Throwable e) {
      // The user sees the error, and the null result leaves that end of the range open.
      getProjectActivity().showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
      DebugMessage.println(e);
    }
    return null;
  }

  private void setDateFormat(final String fmt) {
    if (fmt != null && !fmt.equals("")) {
      dateFormat = fmt;
    }
  }

  @Override
  protected int getIcon() {
    return R.drawable.calendar;
  }

  @Override
  protected void openPicker() {
    LinearLayout lv = new LinearLayout(getProjectActivity());
    lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    lv.setGravity(Gravity.CENTER);
    final DatePicker date = new DatePicker(getProjectActivity());
    // An existing answer is parsed with the same formatter to preset the picker; if parsing fails,
    // the picker keeps its default date.
    if (text.getText().length() > 0) {
      try {
        String s = text.getText().toString();

        Calendar calendar = sdf.getCalendar();
        calendar.setTime(sdf.parse(s));
        date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      } catch (final Exception e) {
        DebugMessage.println(e);
      }
    }
    setPickerRange(date);
    lv.addView(date);

    pickerDialog = new AlertDialog.Builder(getProjectActivity()).setTitle(R.string.ctrl_date_date).setView(lv).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        try {
          Calendar calendar = sdf.getCalendar();

          // DatePicker months are zero-based like Calendar, so they pass through unchanged.
          calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
          DebugMessage.println(sdf.format(calendar.getTime()) + " Y:" + date.getYear() + " M:" + date.getMonth() + " D:" + date.getDayOfMonth());
          text.setText(sdf.format(calendar.getTime()));
        } catch (final Exception e) {
          DebugMessage.println(e);
        }
        // Latency and change are recorded even if formatting threw and the text was not updated.
        setLatency(null, null);
        setChanged();
        if (onAfter()) {
          if (isGoNext()) {
            next();
          }
        }
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        // Cancelling leaves the text, latency and change state untouched.
        dialog.cancel();
      }
    }).show();
  }

  /**
   * Only non-null ends are applied, and any exception from the platform picker is just logged.
   */
  private void setPickerRange(DatePicker date) {
    try {
      if (minDate != null) {
        date.setMinDate(minDate);
      }
      if (maxDate != null) {
        date.setMaxDate(maxDate);
      }
    } catch (final Throwable e) {
      DebugMessage.println(e);
    }
  }

}
