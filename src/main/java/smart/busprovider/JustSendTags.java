/*
 * Keeps one cab roster open while a Bluetooth LE scan service reports nearby tags, and closes the
 * roster on its own when the cab stays idle. onCreate reads the roster from the launching intent,
 * saves it to shared preferences, starts BLEScanService if it is not running, and connects the
 * Play Services location client. A 30-second handler loop sends the latest fix online, or queues
 * it offline, and uploads stored data at set tick counts. Scan broadcasts and location updates
 * reset the idle counter noScanCount that this loop advances. onStart starts the loop and
 * registers the receiver, and onStop undoes both.
 */
package smart.busprovider;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import smart.utils.CheckInternetConnection;
import smart.webservices.AddUpdateDriverRoasterStatusService;
import smart.webservices.BLEScanService;
import smart.webservices.OfflineUpload;
import smart.webservices.SendDriverActionShuttle;
import smart.webservices.SendDriverLocationNew;
import smart.webservices.SendLocation;
import smart.webservices.SendTagBatteryStatus;

public class JustSendTags extends Activity implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,

LocationListener, TextToSpeech.OnInitListener{
	/**
	 * Intent for BLEScanService; it is built once in onCreate and used only to start that service.
	 */
	Intent blescan;
	 SharedPreferences pref;
	 IntentFilter intentfilterscan ;
	 BroadcastReceiver scanmapbroadcast;
	 LocalBroadcastManager scanbroadcastmanager;
	 boolean bleSupport;
	 ImageView showBle;
	 Handler handler ;
	 Runnable runnable ;
	 /**
	  * lastlocation holds every fix and feeds the timed location report; reservedLocation holds
	  * only fixes slower than 5 km/h and supplies the coordinates used for tag events.
	  */
	 Location lastlocation;
	 Location reservedLocation;
	 TextView showspeed;
	 IntentFilter filter ;
	 /**
	  * map holds the latest tag map from a scan broadcast; AddData empties it through its
	  * iterator. batteryHashMap holds the latest battery map and is sent at ticks 8 and 15.
	  */
	 HashMap<String,String> map;
	 HashMap<String,String> batteryHashMap;
	 /**
	  * Counts scan broadcasts between processed ones; see the receiver for the resulting spacing.
	  */
	 int letUpload = 0;
	 Button startScanButton, bluetoothscan, dropall,panicrefresh,locateall;
	 SharedPreferences.Editor edit;
	 CheckInternetConnection ci;
	 FindIMEI gimei;
	 SharedPreferences privateprefs;
	 SharedPreferences.Editor privateeditor;
	 Bundle extras ;
     String version ;
     int versionCode;
     String cabrosterid;
     String SID;
     String corporateid, corporatenaeme, routeno, CabNo;
     /**
      * Last formatted fix values as strings, shared by the timer loop and the scan receiver; they
      * stay "0.0" and "0" until a fix arrives.
      */
     String lat = "0.0", lng = "0.0", speed = "0", beering = "0", accuracy = "0", altitude = "0";
     Double latzero = 0.0;
    Double lngzero = 0.0;
    String Y,M,D;
     /**
      * noScanCount counts 30-second ticks since the last sign of activity and is reset by tags or
      * movement. closeRosterAllowedCount counts every tick since onCreate and is never reset in
      * this class.
      */
     int noScanCount = 0,closeRosterAllowedCount=0;
    int pos;
    private LocationRequest locationrequest;
	 private LocationClient locationclient;
	 /**
	  * Starts at 1, is sent with the next location report and then cleared to 0, and is set to 1
	  * again when a processed scan finds no tags.
	  */
	 int isBluetoothReset = 1;
	 /**
	  * Tag key to sighting count, as a decimal string, for all tags seen during this activity's
	  * life; AddData uses it to send each tag only once.
	  */
	 HashMap<String,String> allPresent = new HashMap<String,String>();
	
	 /**
	  * Text-to-speech initialisation needs no handling here, so the callback is left empty.
	  */
	 @Override
	 public void onInit(int status) {
			
	}
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.layout_employee_update);
	        blescan = new Intent(this,BLEScanService.class);
	        showBle= (ImageView)findViewById(R.id.showble);
	        showBle.setVisibility(View.GONE);
	         panicrefresh = (Button)findViewById(R.id.panic);
	        bluetoothscan = (Button)findViewById(R.id.bluetoothscan);
	       locateall = (Button)findViewById(R.id.locateall);
	       locateall.setVisibility(View.GONE);
	       panicrefresh.setVisibility(View.GONE);
	       bluetoothscan.setVisibility(View.GONE);
	        gimei = new FindIMEI();

	        ci = new CheckInternetConnection();
	        dropall = (Button)findViewById(R.id.closeallroster);
	        dropall.setText("End Roster");
	         // locationManager is declared further down but is already used here; the timer loop
	         // queries it for the GPS provider.
	         locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	         PackageInfo pInfo = null;
             try {
				pInfo =   this.getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
             // pInfo stays null if the package lookup throws, so these reads depend on the lookup
             // succeeding for the app's own package.
             version = pInfo.versionName;
             versionCode = pInfo.versionCode;
	        dropall.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
                    	// Manual end of roster: passes the roster, corporate and date values, the
                    	// device id and the last driver (default "0000000000") to the roster
                    	// status service.
                    	AddUpdateDriverRoasterStatusService AUDRSS = new AddUpdateDriverRoasterStatusService();
		            	AUDRSS.onCreate(cabrosterid,"0",  JustSendTags.this, dropall, pos,corporateid,
		            			cabrosterid,SID,Y,D,M, new Bundle(), gimei.getimei(JustSendTags.this), pref.getString("LastDriver", "0000000000"),"","");
		            	
	                }
	            });

	         showspeed = (TextView)findViewById(R.id.showspeed);
	          pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


    		 // Private "offlineloc" preferences hold location data queued while offline; the timer
    		 // writes it to a file and uploads it.
    		 privateprefs = getSharedPreferences("offlineloc",Context.MODE_PRIVATE);
		 	 privateeditor = privateprefs.edit();

	         edit = pref.edit();
	         Bundle fillmap = new Bundle();
	         // This local extras hides the field of the same name, which stays null. The intent
	         // must carry these extras or the reads below throw.
	         Bundle extras = getIntent().getExtras();
	         routeno = extras.getString("RouteNo");
	         corporateid=extras.getString("CorporateID");
	         corporatenaeme = extras.getString("CorporateName");
	          cabrosterid=extras.getString("CabRosterID");
	          bleSupport =  getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	          Y = extras.getString("Y");
		         M = extras.getString("M");
		         D = extras.getString("D");
		         SID = extras.getString("SID");
		         CabNo = extras.getString("CabNo");
		         pos = extras.getInt("position");
		         // The open roster keys are committed so the offline location record and
		         // CloaseRoster can read or clear them later without this activity's fields.
		         edit.putString("opensid", SID);
		         edit.putString("openrid",cabrosterid);
		         edit.putString("openoid",corporateid);
		         edit.putString("month",M);
		         edit.putString("year",Y);
		         edit.putString("day",D);
		         edit.putString("CabNo",CabNo);
		         edit.commit();
	         int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			    // Location updates come only from the Play Services client; when Play Services is
			    // missing, a toast shows the error code and lastlocation stays null.
			    if (resp == ConnectionResult.SUCCESS) {
			      locationclient = new LocationClient(this, this, this);
			      locationclient.connect();
			    } else {
			      Toast.makeText(this, "Google Play Service Error " + resp,
			          Toast.LENGTH_LONG).show();
			    }
	        // The scan service is started only when no running service entry has BLEScanService's
	        // class name.
	        if(!isMyServiceRunning(BLEScanService.class)){
	        	startService(blescan);
	        }
	         handler = new Handler();
	         // Runs once every 30 seconds from onStart until onStop. Each run reports the fix,
	         // acts on the tick counters, and then posts itself again.
	         runnable = new Runnable() {
	        	    @Override
	        	    public void run() {
	        	    	closeRosterAllowedCount++;
	        	    	try{
	        	    	if(lastlocation!=null){
		        	    	 lat = Double.toString(lastlocation.getLatitude());
		     	            lng = Double.toString(lastlocation.getLongitude());
		     	           // Coordinates longer than 12 characters are cut to their first 11; for
		     	           // example "12.9715987654321" becomes "12.97159876". A string of exactly
		     	           // 12 characters is kept whole.
		     	           if (lat.length()>12){
		     	        	   lat = lat.substring(0, 11);
		     	           }
		     	          if (lng.length()>12){
		     	        	  lng= lng.substring(0, 11);
		     	           }
		     	             accuracy = Double.toString(lastlocation.getAccuracy());
		     	             beering = Double.toString(lastlocation.getBearing());
		     	             // getSpeed is in metres per second, and 3.6 converts it to km/h; for
		     	             // example 2.5 m/s is sent as "9.0".
		     	             speed = Double.toString(3.6*lastlocation.getSpeed());
		     	             altitude = Double.toString(lastlocation.getAltitude());
		     	           
	        	    	}
	        	     	            // With a connection, the fix, app version, battery percentage,
	        	     	            // reset flag and processed scan count go to
	        	     	            // SendDriverLocationNew. Without one, a comma-joined record
	        	     	            // with the open roster keys from preferences goes to
	        	     	            // AlertDialogBoxShown.
	        	     	            if(ci.checkNow(JustSendTags.this)){
		     	            	if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		     	            	}
								SendDriverLocationNew SDLS = new SendDriverLocationNew();
								SDLS.onCreate(JustSendTags.this, gimei.getimei(JustSendTags.this), lat, lng, altitude, speed, beering, accuracy,version,Integer.toString(versionCode),
										Integer.toString(2), Integer.toString(batteryLevel(JustSendTags.this)), Integer.toString(isBluetoothReset), totalScanCount);
								isBluetoothReset=0;
								 
		     	            }
		     	           else{
		     	        	  AlertDialogBoxShown adbs = new AlertDialogBoxShown();
		     	        	  adbs.createxmltosendlocationoffline(gimei.getimei(JustSendTags.this)+","+lat+","+lng+","+altitude+","
		     	        			  +speed+","+beering+","+accuracy+","+pref.getString("openoid","0") +","+pref.getString("opensid", "0")
		     	        			  +","+pref.getString("openrid", "0")+","+pref.getString("day", "0")+","+pref.getString("month","0")
		     	        			  +","+pref.getString("year", "0"), JustSendTags.this);
		     	        	 
		     	           } 

	        	         // This check uses noScanCount before this tick's increment, so it runs on
	        	         // the 11th and 28th idle tick. It only runs when online and when queued
	        	         // offline data exists.
	        	         if(noScanCount==10 || noScanCount==27)
		        	        	{
		        	        		if(ci.checkNow(JustSendTags.this)){
		        	        	
		        	        		if(!privateprefs.getString("offlinelocdata", "").equals("")){
		        	        			 String fname =  WriteLogFile(privateprefs.getString("offlinelocdata", ""));
		        	 	        		File fl = new File(fname);
		        	 	        		UploadLocationFile(fl,privateeditor);
		        	        		}
		        	        	}
		        	        		 
		        	        	}
	        	        
	        	        
	        	        noScanCount++;
	        	        Toast.makeText(JustSendTags.this, Integer.toString(noScanCount), Toast.LENGTH_SHORT).show();
	        	        // Checked after the increment, at counts 8 and 15. Standard HashMap text
	        	        // such as "{A=80, B=75}" is reshaped into "A#80,B#75"; entry order is not
	        	        // fixed.
	        	        if((noScanCount==8 ||noScanCount==15)&&batteryHashMap!=null){
	        	        if(batteryHashMap.size()>0){
	        	        	SendTagBatteryStatus STBS = new SendTagBatteryStatus();
	        	        	STBS.onCreate(JustSendTags.this, corporateid, routeno, batteryHashMap.toString()
	        	        			.replaceAll(", ", ",").replaceAll("=", "#").replaceAll("\\{", "").replaceAll("\\}", ""),SID,cabrosterid,Y,M,D);
	        	        }
	        	        }

	        	        if(noScanCount==25 || noScanCount==32){
	        	        	System.out.print("Just Testing");
	        	        	// Stored XML is uploaded only at counts 25 and 32 and only when
	        	        	// online; angle brackets are escaped first, so "<a>" is sent as
	        	        	// "&lt;a&gt;".
	        	        	String xmltoBeUpload = pref.getString("xmlinsharedPreference", "");
	        	        	if(ci.checkNow(JustSendTags.this)&&!xmltoBeUpload.equals("")){
	        	        		xmltoBeUpload = xmltoBeUpload.replace("<", "&lt;");
	        	        		xmltoBeUpload = xmltoBeUpload.replace(">", "&gt;");
	        	        		OfflineUpload ol = new OfflineUpload();
	        	        		ol.onCreate(JustSendTags.this, xmltoBeUpload);
	        	        	}
	        	        }
	        	         	            
	        	         // At 30 seconds per tick, the roster closes after more than 40 idle ticks
	        	         // once over 120 total ticks (one hour) have passed, or after more than
	        	         // 440 total ticks (220 minutes) whatever the activity. noScanCount is
	        	         // cleared first so the next tick does not close the roster again at once.
	        	         if((noScanCount>40 && closeRosterAllowedCount>120) || closeRosterAllowedCount>440){
	        	        	 noScanCount = 0;
	        	        	 try{ CloaseRoster();}catch(Exception e)
	        	        	 {
	        	        		 BLEScanService.batterymap.clear();
	        	        	 }
	        	         }
	        	        // Posting again only after the work, and also in the catch below, keeps
	        	        // the loop alive when a step throws. Exactly one post happens per run.
	        	        handler.postDelayed(this, 30000); //for 30 seconds
	        	    	}
	        	    	catch(Exception e){
	           	     handler.postDelayed(this, 30000); //for 30 seconds
	           	    	}
	        	    }
	        	    // Opens the written file and passes the stream, named after the device id, to
	        	    // SendLocation with the offline-preferences editor. A missing file is only
	        	    // logged.
	        	    private void UploadLocationFile(File locationFile,SharedPreferences.Editor edit) {
	        	    	try {
	        	            FileInputStream fstrm = new FileInputStream(locationFile);
	        	            SendLocation sendLocation = new SendLocation();
	        	            sendLocation.onCreate(null,"http://tracking.example/OffLineLocation.aspx",gimei.getimei(JustSendTags.this)+".txt",gimei.getimei(JustSendTags.this)+".txt", JustSendTags.this,fstrm,  edit);
	        	            
                    } catch (FileNotFoundException e) {
	                            e.printStackTrace();
                    }
	                    
	
	             }
	        	    
	        	    // Overwrites location.txt in the app's files directory with the queued data
	        	    // and returns its path. The path is set before writing, so it is returned even
	        	    // when the write fails.
	        	    private String WriteLogFile(String st) 
	        	    { 
	        	    	String filenameString = "";
	        	     try 
	        	     { 
	        	     filenameString = new File(JustSendTags.this.getFilesDir(), "location.txt").getPath();
	        	      
	        	      FileWriter fileWriter = new FileWriter(filenameString, false); 
	        	      BufferedWriter out = new BufferedWriter( fileWriter); 
	        	      out.write(st); 
	        	      out.close(); 
	        	     } 
	        	     catch(FileNotFoundException e) 
	        	     { 
	        	      e.printStackTrace(); 
	        	     } 
	        	     catch(IOException e) 
	        	     { 
	        	      e.printStackTrace(); 
	        	     } 
	        	     return filenameString;
	        	    } 
	 
	        };
	         
		        // LocalBroadcastManager keeps "smart.smartscan" broadcasts inside the process;
		        // BLEScanService.map, which is cleared here, shows that they come from the scan
		        // service.
		        intentfilterscan = new IntentFilter();
		    	intentfilterscan.addAction("smart.smartscan");
		    	scanbroadcastmanager = LocalBroadcastManager.getInstance(this);
		    	scanmapbroadcast = new BroadcastReceiver() {
		    		 
		    	        @Override    
		    	        public void onReceive(Context context, Intent intent) {
		    	        	try{
		    	        		// Tracing letUpload from 0: broadcasts 1 to 4 only count up, the
		    	        		// 5th is processed and resets the count to 0, and the trailing
		    	        		// increment makes it 1. After that, every 4th broadcast is
		    	        		// processed.
		    	        		if(letUpload>3){
		    	        			totalScanCount++;
		    	        			letUpload = 0;
		    	        		if(intent.getExtras().containsKey("scanmap")){
		    	        		map = new HashMap<String,String>();
		    	        		map= (HashMap<String, String>) intent.getExtras().getSerializable("scanmap");
		    	        		}
		    	        		if(intent.getExtras().containsKey("batterystatus")){
		    	        		batteryHashMap = new HashMap<String,String>();
		    	        		batteryHashMap= (HashMap<String, String>) intent.getExtras().getSerializable("batterystatus");
		    	        		}
		    	        		 // Tag events use the last slow fix, not the newest one, truncated
		    	        		 // the same way as in the timer loop.
		    	        		 if(reservedLocation!=null){
		 	        	    	 lat = Double.toString(reservedLocation.getLatitude());
		 	     	            lng = Double.toString(reservedLocation.getLongitude());
		 	     	           if (lat.length()>12){
		 	     	        	   lat = lat.substring(0, 11);
		 	     	           }
		 	     	          if (lng.length()>12){
		 	     	        	  lng= lng.substring(0, 11);
		 	     	           }
		 	     	           }
		    	        		// Tags found count as activity and reset the idle counter. Online,
		    	        		// only tags not seen before in this activity are sent, joined with
		    	        		// "#". Offline, all keys are queued, so "[a, b]" becomes "a#b".
		    	        		if(map.size()>0){
		    	        			noScanCount = 0;
		    	        			String upload = "";
		    	        			if(ci.checkNow(JustSendTags.this)){
		    	        				upload = AddData(map);
		        	        			SendDriverActionShuttle SDAS = new SendDriverActionShuttle();
		        	        			SDAS.onCreate(JustSendTags.this,cabrosterid, "0", routeno, corporateid, cabrosterid, "0", Double.parseDouble(lat), Double.parseDouble(lng), 
		        	        					SID, Y, M, D, upload);
		    	        			}
		    	        			else{
		    	        				  AlertDialogBoxShown alertdialog  = new AlertDialogBoxShown();
			    	        			  alertdialog.createxmlonInternetconnectionLoss("dropall", "ShuttleRouteEmpPick_devTag", 
			    	        					  "OID_,TagMacAddress,RID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,dateTime_",
			    	        					  corporateid+","+map.keySet().toString().replace("{","").replace("}","").replace("[","").replace("]","").replaceAll(", ", "#")
			    	        					  +","+cabrosterid+","+SID+","+Y+","+M+","+D+","+
			    	        					  "1"+","+lat+","+lng+","+routeno, "", JustSendTags.this);
		    	        			}
		    	        			
		    	        		}
		    	        		else{
		    	        			isBluetoothReset = 1;
		    	        		}
		    	        		}
		    	        		// The service's shared map is cleared on every broadcast,
		    	        		// processed or not, so each scan starts from an empty map.
		    	        		BLEScanService.map.clear();
		    	        		letUpload++;
		    	        	}
		    	        	catch(Exception e){
		    	        	}
		    	        }
		    	        
		    	    };
		    	    // Unregistering first keeps the receiver from being registered twice, because
		    	    // onStart repeats the same pair after onCreate.
		    	    try{
		    		 scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);
				    	scanbroadcastmanager.registerReceiver(scanmapbroadcast, intentfilterscan);
		    	    }
		    	    catch(Exception e){
		    	    	  scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);
		 		    	scanbroadcastmanager.registerReceiver(scanmapbroadcast, intentfilterscan);
		    	    }
	  }

    
    
 /**
  * For every entry in map2, a key already in allPresent has its string count raised by one; a new
  * key is stored as "1" and added to the result. For example, with X at "2" and map2 {X, Y}, X
  * becomes "3", Y becomes "1", and "Y" is returned.
  */
 protected String AddData(HashMap<String, String> map2) {
	 String incrimentalUpload = "";
		Iterator it = map2.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry pair = (Map.Entry)it.next();
	        if(allPresent.containsKey(pair.getKey())){
	        	allPresent.put(pair.getKey().toString(),Integer.toString((Integer.parseInt(allPresent.get(pair.getKey())))+1));
	        }
	        else{
	        	allPresent.put(pair.getKey().toString(),"1");
	        	if(incrimentalUpload.equals("")){
	        	incrimentalUpload=pair.getKey().toString();
	        	}
	        	else{
	        		incrimentalUpload=incrimentalUpload+"#"+pair.getKey().toString();
	        	}
	        }
	        // Removing through the iterator leaves the passed map empty, so the caller's map field
	        // has no entries afterwards.
	        it.remove();
	    }
	return incrimentalUpload;
}
 LocationManager locationManager;
 
 private  boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so the class-name match does not
	    // depend on a list limit.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
 
	    
 
 @Override
 protected void onStart() {
	 // The first tick runs 30 seconds after the activity becomes visible; onStop removes the
	 // pending run, so ticks pause while it is hidden.
	 handler.postDelayed(runnable, 30000); //for 30 seconds
	 scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);
	 scanbroadcastmanager.registerReceiver(scanmapbroadcast, intentfilterscan);
	
	 super.onStart();
 }
 /**
  * Raised once per processed scan broadcast and sent with each location report; never reset here.
  */
 int totalScanCount=0;


