/*
 * Runs the driver's roster screen. It loads the driver's rosters from GetRoasterByDriverService,
 * or offline from a serialized copy in SharedPreferences under "D" plus the logged-in driver
 * number, and lists them so the driver can accept, reject, start or view one through dialogs that
 * call web services or queue XML for later upload. A 30-second timer alternates roster refreshes
 * with location reports built from the latest fused-location fix, and later also tries to open an
 * accepted roster that is due. A 10-minute timer broadcasts a distance request; its receiver
 * fetches a processing string, and an AsyncTask turns its coordinate pairs into road distances
 * from the directions XML API and sends them back. Preference keys such as isProcessRunning,
 * isRosterOpened and startedroster hold the state these paths share. onCreate must run first,
 * because it builds the editor, receivers and runnables that onStart posts and registers and
 * onStop removes.
 */
package smart.busprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smart.utils.CheckInternetConnection;
import smart.webservices.AcceptandRejectRoaster;
import smart.webservices.AddUpdateDriverRoasterStatusServiceBle;
import smart.webservices.GetProcessingString;
import smart.webservices.GetRoasterByDriverService;
import smart.webservices.MobileLogService;
import smart.webservices.OfflineUpload;
import smart.webservices.SendDriverLocationNew;
import smart.webservices.SendReturnDistance;
import smart.webservices.SimpleService;

public class GetAllRouteInformation extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, TextToSpeech.OnInitListener
{
	/**
	 * Service used by the first fetch in onCreate and by the "Update" branch of the roster
	 * receiver; other call sites make their own instance.
	 */
	GetRoasterByDriverService roasterService;
	SendDriverLocationNew locationSender;
	AlertDialogBoxShown alertdialog;
	CheckInternetConnection checkInternetConnection;
	CheckInternetConnection checkconnection;
	/**
	 * Current roster entries, each a map keyed by server field names such as "Status", "RST",
	 * "RID", "OID" and the pickup times. It is replaced wholesale by the receiver, onResume and
	 * the offline cache.
	 */
	ArrayList<HashMap<String, Object>> rosterlist;
	Button closeallroster;
	Button locateall;
	TextView tittleview,showspeed,refreshlocation;
	ListView listView;
	Context mContext;
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
	Element rootElement;
	/**
	 * Default shared preferences; the driver number under "Drivercurrentlylogin" (default
	 * "0000000000") builds the cache key "D"+number.
	 */
	SharedPreferences pref;
	/**
	 * Single editor created in onCreate and reused everywhere; onStart calls it, so onCreate must
	 * have reached that assignment first.
	 */
	SharedPreferences.Editor edit;
	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly; without this
	 * reference the listener could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	Boolean isListnerOnCreateXml=false; 
	FindIMEI imeiFinder;
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	/**
	 * Latest fix from onLocationChanged. It stays null until the first update, and every location
	 * send skips while it is null.
	 */
	Location reservedLocation;
	String lat;
	String lng;
	/**
	 * Counts distance broadcasts sent by routeRunnable and is reset to 0 in onStart; the shown
	 * code only increments it.
	 */
	int requestNo=0;
	/**
	 * Drives the 30-second roster/location cycle; it is posted in onStart and removed in onStop.
	 */
	Handler handler;
	Runnable runnable;
	/**
	 * Handler that dims the screen. ChangeBrightness replaces it each call so only one pending dim
	 * exists.
	 */
	Handler brightnessHandler;
	Runnable brightnessRunnable;
	RelativeLayout mainlayout;
	IntentFilter filter;
	LocalBroadcastManager localBroadcastManager;
	BroadcastReceiver broadcastReceiver;
	IntentFilter filtercalc;
	LocalBroadcastManager localBroadcastManagercalc;
	BroadcastReceiver broadcastReceivercalc;
	Handler handlerBattery;
	Runnable runnableBattery;
	ImageView refresh;
	SimpleDateFormat sdf ;
	TextView connectingTextView;
	String version;
	ImageView refreshlocationimage;
	int versionCode;
	/**
	 * Parsed processing string: key "self" holds the first segment and every other key holds a
	 * "lat,lng-lat,lng" pair to measure.
	 */
	HashMap<String, String> processDistance;
	/**
	 * Posts routeRunnable every ten minutes after a 40-second start in onStart.
	 */
	Handler handleRoute;
	Runnable routeRunnable;
	/**
	 * Toggle shared by the timer and AcceptRoster: false means the next step refreshes the roster,
	 * true means it sends the location. Each step flips it.
	 */
	boolean sendLocation=false;
	/**
	 * Accumulates "key|distance#" pieces during a DownloadRouteLength run; it is reset to ""
	 * before each run starts.
	 */
	String distance="";
	int testgoogle=0;
	/**
	 * Alternates, when the roster is empty, between fetching the roster and requesting the
	 * processing string, so two empty-roster broadcasts do one of each.
	 */
	boolean isFetchData=true;

