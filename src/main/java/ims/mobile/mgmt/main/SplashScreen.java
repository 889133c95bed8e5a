package ims.mobile.mgmt.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import ims.mobile.R;

/**
 * Shows the splash screen and then starts MgmtActivity.
 */
public class SplashScreen extends Activity {

	private static final int DELAY_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.old_splash);

		// The handler is bound to the main thread's looper, so the start runs there after
		// DELAY_TIME ms.
		new Handler().postDelayed(() -> {
            Intent intent = new Intent(SplashScreen.this, MgmtActivity.class);
            // Pass on extras such as the start-synchro flag from the notification
            intent.putExtras(getIntent());
            startActivity(intent);
            // Finishing keeps back navigation from returning to the splash screen.
            finish();
        }, DELAY_TIME);
	}
}