/**
 * Closes the roster. Online, it calls the status service and stops listening for scans. Offline,
 * it queues a close record, clears the open roster preferences, removes entry pos from the
 * driver's stored roster list and finishes the activity.
 */
public void CloaseRoster(){

	if(ci.checkNow(JustSendTags.this)){
		AddUpdateDriverRoasterStatusService AUDRSS = new AddUpdateDriverRoasterStatusService();
    	AUDRSS.onCreate(cabrosterid,"0",  JustSendTags.this, dropall, pos,corporateid,
    			cabrosterid,SID,Y,D,M, new Bundle(), gimei.getimei(JustSendTags.this), pref.getString("LastDriver", "0000000000"),"","");
    	scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);

	}
	else{
    	 scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);
    		  String SuccessMessage = "";
	    	        	
	    	        	  AlertDialogBoxShown alertdialog  = new AlertDialogBoxShown();
	    	        	  // The offline close record uses the last saved coordinates from
	    	        	  // preferences, an empty employee list, the device id, the last driver
	    	        	  // and a trailing flag of 1.
	    	        	  alertdialog.createxmlonInternetconnectionLoss("dropall", "RosterStartEndDetails", 
	    	        			  "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_,listEmp,DeviceID,Driver,IsNoShow", corporateid+","+cabrosterid+","+SID+","+Y+","+M+","+D+","+"0"+","+
	    	        			  pref.getString("lastlat", "0.0")+","+pref.getString("lastlng", "0.0")+","+SuccessMessage +
	    	        					  ","+gimei.getimei(this)+","+ pref.getString("LastDriver", "0000000000")+",1", "", JustSendTags.this);
	    	        	 dropall.setText(getText(R.string.startroster));
	    	         	edit.remove(cabrosterid);
	    	        	edit.remove("opensid");
	    	        	edit.remove("openrid");
	    	        	edit.remove("openoid");
	    	        	edit.remove("month");
	    	        	edit.remove("year");
	    	        	edit.remove("day");
	    	        	edit.remove("CabNo");
	    	        	edit.commit();
	    	        ArrayList<HashMap<String, Object>> rosterlist;
					try {
						// The driver's roster list is kept serialized under "D" plus the logged-in
						// driver id. Position pos comes from the launching intent, and removing it
						// drops this roster from that list.
						rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(pref.getString("D"+pref.getString("Drivercurrentlylogin", "0000000000"), ""));
					
					rosterlist.remove(pos);
	    	        	edit.putString("D"+pref.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
					}
					catch(IOException e){
						e.printStackTrace();
					}
					catch (ClassNotFoundException e) {
							e.printStackTrace();
					}
	    	        	edit.putBoolean("isRosterOpened", false);
	    	        	edit.remove("startedroster");
	    	        	edit.putBoolean("allrosterjustremoved", true);
	    	        	if(cabrosterid!=null){
	    	        		if(pref.contains(cabrosterid))	
								{
									edit.remove(cabrosterid);
								}
	    	        				
	    	        		edit.remove(cabrosterid);edit.commit();}
	    	        	finish();
	    	}}
 /**
  * The level is read from the last battery-changed broadcast without keeping a receiver; for
  * example, level 45 on scale 50 gives 90 percent. Missing extras default to 0 and 100.
  */
 public static int batteryLevel(Context context) {
     Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
     int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
     int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

     return ((level * 100) / scale);
 }

 @Override
 protected void onStop() {
	 // Stops future ticks and scan handling while hidden; onStart restarts both.
	 handler.removeCallbacks(runnable);
	 scanbroadcastmanager.unregisterReceiver(scanmapbroadcast);
	
	 super.onStop();
 }

 @Override
 protected void onDestroy() {
	 if(locationclient!=null)
		 locationclient.disconnect();
	 super.onDestroy();
 }

 @Override
