/*
 * Runs a bus roster screen that, while open, repeatedly scans for Bluetooth LE tags and reports
 * which rostered employees and which unrostered tags ("jumpers") were seen. onCreate reads the
 * roster identifiers from the launching intent and starts two timer chains: myRunnable alternates
 * a 300 s scan window with a 10 s idle gap, and runnablee fires every 60 s to fetch the roster or
 * send the driver's location. The scan callback is handed the static map and batterymap, and each
 * processed window folds map into presentCount before matching it against employeeList. Location
 * updates from Play Services set the geofence, stop and final-fence flags that those ticks read.
 * startRosterCloser later runs a staged chain that uploads counts and ends the roster.
 */
package smart.busprovider;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import smart.utils.CheckInternetConnection;
import smart.webservices.AddUpdateDriverRoasterStatusServiceBle;
import smart.webservices.GetCabDriverPicnDropService;
import smart.webservices.MobileLogService;
import smart.webservices.OfflineUpload;
import smart.webservices.RosterShuttleDrop;
import smart.webservices.RosterShuttlePickup;
import smart.webservices.SendAllCounts;
import smart.webservices.SendDriverActionService;
import smart.webservices.SendDriverLocationNew;
import smart.webservices.SendLocation;
import smart.webservices.SendTagBatteryStatus;

/**
 * Serves as its own Play Services connection callback, failure listener and location listener; the
 * text-to-speech init hook does nothing.
 */
public class ScanTagAccordingGeofencing extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener,LocationListener,TextToSpeech.OnInitListener{
	int pos=0;
	CheckInternetConnection checkInternetConnection;
	Runnable myRunnable=null;
	ScanTags scanTags;
	String TagType="";
	LocationManager locationManager;
	FindIMEI imeiFinder;
	SharedPreferences pref;
	Context mContext;
	SharedPreferences.Editor edit;
	String routeno;
	String corporateid;
	String corporatenaeme;
	String cabrosterid;
	boolean isScanStarted;
	TextView tittleview;
	TextView connectingtext;
	Runnable runnablee;
	/**
	 * Roster rows keyed by fields such as "TagMacAdd", "RDID", "DA" and "EMPStatus"; replaced
	 * whole when the broadcast receiver gets an "output" extra.
	 */
	public static ArrayList<HashMap<String,String>> employeeList;
	SendDriverActionService SDAS;
	RosterShuttlePickup rosterShuttlePickup;
	RosterShuttleDrop rosterShuttleDrop;
	String lat,lng,altitude,beering,speed,accuracy,version;
	LazyAdapter adapter;
	/**
	 * Handed to the scan callback and sent as tag battery levels in closing stage 0.
	 */
	public static HashMap<String, String> batterymap;
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	public static ArrayList<String> listDevices;
	int versionCode;
	BroadcastReceiver broadcastReceiver;
	IntentFilter filter;
	LocalBroadcastManager localBroadcastManager;
	SharedPreferences privateprefs;
	SharedPreferences.Editor privateeditor;
	MobileLogService mobileLogService;
	/**
	 * Position attached to scan reports and roster calls; updated only from fixes under 5 km/h,
	 * fixes inside a stop fence, or fixes outside every fence when isPTO is "0".
	 */
	Double lastlat=0.00,lastlng=0.00;
	/**
	 * Tag addresses seen in the current scan window; it is cleared after every myRunnable tick, so
	 * each window starts empty.
	 */
	public static HashMap<String, String> map;
	int noOfScan=0;
	/**
	 * Milliseconds between two processed scan windows, added to a tag's duration field in
	 * presentCount.
	 */
	long scanDuration;
	ListView list;
	boolean geofence;
	Float distancee;
	Bundle extras;
	/**
	 * Time of the last processed window; 0 means none has been processed yet.
	 */
	long LastTime=0;
	boolean isCloserStarted=false;
	public static HashMap<String,String> SendEmployeeDrop;
	/**
	 * Per-tag record "hits#duration#state#lat#lng#time#last", where state is 0, 1 or -1 and the
	 * last field is "novalue" until closing stage 1 writes a percentage there.
	 */
	public static HashMap<String,String> presentCount;

	Button closeallroster,refreshList;
	Handler handlerr;
	String day,year,month;
	/**
	 * Number of processed scan windows; CheckRosterCloser needs more than 90, and closing stage 1
	 * divides 100 by it.
	 */
	int totalScanCount=0;
	/**
	 * Set while a slow fix is within 500 m of the stored end point; it keeps re-seen tags in state
	 * 0 instead of 1.
	 */
	boolean isShuttle=false,isInFinalFensing=false;
	/**
	 * 1 when a slow fix near the end point arrived since the last scan tick, which resets it to 0;
	 * passed to the pickup services.
	 */
	int isInStop=0;
	public static HashMap<String, String> jumperCount;

	/**
	 * Stops parsed from the "BlactOutPoint" extra; stays null unless that extra contains "#".
	 */
	String[] stopList;

