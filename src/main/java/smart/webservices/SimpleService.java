/*
 * Background service that receives high-accuracy location fixes from Google Play services and
 * sends each one to the server or hands it to an offline record builder. onCreate loads the
 * default and "offlineloc" preferences, reads the device id, connects the location client and
 * starts a recurring foreground check. Once connected, onConnected requests updates, which arrive
 * in onLocationChanged. Each fix is saved to default preferences. Then, depending on connectivity
 * and on any pending offline or XML data, it is uploaded live, used to flush the stored backlog as
 * a file, or turned into an offline record. The preferences and DeviceID set in onCreate are
 * shared by all later callbacks.
 */
package smart.webservices;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.BatteryLevelReceiver;
import smart.busprovider.FindIMEI;
import smart.utils.CheckInternetConnection;

public class SimpleService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener,LocationListener {

	/**
	 * Refreshed from CheckInternetConnection on every fix; it decides which of the three branches
	 * in onLocationChanged runs.
	 */
	boolean connectivity;
	Context mContext;
	public double lat,lng;
	public float speed,bearing,accuracy=0;
	public float acc=0;
	public String address="No Address",City="No City";
	int countdown;
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	/**
	 * Separate "offlineloc" store; a non-empty "offlinelocdata" entry in it marks a backlog to
	 * flush as a file upload.
	 */
	SharedPreferences.Editor privateeditor;
	SharedPreferences privateprefs;
	Handler handler;
	Runnable runnable;
	GsmCellLocation location;
	CheckInternetConnection checkconnection;
	SendDriverLocationNew SDLS;
	SendDriverLocationOffline SDLO;
	private LocationRequest locationrequest;
	private LocationClient locationclient;
	private LocationManager mLocationManager;
	TimerTask mTimerTask;
	CountDownTimer countDownTimer;
	Geocoder geocoder;
	GoogleMap gmap;
	String alertid;
	int slotCount=0;
	int accurecyslots=0,sentslot=0;
	boolean countdownbool=false;
	Timer timer =new Timer();
	/**
	 * Use high accuracy?
	 */
	private boolean mUseFine = true;
	private boolean mUseBoth;