public void onLocationChanged(Location location) {
	// Every fix updates lastlocation; below 5 km/h the fix is also kept as the slow fix. At 5 km/h
	// or faster, the idle counter is reset, so a moving cab is never auto-closed on the idle rule.
	lastlocation = location;
	if((location.getSpeed()*3.6)<5.0){
		reservedLocation = location;
		latzero = location.getLatitude();
		lngzero = location.getLongitude();
		// When "isPTO" is "0" and "ISGF" is "1", a slow cab more than 500 metres from the stored
		// Lat/Lng point still counts as active, but only before tick 440.
		if(pref.getString("isPTO", "0").equals("0")){
			if(pref.getString("ISGF", "0").equals("1")){
				Location locationA = new Location("point A");

				locationA.setLatitude(location.getLatitude());
				locationA.setLongitude(location.getLongitude());

				Location locationB = new Location("point B");
				
				locationB.setLatitude(Double.parseDouble(pref.getString("Lat", "0.0")));
				locationB.setLongitude(Double.parseDouble(pref.getString("Lng", "0.0")));

				float distance = locationA.distanceTo(locationB);
				if(distance>500&&closeRosterAllowedCount<440){
					noScanCount = 0;
				}
			}
		}
	}
	else{
    	noScanCount = 0;}
}



@Override
public void onConnectionFailed(ConnectionResult arg0) {
	
}
@Override
public void onConnected(Bundle arg0) {
	// After connecting, high-accuracy updates are requested every 50 seconds, with this activity
	// as the listener.
	if (locationclient != null && locationclient.isConnected()) {
		locationrequest = LocationRequest.create();
	    locationrequest.setInterval(50000);
	    locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    locationclient.requestLocationUpdates(locationrequest, this);
	}
}

@Override
public void onDisconnected() {
	
}

}
