/*
 * Lists the files in the project's documents folder as a one-column table that the user can filter
 * and sort. The first tap on a row selects it; a second tap on the same row copies the document
 * into the temp folder and hands it to an external viewer through a FileProvider content URI. When
 * that activity returns, onActivityResult deletes the temporary copy. The table view, the model
 * and the active file are fields shared by these steps.
 */
package ims.mobile.main;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.common.table.AbstractTableSortModel;
import ims.mobile.common.table.TableSortLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class DocumentsFrame extends LinearLayout implements ActivityResultListener {
    /**
     * Folder name that is looked up under the project directory in dynamic mode and under the
     * assets otherwise.
     */
    public static final String DOCUMENTS_PATH = "documents";
    private ProjectActivity pa;
    private TableSortLayout tableView;
    private DocumentsModel model;
    /**
     * Used to show the usage hint toast on the first selection only, once per frame.
     */
    private boolean firstRun = true;
    /**
     * The temporary copy opened most recently; openIntent reads it and onActivityResult deletes
     * it.
     */
    private File activeFile;

    /**
     * Keeps the complete file list in oryginal and the filtered, sorted view of it in list; every
     * row lookup goes through list.
     */
    private class DocumentsModel extends AbstractTableSortModel {
        private int cols = 1;
        private String[] oryginal;
        private String[] list;

        private DocumentsModel(String[] list) {
            super();
            this.list = list;
            // A separate copy, so sorting list in place never reorders the unfiltered names.
            this.oryginal = list.clone();
        }

        @Override
        public String getValueAt(int i, int i1) {
            // There is a single column, so the column index is ignored.
            return list[i];
        }

        @Override
        public int getRowCount() {
            return list.length;
        }

        @Override
        public String getHeader(int i) {
            return pa.getString(R.string.menu_target_docs);
        }

        @Override
        public String[] getValues(int i) {
            return new String[0];
        }

        @Override
        public int getColCount() {
            return cols;
        }

        /**
         * Returns null for indices outside the current list, for example after a filter has
         * shortened it.
         */
        public String getElement(int row) {
            return (row >= 0 && row < list.length) ? list[row] : null;
        }

        @Override
        public void changeSort(int[] columns, HashMap<Integer, String> filtr) {
            // Only the filter for column 0 matters, and it matches substrings case-sensitively:
            // the filter "pdf" on ["a.pdf", "b.doc"] leaves ["a.pdf"]. An empty filter map, or one
            // without key 0, restores the full list.
            if (filtr.size() <= 0 || !filtr.containsKey(0)) {
                list = oryginal.clone();
            } else {
                ArrayList<String> l = new ArrayList<>();
                String v = filtr.get(0);
                for (String fr : oryginal)
                    if (fr.indexOf(v) != -1) {
                        l.add(fr);
                    }
                list = l.toArray(new String[]{});
            }

            // When tableView.getSortOrder(0) is false the comparison is reversed, giving
            // descending natural String order.
            if (columns.length > 0) {
                boolean neg = !tableView.getSortOrder(0);
                Arrays.sort(list, new Comparator<String>() {
                    public int compare(String s1, String s2) {
                        if (neg) return s2.compareTo(s1);
                        else return s1.compareTo(s2);
                    }
                });
            }
        }

        @Override
        public boolean isColumnSortable(int i) {
            return true;
        }
    }

    /**
     * With onlyData true the toolbar is skipped and only the table is shown.
     */
    public DocumentsFrame(ProjectActivity pa, boolean onlyData) {
        super(pa);
        this.pa = pa;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        if (!onlyData) {
            Toolbar toolbar = (Toolbar) LayoutInflater.from(pa).inflate(R.layout.toolbar, this, false);
            toolbar.setSubtitle(R.string.menu_target_docs);
            pa.setSupportActionBar(toolbar);
            addView(toolbar);
        }

        ScrollView sw = new ScrollView(pa);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(10, 0, 10, 0);
        sw.setLayoutParams(lp);
        sw.setHorizontalScrollBarEnabled(false);
        sw.setVerticalScrollBarEnabled(true);
        sw.setFillViewport(true);
        addView(sw);

        try {
            // If listing fails, the error is logged and the frame keeps only an empty scroll view;
            // tableView and model then stay null.
            loadDocsTable(sw);
        } catch (IOException e) {
            DebugMessage.println(e);
        }
    }

    private String[] getListFiles(String dir) throws IOException {
        DebugMessage.println("dir=" + dir, DebugMessage.MESSAGE);
        // In dynamic mode a missing documents folder gives an empty list; otherwise names come
        // from the APK assets.
        if (pa.isDynamicMode()) {
            File dataRoot = pa.getProjectDir();
            File d = new File(dataRoot, dir);
            return (d.exists()) ? d.list() : new String[]{};
        } else {
            return pa.getAssets().list(dir);
        }
    }

    private void loadDocsTable(ScrollView sw) throws IOException {
        String[] files = getListFiles(DOCUMENTS_PATH);
        for (String file : files)
            DebugMessage.println("file=" + file, DebugMessage.MESSAGE);

        tableView = new TableSortLayout(pa) {
            @Override
            public void setSelected(int idx, boolean isFocussed) {
                // a second tap on the already selected row opens the document
                if (getSelectedRow() == idx && !isFocussed) {
                    openFile();
                } else {
                    super.setSelected(idx, isFocussed);
                    // The hint is shown only on the first selection made in this frame.
                    if (firstRun)
                        Toast.makeText(pa, pa.getString(R.string.documents_click), Toast.LENGTH_SHORT).show();
                    firstRun = false;
                }
            }
        };
        // model is kept in a field because openFile maps the selected row back to a file name
        // through it.
        tableView.setModel(model = new DocumentsModel(files));
        sw.addView(tableView);
    }

    /**
     * Copies the selected document out of the project source into the temp folder, because the
     * external viewer can only reach it there through the FileProvider. A copy with the same name
     * is overwritten, and any failure is logged and reported with a toast.
     */
    private void openFile() {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            int idx = tableView.getSelectedRow();
            // Returns without doing anything when no row is selected or the row no longer exists.
            if (idx == -1) return;
            String fileName = model.getElement(idx);
            if (fileName == null) return;

            activeFile = new File(pa.getTempDir(), fileName);

            byte[] buffer = new byte[1024];
            is = pa.openProjectFile(DOCUMENTS_PATH + File.separator + fileName);
            fos = new FileOutputStream(activeFile);
            Utils.copy(is, fos, buffer);
            openIntent();
        } catch (Exception e) {
            DebugMessage.println(e);
            Toast.makeText(pa, R.string.documents_openError, Toast.LENGTH_SHORT).show();
        } finally {
            // Both streams are closed on every path, and any errors while closing are ignored.
            if (is != null) try {
                is.close();
            } catch (Exception e) {
            }
            if (fos != null) try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    private void openIntent() throws FileNotFoundException {
        if (activeFile == null || !activeFile.exists()) throw new FileNotFoundException(String.valueOf(activeFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // fileExt returns the extension with its dot, so substring(1) removes it: "Guide.PDF"
        // gives ".pdf" and then "pdf". A name without a dot makes fileExt return null, and the
        // resulting exception ends in the openFile error toast.
        String ext = fileExt(activeFile.getName()).substring(1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // The authority must match the FileProvider declared for this package, otherwise
        // getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(pa, pa.getPackageName() + ".fileprovider", activeFile);
        // The viewer gets temporary read access to the content URI only.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        DebugMessage.println("uri:" + fileUri);
        intent.setDataAndType(fileUri, mimeType);
        // onActivityResult removes the temp copy.
        pa.startQuestIntent(this, intent, ProjectActivity.REQUEST_DOCUMENTS);
    }

    /**
     * Cuts off a query part, then everything from a "%" or "/" that follows the last dot, and
     * lowercases the rest: "c.Txt%20x?y=1" becomes ".txt". Returns null when no dot remains.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the documents request. If the immediate delete fails, deletion is
        // scheduled for JVM exit.
        if (requestCode == ProjectActivity.REQUEST_DOCUMENTS && activeFile != null && activeFile.exists()) {
            if (!activeFile.delete()) activeFile.deleteOnExit();
        }
    }
}
