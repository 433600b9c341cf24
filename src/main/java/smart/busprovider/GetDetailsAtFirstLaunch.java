/*
 * Registration screen that collects a mobile number and a cab number, then sends them with the
 * device IMEI and the GCM registration id to AddUpdateCabMasterService. onCreate binds the views
 * and reads the registration id before installing the click listener, so every click uses that
 * stored id. A click checks connectivity, then the number's length, then its first digit, and
 * shows an alert for the first check that fails.
 */
package smart.busprovider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import smart.utils.CheckInternetConnection;
import smart.webservices.AddUpdateCabMasterService;

public class GetDetailsAtFirstLaunch extends Activity {

	EditText mobilenoEditText, cabnoEditText;
	CheckInternetConnection checkconnection;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	AlertDialogBoxShown alertdialog;
	FindIMEI fi;
	Button regButton;

	String regId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_get_details_at_first_launch);

		alertdialog = new AlertDialogBoxShown();
		checkconnection = new CheckInternetConnection();
		fi = new FindIMEI();

		regButton = (Button) findViewById(R.id.registerbutton);
		mobilenoEditText = (EditText) findViewById(R.id.numberedittext);
		cabnoEditText = (EditText) findViewById(R.id.cabno);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();

		// The GCM checks run before the id is read, and the library throws if the device or
		// manifest lacks GCM support.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		regId = GCMRegistrar.getRegistrationId(this);

		regButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (checkconnection.checkNow(GetDetailsAtFirstLaunch.this)) {

					// The raw text must be exactly ten characters, with no trimming, so a leading
					// or trailing space counts toward the ten.
					if (mobilenoEditText.getText().toString().length() == 10) {

						// Only a first digit above 6 passes, such as 7, 8 or 9; a non-digit like
						// '+' or 'A' yields -1 and is rejected.
						if(Character.digit(mobilenoEditText.getText().toString().charAt(0), 10) > 6)
						{
							
						AddUpdateCabMasterService aucs = new AddUpdateCabMasterService();
						// Both fields are read at click time, and the cab number is sent without
						// any check.
						aucs.onCreate(GetDetailsAtFirstLaunch.this, fi.getimei(GetDetailsAtFirstLaunch.this), "0", mobilenoEditText.getText().toString(), cabnoEditText.getText().toString(), regId, "true");
						}
						else
						{

							alertdialog.messageBoxShown("Smart24x7", "Please enter valid mobile number.", GetDetailsAtFirstLaunch.this, "");
							
						}

					} else {

						// Uses the same message as the first-digit failure, so the user cannot
						// tell which check failed.
						alertdialog.messageBoxShown("Smart24x7", "Please enter valid mobile number.", GetDetailsAtFirstLaunch.this, "");

					}
				} else {

					alertdialog.messageBoxShown("Smart24x7", "Please check your internet connection.", GetDetailsAtFirstLaunch.this, "");

				}

			}
		});

	}

	/**
	 * Collapses each run of whitespace to one space, so "A \t B" becomes "A B"; leading or
	 * trailing runs remain as a single space.
	 */
	protected String removeSpace(String nameString) {

		return nameString.replaceAll("\\s+", " ");

	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}

}
