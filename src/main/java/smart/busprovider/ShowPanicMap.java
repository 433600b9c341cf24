/*
 * Map screen for an active panic alert. The saved alertsessionid decides which service fills the
 * map: with none, AlertIDFromSMSFormat gets the saved uformat string; otherwise
 * GetServiceProviderStatus gets the session id and the device id. The close button sends the
 * device id to CloseAlertByDeviceIdService.
 */
package smart.busprovider;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import smart.webservices.AlertIDFromSMSFormat;
import smart.webservices.CloseAlertByDeviceIdService;
import smart.webservices.GetServiceProviderStatus;

public class ShowPanicMap extends FragmentActivity {
	GoogleMap map;
	public ImageView policeImageView;
	Button closealert;
	SharedPreferences pref;
	FindIMEI fi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_panicmap);

		fi = new FindIMEI();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		policeImageView = (ImageView) findViewById(R.id.img_police);
		closealert = (Button) findViewById(R.id.closealert);
		// getMap returns synchronously, and this same map object is handed to whichever service
		// below draws on it.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView2)).getMap();

		// With no alert id from the server the alert went by SMS, so it is looked up by its format.
		if (pref.getString("alertsessionid", "nothing").equals("nothing")) {
			AlertIDFromSMSFormat aisf = new AlertIDFromSMSFormat();
			aisf.onCreate(this, pref.getString("uformat", ""), map);
		} else {
			GetServiceProviderStatus gsps = new GetServiceProviderStatus();
			gsps.onCreate(this, pref.getString("alertsessionid", "nothing"), fi.getimei(this), map);
		}

		closealert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseAlertByDeviceIdService cabds = new CloseAlertByDeviceIdService();
				cabds.onCreate(ShowPanicMap.this, fi.getimei(ShowPanicMap.this));
			}
		});
	}

}
