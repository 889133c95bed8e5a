/*
 * Lets the user browse the device's directory tree and pick the directory that is currently open.
 * Browsing starts at "/", or at whatever setDir set before the dialog is first shown. onCreate
 * builds the path label, a list of subdirectories from getFileList, and OK and Cancel buttons.
 * Each row tap moves the current directory one level up or down and rebuilds both the list and the
 * label. OK stores the current directory as the selection and closes the dialog, so callers read
 * getSelected from a dismiss listener; Cancel leaves the selection null.
 */
package ims.mobile.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import ims.mobile.capi.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseFileDialog extends Dialog implements View.OnClickListener {
	/**
	 * These are the keys into each row map; SimpleAdapter binds ITEM_KEY to the row text and
	 * ITEM_IMAGE to the row icon.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";

	private LinearLayout mainView;
	private LinearLayout buttons;
	private ScrollView scrollView;
	private ListView listView;
	private Button okButton;
	private Button cancelButton;
	private TextView textPath;

	private File dir = new File("/");
	/**
	 * Stays null until OK is pressed.
	 */
	private File selected = null;
	/**
	 * Row data of the list on screen, kept so a click position can be mapped back to a directory
	 * name.
	 */
	private List<HashMap<String, Object>> dirs;

	public ChooseFileDialog(Context context) {
		super(context);
	}

	/**
	 * @return the dir
	 */
	public File getDir() {
		return dir;
	}

	/**
	 * @param dir
	 *            the dir to set
	 */
	public void setDir(File dir) {
		this.dir = dir;
	}

	public File getSelected() {
		return this.selected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainView = new LinearLayout(getContext());
		mainView.setOrientation(LinearLayout.VERTICAL);

		textPath = new TextView(getContext());
		try {
			// The first label shows the canonical path and falls back to the plain path if
			// resolving it fails; labels written after navigation use getPath only.
			textPath.setText(getDir().getCanonicalPath());
		} catch (IOException e) {
			textPath.setText(getDir().getPath());
		}
		mainView.addView(textPath);

		setCancelable(true);
		setTitle("Choose directory");

		listView = new ListView(getContext());
		dirs = getFileList(getDir());
		listView.setAdapter(new SimpleAdapter(getContext(), dirs,
				R.layout.file_dialog_row, new String[] { ITEM_KEY, ITEM_IMAGE },
				new int[] { R.id.fdrowtext, R.id.fdrowimage }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				try {
					String key = (String) dirs.get(position).get(
							ChooseFileDialog.ITEM_KEY);


					// The ".." row climbs to the parent, and any other row descends into the named
					// child, so "/data" plus "logs" gives "/data/logs".
					if (key.equals(".."))
						ChooseFileDialog.this.setDir(ChooseFileDialog.this
								.getDir().getParentFile());
					else
						ChooseFileDialog.this.setDir(new File(ChooseFileDialog.this
								.getDir(), key));
					ChooseFileDialog.this.textPath.setText(ChooseFileDialog.this
							.getDir().getPath());
					// A fresh adapter replaces the old one because dirs now refers to a different
					// list object.
					dirs = getFileList(ChooseFileDialog.this.getDir());
					listView.setAdapter(new SimpleAdapter(getContext(), dirs,
							R.layout.file_dialog_row, new String[] { ITEM_KEY,
							ITEM_IMAGE }, new int[] { R.id.fdrowtext,
							R.id.fdrowimage }) );
				} catch (Exception e) {
					DebugMessage.println(e);
				}
			}
		});

		scrollView = new ScrollView(getContext());
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setMinimumHeight(250);
		scrollView.setFillViewport(true);
		scrollView.addView(listView);
		mainView.addView(scrollView);

		buttons = new LinearLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		buttons.setGravity(Gravity.CENTER);
		buttons.setLayoutParams(params);
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		okButton = new Button(getContext());
		okButton.setText("Ok");
		okButton.setOnClickListener(this);
		buttons.addView(okButton);

		cancelButton = new Button(getContext());
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(this);
		buttons.addView(cancelButton);
		mainView.addView(buttons);
		setContentView(mainView);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// cancel dismisses the dialog, so a dismiss listener sees the selection set here.
			this.selected = this.getDir();
			cancel();
		} else if (v == cancelButton) {
			cancel();
		}
	}

	private List<HashMap<String, Object>> getFileList(File dir) {

		DebugMessage.println("dir="+dir.getPath(), DebugMessage.MESSAGE);

		// A directory that does not exist yields an empty list, without even a ".." row.
		if (dir.exists()) {
			// Only subdirectories are listed; each name is tested by building its File and asking
			// isDirectory.
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return sel.isDirectory();
				}
			});

			List<HashMap<String, Object>> dirList = new ArrayList<HashMap<String, Object>>();
			// Every directory except the root gets a leading ".." row.
			if (!dir.getPath().equals("/")) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(ChooseFileDialog.ITEM_IMAGE, R.drawable.folder);
				item.put(ChooseFileDialog.ITEM_KEY, "..");
				dirList.add(item);
			}

			// File.list returns null when the directory cannot be read, and then only the ".." row
			// is shown.
			if (files == null)
				return dirList;

			for (int i = 0; i < files.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put(ChooseFileDialog.ITEM_IMAGE, R.drawable.folder);
				item.put(ChooseFileDialog.ITEM_KEY, files[i]);
				dirList.add(item);
			}

			return dirList;
		} else {
			return new ArrayList<HashMap<String, Object>>();
		}
	}
}
