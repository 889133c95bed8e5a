/*
 * Builds a vertical panel meant for an AlertDialog: a hint text above a scrollable table with one
 * row per folder item of the activity, showing id, a done/empty status icon and title. Clicking a
 * row selects it, and clicking the selected row again runs goToBlock. goToBlock closes the current
 * main form, sends the interview view to that folder's screen and first question, then dismisses
 * the dialog. The row status comes from isFinished, which checks whether storage holds an answer
 * for the folder's first question. setDialog must be called before a row is opened, because
 * goToBlock dismisses that dialog.
 */
package ims.mobile.main;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.table.AbstractTableSortModel;
import ims.mobile.common.table.TableSortLayout;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestMenuFrame extends LinearLayout
{
    /**
     * The dialog hosting this panel, supplied by setDialog and dismissed once navigation succeeds.
     */
    private AlertDialog alert;
    private TableSortLayout tableView;
    private MenuModel model;

    private ProjectActivity pa;
    /**
     * Cleared on the first selection, so the hint toast appears once per panel instance.
     */
    private boolean firstRun = true;

    /**
     * An IOException from loadMenuTable is logged and leaves the panel with the hint text and an
     * empty scroll view.
     */
    public QuestMenuFrame(final ProjectActivity pa) {
        super(pa);
        this.pa = pa;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView tv = new TextView(pa);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText("Wybierz blok z listy i kliknij dwukrotnie aby przejść do wprowadzania danych dla wybranego obszaru.");
        tv.setSingleLine(false);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        lp.setMargins(10, 0, 10, 0);
        this.addView(tv, lp);


        try {
            ScrollView sv = new ScrollView(pa);
            LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            lp2.setMargins(10, 0, 10, 0);
            sv.setHorizontalScrollBarEnabled(false);
            sv.setVerticalScrollBarEnabled(true);
            // fillViewport lets the table stretch to the scroll view's height when it has few
            // rows.
            sv.setFillViewport(true);
            this.addView(sv, lp2);

            loadMenuTable(sv);
        } catch (IOException e) {
            DebugMessage.println(e);
        }
    }

    public AlertDialog getDialog() {
        return alert;
    }

    public void setDialog(AlertDialog alert) {
        this.alert = alert;
    }

    /**
     * Walks items 0 to getItemsLen()-1 and keeps only MDFolder instances, in item order, as the
     * table rows; other item types are skipped.
     */
    private void loadMenuTable(final ScrollView sv) throws IOException {
        ArrayList<MDFolder> menuList = new ArrayList<>();
        for(int i=0;i<pa.getItemsLen();i++){
            MDItem block = pa.getItem(i);
            if(block instanceof MDFolder){
                MDFolder m = (MDFolder)block;
                DebugMessage.println("menu " +m.getInnerId()+" "+ m.getId());
                menuList.add(m);
            }
        }

        tableView = new TableSortLayout(pa) {
            @Override
            public void setSelected(int rowNum, boolean sel) {
                // a second click on the already selected row opens the block
                if(getSelectedRow() == rowNum && !sel){
                    goToBlock();
                    
                }else {
                    super.setSelected(rowNum, sel);
                    // Only the first ordinary selection shows the hint toast.
                    if(firstRun) {
                        Toast.makeText(pa, "Kliknij jeszcze raz na wybrany blok aby przejść do realizacji.", Toast.LENGTH_SHORT).show();
                    }
                    firstRun = false;
                }
            }

            @Override
            protected View createColumn(int rowNum, int cellNum) {
                // Column 1 is drawn as an icon: the "OK" that MenuModel returns for a finished
                // folder maps to block_done, and anything else to block_empty.
                if(cellNum == 1){
                    ImageView img = new ImageView(ca);
                    if(model.getValueAt(rowNum, cellNum).equals("OK")) {
                        img.setImageResource(R.drawable.block_done);
                    }else{
                        img.setImageResource(R.drawable.block_empty);
                    }
                    img.setPadding(2, 10, 2, 10);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams();
                    lp.height = LayoutParams.WRAP_CONTENT;
                    lp.width = LayoutParams.WRAP_CONTENT;
                    img.setLayoutParams(lp);
                    return img;
                }else {
                    TextView tv = new AppCompatTextView(ca);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    tv.setText(model.getValueAt(rowNum, cellNum));
                    tv.setPadding(2, 10, 2, 10);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams();
                    lp.height = LayoutParams.FILL_PARENT;
                    tv.setBackgroundColor(rowColor);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    // The title column fills the row width and is left-aligned, while the id
                    // column fills the row height and stays centred.
                    if(cellNum == 2){
                        lp.height = LayoutParams.WRAP_CONTENT;
                        lp.width = LayoutParams.FILL_PARENT;
                        tv.setGravity(Gravity.LEFT);
                    }else {
                        lp.height = LayoutParams.FILL_PARENT;
                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    tv.setSingleLine(false);
                    tv.setLayoutParams(lp);
                    return tv;
                }
            }


        };
        // model must be assigned before setModel, because the createColumn override reads the
        // model field when building cells.
        model = new MenuModel(menuList.toArray(new MDFolder[0]));
        tableView.setModel(model);



        LayoutParams ts = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        sv.addView(tableView, ts);

    }

    /**
     * Opens the selected folder. It does nothing with no selection (-1) or an out-of-range row,
     * and shows a toast when the folder yields no screen or the screen has no questions. Any
     * exception is logged and the dialog stays open.
     */
    public void goToBlock(){
            try {
                int row = tableView.getSelectedRow();
                if (row == -1) return;

                MDFolder value = model.getElement(row);
                if(value == null) return;
                // The screen is the one the folder returns for getNextPrevScreen(null, true);
                // isFinished asks with false instead.
                MDItem screen = value.getNextPrevScreen(null, true);
                if(screen == null) {
                    Toast.makeText(pa, "Pusty folder: " + value.getTitle(pa.getProjectLocale()), Toast.LENGTH_LONG).show();
                    return;
                }
                if (screen.getQuestionsLen() == 0) {
                    Toast.makeText(pa, "Pusty ekran: " + screen.getInnerId(), Toast.LENGTH_LONG).show();
                    return;
                }


                Toast.makeText(pa, value.getTitle(pa.getProjectLocale()), Toast.LENGTH_LONG).show();
                // The current main form is closed before goTo moves the interview view to the new
                // screen.
                pa.getInterviewView().getMainForm().close();

                MDQuestion question = screen.getQuestion(0);
                // Navigation targets the first question of the screen, the same question
                // isFinished inspects.
                pa.getInterviewView().goTo(screen, question.getQuestId(), false, true);

                DebugMessage.println("parent=" + getRootView().getClass().getName());
                // Reached only after navigation succeeded; an alert never set makes this throw,
                // and the catch below logs it.
                alert.dismiss();


            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }

    /**
     * A read-only, unsortable table model over the folder array: changeSort does nothing and
     * getValues returns an empty array.
     */
    private class MenuModel extends AbstractTableSortModel{
        private MDFolder[] folders;
        private String[] cols = new String[]{
                "Id",
                "Status",
                "Title",
        };

        private MenuModel(MDFolder[] folders) {
            this.folders = folders;
        }

        @Override
        public String getValueAt(int rowNum, int col) {
            // Indexes the array directly, so an out-of-range rowNum throws; getElement is the
            // bounds-checked accessor.
            MDFolder row = folders[rowNum];

            if (col == 0) {
                return row.getInnerId();
            } else if (col == 1) {

                // Status is recomputed from storage on every call, so each redraw reflects the
                // current answers.
                return isFinished(row) ? "OK" : "-";
            }
            else if (col == 2) {

                return row.getTitle(pa.getProjectLocale());
            }else {
                return null;
            }
        }

        @Override
        public boolean isColumnSortable(int column) {
            return false;
        }

        @Override
        public int getRowCount() {
            return folders.length;
        }

        @Override
        public int getColCount() {
            return cols.length;
        }

        @Override
        public String getHeader(int col) {
            return cols[col];
        }

        @Override
        public String[] getValues(int i) {
            return new String[0];
        }

        @Override
        public void changeSort(int[] colNums, HashMap<Integer, String> sortOrder) {}

        public MDFolder getElement(int num){
            // Returns null for -1 (no selection) and for indices at or past the end.
            if(num < 0 || num >= folders.length) return null;
            return folders[num];
        }

    }

    /**
     * A folder counts as finished when storage holds a non-empty value array for the first
     * question of its screen. For example, an empty array gives "-". A null entry makes .length
     * throw, which is caught, logged and turned into false.
     */
    private boolean isFinished(MDFolder menu){
        try {
            MDItem screen = menu.getNextPrevScreen(null, false);
            if(screen == null) return false;
            if (screen.getQuestionsLen() == 0) return false;

            MDQuestion question = screen.getQuestion(0);
            return pa.getStorage().get(question.getQuestId()).length > 0;

        } catch (Exception e) {
            DebugMessage.println(e);
        }
        return false;
    }
}