	/**
	 * presentrdid, absentrdid, absentpositions and addjumpers are rebuilt from empty at every
	 * processed scan window.
	 */
	String CabNo,SID,allemployees="",presentrdid="",absentrdid="",absentpositions="",addjumpers="";

	Location reservedLocation;
	String presentpositions="";
	/**
	 * closeCount is the current roster-closing stage and is never reset, so restarting the closer
	 * resumes at the stage it had reached.
	 */
	int noscanCount=0,closeCount=0;
	/**
	 * Count of 60 s location ticks, used to force roster closing after tick 210.
	 */
	int allCount=0;
	/**
	 * Makes runnablee alternate between the offline XML upload and a live location send, because
	 * SendLocation sets it back to false.
	 */
	boolean isLastSyncAttempted=false;
	Handler closerHandler;
	Runnable closerRunnable;
	Handler stopHan;
	ImageView showble;

	TextView showspeed;

	/** Called when the activity is first created. */
@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.layout_employee_update);
	try{
			closeallroster=(Button) findViewById(R.id.closeallroster);
			// Starts the staged closing 10 s after the tap, no matter how many scans have run.
			closeallroster.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startRosterCloser();
				}
			});
			// Re-fetches the roster when online; the result comes back through the local broadcast
			// receiver.
			refreshList= (Button) findViewById(R.id.panic);
			refreshList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(checkInternetConnection.checkNow(mContext)){
						GetCabDriverPicnDropService GCDPDD=new GetCabDriverPicnDropService();
						GCDPDD.onCreate(mContext, pref.getString("LastDriver", "0000000000"), routeno, corporateid, cabrosterid, SID, year, month, day, employeeList);
						}
				}
			});
			imeiFinder=new FindIMEI();
	        showble=(ImageView) findViewById(R.id.showble);
	        showble.setVisibility(View.GONE);
	        mContext=this;
	        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	        edit = pref.edit();
	        privateprefs = getSharedPreferences("offlineloc", Context.MODE_PRIVATE);
	    	privateeditor = privateprefs.edit();
	        checkInternetConnection=new CheckInternetConnection();
	        tittleview=(TextView) findViewById(R.id.tittleview);
	        tittleview.setText(R.string.pickupschedule);
			employeeList = new ArrayList<HashMap<String,String>>();
		    extras=new Bundle();
			// All roster identifiers come from the launching intent; onCreate expects extras to be
			// present.
			extras=getIntent().getExtras();
	    	routeno=extras.getString("RouteNo");
	    	TagType=extras.getString("TagType");
	    	corporateid=extras.getString("CorporateID");
	    	corporatenaeme=extras.getString("CorporateName");
	    	cabrosterid=extras.getString("CabRosterID");
	    	pos = extras.getInt("position");
	    	year=extras.getString("Y");
	    	month=extras.getString("M");
	    	day=extras.getString("D");
	    	SID=extras.getString("SID");
	    	CabNo=extras.getString("CabNo");
	    	isShuttle=pref.getBoolean("isShuttle", false);

			// The string is split on "#" into stops; a value with no "#" leaves stopList null, so
			// no geofence ever matches.
			if(extras.containsKey("BlactOutPoint")){
				if(extras.getString("BlactOutPoint").contains("#"))
					stopList=extras.getString("BlactOutPoint").split("#");	    	}

	    	// The open roster identifiers are saved to default preferences so they can be read
	    	// back later.
	    	edit.putString("opensid", SID);
	        edit.putString("openrid", cabrosterid);
	        edit.putString("openoid", corporateid);
	        edit.putString("month", month);
	        edit.putString("year", year);
	        edit.putString("day", day);
	        edit.putString("CabNo", CabNo);
	        edit.commit();
			rosterShuttleDrop=new RosterShuttleDrop();
	    	SDAS=new SendDriverActionService();
			rosterShuttlePickup=new RosterShuttlePickup();
			presentCount=new HashMap<String, String>();
			map=new HashMap<String, String>();
			batterymap=new HashMap<String, String>();
			jumperCount=new HashMap<String,String>();
	  		SendEmployeeDrop=new HashMap<String, String>();
			connectingtext=(TextView) findViewById(R.id.connectingtext);
	 		PackageInfo pInfo = null;
	         try {
	 			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	 		} catch (PackageManager.NameNotFoundException e) {
	 			e.printStackTrace();
	 		}
	         version = pInfo.versionName;
	         versionCode=pInfo.versionCode;
	         mobileLogService=new MobileLogService();
	         locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
	         // Location updates start only when Play Services is available; otherwise lastlat and
	         // lastlng stay at 0.0 and no geofence or end-point check ever runs.
	         int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	 		if(resp == ConnectionResult.SUCCESS)
	 		{
	 			   locationclient = new LocationClient(this, this, this);
	 			   locationclient.connect();
	 		} else {
	 			Toast.makeText(this, "Google Play Service Error " + resp, Toast.LENGTH_LONG).show();
	 		}

			// Sets up the scanner; its first tick runs 30 s from now.
			scanNewDevices(true);
			    handlerr = new Handler();
				runnablee =new Runnable(){
				public void run(){
				// Runs every 60 s once onStart posts it. From tick 211 onward each tick restarts
				// roster closing at its current stage, and after tick 215 it stops posting itself,
				// so it runs about 3.5 hours.
				allCount++;
 				// While no roster rows are loaded on a non-shuttle route, each tick asks the
 				// service for the roster instead of sending location.
 				if(employeeList.size()<1 && !isShuttle){

					if (checkInternetConnection.checkNow(mContext)) {
						GetCabDriverPicnDropService GCDPDD=new GetCabDriverPicnDropService();
							GCDPDD.onCreate(mContext, pref.getString("LastDriver", "0000000000"), routeno, corporateid, cabrosterid, SID, year, month, day, employeeList);

				  }
 				}
 				else{
					// With stored XML and a connection, ticks alternate: one uploads the XML and
					// sets the flag, the next calls SendLocation, which clears it again.
					if(!isLastSyncAttempted)
					{
						isLastSyncAttempted=true;
						String xmltoBeUpload=pref.getString("xmlinsharedPreference", "");
						if(checkInternetConnection.checkNow(mContext)==true && !xmltoBeUpload.equals(""))
						{
							// Angle brackets are escaped as entities so the stored XML can travel
							// inside the upload request body.
							xmltoBeUpload=xmltoBeUpload.replace("<", "&lt;").replace(">", "&gt;");
							OfflineUpload ol=new OfflineUpload();
							 ol.onCreate(mContext, xmltoBeUpload);
						}
						else{
							SendLocation();
						}
					}
					else
					{
						SendLocation();
					}
 				}
 				if(allCount>210){
					startRosterCloser();
 				}
 				if(allCount<215)
 					handlerr.postDelayed(runnablee,60000);
			} };
			RegisterBroadcastRecevior();
			}
			catch(Exception e){
				// The tick chain is posted after 10 s even when setup failed partway.
				SendLog(e.toString());
				handlerr.postDelayed(runnablee, 10000);
			}
	 }

	protected void SendLocation() {

		// Clearing the flag lets the next runnablee tick try the offline XML upload again.
		isLastSyncAttempted=false;
	if(reservedLocation!=null){
			lat=Double.toString(reservedLocation.getLatitude());
			lng=Double.toString(reservedLocation.getLongitude());
			// Strings longer than 12 characters are cut to their first 11, e.g. "12.971598712345"
			// (15 chars) becomes "12.97159871". Until the first fix arrives, lat, lng and the
			// other fields are still null and are passed on as null.
			if(lat.length()>12)
			{
				lat=lat.substring(0, 11);
			}
			if(lng.length()>12)
			{
				lng=lng.substring(0, 11);
			}
			accuracy=Double.toString(reservedLocation.getAccuracy());
			beering=Double.toString(reservedLocation.getBearing());
			// Speed comes in metres per second and is sent in km/h, so 10 m/s is sent as "36.0".
			speed=Double.toString(reservedLocation.getSpeed() * 3.6);
			altitude=Double.toString(reservedLocation.getAltitude());
		}

		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){

		}

		int usbCharge=2;

