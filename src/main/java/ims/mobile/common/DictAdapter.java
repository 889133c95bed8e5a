/*
 * Backs an autocomplete-style list with entries read line by line from a project dictionary file,
 * styled with the owning question's font and colors. The constructor loads every line into both
 * the adapter and originalVals. originalVals stays the full source, while the adapter holds only
 * what the last filter matched. SearchFilter matches case-insensitively in the project locale,
 * either anywhere in an entry or only at its start depending on searchBegin, and returns at most
 * 200 matches.
 */
package ims.mobile.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.main.ProjectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class used when filter is allowed or Dictionary type.
 */
public class DictAdapter extends ArrayAdapter<String> {
	private String dictFile;
	private ArrayList<String> originalVals = new ArrayList<String>();
	/**
	 * This caps the matches per search; performFiltering turns -1 into 200 and never lets the cap
	 * exceed 200.
	 */
	private int maxlines = 200;
	private boolean searchBegin;
	private AbstractQuest parent;
	private Locale locale;

	/**
	 * Constructor - creates adapter used in dictionary
	 *
	 *
	 * @param parent - parent question
	 * @param dictFile - dict file
	 * @param searchBegin - if true, entries must start with the typed text
	 */
	public DictAdapter(AbstractQuest parent, String dictFile, boolean searchBegin) {
		super(parent.getProjectActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		this.parent = parent;
		this.dictFile = dictFile;
		this.searchBegin = searchBegin;
		this.locale = parent.getProjectActivity().getProjectLocale();
		loadDict();
	}

	private void loadDict() {
		InputStream is = null;
		try {
			is = getProjectActivity().openProjectFile(this.dictFile);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = rd.readLine()) != null) {
				// Only the first line is checked, because a byte order mark can only lead the
				// file.
				if(originalVals.size() == 0)
					line = line.replace("\ufeff", "");	// strip the byte order mark
				add(line);
				originalVals.add(line);
			}
		} catch (Exception e) {
			// On a read error a toast is shown, and any lines read before the error stay loaded.
			DebugMessage.println(e);
			Toast.makeText(getProjectActivity(), "Error loading dictionary", Toast.LENGTH_SHORT).show();
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		if (view instanceof TextView) {
			TextView txt = (TextView) view;
			// Each row takes the question's foreground color, typeface, size and underline, so the
			// suggestions look like the question's own text.
			txt.setTextColor(this.parent.getForegroundColor().getRGB());
			txt.setTypeface(this.parent.getFont().getTypeface());
			txt.setTextSize(this.parent.getFont().getTextSize());
			txt.getPaint().setUnderlineText(this.parent.getFont().isUnderline());
			ViewGroup.LayoutParams lp = txt.getLayoutParams();
			// Wrap content lets the row grow with a larger text size instead of keeping a fixed
			// height.
			if (lp != null)
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return view;
	}

	private ProjectActivity getProjectActivity() {
		return this.parent.getProjectActivity();
	}

	@Override
	public Filter getFilter() {
		DebugMessage.println("searchBegin:" + this.searchBegin);
		return new SearchFilter();
	}

	class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			DebugMessage.println("constraint:" + constraint);
			if (constraint != null) {
				if (maxlines == -1) {
					maxlines = 200;
				}
				maxlines = Math.min(maxlines, 200);

				// Both sides are lowercased in the project locale; with searchBegin false, "ber"
				// matches "Berlin" and "Alberta", and with it true only "Berlin" matches.
				String qstr = constraint.toString().toLowerCase(locale);
				ArrayList<String> list = new ArrayList<String>();
				for (String str: originalVals) {
					if (!searchBegin && str.toLowerCase(locale).contains(qstr) ||
						searchBegin && str.toLowerCase(locale).startsWith(qstr)) {
						list.add(str);
						// Scanning stops once maxlines matches are found, so only the first
						// matches in file order are offered.
						if (list.size() == maxlines)
							break;
					}
				}
				FilterResults fr = new FilterResults();
				fr.values = list;
				fr.count = list.size();
				return fr;
			} else {
				// A null constraint returns empty results, which publishResults ignores.
				return new FilterResults();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			final List<String> l = (ArrayList<String>) results.values;
			// Results are published only when there is at least one match, so a search with no
			// matches leaves the previous entries in the adapter.
			if (results != null && results.count > 0) {
				DictAdapter.this.clear();
				for (String s : l) {
					DictAdapter.this.add(s);
					DictAdapter.this.notifyDataSetChanged();
				}
			}
		}
	}
}
