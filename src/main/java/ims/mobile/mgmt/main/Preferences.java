package ims.mobile.mgmt.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * Options screen of the management app: shows PreferencesMyFragment; back returns to MgmtActivity,
 * which checks the credentials in onActivityResult.
 */
public class Preferences extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The values are saved as they are edited, so leaving the screen always means OK.
		setResult(RESULT_OK);
		// A restored activity already holds the fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesMyFragment()).commit();
		}
	}
}
