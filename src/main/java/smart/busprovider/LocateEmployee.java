/*
 * Shows a map screen that locates one employee or, when the intent extras hold "isall", all
 * employees, by passing the map and the identifiers from the extras to a web service class.
 * onCreate copies the extras into fields, turns on the map's own-location layer and makes the
 * first request; the refresh icon repeats it. The extras are kept in _Bundle, which the save and
 * restore callbacks carry across recreation so the refresh check still finds "isall". onResume
 * applies the keep-screen-on and language preferences before the activity resumes.
 */
package smart.busprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Locale;

import smart.utils.CheckInternetConnection;
import smart.webservices.GetLocationByClientIDService;
import smart.webservices.GetUserLocationUpdates;
import smart.webservices.SendDriverLocationNew;

public class LocateEmployee extends FragmentActivity implements GoogleMap.OnMyLocationChangeListener {
	String name,address,id;
	String OID,RID,RDID;
	FindIMEI fi;
	String SID,year,month,day;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	CheckInternetConnection checkconnection;
	SupportMapFragment mapFragment;
	    GoogleMap map;
	    TextView title;
	 	Bundle _Bundle;
	 	AlertDialogBoxShown alertdialog;
	Button calldriver;
	Context mContext;
	ImageView refreshlocation;
	ImageView backbuttonlocate;
	Button callqrt;
    //User current Map Location
	@SuppressLint("HandlerLeak")
	private Handler _getMyLocationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			//if the map has the user's location, store it in the preferences
			if(map.isMyLocationEnabled() && map.getMyLocation() != null)
			{
				 // Runs only when the location layer is on and has a fix; the values are stored as
				 // strings under "lastlat", "lastlng", "time" and "lastspeed".
				 Location location = map.getMyLocation();
				 fi.getimei(LocateEmployee.this);
				new SendDriverLocationNew();
				 String lat= Double.toString(location.getLatitude());
	 		    String lng=Double.toString(location.getLongitude());
	 		   // A coordinate longer than 12 characters is cut to its first 11: "12.9715987123"
	 		   // (13 characters) becomes "12.97159871", while a 12-character value is kept whole.
	 		   if(lat.length()>12)
	 		   {
	 			  lat= lat.substring(0,11); 
	 		   }
	 		  if(lng.length()>12)
	 		   lng= lng.substring(0,11);
	 		    edit.putString("lastlat", lat);
				edit.putString("lastlng", lng);
				edit.putString("time",Long.toString(location.getTime()));
				edit.putString("lastspeed",Float.toString(location.getSpeed()));
				edit.commit();
				
			}
		}
	};

	 /** Called when the activity is first created. */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.layout_locate);
	        // Any exception in setup, such as missing extras or a null map, goes to the catch
	        // below, which writes it to the log file and leaves the screen partly set up.
	        try{
	        	fi=new FindIMEI();
	        title=(TextView) findViewById(R.id.tittleloc);
	        alertdialog=new AlertDialogBoxShown();
	        pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			edit=pref.edit();
	        backbuttonlocate=(ImageView) findViewById(R.id.backbuttonlocate);
	        mContext = this;
	        checkconnection=new CheckInternetConnection();
	        refreshlocation = (ImageView) findViewById(R.id.refreshlocation);
	        
	        //Support map fragment held in mapView2
	        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView2);
	        
	        //Getting Reference of Map
	        map = mapFragment.getMap();
	       
			map.setMyLocationEnabled(true);
			_Bundle = getIntent().getExtras();
			RDID = _Bundle.getString("RDID");
			OID = _Bundle.getString("OID");
			SID = _Bundle.getString("SID");
			year = _Bundle.getString("Y");
			month = _Bundle.getString("M");
			day = _Bundle.getString("D");
			RID=_Bundle.getString("RID");
			// id holds the same "RDID" extra as RDID.
			id= _Bundle.getString("RDID");
			name=_Bundle.getString("EN");
			address=_Bundle.getString("Add");
		if(_Bundle.containsKey("isall"))
		 title.setText(mContext.getString(R.string.employeeslocation));
		else
			title.setText(mContext.getString(R.string.employeelocation));
			// Without a connection no request is made and a message box is shown instead; the
			// first request passes true, while the refresh click passes false.
			if (checkconnection.checkNow(this)) {
				if(_Bundle.containsKey("isall")){
				GetUserLocationUpdates GULU = new GetUserLocationUpdates();
				GULU.onCreate(mContext, map, OID, RID, SID, year, month, day, true);
				}else{
					GetLocationByClientIDService GLCIS = new GetLocationByClientIDService();
					GLCIS.onCreate(mContext, map, OID, RID, SID, year, month, day,RDID,name,address, true);			
				}
			}else {
				alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.checkinternet), mContext, "");
			}	
			refreshlocation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Connectivity is checked again on each click, since it may have changed since
					// onCreate.
					if (checkconnection.checkNow(LocateEmployee.this)) {
						
						if(_Bundle.containsKey("isall")){
						GetUserLocationUpdates GULU = new GetUserLocationUpdates();
						GULU.onCreate(mContext, map, OID, RID, SID, year, month, day, false);
						}
						else{
							GetLocationByClientIDService GLCIS = new GetLocationByClientIDService();
							GLCIS.onCreate(mContext, map, OID, RID, SID, year, month, day,RDID,name,address,false);			
						}
						
					} else {
						alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.checkinternet), mContext, "");
					}
				
				}});
			backbuttonlocate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
	        }catch(Exception e)
	        {
	        	AlertDialogBoxShown al=new AlertDialogBoxShown();
				al.WriteLogFile(e);
	        }
	   }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The extras go along with the saved state, which onRestoreInstanceState takes as _Bundle.
		if (_Bundle != null)
			outState.putAll(_Bundle);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onResume() {
		// The keep-screen-on flag follows the "checkPluggedIn" preference and is read again on
		// every resume, so a change made elsewhere applies on return.
		if (pref.getBoolean("checkPluggedIn", false)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Any "langnow" value other than "English" selects Hindi; with no value stored, English is
		// used. The locale is set before super.onResume.
		if (pref.getString("langnow", "English").equals("English")) {
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		} else {
			Locale locale = new Locale("hi");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		}
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Back closes this screen directly with finish.
		finish();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restored state, which holds the saved extras, replaces the intent extras that the
		// refresh handler's "isall" check reads.
		_Bundle = savedInstanceState;
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onMyLocationChange(Location arg0) {
	}
}
