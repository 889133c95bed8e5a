package ims.mobile.script;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import ims.mobile.common.DebugMessage;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.main.CadasActivity;

/**
 * After step run as an async task, with a delayed progress dialog.
 */
public class AfterTask extends AsyncTask<String, String, String> {

	// async task
	private ProgressDialog pdia;
	private ScriptBreakException scriptBreakException;
	private ScriptGoException scriptGoException;
	private CadasActivity ca;
	private AbstractQuest quest;

	public AfterTask(CadasActivity ca, AbstractQuest quest) {
		this.ca = ca;
		this.quest = quest;
	}

	@Override
	protected String doInBackground(String... params) {
		DebugMessage.println("after in background " + quest.getCtrlId(), DebugMessage.MESSAGE);
		// THIS IS ACTUALLY IN_BACKGROUND
		return "You are at PostExecute";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// show the dialog only if the task is not finished within 100 ms
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (end) {
					return;
				}
				pdia = new ProgressDialog(ca);
				pdia.setMessage("Loading...");
				pdia.show();
			}
		}, 100);
	}

	/**
	 * Set in onPostExecute and checked by the delayed runnable, so a task that ends within the
	 * delay shows no dialog.
	 */
	private boolean end = false;

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		end = true;
		// pdia stays null when the task finished before the delay ran.
		if (pdia != null && pdia.isShowing()) {
			pdia.dismiss();
		}
	}
}
