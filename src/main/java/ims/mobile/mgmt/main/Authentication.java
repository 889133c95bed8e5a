/*
 * Checks for a network connection and then verifies a user name and password with the server on a
 * background thread, showing a cancelable progress dialog while it works. A Synchro instance does
 * the remote calls; a CheckDate step runs on that same instance before the credential check. The
 * result goes to two optional callbacks: the positive one after success, and the negative one on a
 * no-network choice, a user cancel or a failure. The volatile authCanceled flag is shared by the
 * dialog's cancel listener, the worker thread and the listener passed to Synchro.
 */
package ims.mobile.mgmt.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;
import ims.mobile.synchro.CheckDate;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;

import java.io.IOException;

public class Authentication {
	private MgmtActivity activity;
	private AuthenticationAction possitiveAction, negativeAction;
	/**
	 * Volatile because the UI thread's cancel listener writes it while the worker thread and
	 * Synchro's listener read it.
	 */
	private volatile boolean authCanceled;
	
	public Authentication(MgmtActivity activity) {
		this.activity = activity;
	}

	public void setPossitiveAuthAction(AuthenticationAction possitiveAction) {
		this.possitiveAction = possitiveAction;
	}
	
	public void setNegativeAuthAction(AuthenticationAction negativeAction) {
		this.negativeAction = negativeAction;
	}	

	public void authenticate(final String userName, final String password) {
		try {
			// Without a network nothing is sent, and the settings and cancel buttons both run the
			// negative action.
			if (!Info.isNetworkAvailable(activity)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
						.setTitle(R.string.synchro_noConnectionTitle)
						.setMessage(R.string.synchro_noConnectionDesc)
						.setPositiveButton(R.string.synchro_settings, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (negativeAction != null) {
									negativeAction.onAction();
								}
								activity.showInternetSetting();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (negativeAction != null) {
									negativeAction.onAction();
								}
							}
						});
				
				builder.create();
				builder.show();
			} else {
				// Reset so that a cancel from an earlier attempt does not suppress this one.
				authCanceled = false;
				final ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setMessage(activity.getString(R.string.login_loginDataAuth));
				dialog.setIndeterminate(false);
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface di) {
						authCanceled = true;
						if (negativeAction != null) {
							negativeAction.onAction();
						}
					}
				});
				dialog.show();
				
				// The positive and negative actions called in this thread run off the UI thread,
				// so callers must post any UI work themselves.
				new Thread(new Runnable() {
					public void run() {
						try {
							// Every progress and status callback is ignored; only isCancel
							// matters, and it lets Synchro see a cancel from the progress dialog.
							Synchro synchro = new Synchro(activity, null, activity.getCadasCapiVersionTxt(), null, null, new SynchroListener() {
								public void addResult(String message, String description, boolean success) {
									
								}
								public void setProgress(long length, long all) {
									
								}
							
								public void setProgressFinished() {
									
								}
							
								public void setStatus(String status, String description) {
									
								}
							
								public boolean isCancel() {
									return authCanceled;
								}
							
								public void setDownloadProgress(long length, long all) {
									
								}
							
								public void setSmallStatus(String status, String description) {
									
								}
							
								public void incUploadSize(long size) {
									
								}
							});
							// An exception from the date check skips checkAuth and goes straight
							// to the error handling below.
							CheckDate checkDate = new CheckDate(activity, synchro);
							checkDate.checkDate();
							synchro.checkAuth(userName, password);
							// Success means checkAuth returned without throwing; a cancel during
							// that call still blocks the positive action.
							if (!authCanceled) {
								activity.setAuth(true);
								if (possitiveAction != null) {
									possitiveAction.onAction();
								}
							}
						} catch (Exception e) {
							DebugMessage.println(e);
							// Types are tested in this order and the first match picks the toast
							// text.
							if (e instanceof RemoteConnectException) {
								activity.showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
							} else if (e instanceof IOException) {
								activity.showToastInUiThread(R.string.login_incorrectServer, Toast.LENGTH_LONG);
							} else if (e instanceof Synchro.AuthenticationCanceledException) {
								activity.showToastInUiThread(R.string.login_userCancel, Toast.LENGTH_LONG);
							} else {
								activity.showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
							}
							// After a user cancel the cancel listener has already run the negative
							// action, so it is not run a second time here.
							if (negativeAction != null && !authCanceled) {
								negativeAction.onAction();
							}
						}
						// Reached after both success and failure, so the progress dialog closes
						// either way.
						dialog.dismiss();
					}
				}).start();
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}		
	}

	public static interface AuthenticationAction {
		public void onAction();
	}
}