// Online, the location goes straight to the service; offline, the same values plus the roster
// identifiers are stored as one comma-separated record.
if(checkInternetConnection.checkNow(this))
{
	SendDriverLocationNew SDLS = new SendDriverLocationNew();

		SDLS.onCreate(this,
					imeiFinder.getimei(this),
					lat,
					lng,
					altitude,
					speed,
					beering,
					accuracy,
			version,
			Integer.toString(versionCode), Integer.toString(usbCharge),Integer.toString(batteryLevel(this)),Integer.toString(0),totalScanCount
	);

}
else
{
	if(reservedLocation!=null){
		lat=Double.toString(reservedLocation.getLatitude());
		lng=Double.toString(reservedLocation.getLongitude());
		accuracy=Double.toString(reservedLocation.getAccuracy());
		beering=Double.toString(reservedLocation.getBearing());
		speed=Double.toString(reservedLocation.getSpeed() * 3.6);
		altitude=Double.toString(reservedLocation.getAltitude());
		if(lat.length()>12)
		{
			lat=lat.substring(0, 11);
		}
		if(lng.length()>12)
		{
			lng=lng.substring(0, 11);
		}
	}
	// Field order here is imei, lat, lng, altitude, speed, bearing, accuracy, corporateid, SID,
	// cabrosterid, day, month, year.
	AlertDialogBoxShown adbs=new AlertDialogBoxShown();
	adbs.createxmltosendlocationoffline(imeiFinder.getimei(this) 
								+ "," + lat
								+ "," + lng 
								+ "," + altitude 
								+ "," + speed 
								+ "," 
								+ beering 
								+ "," + accuracy 
								+ "," + corporateid 
								+ "," 
								+ SID 
								+ "," 
								+ cabrosterid 
								+ "," + day 
								+ "," + month 
								+ "," + year, mContext);
}		
		
	}

	protected int batteryLevel(Context context) {
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without subscribing to later ones.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Scales the level to a percentage, e.g. level 45 on scale 50 gives 90; the default scale
		// of 100 prevents a division by zero when the extra is absent.
		return (level * 100) / scale;
	}

	/**
	 * Listens on the in-process broadcast "smart.cab.provider.completeroaster", which carries the
	 * roster fetched by GetCabDriverPicnDropService.
	 */
	private void RegisterBroadcastRecevior() {
		filter = new IntentFilter();
		filter.addAction("smart.cab.provider.completeroaster");
		localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		broadcastReceiver=new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				// "output" replaces the roster list; "Update" triggers a fresh fetch when online;
				// "EndRoster" is accepted but changes nothing.
				if(intent.getExtras().containsKey("output"))
				{
					employeeList=(ArrayList<HashMap<String,String>>) intent.getExtras().getSerializable("output");				
				}
					   			    		
				else if(intent.getExtras().containsKey("EndRoster"))
				{
					
				}
				
				else if(intent.getExtras().containsKey("Update"))
				{
					if (checkInternetConnection.checkNow(mContext)) {
						GetCabDriverPicnDropService GCDPDD=new GetCabDriverPicnDropService();
						GCDPDD.onCreate(mContext, pref.getString("LastDriver", "0000000000"), routeno, corporateid, cabrosterid, SID, year, month, day, employeeList);
						}
				}
				// A non-empty list is serialized into preferences under the cabrosterid key; the
				// first time it builds the adapter, later times it refreshes the list view.
				if(employeeList.size()>0)
				{if(adapter!=null){
					if(cabrosterid!=null){
					try {
						edit.putString(cabrosterid, ObjectSerializer.serialize(employeeList));
						edit.commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
					adapter.notifyDataSetChanged();
							    			 list.invalidateViews();
				}else{SetAdapter(mContext);}}}};
            // Unregistering first keeps the receiver from being registered twice; the catch still
            // registers it if unregistering throws.
            try {
		    	localBroadcastManager.unregisterReceiver(broadcastReceiver);
				localBroadcastManager.registerReceiver(broadcastReceiver,filter);
			} catch (Exception e1) {
				   			localBroadcastManager.registerReceiver(broadcastReceiver,filter);
			}
		}
	/**
	 * Saves the list under the cabrosterid key, then binds it to the attendance ListView; it needs
	 * at least one row, because it reads row 0.
	 */
	public void SetAdapter(Context mContext){
		try {
			if(cabrosterid!=null)
			{
			edit.putString(cabrosterid, ObjectSerializer.serialize(employeeList));
			edit.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		list=(ListView)(((Activity) mContext)).findViewById(R.id.attendentlist);
		tittleview=(TextView) (((Activity) mContext)).findViewById(R.id.tittleview);
		    	// A first row with an empty RDID means the roster has no employees, so only the
		    	// title changes and adapter stays null; the next broadcast then comes back here.
		    	if(employeeList.get(0).get("RDID").equals("")){
		    		tittleview.setText(R.string.noemployee);
		    }
		    	else{
		    		tittleview.setText(R.string.pickupschedule);
		    adapter=new LazyAdapter((Activity) mContext,employeeList);
     		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		     @Override
		      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		      {
		      int EMPStatus=Integer.parseInt(employeeList.get(position).get("EMPStatus").toString());
		       }
		   });
		}	}

	/**
	 * true sets up the scanner and its repeating tick; false stops the scan and cancels the
	 * pending tick.
	 */
	public void scanNewDevices(Boolean startScan)
	{
		if(startScan){

			BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			// Bluetooth is switched on if needed and the calling thread sleeps 4 s before the
			// scanner is built.
			if(!mBluetoothAdapter.isEnabled()){
		  		try{
		  			mBluetoothAdapter.enable();
		  			Thread.sleep(4000);
		  		}
		  		catch(Exception e){
		  			Log.e("RJ********Check","BLE Exception");
		  		}
			}
			
		listDevices=new ArrayList<String>();
		// The callback is given listDevices, map and batterymap; the tick below reads map as the
		// set of tag addresses seen in the window.
		BluetoothAdapter.LeScanCallback callback = new LEScanCallback(listDevices, mContext, null, map, batterymap);
		scanTags = (new ScanTags(callback));
		stopHan=new Handler();
		// Each tick alternates: if a scan is running it processes the window, stops the scan and
		// waits 10 s; otherwise it starts a scan, unless inside a stop fence, and waits 300 s.
		myRunnable = new Runnable(){
		@Override
		public void run() {
		try{
			if (isScanStarted){
				isScanStarted=false;
				// The first processed window gets scanDuration 0; after that it is the gap between
				// processing times, e.g. 310000 ms for a 300 s window plus the 10 s idle.
				if(LastTime==0){
					LastTime=System.currentTimeMillis();
					scanDuration=0;
				}
				else{
					scanDuration=System.currentTimeMillis()-LastTime;
					LastTime=System.currentTimeMillis();
				}
				// Results are processed only when a roster is loaded or the route is a shuttle;
				// either way the scan is stopped below.
				if (employeeList.size()>0 || isShuttle)
				{
					addjumpers = "";
					presentrdid = "";
					absentrdid = "";
					presentpositions="";
					absentpositions="";
					// presentCount is updated from every tag in map before roster tags are removed
					// from it.
					GetAllJumpers(map);
					totalScanCount++;
				if(!isShuttle) {
					for (int i = 0; i < employeeList.size(); i++) {
						if (map.size() > 0) {
							if (map.containsKey(employeeList.get(i).get("TagMacAdd"))) {
								// Only rows whose DA is "-1" or "0" are reported as present; tags
								// with other DA values are still removed from map. IDs and row
								// indexes are joined with "|", e.g. "R1|R2" and "0|3".
								if (employeeList.get(i).get("DA").equals("-1") ||employeeList.get(i).get("DA").equals("0")) {
									if(presentrdid.equals("")){
										presentrdid = employeeList.get(i).get("RDID");
										presentpositions=Integer.toString(i);
									}
									else{
										presentrdid = presentrdid + "|" + employeeList.get(i).get("RDID");
										presentpositions=presentpositions+"|"+i;
									}
								}
								// Matched roster tags are removed from map, so after the last
								// employee the tags left over are the ones not on the roster.
								// Those are reported as jumpers.
								map.remove(employeeList.get(i).get("TagMacAdd"));
							}
							// The jumper scan runs once, on the last roster row, and only when map
							// is non-empty.
							if (i < employeeList.size() - 1) continue;
							try {
								for (String key : map.keySet()) {
									if (presentCount.containsKey(key)) {
										// A leftover tag counts as a jumper only when its hit
										// count is exactly 1, so it is reported just on the first
										// window it appears in.
										if (Integer.parseInt(presentCount.get(key).toString().split("#")[0]) == 1) {
											if (!addjumpers.contains(key.toString()))
												if (addjumpers.equals("")) {
													addjumpers = key;
												} else {
													addjumpers = addjumpers + "#" + key;
												}
										}

									}
								}
							} catch (Exception e) {
								System.out.println(e.toString());
								SendLog(e.toString());
							}
						} else {
							// Grows by one per roster row when nothing was seen, so an empty
							// window over a 5-row roster adds 5.
							noscanCount = noscanCount + 1;
						}

					}
				}
					// In shuttle mode both strings are still empty here, so this call is made only
					// for rostered routes.
					if (!addjumpers.equals("")
							|| !presentrdid.equals("")){
					SDAS.onCreate(mContext, presentrdid.trim(), pref.getString("cabno",
							"novalue"), "1", routeno, corporateid, cabrosterid,
							employeeList, presentpositions,lastlat,lastlng,addjumpers,isInStop);

					}

					// Shuttle routes have no roster to match, so every tag in map whose hit count
					// is 1 is sent to the shuttle pickup service.
					if (isShuttle) {
					try {
						for (String key : map.keySet()) {
							if (presentCount.containsKey(key)) {
								if (Integer.parseInt(presentCount.get(key).toString().split("#")[0]) == 1) {
									if (!addjumpers.contains(key.toString()))
										if (addjumpers.equals("")) {
											addjumpers = key;
										} else {
											addjumpers = addjumpers + "#" + key;
										}
								}
							}
						}
						if (!addjumpers.equals("")
								|| !presentrdid.equals("")) {
							rosterShuttlePickup.onCreate(ScanTagAccordingGeofencing.this, corporateid, addjumpers, "1", routeno, SID, cabrosterid, lastlat, lastlng, year, month, day,isInStop);
						}
					}
					catch (Exception e){
						System.out.println(e.toString());
					}
				}

						if(adapter!=null)
						 adapter.notifyDataSetChanged();
				if(list!=null)
						 list.invalidateViews();
				
				}					
				// Stopping the scan and waiting 10 s gives the idle gap before the next window
				// starts.
				scanTags.scan(false);
				stopHan.postDelayed(myRunnable, 10000);
				showble.setVisibility(View.GONE);
				}

			else {
				// Inside a stop fence no scan is started, isScanStarted stays false, and the check
				// repeats 300 s later.
				if(!geofence){
				showble.setVisibility(View.VISIBLE);
				scanTags.scan(true);
				isScanStarted=true;
				}
			// The window length: the next tick, 300 s later, processes whatever map gathered.
			stopHan.postDelayed(myRunnable,300000);
			}
			// Runs after both starting and processing, so tags seen before a scan starts are
			// dropped.
			map.clear();
			} catch (Exception e) {
				System.out.print(e.toString());
				SendLog(e.toString());
				stopHan.postDelayed(myRunnable, 300000);
			}
			// isInStop covers one scan tick only; CheckRosterCloser has to set it again.
			isInStop=0;
		}
	};
	// The first tick starts a scan 30 s after setup.
	stopHan.postDelayed(myRunnable, 30000);
		
		} else {
		// Needs an earlier call with true, since scanTags and stopHan are created there.
		isScanStarted = false;
		scanTags.scan(false);stopHan.removeCallbacks(myRunnable);}
		
	}
	
	/**
	 * Updates the presentCount record of every tag seen this window and marks tags that vanished.
	 * A new tag starts as "1#0#0#lat#lng#time#novalue"; seen again in state 0 outside the final
	 * fence, after a 310000 ms window, it becomes "2#310000#1#...".
	 */
	protected void GetAllJumpers( HashMap<String, String> mp) {
		try {
			// Slashes keep the time free of "#", the record separator.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
			Calendar c = Calendar.getInstance();
			String time  = sdf.format(c.getTime());
			for(Map.Entry<String, String> pair : mp.entrySet()){
				if(presentCount.containsKey(pair.getKey().toString()))
		    	{
					// A tag that was missing (state -1) and is seen again gets one more hit and
					// state 0, but its duration is not increased.
					if(presentCount.get(pair.getKey().toString()).toString().split("#")[2].equals("-1"))
					{
							presentCount.put(pair.getKey().toString(),Integer.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0])+1))+"#"+Integer.toString(Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1].toString()))+"#"+"0"+"#"+lastlat+"#"+lastlng+"#"+time+"#"+"novalue");
					}
					else if(presentCount.get(pair.getKey().toString()).toString().split("#")[2].equals("0"))
					{
						 // Inside the final fence a state-0 tag stays at 0, so it can still flip
						 // to -1 when missed; outside it moves to state 1.
						 if(isInFinalFensing){
							 presentCount.put(pair.getKey().toString(),Integer.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0]) + 1)) + "#" + Long.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1]) + scanDuration)) + "#" + "0" + "#" + lastlat + "#" + lastlng + "#" + time + "#" + "novalue");
						 }
						else{
							 presentCount.put(pair.getKey().toString(),Integer.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0]) + 1)) + "#" + Long.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1]) + scanDuration)) + "#" + "1" + "#" + lastlat + "#" + lastlng + "#" + time + "#" + "novalue");
						}
						
					
					}
					else
					{
						// State-1 tags gain a hit and the window duration and stay at 1.
						presentCount.put(pair.getKey().toString(),Integer.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0])+1))+"#"+Long.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1])+scanDuration))+"#"+"1"+"#"+lastlat+"#"+lastlng+"#"+time+"#"+"novalue");
					}
			
				}
			else
				presentCount.put(pair.getKey().toString(), "1#"+"0"+"#"+"0"+"#"+lastlat+"#"+lastlng+"#"+time+"#"+"novalue");
			}
			// Tags missing from this window change only when in state 0: they become -1 and keep
			// their counts, position and time; state-1 tags are left as they are.
			for(Map.Entry<String, String> pair : presentCount.entrySet()){
				if(!mp.containsKey(pair.getKey().toString())){
				if(presentCount.get(pair.getKey().toString()).toString().split("#")[2].equals("0"))
				presentCount.put(pair.getKey().toString(), Integer.toString((Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0].toString())))+"#" +Integer.toString(Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1].toString()))+"#"+"-1"+"#"+presentCount.get(pair.getKey().toString()).split("#")[3].toString()+"#"+presentCount.get(pair.getKey().toString()).split("#")[4].toString()+"#"+presentCount.get(pair.getKey().toString()).split("#")[5].toString()+"#"+"novalue");}}
		} catch (Exception e) {
			System.out.print(e.toString());
			SendLog(e.toString());
			}
		} 
    /**
     * Re-registers the receiver and restarts the 60 s tick 10 s after the activity becomes visible
     * again.
     */
    @Override
	protected void onStart() {
		
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		localBroadcastManager.registerReceiver(broadcastReceiver,filter);
		try {
			handlerr.postDelayed(runnablee, 10000);
		} catch (Exception e) {
			handlerr.postDelayed(runnablee, 10000);
		}
		super.onStart();
	}

	/**
	 * Only the 60 s location tick and the receiver stop here; the scan tick on stopHan keeps
	 * running until onDestroy.
	 */
	@Override
	protected void onStop() {
		try {
			handlerr.removeCallbacks(runnablee);
		} catch (Exception e) {
			handlerr.removeCallbacks(runnablee);
		}
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		
		super.onStop();
	}

	/**
	 * stopHan is non-null only after scanNewDevices(true) has run, so the stop call has a scanner
	 * to stop.
	 */
	@Override
	protected void onDestroy() {
		if(stopHan!=null)
			scanNewDevices(false);
		if(locationclient!=null)
			locationclient.disconnect();
		super.onDestroy();
	}

	@Override
	public void onInit(int arg0) {
		
	}

	/**
	 * Keeps the newest fix for SendLocation and derives the geofence and end-point flags that the
	 * scan tick reads.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		reservedLocation=arg0;
			// Speed is in m/s, so this accepts fixes under 5 km/h, i.e. about 1.39 m/s.
			if((arg0.getSpeed()*3.6)<5){

				lastlat=arg0.getLatitude();
				lastlng=arg0.getLongitude();
			}
		// Inside a stop fence the label shows the distance to the matching stop and geofence
		// blocks new scans; outside it shows "OutSide".
		if(IsInGeoFencing(arg0))
		{
		connectingtext.setText(Float.toString(distancee));
			lastlat=arg0.getLatitude();
			lastlng=arg0.getLongitude();
		geofence=true;
		}
		else
		{
			connectingtext.setText("OutSide");

			geofence=false;
			// Outside every fence the report position follows the fix only when the isPTO
			// preference is "0".
			if(pref.getString("isPTO", "0").equals("0"))
			{
				lastlat=arg0.getLatitude();
				lastlng=arg0.getLongitude();
			}
			if(geofence){
			if (!isScanStarted) {
				noOfScan++;
			}
			geofence = false;
			}

		}
		// End-point checks use only slow fixes, under 5 km/h.
		if((arg0.getSpeed()*3.6)<5)
			CheckRosterCloser(arg0);
	}

	/**
	 * Measures the distance from the fix to the end point stored as "Lat"/"Lng" preferences;
	 * within 500 m it sets the stop and final-fence flags.
	 */
	private void CheckRosterCloser(Location arg0) {
		float distance;
		Location locationA = new Location("point A");
		locationA.setLatitude(arg0.getLatitude());
		locationA.setLongitude(arg0.getLongitude());
		Location locationB = new Location("point B");
		// Missing preferences default to 0.0, 0.0, which is usually far more than 500 m away, so
		// the flags stay off.
		locationB.setLatitude(Double.parseDouble(pref.getString("Lat","0.0")));
		locationB.setLongitude(Double.parseDouble(pref.getString("Lng","0.0")));
		distance = locationA.distanceTo(locationB) ;
			// Closing starts automatically only after more than 90 processed scans, with ISGF set
			// to "1", and only once; location updates then stop.
			if(distance<500 && totalScanCount>90){
				if(pref.getString("ISGF","0").equals("1") && !isCloserStarted) {
					isCloserStarted=true;
					startRosterCloser();
					locationclient.disconnect();
				}
				if (distance < 500) {
					isInFinalFensing = true;
					isInStop=1;
				}
				else
					isInFinalFensing=false;
			}
			else if(distance<500){
				isInStop=1;
				isInFinalFensing=true;
			}
			else
				isInFinalFensing=false;
			
	}

	/**
	 * Runs the closing stages on a new handler; several callers can trigger it, so any pending
	 * stage is cancelled first to keep a single chain.
	 */
	private void startRosterCloser() {

		if(closerHandler!=null)
			closerHandler.removeCallbacks(closerRunnable);
		closerHandler = new Handler();
		closerRunnable =new Runnable(){
		public void run(){
			try{
			// Roster closing runs in stages 30 s apart, the first 10 s after start. Stage 0 sends
			// tag battery levels, stage 1 sends the final hit counts, stage 2 uploads the stored
			// offline locations when online, and the last stage ends the roster and stops scanning
			// without posting again.
			if(closeCount==0)
			{
				SendTagBatteryStatus STBS=new SendTagBatteryStatus();
				// The map text "{AA=80, BB=55}" becomes "AA#80,BB#55".
				STBS.onCreate(mContext, corporateid, routeno, batterymap.toString().replaceAll(", ", ",").replaceAll("=", "#").replaceAll("\\{","").replaceAll("\\}",""), SID, cabrosterid, year, month, day);
				closeCount++;
				closerHandler.postDelayed(closerRunnable,30000);
			}
			else if(closeCount==1)
			{
				// Field 7 is replaced by hits times (100 / totalScanCount) in integer math, e.g.
				// 30 hits with 40 scans gives 30 × 2 = 60. A zero scan count throws into the
				// catch, which retries in 30 s.
				for(Map.Entry<String, String> pair : presentCount.entrySet()){
					presentCount.put(pair.getKey().toString(), 
							Integer.toString(
									Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0].toString()))
									+"#" +Integer.toString(
											Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[1].toString()))
									+"#"+presentCount.get(pair.getKey().toString()).split("#")[2].toString()
									+"#"+presentCount.get(pair.getKey().toString()).split("#")[3].toString()
									+"#"+presentCount.get(pair.getKey().toString()).split("#")[4].toString()
									+"#"+presentCount.get(pair.getKey().toString()).split("#")[5].toString()
									+"#"+(Integer.parseInt(presentCount.get(pair.getKey().toString()).split("#")[0].toString())
											*(100/totalScanCount)));
				}
				SendAllCounts SAC=new SendAllCounts();
				// The map text "{AA=3#…, BB=1#…}" becomes "AA|3|…#BB|1|…": fields are joined by
				// "|" and records by "#".
				SAC.onCreate(mContext, cabrosterid, "0", routeno, corporateid, cabrosterid, "0", SID, year, month, day,
						presentCount.toString().replaceAll("#", "|").replaceAll("=", "|").replaceAll(", ", "#").replaceAll("\\{","").replaceAll("\\}",""));
				closeCount++;
				closerHandler.postDelayed(closerRunnable,30000);
			}
			else if(closeCount==2){
				
                 // Stored offline locations are written to a file and uploaded only when online
                 // and non-empty; either way the chain moves on.
                 if (checkInternetConnection.checkNow(ScanTagAccordingGeofencing.this)
							&& !privateprefs.getString("offlinelocdata", "").equals("")) {
								String fname=WriteLogFile(privateprefs.getString("offlinelocdata",""));
							    File fl=new File(fname);
								UploadLocationFile(fl,privateeditor);

                }
				closerHandler.postDelayed(closerRunnable,30000);
				closeCount++;
                                    }
			else if(closeCount>=2)
			{
				// Ends the roster through the shuttle drop or roster status service, stops
				// scanning and cancels the scan tick; no further stage is posted.
				closeCount++;

				if(isShuttle) {
					rosterShuttleDrop.onCreate(ScanTagAccordingGeofencing.this, corporateid, "0", SID, cabrosterid, lastlat, lastlng, year, month, day);
					scanTags.scan(false);
					isScanStarted=true;
					stopHan.removeCallbacks(myRunnable);
				}
				else {
					FindIMEI imeiFinder = new FindIMEI();
					AddUpdateDriverRoasterStatusServiceBle AUDRSS = new AddUpdateDriverRoasterStatusServiceBle();
					// Roster identifiers are read from row 0, so this needs a non-empty
					// employeeList; otherwise the catch reposts and this stage is retried every 30
					// s.
					AUDRSS.onCreate(cabrosterid, "0", mContext, null, pos, employeeList.get(0).get("OID"), employeeList.get(0).get("RID"),
							employeeList.get(0).get("SID"), employeeList.get(0).get("Y"), employeeList.get(0).get("D"), employeeList.get(0).get("M"),
							new Bundle(), imeiFinder.getimei(mContext), pref.getString("LastDriver",
									"0000000000"), "");
					scanTags.scan(false);
					isScanStarted=true;
					stopHan.removeCallbacks(myRunnable);
				}
			}
		}
			catch(Exception e)
			{
				// Any failure reposts the same chain 30 s later; stages already counted are not
				// repeated.
				closerHandler.postDelayed(closerRunnable, 30000);
			}
		};
	};
		// The first stage runs 10 s after each start or restart.
		closerHandler.postDelayed(closerRunnable, 10000);
	
	}

	
	/**
	 * Returns true at the first stop whose distance from the fix is below that stop's radius, e.g.
	 * "10.0,20.0,200" matches any fix within 200 m of that point.
	 */
	private boolean IsInGeoFencing(Location arg0) {
        
		// With no stop list every fix counts as outside, so scans are never held back.
		if(stopList!=null){
		for(int i=0;i<stopList.length;i++)
		{
		Location locationB = new Location("point B");
		locationB.setLatitude(Double.parseDouble(stopList[i].split(",")[0]));
		locationB.setLongitude(Double.parseDouble(stopList[i].split(",")[1]));
		// Keeps the distance to the last stop checked, which onLocationChanged shows when a stop
		// matches.
		distancee = arg0.distanceTo(locationB) ;
		// each stop entry is "lat,lng,radius"
		if(distancee<Double.parseDouble(stopList[i].split(",")[2]))
			  return true;}
		}		
			return false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}

	@Override
	public void onConnected(Bundle arg0) {
		if(locationclient!=null)
		{
			if(locationclient.isConnected())
			{
				// High-accuracy updates every 15 s drive onLocationChanged.
				locationrequest = LocationRequest.create();
				locationrequest.setInterval(15000);
		        locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationclient.requestLocationUpdates(locationrequest,this);
					}
			}
	}

	@Override
	public void onDisconnected() {
		
	}
	
	/**
	 * Writes the text to location.txt in external storage, replacing any earlier file, and returns
	 * its path; write errors are logged and the path is still returned.
	 */
	protected String WriteLogFile(String st) {
		String filenameString="";
		  try{
		  filenameString=Environment.getExternalStorageDirectory().getPath()+"/location.txt";
		    FileWriter fileWriter = new FileWriter(filenameString);
		      BufferedWriter out = new BufferedWriter(fileWriter);
		    out.write(st);
		    out.close();
		  }catch(FileNotFoundException e){
		    e.printStackTrace();
		    SendLog(e.toString());
		  }
		  catch(IOException e){
		    SendLog(e.toString());
		     e.printStackTrace();
		  
		  }
		  // The path is "" only when getting the storage directory failed.
		  return filenameString;
	}
	/**
	 * Opens the file and hands the stream, the device IMEI as file name and the preferences editor
	 * to the SendLocation upload service.
	 */
	protected void UploadLocationFile(File locationFile,SharedPreferences.Editor edit) {
		try {
			FileInputStream    fstrm = new FileInputStream(locationFile);
			SendLocation  sendLocation=new SendLocation();
			
		    // The stream is passed on open; this method never closes it.
		    sendLocation.onCreate(null,"http://tracking.example/OffLineLocation.aspx",imeiFinder.getimei(ScanTagAccordingGeofencing.this)+".txt", imeiFinder.getimei(ScanTagAccordingGeofencing.this)+".txt",ScanTagAccordingGeofencing.this, fstrm,edit);
		} catch (FileNotFoundException e) {
			SendLog(e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Sends the error text with the device IMEI to the mobile log service.
	 */
	protected void SendLog(String error) {
		mobileLogService.onCreate(this, imeiFinder.getimei(this), error);
	}	
	
}
