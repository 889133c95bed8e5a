package ims.mobile.common;

import android.content.Intent;

/**
 * Receives the result of an activity that a control or frame started through ProjectActivity.
 */
public interface ActivityResultListener {

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
