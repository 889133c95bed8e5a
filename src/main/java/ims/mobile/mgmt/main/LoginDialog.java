/*
 * Shows the login prompt for the management screens. With a known login name the field is locked
 * and the password is checked locally against the credentials stored in the activity. With a null
 * login it acts as a change-user prompt: Authentication checks the credentials on the server, and
 * on success they are stored with the remember choice. A failed check reopens a new prompt, while
 * cancelling or pressing the neutral button finishes the activity.
 */
package ims.mobile.mgmt.main;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.capi.R;
import ims.mobile.common.ctrls.PasswordEditText;

public class LoginDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private final MgmtActivity activity;
	/**
	 * True only when the login passed in is null; it selects the remote check and hides the
	 * change-user button.
	 */
	private final boolean changeUser;
	private EditText loginField, passwdField;
	private CheckBox rememberCheck;
		
	public LoginDialog(MgmtActivity activity, String login) {
		super(activity);
		this.activity = activity;
		this.changeUser = login == null;
		setTitle(R.string.login_title);
		setView(getLoginView());
		setPositiveButton(R.string.login_login, this);
		setNeutralButton(android.R.string.cancel, this);
		if (login != null) {
			setNegativeButton(R.string.login_changeUser, this);
		}
		// Dismissing the prompt ends the activity rather than leaving it open without a logged-in
		// user.
		setOnCancelListener(di -> getCadasActivity().finish()).setIcon(R.drawable.login);
		create();
		// For example, a login of "user1" is shown in a disabled field and focus moves to the
		// password.
		if (!changeUser) {
			loginField.setText(login);
			loginField.setEnabled(false);
			passwdField.requestFocus();
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				login();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				getCadasActivity().finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				(new LoginDialog(getCadasActivity(), null)).show();
				break;
		}
	}
	
	private boolean isChangeUser() {
		return changeUser;
	}
	
	protected void login() {
		// Both values are trimmed, so leading and trailing spaces in a password are dropped before
		// comparison or sending.
		String userName = loginField.getText().toString().trim();
		String password = passwdField.getText().toString().trim();	
		if (isChangeUser()) {
			remoteCheckUser(userName, password);
		} else {
			localCheckUser(userName, password);
		}
	}
	
	private void remoteCheckUser(String userName, String password) {
		Authentication authentication = new Authentication(getCadasActivity());
		// After a failure or cancel a fresh change-user prompt is posted to the UI thread, because
		// this action can run on Authentication's worker thread.
		authentication.setNegativeAuthAction(() -> getCadasActivity().post(() -> (new LoginDialog(getCadasActivity(),  null)).show()));
		// Runs on the worker thread after a successful server check, so the menu is shown through
		// post.
		authentication.setPossitiveAuthAction(() -> {
			MgmtActivity activity = getCadasActivity(); 
			activity.setUsername(userName);
			activity.setPassword(password);
			activity.setRemember(rememberCheck.isChecked());
			activity.post(() -> getCadasActivity().showMenu());
		});
		authentication.authenticate(userName, password);
	}	
	
	private void localCheckUser(String userName, String password) {
		// Exact, case-sensitive comparison with the credentials the activity already holds; no
		// network is used.
		if (getCadasActivity().getUsername().equals(userName) && getCadasActivity().getPassword().equals(password)) {
			MgmtActivity activity = getCadasActivity(); 
			activity.showMenu();
			// Checking the box turns remember on, but leaving it unchecked never turns an earlier
			// setting off.
			if (rememberCheck.isChecked()) {
				activity.setRemember(true);
			}
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getCadasActivity())
					.setTitle(R.string.login_incorrectLogin)
					.setNegativeButton(android.R.string.ok, (di, which) -> (new LoginDialog(getCadasActivity(), userName)).show());
			builder.create();
			builder.show();
		}
	}
	
	/**
	 * Creates the input views and keeps references to them in the fields that login() reads; it
	 * runs from the constructor through setView.
	 */
	private View getLoginView() {
		LinearLayout linearLayout = new LinearLayout(getCadasActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		AppCompatEditText login = new AppCompatEditText(getCadasActivity());
		login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        TableRow.LayoutParams loginRowparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Margins are given in pixels, not density-independent units.
        loginRowparams.setMargins(10, 0, 10, 2);
        login.setLayoutParams(loginRowparams);
        login.setHint(R.string.login_username);
        login.setSingleLine();
        linearLayout.addView(login);
        this.loginField = login;
        
        EditText passwd = new PasswordEditText(getCadasActivity());
        passwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // A password input type switches the typeface to monospace, so it is reset to match the
        // login field.
        passwd.setTypeface(Typeface.DEFAULT);
        passwd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        TableRow.LayoutParams passwdRow = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        passwdRow.setMargins(10, 0, 10, 2);
        passwd.setLayoutParams(passwdRow);
        passwd.setHint(R.string.login_password);
        linearLayout.addView(passwd);
        this.passwdField = passwd;
                
        AppCompatCheckBox remeberCheck = new AppCompatCheckBox(getCadasActivity());
        remeberCheck.setText(R.string.pref_remember);
        TableRow.LayoutParams rememberRow = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        rememberRow.setMargins(10, 0, 10, 2);
        remeberCheck.setLayoutParams(rememberRow);
        linearLayout.addView(remeberCheck);
        this.rememberCheck = remeberCheck;
        
		return linearLayout;
	}
	
	public MgmtActivity getCadasActivity() {
		return activity;
	}  	
}
