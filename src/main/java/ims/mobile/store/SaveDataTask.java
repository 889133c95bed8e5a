/*
 * Runs a Runnable on the AsyncTask background thread while the activity shows a cancelable
 * progress dialog with the given message. onPreExecute shows the dialog on the UI thread,
 * doInBackground runs the task and logs its start, its end and any exception, and onPostExecute
 * dismisses the dialog.
 */
package ims.mobile.store;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

public class SaveDataTask extends AsyncTask<String, String, Boolean> {

	private CadasActivity ca;
	private String message;
	private ProgressDialog dialog;
	private Runnable task;

	public SaveDataTask(CadasActivity ca, String message, Runnable task) {
		this.ca = ca;
		this.message = message;
		this.task = task;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(ca);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			DebugMessage.println("Task start");
			task.run();
			// The result is true when the task finishes and false when it throws; either way the
			// dialog is dismissed afterwards.
			return true;
		} catch (Exception e) {
			DebugMessage.println(e);
		} finally {
			DebugMessage.println("Task end");
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.dialog.dismiss();
	}

}
