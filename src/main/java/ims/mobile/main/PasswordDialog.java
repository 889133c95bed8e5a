/*
 * Builds a password prompt as an AlertDialog.Builder. A ProjectActivity and the user name shown in
 * its title are passed in. A caller supplies an ActionListener through setAction, then calls show.
 * Pressing OK trims the typed text and compares it with the activity's stored password. A match
 * runs the listener. A mismatch shows an alert whose OK button opens a fresh PasswordDialog with
 * the same user and listener.
 */
package ims.mobile.main;

import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.capi.R;

public class PasswordDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private final ProjectActivity ca;
    private ActionListener actionListener;
    private EditText passwdField;
    private String userName;

    /**
     * action does nothing by default. Being an inner class, an instance is made with dialog.new
     * ActionListener() and overrides action.
     */
    public class ActionListener {
        public void action() {}
    }

    public PasswordDialog(ProjectActivity ca, String userName) {
        super(ca);
        this.ca = ca;
        this.userName = userName;
        setTitle(ca.getString(R.string.password_title, userName));
        // getLoginView also assigns passwdField, which possitive reads when OK is pressed.
        setView(getLoginView());
        setPositiveButton(android.R.string.ok, this);
        // Cancel has no listener, so it only dismisses the dialog without running the action.
        setNegativeButton(android.R.string.cancel, null);
        setOnCancelListener(null);
        setIcon(R.drawable.login);
        create();
    }

    public void setAction(ActionListener listener) {
        this.actionListener = listener;
    }

    public void onClick(DialogInterface di, int arg1) {
        switch (arg1) {
            case DialogInterface.BUTTON_POSITIVE:
                possitive();
                break;
        }
    }

    private void possitive() {
        // The typed text is trimmed before it is compared.
        String passwd = passwdField.getText().toString().trim();
        localCheckUser(passwd);
    }

    private void localCheckUser(String passwd) {
        // The prompt repeats for each wrong entry: every incorrect-password alert reopens a new
        // dialog carrying the same user name and listener, until the password matches or the user
        // cancels.
        if (getCadasActivity().getPassword().equals(passwd)) {
            actionListener.action();
        } else {
            AlertDialog.Builder dialogExistingUser = new AlertDialog.Builder(getCadasActivity())
                    .setTitle(R.string.password_incorrect)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            PasswordDialog passwdDialog = new PasswordDialog(getCadasActivity(), userName);
                            passwdDialog.setAction(actionListener);
                            passwdDialog.show();
                        }
                    });


            dialogExistingUser.create();
            dialogExistingUser.show();

        }
    }

    private View getLoginView() {
        LinearLayout view = new LinearLayout(getCadasActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        passwdField = new AppCompatEditText(getCadasActivity());
        // The password variation makes the field mask what is typed.
        passwdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwdField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        android.widget.TableRow.LayoutParams rowLayout = new android.widget.TableRow.LayoutParams(
                android.widget.TableRow.LayoutParams.MATCH_PARENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT);
        rowLayout.setMargins(10,0, 10,2);
        passwdField.setLayoutParams(rowLayout);
        passwdField.setHint(R.string.login_password);
        view.addView(passwdField);
        return view;
    }

    public ProjectActivity getCadasActivity() {
        return ca;
    }
}
