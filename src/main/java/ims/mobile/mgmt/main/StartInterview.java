/*
 * Lets the user pick one of the locally stored projects and launches it as an interview.
 * openDialog sorts the projects by title and builds the dialog. The constructor fills the list in
 * that same order and stores the tapped row index in selectedPos. On the run button, that index is
 * mapped back to a project id and handed to startProject. startProject starts
 * SynchroProjectActivity for a result, passing the test flag, an encrypted timestamp, display
 * settings and the connection settings read from MgmtActivity.
 */
package ims.mobile.mgmt.main;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.synchro.ProjectInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class StartInterview extends AlertDialog.Builder {

	/**
	 * Index into the project array passed to the constructor. It starts at 0, so the first project
	 * is selected if the user never taps a row.
	 */
	protected int selectedPos = 0;
	private MgmtActivity ca;
	private CheckBox cb;
	
	public static void openDialog(MgmtActivity mgmtActivity) {
		// With no local projects, only a short toast is shown and no dialog is built.
		if (mgmtActivity.getProjectsLocal().size() == 0) {
			Toast.makeText(mgmtActivity, R.string.main_noProjects, Toast.LENGTH_SHORT).show();
		} else {
			// Keying by title sorts the projects alphabetically by title. If two projects share a
			// title, the later one overwrites the earlier, so only one of them is offered.
			TreeMap<String, ProjectInfo> temp = new TreeMap<>();
			for (ProjectInfo pi : mgmtActivity.getProjectsLocal().values()) {
				temp.put(pi.title, pi);
			}
			ProjectInfo[] pi_array = temp.values().toArray(new ProjectInfo[0]);
			(new StartInterview(mgmtActivity, pi_array)).show();
		}
	}
	
	/**
	 * The order of pi must stay the same as the list rows built below, because the run button uses
	 * the row position directly as an index into pi.
	 */
	public StartInterview (final MgmtActivity ca, final ProjectInfo[] pi) {
		super(ca);
		
		this.ca = ca;
		
		setTitle(R.string.start_title);
		View view = LayoutInflater.from(ca).inflate(ims.mobile.R.layout.start_interview, null);
		setView(view);
		setCancelable(true);
		setPositiveButton(R.string.start_run, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// cb is assigned at the end of this constructor, so it is always set before
					// the button can be pressed. Any failure is reported as a toast with the
					// exception message instead of being thrown.
					startProject(pi[selectedPos].projectId, cb.isChecked());
				} catch (Exception e) {
					DebugMessage.println(e);
					Toast.makeText(ca, ca.getString(R.string.start_error, e.getMessage()), Toast.LENGTH_SHORT).show();
				}
			}
		});
		setNeutralButton(android.R.string.cancel, null);
		create();
		
		List<String> spinnerArray = new ArrayList<>();
		for (int i = 0; i < pi.length; i++) {
			String title = pi[i].title;
			// The prefix is eight characters long. For example, "CADAS - Survey" with version 3 is
			// shown as "Survey (3)".
			if (title.startsWith("CADAS - ")) title = title.substring(8);
			spinnerArray.add(title + " (" + pi[i].projectVersion + ")");
		}
		ListView list = (ListView) view.findViewById(ims.mobile.R.id.start_list);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ca, ims.mobile.R.layout.start_list_item, spinnerArray);
		list.setAdapter(arrayAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPos = position;
			}
		});
		// Marks the initial row (position 0) as checked so the list shows a selection that matches
		// selectedPos.
		list.setItemChecked(selectedPos, true);
		
		cb = (CheckBox) view.findViewById(ims.mobile.R.id.start_test);
	}

	/**
	 * Builds the launch intent from MgmtActivity's current settings. The result comes back to
	 * MgmtActivity under the START_INTERVIEW request code. Any Throwable, not only exceptions, is
	 * caught and shown as a toast.
	 */
	private void startProject(String projectId, boolean isTest) {
		try {
			Intent intent = new Intent(ca, SynchroProjectActivity.class);
			intent.putExtra("projectId", projectId);
			intent.putExtra("extras_test", isTest);
			intent.putExtra("extras_auth", (new DesEncrypter("extras")).encrypt(
					new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())));
			intent.putExtra("extras_debug", ca.isDebug());
			intent.putExtra("extras_autosync", ca.isAutoSync());
			intent.putExtra("extras_fullscreen", ca.isFullScreen());
			// The orientation is sent as a string rather than as a number.
			intent.putExtra("extras_orientation", String.valueOf(ca.getOrientation()));
			//default preferences
			intent.putExtra("username_preference", ca.getUsername());
			intent.putExtra("password_preference", ca.getPassword(true));
			intent.putExtra("server_preference", ca.getServer());
			intent.putExtra("secure_preference", ca.isSecureConn());
			intent.putExtra("authenticated_preference", ca.isAuth());
			ca.startActivityForResult(intent, MgmtActivity.START_INTERVIEW);
		} catch (Throwable e) {
			DebugMessage.println(e);
			Toast.makeText(ca, ca.getString(R.string.start_error, e.getMessage()), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Launches the project's own activity directly by component name instead of the in-app loader.
	 * It carries the same extras as startProject plus every stored preference.
	 */
	private void startQuestIntent(String projectId, SharedPreferences preferences, boolean isTest) {
		try {
			Intent intent = new Intent("android.intent.action.MAIN");
			// For projectId "42" the target is package ims.mobile.qpr_42, class
			// ims.mobile.qpr_42.Activity_42.
			intent.setComponent(new ComponentName("ims.mobile.qpr_" + projectId, "ims.mobile.qpr_" + projectId + ".Activity_" + projectId));
			intent.putExtra("extras_test", isTest);
			intent.putExtra("extras_auth", (new DesEncrypter("extras")).encrypt(
					new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())));
			intent.putExtra("extras_debug", ca.isDebug());
			intent.putExtra("extras_autosync", ca.isAutoSync());
			intent.putExtra("extras_fullscreen", ca.isFullScreen());
			intent.putExtra("extras_orientation", String.valueOf(ca.getOrientation()));
			//default preferences
			intent.putExtra("username_preference", ca.getUsername());
			intent.putExtra("password_preference", ca.getPassword(true));
			intent.putExtra("server_preference", ca.getServer());
			intent.putExtra("secure_preference", ca.isSecureConn());
			intent.putExtra("authenticated_preference", ca.isAuth());
			//other preferences
			DebugMessage.println(preferences.getAll().toString());
			for (String key_pref : preferences.getAll().keySet()) {
				// These two keys are skipped, so the values set explicitly above are not joined by
				// them.
				if ("synchroUser".equals(key_pref) || "synchroServer".equals(key_pref)) continue;
				Object obj = preferences.getAll().get(key_pref);
				if (obj instanceof Boolean) {
					intent.putExtra(key_pref, (Boolean) obj);
				} else if (obj instanceof String) {
					intent.putExtra(key_pref, (String) obj);
				} else if (obj instanceof Float) {
					intent.putExtra(key_pref, (Float) obj);
				} else if (obj instanceof Integer) {
					intent.putExtra(key_pref, (Integer) obj);
				} else if (obj instanceof Long) {
					intent.putExtra(key_pref, (Long) obj);
				} else {
					// Values of any other type, such as string sets, are logged as an exception
					// and left out of the intent; the loop continues with the next key.
					DebugMessage.println(new Exception("Property (" + key_pref + ") class unsupported - " + obj.getClass().toString()));
				}
			}
			ca.startActivityForResult(intent, MgmtActivity.START_INTERVIEW);
		} catch (Throwable e) {
			DebugMessage.println(e);
			Toast.makeText(ca, ca.getString(R.string.start_error, e.getMessage()), Toast.LENGTH_SHORT).show();
		}
	}
}