	/**
	 * Builds the views, starts the location client, creates the timer and receivers, uploads any
	 * queued offline XML and makes the first roster fetch or cache load.
	 */
	@SuppressLint("SimpleDateFormat") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_employee_update);
		// All setup shares this try; an exception anywhere skips the remaining steps and only
		// reports the text through SendLog.
		try
		{
			Bundle bundle=new Bundle();
			mobileLogService=new MobileLogService();
			showBle=(ImageView) findViewById(R.id.showble);
			showBle.setVisibility(View.GONE);

			imeiFinder=new FindIMEI();
			connectingTextView=(TextView) findViewById(R.id.connectingtext);
			connectingTextView.setVisibility(View.GONE);
			sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
			refreshlocation=(TextView) findViewById(R.id.refreshlocation);
			refreshlocationimage=(ImageView) findViewById(R.id.refreshlocationimage);

			// Must exist before RegisterCalculationRecevior, whose receiver clears and fills this
			// map.
			processDistance=new HashMap<String, String>();
			RegisterCalculationRecevior();
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The version name and code go into every location report sent by
			// SendDriverLocationNew.
			version = pInfo.versionName;
			versionCode=pInfo.versionCode;
			// Long press on the location label opens system settings; returning false lets the
			// event continue to other handlers.
			refreshlocation.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));

					return false;
				}
			});
			refreshlocationimage.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Intent intent =new Intent(GetAllRouteInformation.this,UpdateActivity.class);
					startActivity(intent);
					return false;
				}
			});
			alertdialog=new AlertDialogBoxShown();
			showBle=(ImageView) findViewById(R.id.showble);
			showBle.setVisibility(View.GONE);
			checkInternetConnection=new CheckInternetConnection();
			checkconnection=new CheckInternetConnection();
			mContext=this;

			backbuttonroster=(ImageView) findViewById(R.id.backbuttonroster);
			locateall=(Button) findViewById(R.id.locateall);
			locateall.setVisibility(View.GONE);
			panicHide=(Button) findViewById(R.id.panic);
			panicHide.setVisibility(View.GONE);
			refreshRosterButton=(Button) findViewById(R.id.closeallroster);
			refreshRosterButton.setText("Refresh");
			bluetoothscan=(Button) findViewById(R.id.bluetoothscan);
			bluetoothscan.setVisibility(View.GONE);
			mainlayout=(RelativeLayout) findViewById(R.id.mainlayout);
			// Any tap on the background restores full brightness and restarts the 30-second dim
			// timer.
			mainlayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChangeBrightness();
				}
			});
			showspeed=(TextView) findViewById(R.id.showspeed);
			tittleview=(TextView) findViewById(R.id.tittleview);
			tittleview.setText(mContext.getString(R.string.noroster));
			// Long press on the title opens ScanActivity.
			tittleview.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Intent startBLEActivity=new Intent(GetAllRouteInformation.this, ScanActivity.class);
					startActivity(startBLEActivity);
					return false;
				}
			});

			listView=(ListView)findViewById(R.id.attendentlist);
			rosterlist=new ArrayList<HashMap<String,Object>>();
			pref= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);


			// The location client is created only when Play services report SUCCESS. Otherwise a
			// toast shows the result code, no fixes arrive, reservedLocation stays null and
			// location sends are skipped.
			int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GetAllRouteInformation.this);
			if (resp == ConnectionResult.SUCCESS) 
			{

				locationclient = new LocationClient(this, this, this);
				locationclient.connect();
			}
			else
			{
				Toast.makeText(this, "Google Play Service Error " + resp,
						Toast.LENGTH_LONG).show();
			}


			handler=new Handler();
			// Phase counter trace with isFirstRefresh reset to 0 in onResume. Ticks 1 to 8
			// alternate fetch and send through sendLocation. Then tick 9 fetches, tick 10 tries to
			// open an accepted roster, and tick 11 resets the counter to 8 and sends the location,
			// giving a 90-second repeating cycle of 30-second ticks.
			runnable=new Runnable() {
				@Override
				public void run() {

					if(isFirstRefresh<8)
					{
						isFirstRefresh++;
						if(!sendLocation)
						{
							sendLocation=true;
							GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
							if(checkconnection.checkNow(GetAllRouteInformation.this))
							{
								roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
							}
						}

						else
						{

							sendLocation=false;
							if(reservedLocation!=null)
							{
								// Coordinates are sent as strings; a text longer than 12
								// characters is cut to its first 11, e.g. "28.6139391234" (13)
								// becomes "28.61393912", while a 12-character value is left as is.
								lat=Double.toString(reservedLocation.getLatitude());
								lng=Double.toString(reservedLocation.getLongitude());
								if(lat.length()>12)
									lat=lat.substring(0, 11);
								if(lng.length()>12)
									lng=lng.substring(0, 11);
								if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								}
								// Fixed value sent in the charge field; the real plug state is not
								// read here.
								int usbCharge=2;
								SendDriverLocationNew locationSender=new SendDriverLocationNew();
								// Speed goes out in km/h: getSpeed is in m/s, so 10 m/s becomes
								// "36.0".
								locationSender.onCreate(GetAllRouteInformation.this,imeiFinder.getimei(GetAllRouteInformation.this),lat,lng, Double.toString(reservedLocation.getAltitude()), Double.toString(reservedLocation.getSpeed()*3.6) , 
										Float.toString(reservedLocation.getBearing()), Double.toString(reservedLocation.getAccuracy()),version,Integer.toString(versionCode), Integer.toString(usbCharge),Integer.toString(batteryLevel(GetAllRouteInformation.this)),"0",0);
							}

						}
					}
					else if(isFirstRefresh>7)
					{
						isFirstRefresh++;
						if(isFirstRefresh==9)
						{
							GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
							if(checkconnection.checkNow(GetAllRouteInformation.this))
							{
								roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
							}
						}
						else if(isFirstRefresh==10)
						{
							// Stops at the first Accepted roster for which AcceptRoster returns
							// true. Each Accepted roster that is not due returns false but also
							// flips sendLocation and fetches or sends, so several such rosters
							// make one tick do several of those calls.
							if(rosterlist.size()>0)
							{
								for(int i=0;i<rosterlist.size();i++)
								{
									if(rosterlist.get(i).get("Status").toString().equals("Accepted"))
									{
										if(AcceptRoster(i))
										{
											break;
										}
									}
								}
							}
						}

						else 
						{
							// Resetting to 8 restarts the three-step cycle: the next tick
							// increments to 9 and fetches again.
							isFirstRefresh=8;
							sendLocation=false;
							if(reservedLocation!=null)
							{
								lat=Double.toString(reservedLocation.getLatitude());
								lng=Double.toString(reservedLocation.getLongitude());
								if(lat.length()>12)
									lat=lat.substring(0, 11);
								if(lng.length()>12)
									lng=lng.substring(0, 11);
								if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								}
								int usbCharge=2;
								SendDriverLocationNew locationSender=new SendDriverLocationNew();
								locationSender.onCreate(GetAllRouteInformation.this,imeiFinder.getimei(GetAllRouteInformation.this),lat,lng, Double.toString(reservedLocation.getAltitude()), Double.toString(reservedLocation.getSpeed()*3.6) , 
										Float.toString(reservedLocation.getBearing()), Double.toString(reservedLocation.getAccuracy()),version,Integer.toString(versionCode), Integer.toString(usbCharge),Integer.toString(batteryLevel(GetAllRouteInformation.this)),"0",0);
							}

						}
					}
					// Reschedules itself on every run, so the cycle continues until onStop removes
					// the callback.
					handler.postDelayed(runnable, 30000);
				}
			};

			/*
			 *  when the internet connection changes, update the status colour and upload any stored offline xml
			 */

			connectionbroadcast=new BroadcastReceiver(){  

				@Override
				public void onReceive(Context context, Intent intent) {
					// The pending offline XML is read before the connection check. The title bar
					// turns green when online; offline it turns red and shows the connecting text.
					String xmltoBeUpload=pref.getString("xmlinsharedPreference","");
					if(checkInternetConnection.checkNow(context))
					{
						tittleview.setBackgroundColor(Color.rgb(51, 222, 62));
						connectingTextView.setVisibility(View.GONE);
					}
					else
					{
						tittleview.setBackgroundColor(Color.rgb(235, 47, 88));
						connectingTextView.setVisibility(View.VISIBLE);

					}
					// Upload happens only when online and something is queued; SimpleService is
					// started first if it is not already running.
					if(checkInternetConnection.checkNow(context) && !xmltoBeUpload.equals(""))
					{
						if(!isMyServiceRunning(SimpleService.class))
						{
							Intent intents=new Intent(GetAllRouteInformation.this, SimpleService.class);
							startService(intents);   
						}
						// Angle brackets become entities before upload, e.g. "<a>" turns into
						// "&lt;a&gt;"; other characters, ampersands included, pass unchanged.
						xmltoBeUpload=xmltoBeUpload.replace("<", "&lt;").replace(">", "&gt;");
						OfflineUpload ol=new OfflineUpload();
						ol.onCreate(GetAllRouteInformation.this, xmltoBeUpload);
					}
				}}; 
				// Registered here and again in onStart after an unregister, so the activity keeps
				// one registration across start/stop cycles.
				registerReceiver(connectionbroadcast,new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

				/******************
				 *  prompt to enable GPS when the location providers change and GPS is off
				 */
				gpsReceiver=new BroadcastReceiver(){  

					@Override
					public void onReceive(Context context, Intent intent) 
					{
						// Any provider change with GPS off brings up the enable-GPS dialog, a new
						// dialog each time.
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
						{
							buildAlertMessageNoGps();
						}					
					}}; 
					registerReceiver(gpsReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

					/*
					 * 		if any xml stored in sharedPreference and connection is available then upload it
					 */

					String xmltoBeUpload=pref.getString("xmlinsharedPreference","");
					// Same upload as the connectivity receiver, done once at start without the
					// SimpleService check.
					if(checkInternetConnection.checkNow(this) && !xmltoBeUpload.equals(""))
					{
						xmltoBeUpload=xmltoBeUpload.replace("<", "&lt;").replace(">", "&gt;");
						OfflineUpload ol=new OfflineUpload();
						ol.onCreate(this, xmltoBeUpload);
					}



					backbuttonroster.setBackgroundResource(R.drawable.back);
					refresh=(ImageView) findViewById(R.id.refreshemployee);
					// Sends the distance broadcast with an empty bundle, so the receiver takes the
					// request path (no "screenFetched"), not the computation path.
					refresh.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent broadcastint = new Intent();

							LocalBroadcastManager manager = LocalBroadcastManager.getInstance(GetAllRouteInformation.this);
							Bundle _Bundle=new Bundle();
							broadcastint.putExtras(_Bundle);
							broadcastint.setAction("smart.cab.startcalculatingdistance");
							manager.sendBroadcast(broadcastint);
							
						}
					});

					edit=pref.edit();
					roasterService=new GetRoasterByDriverService();
					// Online: the result arrives later through the local roster broadcast.
					// Offline: the cached list is deserialized and shown directly.
					if(checkconnection.checkNow(GetAllRouteInformation.this))
					{
						roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
					}
					else
					{

						try 
						{
							// Cache key is "D" plus the driver number, the same key
							// Setrosterstatus and the receiver write to.
							rosterlist=(ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(pref.getString("D"+pref.getString("Drivercurrentlylogin","0000000000"), ""));
							if(rosterlist.size()>0)
							{
								Setrosterstatus(rosterlist);
							}
							else
							{
								tittleview.setText(mContext.getString(R.string.noroster));
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}




					}

					/* 
					 * receives the roster list or an update request from the roster service
					 */
					filter=new IntentFilter();
					// Roster service results arrive on this local action; the extras decide which
					// of three branches runs.
					filter.addAction("smart.cab.provider.completeroasterdrivernumber");
					localBroadcastManager=LocalBroadcastManager.getInstance(this);  
					broadcastReceiver=new BroadcastReceiver(){
						@Override
						public void onReceive(Context context, Intent intent) 
						{
							
							// "output" carries a fresh list. It is cached first, then the
							// started-roster flags are checked, then the list is shown.
							if(intent.getExtras().containsKey("output"))
							{
								rosterlist=(ArrayList<HashMap<String, Object>>) intent.getExtras().getSerializable("output");
								try 
								{

									edit.putString("D"+pref.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
									edit.commit();

								} 
								catch (IOException e) {


									e.printStackTrace();
								}

								if(rosterlist.size()>0)
								{
									// If no entry has RST "1", no roster is started, so
									// isRosterOpened is cleared and any startedroster key removed.
									// An empty list clears them the same way.
									boolean resetrosterflag=true;
									for(int i=0;i<rosterlist.size();i++)
									{
										if(rosterlist.get(i).get("RST").toString().equals("1"))
										{
											resetrosterflag=false;
										}
									}
									if(resetrosterflag==true)
									{

										edit.putBoolean("isRosterOpened", false);
										if (pref.contains("startedroster")) 
										{
											edit.remove("startedroster");
										}
										edit.commit();
									}
								}
								else
								{
									edit.putBoolean("isRosterOpened", false);
									if (pref.contains("startedroster")) 
									{
										edit.remove("startedroster");
									}
									edit.commit();

								}

								Setrosterstatus(rosterlist);
							}
							else if (intent.getExtras().containsKey("Update")) 
							{

								if(checkconnection.checkNow(GetAllRouteInformation.this))
								{
									roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
								}
							} 
							else 
							{
								// Any other extras reload the cached list and run the same
								// started-roster check before display.
								try 
								{
								
									rosterlist=(ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(pref.getString("D"+pref.getString("Drivercurrentlylogin","0000000000"), ""));
									if(rosterlist.size()>0)
									{
										boolean resetrosterflag=true;
										for(int i=0;i<rosterlist.size();i++)
										{
											if(rosterlist.get(i).get("RST").toString().equals("1"))
											{
												resetrosterflag=false;
											}
										}
										if(resetrosterflag==true)
										{

											edit.putBoolean("isRosterOpened", false);
 											if (pref.contains("startedroster")) 
											{
												edit.remove("startedroster");
											}
											edit.commit();
										}

										Setrosterstatus(rosterlist);
									}
									else
									{

										tittleview.setText(mContext.getString(R.string.noroster));
										
									}
								} catch (IOException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}

							}                   


						}

					};
					localBroadcastManager.registerReceiver(broadcastReceiver, filter); 
					// Registered after the roster list exists, because the listener walks
					// rosterlist.
					SetPrefChangeListener();
					/*
					 * refresh button reloads the roster list
					 */
					refreshRosterButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) 
						{
							GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
							if(checkconnection.checkNow(GetAllRouteInformation.this))
							{
								roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
							}
						}
					});


					// Long press opens the app's store listing through an ACTION_VIEW intent.
					refreshRosterButton.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View arg0) 
						{
							Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=smart.busprovider"));

							startActivity(i);
							return false;
						}
					});



				} catch (Exception e) 
				{
					// Setup failures are reported to the server log service, not rethrown, so the
					// activity stays open with whatever was built.
					SendLog(e.toString());
				}
	}
	/**
	 * Wires the distance broadcast receiver and its ten-minute runnable; both are registered and
	 * posted again in onStart and removed in onStop.
	 */
	private void RegisterCalculationRecevior() {
		filtercalc=new IntentFilter();
		filtercalc.addAction("smart.cab.startcalculatingdistance");

		localBroadcastManagercalc=LocalBroadcastManager.getInstance(this);  
		broadcastReceivercalc=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{	
				try
				{
					// The map is emptied on every broadcast; DownloadRouteLength works on its own
					// copy, so a running task is not affected.
					processDistance.clear();
					if(!intent.getExtras().containsKey("screenFetched"))
					{
						// isProcessRunning blocks a new request while one is pending; onStart and
						// the error paths set it back to false.
						if(!pref.getBoolean("isProcessRunning", false))
						{
							if(rosterlist.size()>0)
							{
								// Minutes until the first roster's pickup, using the residence
								// time or, if that is empty, the office time. Both are parsed with
								// "HH:mm" on the same base day: now 07:10 and pickup 08:00 give
								// 3000 s, 50 minutes. A pickup past midnight, e.g. 00:20 seen at
								// 23:50, gives -1410.
								String currDate=new SimpleDateFormat("HH:mm").format(new Date());
								String time;
								if(rosterlist.get(0).get("PickUpTimeResidence").toString().equals(""))
									time=rosterlist.get(0).get("PickUpTimeOffice").toString();
								else
									time=rosterlist.get(0).get("PickUpTimeResidence").toString();

								int minutes=0;
								try
								{
									DateFormat df = new SimpleDateFormat("HH:mm");
									java.util.Date  date1 = df.parse(currDate);
									java.util.Date  date2 =df.parse(time);
									int timeInSeconds = (int) ((date2.getTime() - date1.getTime()) / (1000));
									minutes = timeInSeconds / 60;
								}
								catch(ParseException e){e.printStackTrace();}
								// A new processing request is made only when pickup is more than
								// 30 minutes away; 50 qualifies, 30 does not.
								if(minutes>30)
								{
									edit.putBoolean("isProcessRunning", true);
									edit.commit();
									GetProcessingString GPS=new GetProcessingString();
									GPS.onCreate(GetAllRouteInformation.this,"",edit,null);
								}
							}	
							else
							{
								// With no rosters, the first broadcast refetches the roster and
								// the next one requests the processing string, flipping
								// isFetchData each time.
								if(isFetchData)
								{
									isFetchData=false;
									GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
									if(checkconnection.checkNow(GetAllRouteInformation.this))
									{
										roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
									}
								}
								else
								{
									isFetchData=true;
									edit.putBoolean("isProcessRunning", true);
									edit.commit();
									GetProcessingString GPS=new GetProcessingString();
									GPS.onCreate(GetAllRouteInformation.this,"",edit,null);
								}
							}
						}
					}
					else
					{
						// "screenFetched" means the processing string is stored: distance is
						// reset, the map is rebuilt from "processString", and the network work
						// runs off the main thread.
						distance="";
						GetDataIntoHashMap( pref.getString("processString", ""),processDistance);
						DownloadRouteLength downloadRoute=new DownloadRouteLength();

						downloadRoute.execute("");
					}
				}
				catch(Exception ex)
				{
					// Any failure clears isProcessRunning so the next broadcast can start a new
					// request.
					Log.e("T*****W",ex.toString());
					edit.putBoolean("isProcessRunning", false);
					edit.commit();
				}


			}
		};
		handleRoute=new Handler();

		// Sends the same empty-bundle broadcast as the refresh image every 600000 ms, i.e. ten
		// minutes, and reschedules even after an exception so the chain does not stop.
		routeRunnable=new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					Intent broadcastint = new Intent();

					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(GetAllRouteInformation.this);
					Bundle _Bundle=new Bundle();
					broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.startcalculatingdistance");
					manager.sendBroadcast(broadcastint);
					requestNo++;

					handleRoute.postDelayed(routeRunnable, 600000);
				}
				catch(Exception e)
				{
					handleRoute.postDelayed(routeRunnable, 600000);

				}
			}
		};
		// Initial registration; onStart unregisters and re-registers it so it is not added twice.
		localBroadcastManagercalc.registerReceiver(broadcastReceivercalc, filtercalc); 
		
	}
	/**
	 * Measures road distance for each pair in a copy of processDistance, showing a progress
	 * dialog, then reports the joined result with the "self" value.
	 */
	private class DownloadRouteLength extends AsyncTask<String, Integer, String>  
	{
		ProgressDialog pbarDialog;
		int progress=0;
		/**
		 * The round's own copy of the activity's map, which the next distance broadcast clears
		 * while this task may still be iterating.
		 */
		HashMap<String, String> processDistance=new HashMap<String, String>(GetAllRouteInformation.this.processDistance);
		/**
		 * total counts every entry including "self", which is not measured, so it is one more than
		 * the number of pairs.
		 */
		int total=processDistance.size();
		@Override
		protected String doInBackground(String... sUrl) 
		{
			Iterator it;
			Map.Entry pair;
			try
			{
				String[] locs;
				it = processDistance.entrySet().iterator();
				while (it.hasNext()) 
				{
					pair = (Map.Entry) it.next();
					// "self" is skipped; every other value must look like "lat,lng-lat,lng", split
					// at "-" into two points and each at ",".
					if(!pair.getKey().toString().equals("self"))
					{
						locs=pair.getValue().toString().split("-");
						String roadDistance=getDistanceOnRoad(Double.parseDouble(locs[0].split(",")[0]),Double.parseDouble(locs[0].split(",")[1]),
								Double.parseDouble(locs[1].split(",")[0]),Double.parseDouble(locs[1].split(",")[1]));
						// "", " " and " - " are the failure results of getDistanceOnRoad; failed
						// pairs stay in the copy and are not added.
						if(!roadDistance.equals(" ") && !roadDistance.equals("") && !roadDistance.equals(" - ") )
						{
							// Example: key "E1" with distance "12.3 km" appends "E1|12.3 km#".
							distance+=pair.getKey().toString()+"|";
							distance+=roadDistance+"#";
							System.out.println(pair.getKey() + " = " + pair.getValue());
							// Removing through the iterator keeps the iteration valid; only
							// measured pairs leave the copy.
							it.remove(); 
						}
						progress++;
						// progress counts every non-self entry tried, successful or not.
						publishProgress(progress);
					}
					
				}
			}
			catch(Exception e)
			{
				// A failure stops the loop, clears isProcessRunning and still returns whatever was
				// collected so far.
				System.out.print(e.toString());
				edit.putBoolean("isProcessRunning", false);
				edit.commit();
			}

			
			// Spaces become "|", so "E1|12.3 km#" is returned as "E1|12.3|km#".
			return distance.contains(" ") ? distance.replaceAll(" ","|") : distance;
		}
		@Override
		protected void onPreExecute() 
		{
			try
			{
			  // Dialog errors are swallowed so the task still runs if the dialog cannot be shown.
			  pbarDialog=new ProgressDialog(GetAllRouteInformation.this);
				 pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				 pbarDialog.setMessage("Processing...");
				 pbarDialog.setCancelable(true);
				 pbarDialog.show();
			}
			catch(Exception e){}
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
            
            // Percentage of total: with "self" plus two pairs (total 3), one pair done gives
            // 1*100/3 = 33.
            int currentProgress=progress[0]*100/total;
            pbarDialog.setProgress(currentProgress);
            super.onProgressUpdate(progress);
        }
		@Override
		protected void onPostExecute(String result) 
		{
			if(pbarDialog.isShowing())
			{
				pbarDialog.cancel();
			}
			SendReturnDistance SRD=new SendReturnDistance();
			// processDistance here is the task's own copy, whose "self" entry is never removed.
			SRD.onCreate(GetAllRouteInformation.this,processDistance.get("self").toString(),edit,result);
			super.onPostExecute(result);
		}
		
	}
	/**
	 * Fills the map from a "#"-separated string: "S#E1|a,b-c,d#E2|e,f-g,h" yields self=S,
	 * E1=a,b-c,d, E2=e,f-g,h. Trailing empty pieces are dropped by split.
	 */
	private void GetDataIntoHashMap(String processString2,HashMap<String, String> processDistance2) 
	{
		
		try
		{
			// A segment without "|" throws on index [1]; the catch ends parsing, so later segments
			// are lost but earlier ones stay in the map.
			String[] processStrings=processString2.split("#");
					
			for(int i=0;i<processStrings.length;i++)
			{
				if(i==0)
				{
					processDistance2.put("self", processStrings[i]);
				}
				else
				{
					String inner=processStrings[i];
					// The bar is quoted because split takes a regex and a bare "|" would split
					// between every character.
					processDistance2.put(inner.split(Pattern.quote("|"))[0], inner.split(Pattern.quote("|"))[1]);
				}
			}
		}
		catch(Exception e)
		{
			System.out.print(e.toString());
		}
		Log.e("TW**********Rocks", "Oh Yes he truely rocks***********");
		processDistance2.get("self");
		
	}
	/**
	 * Sends the error text with the device id from FindIMEI to MobileLogService.
	 */
	protected void SendLog(String error) 
	{

		mobileLogService.onCreate(GetAllRouteInformation.this, imeiFinder.getimei(this), error);
	}

	/**
	 * opens the first accepted roster when the "Alarm" preferences change
	 */
	private void SetPrefChangeListener() {
		// The listener watches the separate "Alarm" preferences file, not the default one.
		SharedPreferences customPref = getSharedPreferences("Alarm",Context.MODE_PRIVATE);
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() 
		{  
							@Override
							public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
							{
								// Any key change opens at most one roster, the first Accepted
								// entry, whether AcceptRoster succeeds or not, then shows a toast.
								for(int i=0;i<rosterlist.size();i++)
								{
									if(rosterlist.get(i).get("Status").toString().equals("Accepted"))
									{
										AcceptRoster(i);
										break;
									}
								}
								Toast.makeText(GetAllRouteInformation.this, "Listener Working.", Toast.LENGTH_SHORT).show();
							}
		};
		// Unregistered in onDestroy with the same listener object.
		customPref.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * road distance between two points, read from the directions api response
	 */
	private String getDistanceOnRoad(double latitude, double longitude,
			double prelatitute, double prelongitude) 
	{
		// "" is returned on exception or a null document; " - " when the response has no "text"
		// element.
		String result_in_kms = "";
		String url = "http://maps.google.com/maps/api/directions/xml?"
				+ "origin=" + latitude + "," + longitude + "&destination=" + prelatitute
				+ "," + prelongitude + "&sensor=false&units=metric";
		String tag[] = { "text" };

		try 
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			// The query goes in the URL although the request is a POST; the response body is
			// parsed as XML directly from the stream.
			HttpPost httpPost = new HttpPost(url);

			InputStream is = httpClient
					.execute(httpPost, localContext).getEntity().getContent();
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = builder.parse(is);
			if (doc != null)
			{
				NodeList nl;
				ArrayList args = new ArrayList();
				for (String s : tag) {
					nl = doc.getElementsByTagName(s);
					if (nl.getLength() > 0) {
						// Takes the last "text" element in the response and returns its text
						// content as-is, unit included.
						Node node = nl.item(nl.getLength() - 1);
						args.add(node.getTextContent());
					} else {
						args.add(" - ");
					}
				}
				 result_in_kms = String.format("%s", args.get(0));
				return result_in_kms;
			} else {
				return result_in_kms;
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result_in_kms;
	}

	/*
	 * 		opens the roster if it is started or due within ten minutes, otherwise refreshes the roster or sends the location;
	 * 		returns whether the roster could be opened
	 */
	private boolean AcceptRoster(int position) {
		boolean isCabRosterMatch=rosterlist.get(position).get("CabNo").toString().replaceAll("-","").equals(pref.getString("cabnod", "00000000000"));

		boolean isTimeOrStartRoster=false;
		// A started roster (RST "1") counts as due at once; otherwise minutes to pickup are
		// computed as in the distance receiver.
		if(rosterlist.get(position).get("RST").toString().equals("1"))
		{
			isTimeOrStartRoster=true;
		}else
		{
			String currDate=new SimpleDateFormat("HH:mm").format(new Date());
			String time;
			if(rosterlist.get(position).get("PickUpTimeResidence").toString().equals(""))
				time=rosterlist.get(position).get("PickUpTimeOffice").toString();
			else
				time=rosterlist.get(position).get("PickUpTimeResidence").toString();

			int minutes=0;
			try
			{
				DateFormat df = new SimpleDateFormat("HH:mm");
				java.util.Date  date1 = df.parse(currDate);
				java.util.Date  date2 =df.parse(time);
				int timeInSeconds = (int) ((date2.getTime() - date1.getTime()) / (1000));
				minutes = timeInSeconds / 60;
			}
			catch(ParseException e){e.printStackTrace();}
			// Due when pickup is less than 11 minutes away, which includes pickup times already
			// past (negative minutes).
			if(minutes<11 )
			{
				isTimeOrStartRoster=true;
			}
		}
		if(isTimeOrStartRoster)
		{
			// Another roster is started and this one is not: only a roster refetch happens, and
			// the method still reports true so the timer loop stops.
			if(pref.contains("startedroster") && !rosterlist.get(position).get("RST").toString().equals("1"))
			{

				GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
				if(checkconnection.checkNow(GetAllRouteInformation.this))
				{
					roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
				}
				return true;
			}

			else
			{

				// Both branches launch ScanTagAccordingGeofencing with the same bundle of roster
				// identifiers and dates.
				Intent intenthome=new Intent(GetAllRouteInformation.this,ScanTagAccordingGeofencing.class);

				Bundle _Bundle = new Bundle(); 
				_Bundle.putInt("position",position);
				_Bundle.putString("CorporateID", rosterlist.get(position).get("OID").toString());
				_Bundle.putString("RouteNo", rosterlist.get(position).get("RouteNo").toString());
				_Bundle.putString("CabRosterID", rosterlist.get(position).get("RID").toString());
				_Bundle.putString("Y", rosterlist.get(position).get("Y").toString());
				_Bundle.putString("M", rosterlist.get(position).get("M").toString());
				_Bundle.putString("D", rosterlist.get(position).get("D").toString());
				_Bundle.putString("SID", rosterlist.get(position).get("SID").toString());			
				_Bundle.putString("CorporateName", rosterlist.get(position).get("CorporateName").toString());
				_Bundle.putString("CabNo", rosterlist.get(position).get("CabNo").toString());
				_Bundle.putString("BlactOutPoint", rosterlist.get(position).get("BlactOutPoint").toString());
				LocationManager manager=(LocationManager)getSystemService(GetAllRouteInformation.this.LOCATION_SERVICE);
				// Started roster: GPS must be on; otherwise the prompt shows, nothing opens, and
				// the method still returns true.
				if(rosterlist.get(position).get("RST").toString().equals("1"))
				{

					if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						buildAlertMessageNoGps();
					}
					else
					{

						// isPTO is stored for the next screen; geofence Lat, Lng and ISGF are
						// stored only when the entry has an "ISGF" value.
						edit.putString("isPTO", rosterlist.get(position).get("isPTO").toString());
						if(rosterlist.get(position).get("ISGF")!=null)
						{
							edit.putString("Lat", rosterlist.get(position).get("Lat").toString());
							edit.putString("Lng", rosterlist.get(position).get("Lng").toString());
							edit.putString("ISGF",rosterlist.get(position).get("ISGF").toString());
						}
						edit.putBoolean("isRosterOpened", true);
						edit.commit();
						// IsShuttle "1" stores isShuttle true; any other value stores false.
						if(rosterlist.get(position).get("IsShuttle").toString().equals("1"))
						{
							Intent JustStartBus = new Intent(this, ScanTagAccordingGeofencing.class);
							edit.putBoolean("isShuttle", true);
							JustStartBus.putExtras(_Bundle);
							edit.putBoolean("isRosterOpened", true);
							edit.commit();
							startActivity(JustStartBus);
						}else
						{
							_Bundle.putBoolean("isShuttle", true);
							edit.putBoolean("isShuttle", false);
							intenthome.putExtras(_Bundle);
							edit.putBoolean("isRosterOpened", true);
							edit.commit();
							startActivity(intenthome);

						}

					}
				}
				else
				{
					// Not yet started: the start is sent with status "1" only when online and GPS
					// is on. Offline nothing happens, and true is still returned.
					AddUpdateDriverRoasterStatusServiceBle AUDRSS=new AddUpdateDriverRoasterStatusServiceBle();
					if(checkInternetConnection.checkNow(mContext))
					{
						if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						{
							buildAlertMessageNoGps();
						}
						else
						{
							
							AUDRSS.onCreate(rosterlist.get(position).get("RID").toString(),"1",mContext,closeallroster,position,rosterlist.get(position).get("OID").toString(),rosterlist.get(position).get("RID").toString(),
									rosterlist.get(position).get("SID").toString(),
									rosterlist.get(position).get("Y").toString(),
									rosterlist.get(position).get("D").toString(),
									rosterlist.get(position).get("M").toString(),_Bundle,imeiFinder.getimei(mContext),pref.getString("LastDriver", "0000000000"),"");
						}

					}

				}
			}
		}
		else
		{
			// Not due: same fetch/send toggle as the timer, then false so the caller tries the
			// next Accepted roster.
			if(!sendLocation)
			{
				sendLocation=true;
				GetRoasterByDriverService roasterService=new GetRoasterByDriverService();
				if(checkconnection.checkNow(GetAllRouteInformation.this))
				{
					roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));
				}
			}

			else
			{

				sendLocation=false;
				if(reservedLocation!=null)
				{
					lat=Double.toString(reservedLocation.getLatitude());
					lng=Double.toString(reservedLocation.getLongitude());
					if(lat.length()>12)
						lat=lat.substring(0, 11);
					if(lng.length()>12)
						lng=lng.substring(0, 11);
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					}
					int usbCharge=2;
					SendDriverLocationNew locationSender=new SendDriverLocationNew();
					locationSender.onCreate(GetAllRouteInformation.this,imeiFinder.getimei(GetAllRouteInformation.this),lat,lng, Double.toString(reservedLocation.getAltitude()), Double.toString(reservedLocation.getSpeed()*3.6) , 
							Float.toString(reservedLocation.getBearing()), Double.toString(reservedLocation.getAccuracy()),version,Integer.toString(versionCode), Integer.toString(usbCharge),Integer.toString(batteryLevel(this)),"0",0);
				}

			}
			return false;
		}
		// Reached for every due roster, whether or not it could be opened.
		return true;

	}

	/**
	 * Any touch not consumed by a child view restores brightness.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ChangeBrightness();
		return super.onTouchEvent(event);
	}


	/**
	 * Empty body, so the Back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
	}
	/**
	 * Phase counter for the 30-second runnable; values 0 to 7 are the start-up alternation, 8 and
	 * above the three-step cycle.
	 */
	int isFirstRefresh=0;
	
	@Override
	protected void onResume() 
	{
		// Each return to the screen restarts the start-up alternation.
		isFirstRefresh=0;
		ChangeBrightness();
		// checkPluggedIn decides whether the window keeps the screen on.
		if (pref.getBoolean("checkPluggedIn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Only "English" selects en; any other stored value selects hi. The change is applied to
		// the base context resources.
		if (pref.getString("langnow", "English").equals("English"))
		{
			Locale locale2 = new Locale("en");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;
			getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		}else
		{
			Locale locale2 = new Locale("hi");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;
			getBaseContext().getResources().updateConfiguration(config2, getBaseContext().getResources().getDisplayMetrics());
		}




		if(checkconnection.checkNow(GetAllRouteInformation.this))
		{
			// allrosterjustremoved forces a server fetch once and is then cleared; otherwise the
			// cached list is shown even when online.
			if(pref.getBoolean("allrosterjustremoved", false))
			{
				GetRoasterByDriverService roasterService=new GetRoasterByDriverService();

				roasterService.onCreate(GetAllRouteInformation.this,pref.getString("Drivercurrentlylogin","0000000000"));

				edit.putBoolean("allrosterjustremoved", false);
				edit.commit();

			}else
			{
				try {
					rosterlist=(ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(pref.getString("D"+pref.getString("Drivercurrentlylogin","0000000000"), ""));
					Setrosterstatus(rosterlist);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}


			}
		}
		else
		{
			try {
				rosterlist=(ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(pref.getString("D"+pref.getString("Drivercurrentlylogin","0000000000"), ""));
				Setrosterstatus(rosterlist);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
		super.onResume();
	}

	/**
	 * Sets brightness at once and schedules a dim after 30 s; each call cancels the pending dim,
	 * so the delay counts from the last interaction.
	 */
	private void ChangeBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 255 / 100 gives 2.55 for the bright level; the dim level below is 1 / 100, i.e. 0.01.
		lp.screenBrightness = 255 / (float) 100;
		getWindow().setAttributes(lp);
		if(brightnessHandler!=null && brightnessRunnable!=null)
		{
			brightnessHandler.removeCallbacks(brightnessRunnable);
		}
		brightnessHandler=new Handler();
		brightnessRunnable=new Runnable() {
			
			@Override
			public void run() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = 1 / (float) 100;
				getWindow().setAttributes(lp);
			}
		};
		brightnessHandler.postDelayed(brightnessRunnable, 30000);
	}

	@Override
	protected void onStart() 
	{
		// A start also clears isProcessRunning, so a flag left true from before the stop cannot
		// block new distance requests.
		requestNo=0;
		edit.putBoolean("isProcessRunning", false);
		edit.commit();
		// First tick comes 30 s after start; onStop removes it.
		handler.postDelayed(runnable, 30000);
		try 
		{
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
			// Sits after the unregister in the same try, so the ten-minute timer is posted only if
			// that call returns normally. Its first run is after 40 s.
			handleRoute.postDelayed(routeRunnable, 40000);
			
		}
		catch(Exception e)
		{

		}
		try 
		{
			
			// Unregister then register keeps a single registration of the distance receiver.
			localBroadcastManagercalc.unregisterReceiver(broadcastReceivercalc);
			localBroadcastManagercalc.registerReceiver(broadcastReceivercalc, filtercalc); 
		}
		catch(Exception e)
		{

		}
		// Each registration step has its own try because unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered; one failure does not
		// skip the rest.
		try 
		{
			
			localBroadcastManager.registerReceiver(broadcastReceiver, filter); 
			unregisterReceiver(connectionbroadcast);

		} 
		catch(Exception e)
		{

		}
		try 
		{
			
			localBroadcastManager.registerReceiver(broadcastReceiver, filter); 
		} 
		catch(Exception e)
		{

		}

		try 
		{
			
			localBroadcastManager.registerReceiver(broadcastReceiver, filter); 
			unregisterReceiver(gpsReceiver);

		} 
		catch(Exception e)
		{

		}

		try
		{
			// System receivers are registered again after the unregisters above.
			registerReceiver(connectionbroadcast,new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch(Exception e)
		{

		}

		try
		{
			registerReceiver(gpsReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		}
		catch(Exception e)
		{

		}
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		// Stops the 30-second cycle; onStart posts it again.
		handler.removeCallbacks(runnable);
		// Separate try blocks so a receiver that is already unregistered does not skip the
		// remaining cleanup.
		try 
		{
			localBroadcastManager.unregisterReceiver(broadcastReceiver); 

			unregisterReceiver(connectionbroadcast);

		}
		catch(Exception e)
		{

		}
		try 
		{
			
			localBroadcastManagercalc.unregisterReceiver(broadcastReceivercalc);
			// Inside the same try as the unregister, the ten-minute timer is removed only if that
			// call returns normally.
			handleRoute.removeCallbacks(routeRunnable);
		}
		catch(Exception e)
		{

		}
		try 
		{
			
			localBroadcastManager.unregisterReceiver(broadcastReceiver); 

			unregisterReceiver(gpsReceiver);

		} 
		catch(Exception e)
		{

		}

		super.onStop();
	}
	@Override
	protected void onDestroy() 
	{
		// The location client connected in onCreate and the "Alarm" listener end with the screen.
		if (locationclient != null)
			locationclient.disconnect();
		getSharedPreferences("Alarm",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}
	/**
	 * Back image view; only its background is set in the shown code.
	 */
	ImageView backbuttonroster;

	/*
	 *        caches the roster list, shows it and sets the click handling according to each roster's status
	 *        
	 */
	public void Setrosterstatus(final ArrayList<HashMap<String, Object>> rosterlist)
	{
		
		// Ensures SimpleService runs whenever the list is shown.
		if(!isMyServiceRunning(SimpleService.class))
		{
			Intent intents=new Intent(GetAllRouteInformation.this, SimpleService.class);
			startService(intents);   
		}
		

		String[] from={"RouteNo","PickUpTimeResidence","Status","CorporateName","Address","CabNo"}; 
		int[] to={R.id.routeno,R.id.picup,R.id.statustx,R.id.corporatename,R.id.addr,R.id.assigncabno};

		listView=(ListView)findViewById(R.id.attendentlist);

		// A non-empty list is written back to the cache key; an empty one leaves the old cache in
		// place.
		if(rosterlist.size()>0)
		{
			try {
				edit.putString("D"+pref.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
			} catch (IOException e) {
				e.printStackTrace();
			}
			edit.commit();


		}
		else
		{

			tittleview.setText(mContext.getString(R.string.noroster));
		}

		if(rosterlist.size()>0)
		{
			// A first entry with an empty RouteNo is treated as no roster: the list is hidden and
			// the stored open-roster keys are removed.
			if(rosterlist.get(0).get("RouteNo").equals(""))
			{
				tittleview.setText(mContext.getString(R.string.noroster));
				listView.setVisibility(View.INVISIBLE);
				listView.setClickable(false);
				edit.remove("opensid");
				edit.remove("openrid");
				edit.remove("openoid");
				edit.remove("month");
				edit.remove("year");
				edit.remove("day");
				edit.remove("CabNo");
				edit.remove("BlactOutPoint");
				edit.commit();
			}
			else
			{

				listView.setVisibility(View.VISIBLE);
				listView.setClickable(true);
				tittleview.setText(mContext.getString(R.string.rosterlist));
				// from and to pair each map key with a row view id, e.g. "Status" with
				// R.id.statustx.
				RoasterAdapter adapter=new RoasterAdapter(this, rosterlist, R.layout.roaster, from, to);
				listView.setAdapter(adapter);
				// The click handler uses the parameter list, which is the field itself whenever
				// callers pass rosterlist.
				listView.setOnItemClickListener(
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) 
							{
								ChangeBrightness();
								// "Pending..." opens the accept/reject dialog, "Accepted" the
								// start/view/reject dialog, and any other status shows the
								// already-rejected message.
								if(rosterlist.get(position).get("Status").toString().equals("Pending..."))
									ShowAlertForAcceptReject(parent, view, position, id);
								else if(rosterlist.get(position).get("Status").toString().equals("Accepted"))
								{
									ShowAlertForRejectEnter(parent, view, position, id);
								}
								else
								{
									alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.rosteralreadyrejected), mContext,"");
								}
							}

						});
			}


		}
		else
		{

			tittleview.setText(mContext.getString(R.string.noroster));
			listView.setVisibility(View.INVISIBLE);
			listView.setClickable(false);
		}    

	}

	/*
	 * alert shown when clicking a pending roster to accept or reject it; online the choice is sent to the server,
	 * offline it is stored as xml for later upload
	 */
	private void ShowAlertForAcceptReject(final AdapterView<?> parent, View view, final int position, long id) {
		try{
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
			alertBuilder.setTitle("Accept Roster");
			alertBuilder.setMessage(mContext.getString(R.string.acceptorrejctroster));
			alertBuilder.setPositiveButton(mContext.getString(R.string.accept), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ChangeBrightness();
					// Online, the accept goes to AcceptandRejectRoaster with status "1", and the
					// list is updated through that service.
					if(checkconnection.checkNow(GetAllRouteInformation.this))
					{
						AcceptandRejectRoaster ARR=new AcceptandRejectRoaster();
						ARR.onCreate("",rosterlist.get(position).get("OID").toString(),"1",rosterlist.get(position).get("RouteNo").toString(),GetAllRouteInformation.this,rosterlist.get(position).get("RID").toString(),rosterlist,position);
					}
					else
					{
						// Offline, the row is marked Accepted locally, the list is redrawn and
						// cached, and an XML record is queued.
						HashMap<String, Object> map=rosterlist.get(position);
						map.put("Status", "Accepted");
						rosterlist.set(position, map);
						Setrosterstatus(rosterlist);
						AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
						// Values follow the field list OID, RID, SID, year, month, day, status,
						// lat, lng. Last known lat and lng come from prefs, defaulting to "0.0".
						alertdialog.createxmlonInternetconnectionLoss("Accept","RosterStatus"
								,"OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_"
								,rosterlist.get(position).get("OID").toString()+","+rosterlist.get(position).get("RID").toString()+","+
								rosterlist.get(position).get("SID").toString()+","+
								rosterlist.get(position).get("Y").toString()+","+
								rosterlist.get(position).get("M").toString()+","+
								rosterlist.get(position).get("D").toString()+
								","+ "1"+","+
								pref.getString("lastlat", "0.0")+","+
								pref.getString("lastlng", "0.0"),"",mContext);

					}
				}
			});


			alertBuilder.setNegativeButton(mContext.getString(R.string.reject), new DialogInterface.OnClickListener() {


				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChangeBrightness();
					// A started roster cannot be rejected; the driver only sees a message.
					if(rosterlist.get(position).get("RST").equals("1"))
					{
						AlertDialogBoxShown al=new AlertDialogBoxShown();
						al.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.rosteralreadystarted), GetAllRouteInformation.this,"");
					}
					else
					{
						StartReject();
					}

				}

				// Asks for confirmation before rejecting: online it sends status "0"; offline it
				// marks the row Rejected and queues the same XML record with status 0.
				private void StartReject() 
				{

					android.app.AlertDialog.Builder alertdialog=new android.app.AlertDialog.Builder(GetAllRouteInformation.this);
					alertdialog.setTitle(mContext.getString(R.string.smart));
					alertdialog.setMessage(mContext.getString(R.string.authenicaterejctroster));
					alertdialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkconnection.checkNow(mContext))
							{
								AcceptandRejectRoaster ARR=new AcceptandRejectRoaster();
								ARR.onCreate("",rosterlist.get(position).get("OID").toString(),"0",rosterlist.get(position).get("RouteNo").toString(),GetAllRouteInformation.this,rosterlist.get(position).get("RID").toString(),rosterlist,position);

							}
							else
							{
								HashMap<String, Object> map=rosterlist.get(position);
								map.put("Status", "Rejected");
								rosterlist.set(position, map);
								Setrosterstatus(rosterlist);
								AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
								alertdialog.createxmlonInternetconnectionLoss("Accept","RosterStatus"
										,"OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_"
										,rosterlist.get(position).get("OID").toString()+","+rosterlist.get(position).get("RID").toString()+","+
										rosterlist.get(position).get("SID").toString()+","+
										rosterlist.get(position).get("Y").toString()+","+
										rosterlist.get(position).get("M").toString()+","+
										rosterlist.get(position).get("D").toString()+
										","+ "0"+","+
										pref.getString("lastlat", "0.0")+","+
										pref.getString("lastlng", "0.0"),"",mContext);
							}
						}
					});
					alertdialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{

						}
					});
					alertdialog.show();
					alertdialog.setCancelable(true);
				}
			});
			android.app.AlertDialog al =alertBuilder.create();


			al.show();
			// getButton returns null until the dialog is shown, so colouring comes after show().
			// BUTTON2 is the negative (reject) button, BUTTON1 the positive.
			al.getButton(android.app.AlertDialog.BUTTON2).setBackgroundColor(Color.RED);  
			al.getButton(android.app.AlertDialog.BUTTON1).setBackgroundColor(Color.GREEN);  
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * for an accepted roster: start or view the roster, or reject it
	 */
	@SuppressLint("SimpleDateFormat")
	private void ShowAlertForRejectEnter(final AdapterView<?> parent,
			View view, final int position, long id) 
	{
		try{
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
			alertBuilder.setTitle(mContext.getString(R.string.smart));
			// The message, title and positive button switch on RST: view employees for a started
			// roster, start roster otherwise.
			if(rosterlist.get(position).get("RST").toString().equals("1"))
			{
				alertBuilder.setMessage(mContext.getString(R.string.vieworrejectroster));
			}
			else
			{
				alertBuilder.setMessage(mContext.getString(R.string.startorrejectroster));
			}
			String show; 
			if(rosterlist.get(position).get("RST").toString().equals("1"))
			{
				show=mContext.getString(R.string.viewemployee);
				alertBuilder.setTitle(mContext.getString(R.string.viewemployee));
			}
			else
			{
				show=mContext.getString(R.string.startroster);
				alertBuilder.setTitle(mContext.getString(R.string.startroster));
			}
			alertBuilder.setPositiveButton(show, new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					ChangeBrightness();
					boolean isCabRosterMatch=rosterlist.get(position).get("CabNo").toString().replaceAll("-","").equals(pref.getString("cabnod", "00000000000"));
					boolean isTimeOrStartRoster=false;
					// Same due check as AcceptRoster but with a 300-minute window, so a roster up
					// to five hours ahead can be started by hand.
					if(rosterlist.get(position).get("RST").toString().equals("1"))
					{
						isTimeOrStartRoster=true;
					}else
					{
						String currDate=new SimpleDateFormat("HH:mm").format(new Date());
						String time;
						if(rosterlist.get(position).get("PickUpTimeResidence").toString().equals(""))
							time=rosterlist.get(position).get("PickUpTimeOffice").toString();
						else
							time=rosterlist.get(position).get("PickUpTimeResidence").toString();

						int minutes=0;
						try
						{
							DateFormat df = new SimpleDateFormat("HH:mm");
							java.util.Date  date1 = df.parse(currDate);
							java.util.Date  date2 =df.parse(time);
							int timeInSeconds = (int) ((date2.getTime() - date1.getTime()) / (1000));
							minutes = timeInSeconds / 60;
						}
						catch(ParseException e){e.printStackTrace();}
						if(minutes<300 )
						{
							isTimeOrStartRoster=true;
						}
					}
					if(isTimeOrStartRoster)
					{
						if(pref.contains("startedroster") && !rosterlist.get(position).get("RST").toString().equals("1"))
						{
							// another roster is already started
						}

						else
						{

							Intent intenthome=new Intent(GetAllRouteInformation.this,ScanTagAccordingGeofencing
									.class);

							Bundle _Bundle = new Bundle(); 
							_Bundle.putInt("position",position);
							_Bundle.putString("CorporateID", rosterlist.get(position).get("OID").toString());
							_Bundle.putString("RouteNo", rosterlist.get(position).get("RouteNo").toString());
							_Bundle.putString("CabRosterID", rosterlist.get(position).get("RID").toString());
							_Bundle.putString("Y", rosterlist.get(position).get("Y").toString());
							_Bundle.putString("M", rosterlist.get(position).get("M").toString());
							_Bundle.putString("D", rosterlist.get(position).get("D").toString());
							_Bundle.putString("SID", rosterlist.get(position).get("SID").toString());			
							_Bundle.putString("CorporateName", rosterlist.get(position).get("CorporateName").toString());
							_Bundle.putString("CabNo", rosterlist.get(position).get("CabNo").toString());
							_Bundle.putString("BlactOutPoint", rosterlist.get(position).get("BlactOutPoint").toString());
							LocationManager manager=(LocationManager)getSystemService(GetAllRouteInformation.this.LOCATION_SERVICE);
							// Started roster with GPS on: the next screen opens with
							// isRosterOpened and isShuttle set from IsShuttle. Unlike
							// AcceptRoster, isPTO and geofence values are not stored here.
							if(rosterlist.get(position).get("RST").toString().equals("1"))
							{

								if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
									buildAlertMessageNoGps();
								}
								else
								{

									if(rosterlist.get(position).get("IsShuttle").toString().equals("1"))
									{
										Intent JustStartBus = new Intent(GetAllRouteInformation.this, ScanTagAccordingGeofencing.class);
										JustStartBus.putExtras(_Bundle);
										edit.putBoolean("isRosterOpened", true);
										edit.putBoolean("isShuttle", true);
										edit.commit();
										startActivity(JustStartBus);
									}else
									{
										intenthome.putExtras(_Bundle);
										edit.putBoolean("isRosterOpened", true);
										edit.putBoolean("isShuttle", false);
										edit.commit();
										startActivity(intenthome);

									}

								}
							}
							else
							{
								// Not started: the start request is sent only when online and GPS
								// is on; offline nothing happens.
								AddUpdateDriverRoasterStatusServiceBle AUDRSS=new AddUpdateDriverRoasterStatusServiceBle();
								if(checkInternetConnection.checkNow(mContext))
								{
									if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
									{
										buildAlertMessageNoGps();
									}
									else
									{
										AUDRSS.onCreate(rosterlist.get(position).get("RID").toString(),"1",mContext,closeallroster,position,rosterlist.get(position).get("OID").toString(),rosterlist.get(position).get("RID").toString(),
												rosterlist.get(position).get("SID").toString(),
												rosterlist.get(position).get("Y").toString(),
												rosterlist.get(position).get("D").toString(),
												rosterlist.get(position).get("M").toString(),_Bundle,imeiFinder.getimei(mContext),pref.getString("LastDriver", "0000000000"),"");
									}

								}

							}
						}
					}
					else
					{
						// Shown when pickup is 300 minutes or more away.
						alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.tenminutecheck), mContext,"");
					}
				}
			});

			alertBuilder.setNegativeButton(mContext.getString(R.string.reject), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChangeBrightness();
					// Same reject path as in ShowAlertForAcceptReject: started rosters are
					// refused, others need confirmation.
					if(rosterlist.get(position).get("RST").equals("1"))
					{
						AlertDialogBoxShown al=new AlertDialogBoxShown();
						al.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.rosteralreadystarted), GetAllRouteInformation.this,"");
					}
					else
					{
						StartReject();
					}
				}

				private void StartReject() 
				{
					android.app.AlertDialog.Builder alertdialog=new android.app.AlertDialog.Builder(GetAllRouteInformation.this);
					alertdialog.setTitle(mContext.getString(R.string.smart));
					alertdialog.setMessage(mContext.getString(R.string.authenicaterejctroster));
					alertdialog.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkconnection.checkNow(mContext))
							{
								AcceptandRejectRoaster ARR=new AcceptandRejectRoaster();
								ARR.onCreate("",rosterlist.get(position).get("OID").toString(),"0",rosterlist.get(position).get("RouteNo").toString(),GetAllRouteInformation.this,rosterlist.get(position).get("RID").toString(),rosterlist,position);

							}
							else
							{
								HashMap<String, Object> map=rosterlist.get(position);
								map.put("Status", "Rejected");
								rosterlist.set(position, map);
								Setrosterstatus(rosterlist);
								AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
								alertdialog.createxmlonInternetconnectionLoss("Accept","RosterStatus"
										,"OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_"
										,rosterlist.get(position).get("OID").toString()+","+rosterlist.get(position).get("RID").toString()+","+
										rosterlist.get(position).get("SID").toString()+","+
										rosterlist.get(position).get("Y").toString()+","+
										rosterlist.get(position).get("M").toString()+","+
										rosterlist.get(position).get("D").toString()+
										","+ "0"+","+
										pref.getString("lastlat", "0.0")+","+
										pref.getString("lastlng", "0.0"),"",mContext);


							}
						}
					});
					alertdialog.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{

						}
					});
					alertdialog.show();
					alertdialog.setCancelable(true);
				}
			});
			android.app.AlertDialog al =alertBuilder.create();
			al.show();
			// Coloured after show() for the same reason as in ShowAlertForAcceptReject.
			al.getButton(android.app.AlertDialog.BUTTON2).setBackgroundColor(Color.RED);  
			al.getButton(android.app.AlertDialog.BUTTON1).setBackgroundColor(Color.GREEN);  
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}



	BroadcastReceiver connectionbroadcast;
	BroadcastReceiver gpsReceiver;
	/**
	 * Compares the class name with each entry from getRunningServices and returns true on the
	 * first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) 
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	} 
	/**
	 * Non-cancelable prompt whose OK opens location source settings; there is no cancel button.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ongpsprompt)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

					}
				});


		final AlertDialog alert = builder.create();
		alert.show();
	}
	LocationManager locationManager;
	ImageView showBle;
	Button bluetoothscan;
	Button panicHide;
	Button refreshRosterButton;


	MobileLogService mobileLogService;
	@Override
	public void onInit(int arg0) {

	}
	@Override
	public void onLocationChanged(Location loc) {
		// The speed label appears with the first fix.
		if(showspeed.getVisibility()!=View.VISIBLE)
		{
			showspeed.setVisibility(View.VISIBLE);
		}
		// Stored for the next location send in the timer or AcceptRoster.
		reservedLocation=loc;
		Float speed=loc.getSpeed();
		// Shown in km/h: 5 m/s displays "18.0".
		showspeed.setText(Double.toString(speed*3.6));


	}
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}
	@Override
	public void onConnected(Bundle arg0) {
		// Updates are requested only once the client reports connected; interval 0 asks for fixes
		// as often as available.
		if (locationclient != null && locationclient.isConnected())
		{
			/**
			 * Set the update interval
			 */
			locationrequest = LocationRequest.create();

			// Use high accuracy
			locationrequest.setInterval(0);
			locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationclient.requestLocationUpdates(locationrequest, this);

		}

	}
	/*
	 *       battery level in percent
	 */
	public static int batteryLevel(Context context) 
	{
		// Reads the sticky battery intent by registering a null receiver, so nothing stays
		// registered.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Percentage of the scale: level 45 with scale 50 gives 90.
		return level * 100 / scale;
	}
	@Override
	public void onDisconnected() {

	}

}
