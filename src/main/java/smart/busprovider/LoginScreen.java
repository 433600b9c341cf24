/*
 * Password screen for the mobile number passed in from LoginList. Login needs a non-empty password
 * and a network connection. DeviceLoginService then gets the number, the password, the device id
 * from FindIMEI and the last saved position. The forgot-password link also needs a connection; it
 * sends the device id and the number to ForgetPasswordService. Without a connection, both actions
 * show the checkinternet message and send nothing.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import smart.utils.CheckInternetConnection;
import smart.webservices.DeviceLoginService;
import smart.webservices.ForgetPasswordService;

public class LoginScreen extends Activity {
	TextView mobilenotext, fgtpassword;
	EditText passwordedittext;
	Button loginbutton;
	String mobileno;
	FindIMEI fi;
	CheckInternetConnection checkconnection;
	AlertDialogBoxShown alertdialog;
	SharedPreferences pref;
	ServiceProviderApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cab_login);

		app = (ServiceProviderApp) getApplication();
		fi = new FindIMEI();
		checkconnection = new CheckInternetConnection();
		alertdialog = new AlertDialogBoxShown();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mobilenotext = (TextView) findViewById(R.id.mobilenotext);
		passwordedittext = (EditText) findViewById(R.id.passwordedittext);
		loginbutton = (Button) findViewById(R.id.verifybutton);
		fgtpassword = (TextView) findViewById(R.id.fgtpassword);

		// This may be null if the starting intent has no mobilenumber extra; it is shown and sent
		// as it is.
		mobileno = getIntent().getStringExtra("mobilenumber");
		mobilenotext.setText(mobileno);

		loginbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordedittext.getText().toString();
				// Only emptiness is checked, so any other input, spaces included, goes to the
				// server.
				if (password.length() == 0) {
					alertdialog.messageBoxShown(getString(R.string.smart), "Please enter your password.", LoginScreen.this, "");
				} else if (checkconnection.checkNow(LoginScreen.this)) {
					DeviceLoginService dls = new DeviceLoginService();
					dls.onCreate(LoginScreen.this, mobileno, password, fi.getimei(LoginScreen.this),
							pref.getString("lastlat", "0.0"), pref.getString("lastlng", "0.0"), app);
				} else {
					alertdialog.messageBoxShown(getString(R.string.smart), getString(R.string.checkinternet), LoginScreen.this, "");
				}
			}
		});

		fgtpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkconnection.checkNow(LoginScreen.this)) {
					ForgetPasswordService fps = new ForgetPasswordService();
					fps.onCreate(fi.getimei(LoginScreen.this), mobileno, LoginScreen.this);
				} else {
					alertdialog.messageBoxShown(getString(R.string.smart), getString(R.string.checkinternet), LoginScreen.this, "");
				}
			}
		});
	}

}