	/**
	 * Device identifier from FindIMEI, set once in onCreate; it prefixes every location record and
	 * names the uploaded file.
	 */
	String DeviceID;
	Intent blescan;
	FindIMEI fi;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		try
		{
			// Preferences and DeviceID are set up before connect() so they are ready when the
			// connection callback leads to fixes arriving in onLocationChanged.
			mContext=this;
			prefs=PreferenceManager.getDefaultSharedPreferences(this);
			editor=prefs.edit();
			privateprefs=getSharedPreferences("offlineloc",Context.MODE_PRIVATE);
			privateeditor=privateprefs.edit();
			DeviceID=FindIMEI.getimei(this);
			// The service acts as its own connection, failure and location listener; connect() is
			// asynchronous and onConnected follows on success.
			locationclient=new LocationClient(this,this,this);
			locationclient.connect();
			handler=new Handler();
			// Periodically checks whether the app is in the foreground
			runnable=new Runnable() 
			{
				@Override
				public void run() 
				{
					// The runnable re-posts itself each time, so checks run 12 s after creation
					// and then every 40 s after that.
					isAppIsInBackground(mContext);
					handler.postDelayed(runnable,40000);
				}
			};
			handler.postDelayed(runnable,12000);
			checkconnection=new CheckInternetConnection();
			getBatteryPercentage();
		}
		catch(Exception e)
		{
			// Any failure stops the remaining setup steps, and the error is only printed.
			System.out.print(e);
		}
	}

	// Returns true when no process of this app is in the foreground.
	private boolean isAppIsInBackground(Context context) 
	{
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// On releases after KitKat, running processes are scanned; any foreground process whose
		// package list includes this package marks the app as foregrounded.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) 
		{
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) 
			{
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
				{
					for (String activeProcess : processInfo.pkgList) 
					{
						if (activeProcess.equals(context.getPackageName())) 
						{
							isInBackground = false;
						}
					}
				}
			}
			return isInBackground;
		}
		// On KitKat and earlier, only the top activity of the most recent task is compared with
		// this package name.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().equals(context.getPackageName())) 
		{
			isInBackground = false;
		}
		return isInBackground;
	}

	protected void ShowToast()
	{
		// Schedules another run of the foreground-check runnable 12 s out, in addition to its own
		// recurring posts.
		handler.postDelayed(runnable,12000);
		Toast.makeText(this,"Service Running",Toast.LENGTH_SHORT).show();
	}

	private void getBatteryPercentage() 
	{
		BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver fires right away with the
		// current battery state.
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
         super.onStart(intent,startId);	
	}


	@Override
	public void onDestroy() 
	{
	 super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means clients cannot bind to this service.
		return null;
	}

	//Check phone is plugged in or network connection exist
	private boolean checkForNetworkConnectionAndPower() 
	{
		// True when the mobile data network is connected or connecting, or when the stored
		// "checkPluggedIn" flag is set; Wi-Fi is not considered.
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isPhoneConnected3g = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		boolean isPhonePlugged = prefs.getBoolean("checkPluggedIn", false);
		return isPhoneConnected3g || isPhonePlugged;
	}

	// Stores the latest fix and uploads it, or queues it offline when there is no connection.
	@Override
	public void onLocationChanged(Location location) 
	{
		try
		{
			boolean bleSupport=getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
			connectivity=checkconnection.checkNow(this);
			// Any non-zero speed resets the stored "noshowcount" to 0.
			if(location.getSpeed()!=0.0)
			{
				editor.putInt("noshowcount",0);
				editor.commit();
			}
			String lat=Double.toString(location.getLatitude());
			String lng=Double.toString(location.getLongitude());
			// Coordinate strings over 12 characters are cut to their first 11; e.g.
			// "12.9715987654321" becomes "12.97159876", while a 12-character string is kept whole.
			if(lat.length()>12)
			{
				lat=lat.substring(0,11);
			}
			if(lng.length()>12)
			{
				lng=lng.substring(0,11);
			}
			if(bleSupport && prefs.getString("IsBLEAllow","true").equals("1") && !(location.getSpeed()*3.6>5.0))
			{
				location.getSpeed();
			}
			// The latest fix is stored under lastlat, lastlng, time and lastspeed before any
			// upload branch runs, with speed still in metres per second.
			editor.putString("lastlat",lat);
			editor.putString("lastlng",lng);
			editor.putString("time",Long.toString(location.getTime()));
			editor.putString("lastspeed",Float.toString(location.getSpeed()));
			editor.commit();
			// With a connection and a non-empty backlog, the current fix is passed on as a
			// 13-field comma-separated record. The fields are device id, coordinates, altitude,
			// speed, bearing, accuracy, the three open ids, day, month and year. The whole backlog
			// is then written to location.txt and uploaded.
			if(connectivity && !privateprefs.getString("offlinelocdata","").equals(""))
			{
				AlertDialogBoxShown adbs=new AlertDialogBoxShown();
				adbs.createxmltosendlocationoffline(DeviceID+","+lat+","+lng+","+location.getAltitude()+","
						+location.getSpeed()+","+location.getBearing()+","+location.getAccuracy()+","
						+prefs.getString("openoid","0")+","+prefs.getString("opensid","0")+","
						+prefs.getString("openrid","0")+","+prefs.getString("day","0")+","
						+prefs.getString("month","0")+","+prefs.getString("year","0"),mContext);
				String fname=WriteLogFile(privateprefs.getString("offlinelocdata",""));
				File fl=new File(fname);
				UploadLocationFile(fl,privateeditor);
			}
			else if(connectivity)
			{
				// With a connection and no file backlog, a non-empty stored XML string takes
				// priority and is sent through OfflineUpload; only when it is empty is the current
				// fix sent live.
				String xmltoBeUpload=prefs.getString("xmlinsharedPreference","");
				sentslot=accurecyslots;
				if(!xmltoBeUpload.equals(""))
				{
					// Angle brackets become entities so the XML travels as plain text; e.g. "<a>"
					// becomes "&lt;a&gt;".
					xmltoBeUpload=xmltoBeUpload.replace("<","&lt;").replace(">","&gt;");
					OfflineUpload ol=new OfflineUpload();
					ol.onCreate(this,xmltoBeUpload);
				}
				else
				{
					sentslot=accurecyslots;
					SDLS=new SendDriverLocationNew();
					PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);
					// Speed is converted from m/s to km/h here, e.g. 10 m/s is sent as 36.0, and
					// the app version name and code travel with the fix.
					SDLS.onCreate(this,DeviceID,lat,lng,Double.toString(location.getAltitude()),Double.toString(location.getSpeed()*3.6),
							Float.toString(location.getBearing()),Float.toString(location.getAccuracy()),info.versionName,Integer.toString(info.versionCode),
							"2",Integer.toString(BatteryLevelReceiver.batteryLevel(this)),"0",0);
				}
			}
			else
			{
				// Without a connection the fix only becomes an offline record, with speed left in
				// m/s.
				AlertDialogBoxShown adbs=new AlertDialogBoxShown();
				adbs.createxmltosendlocationoffline(DeviceID+","+lat+","+lng+","+location.getAltitude()+","
						+location.getSpeed()+","+location.getBearing()+","+location.getAccuracy()+","
						+prefs.getString("openoid","0")+","+prefs.getString("opensid","0")+","
						+prefs.getString("openrid","0")+","+prefs.getString("day","0")+","
						+prefs.getString("month","0")+","+prefs.getString("year","0"),mContext);
			}
		}
		catch(Exception e)
		{
		}
	}

	private void UploadLocationFile(File locationFile,SharedPreferences.Editor edit)
	{
		try
		{
			// If the file cannot be opened, the stack trace is printed and no upload starts.
			// Otherwise the stream and the private editor are handed to SendLocation along with
			// the file name DeviceID.txt.
			FileInputStream fstrm=new FileInputStream(locationFile);
			SendLocation sendLocation=new SendLocation();
			sendLocation.onCreate(null,"http://bus.tracker.example/OffLineLocation.aspx",DeviceID+".txt",DeviceID+".txt",this,fstrm,edit);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
	}

	private String WriteLogFile(String st)
	{
		String filenameString="";
		try
		{
			// Each call overwrites location.txt in the app's internal files directory; the path is
			// returned even when the write fails.
			filenameString=new File(getFilesDir(),"location.txt").getPath();
			FileWriter fileWriter=new FileWriter(filenameString);
			BufferedWriter out=new BufferedWriter(fileWriter);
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

	@Override
	public void onConnected(Bundle connectionHint) 
	{
		if(locationclient!=null && locationclient.isConnected())
		{
			// Requests high-accuracy fixes about every 50 s, and only once the client reports it
			// is connected.
			locationrequest=LocationRequest.create();
			locationrequest.setInterval(50000);
			locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationclient.requestLocationUpdates(locationrequest,this);
		}
	}

	@Override
	public void onDisconnected() 
	{
	}

	/**
	 * Gives a holder of this binder direct access to the running service instance.
	 */
	public class MyBinder extends Binder 
	{
		public SimpleService getService() 
		{
			return SimpleService.this;
		}
	}
}
