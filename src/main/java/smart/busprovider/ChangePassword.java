/*
 * Screen that changes a driver's password. The old password typed in must equal the PASSWORD value
 * the DataManager holds for the mobile number passed in the intent, and the new password must
 * match its confirmation. Only then is UpdateCabDriverDetails called; it gets the other profile
 * fields unchanged from the intent extras, plus the stored PIC_ADDRESS.
 */
package smart.busprovider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import smart.webservices.UpdateCabDriverDetails;

public class ChangePassword extends Activity {
	EditText oldpassword, password, confirmpassword;
	Button updatebutton;
	/**
	 * These are the extras of the starting intent; onClick reads mobilenumber, uid, name and
	 * languagetouse from them.
	 */
	Bundle _Bundle;
	ServiceProviderApp app;
	AlertDialogBoxShown alertdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);

		app = (ServiceProviderApp) getApplication();
		alertdialog = new AlertDialogBoxShown();
		_Bundle = getIntent().getExtras();

		oldpassword = (EditText) findViewById(R.id.et_old_pswrd);
		password = (EditText) findViewById(R.id.password);
		confirmpassword = (EditText) findViewById(R.id.confirmpassword);
		updatebutton = (Button) findViewById(R.id.registerbutton);

		updatebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = _Bundle.getString("mobilenumber");
				String newpassword = password.getText().toString();
				// The strings are compared exactly, so case and spaces must match. This check runs
				// before the confirmation check, so a wrong old password is reported first.
				if (!oldpassword.getText().toString().equals(app.getDataManager().getIdforUpdate(mobile, "PASSWORD"))) {
					alertdialog.messageBoxShown(getString(R.string.smart), "Old password is not correct.", ChangePassword.this, "");
				} else if (!newpassword.equals(confirmpassword.getText().toString())) {
					alertdialog.messageBoxShown(getString(R.string.smart), "Password and confirm password should be same.", ChangePassword.this, "");
				} else {
					// An empty new password with an empty confirmation passes both checks and is
					// sent.
					UpdateCabDriverDetails ucdd = new UpdateCabDriverDetails();
					ucdd.onCreate(_Bundle.getString("uid"), _Bundle.getString("name"), newpassword, mobile,
							app.getDataManager().getIdforUpdate(mobile, "PIC_ADDRESS"),
							ChangePassword.this, app, null, _Bundle.getString("languagetouse"));
				}
			}
		});
	}

}
