/*
 * Launch screen that prepares background work and then hands the user on to the next screen.
 * onCreate starts a Play-services location client, forces the English locale, and seeds an Admin
 * attendant. It also starts SimpleService if it isn't running, resets the stored last coordinates
 * and, when online, schedules a daily broadcast. MovetoLogin picks the next screen from default
 * preferences; it runs when the welcome button is tapped or 8 s after onStart via the handler,
 * which onStop cancels. While the screen is up, location updates show the current speed in km/h.
 */
package smart.busprovider;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import smart.models.CheckAttendent;
import smart.utils.CheckInternetConnection;
import smart.webservices.SimpleService;

public class MainActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, TextToSpeech.OnInitListener {
	Calendar c = Calendar.getInstance();
	SharedPreferences pref;
	DetectUSBReceiver USBRecevior;
	SharedPreferences.Editor editor;
	/**
	 * Static handle to the latest instance, assigned in onCreate.
	 */
	static MainActivity activityMain;
	SimpleDateFormat sdf;
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	public static HashMap<String, String> presentCountMap;
	ServiceProviderApp app;
	LocationManager locationManager;
	/**
	 * Handler and runnable for the delayed hand-off; onStart posts it and onStop removes it.
	 */
	Handler handlerr;
	Runnable r;

	TextView showspeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		batteryLevel(this);
		activityMain = this;

		getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		app = (ServiceProviderApp) getApplication();
		checkInternetConnection = new CheckInternetConnection();
		showspeed = (TextView) findViewById(R.id.showspeed);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		handlerr = new Handler();

		r = new Runnable() {
			public void run() {
				// Moves on automatically unless an error is shown.
				if (!welcomeButton.getText().toString().contains("error")) {
					MovetoLogin(true);
				}
			}
		};

		// A LocationClient is built and connected only when Play services reports SUCCESS;
		// otherwise locationclient stays null, which onConnected and onDestroy check before use.
		int resp = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MainActivity.this);
		if (resp == ConnectionResult.SUCCESS) {
			locationclient = new LocationClient(this, this, this);
			locationclient.connect();
		}

		else {

			Toast.makeText(this, "Google Play Service Error " + resp,
					Toast.LENGTH_LONG).show();

		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Setting Locale to english
		Locale locale2 = new Locale("en");
		Locale.setDefault(locale2);
		Configuration config2 = new Configuration();
		config2.locale = locale2;
		// Applies the English configuration to the base context's resources so later resource
		// lookups resolve to English.
		getBaseContext()
				.getResources()
				.updateConfiguration(
						config2,
						getBaseContext().getResources().getDisplayMetrics());

		// Make sure the Admin attendant exists

		if (!app.getDataManager().getmylist().toString().contains("Admin")) {

			// The check is a substring match on the list's string form, so the Admin record is
			// inserted only while no entry's text contains "Admin".
			CheckAttendent adminAttendent = new CheckAttendent("Admin",
					"0000000000", "1111", " ", "0", "");

			app.getDataManager().insertaTTENDENT(adminAttendent);

		}
		welcomeButton = (Button) findViewById(R.id.welcomebutton);
		// When the sticky USB_STATE broadcast reports a connection, the button shows a disabled
		// message in place of its layout text.
		if (isConnected(this)) {
			welcomeButton.setText("App dissabled  code 0001.");
		}

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();
		imageView2 = (ImageView) findViewById(R.id.imageView2);

		pref.getString("xmlinsharedPreference", "");

		// Starts SimpleService only if the running-services list doesn't already contain it.
		if (!isMyServiceRunning(SimpleService.class)) {
			Intent intent = new Intent(this, SimpleService.class);
			startService(intent);
		}

		// Each launch resets the stored last position to "0.0"; commit writes synchronously before
		// going on.
		editor.putString("lastlat", "0.0");
		editor.putString("lastlng", "0.0");
		editor.commit();
		
		// The daily alarm is scheduled only when checkNow reports connectivity.
		if (checkInternetConnection.checkNow(this)) {
			
			updateApp();
		}

		welcomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!welcomeButton.getText().toString().contains("error")) {
					MovetoLogin(true);
				}
			}
		});

	}

	/**
	 * A null receiver makes registerReceiver return the sticky battery intent. The integer result
	 * truncates: level 7 of scale 15 gives 700 / 15 = 46, so "46%"; missing extras fall back to 0
	 * and 100, giving "0%".
	 */
	public static String batteryLevel(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int percentage = (level * 100 / scale);

		return String.valueOf(percentage) + "%";

	}

	/**
	 * A fixed request code means repeated calls reuse one PendingIntent, so a new setRepeating
	 * replaces the earlier alarm. Each firing runs NoShowWakeUp.
	 */
	private void setRecurringAlarm() {
		// Construct an intent that will execute the NoShowWakeUp receiver
		Intent intent = new Intent(this, NoShowWakeUp.class);
		// Create a PendingIntent to be triggered when the alarm goes off
		final PendingIntent pIntent = PendingIntent.getBroadcast(
				this.getApplicationContext(), 234324243, intent, 0);
		// Setup periodic alarm every 5 seconds
		long firstMillis = System.currentTimeMillis();
		AlarmManager alarm = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis + 5000,
				5000, pIntent);

		Toast.makeText(this, "Alarm set in 5 seconds", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Routing order: until firstdetailssent is true, GetDetailsAtFirstLaunch; then, with no
	 * Drivercurrentlylogin, LoginList; otherwise HomeScreenActivity while cabnod holds its default
	 * "00000000000", else GetAllRouteInformation. Every branch finishes this screen.
	 */
	public void MovetoLogin(Boolean isblaunch) {
		Intent intentloc = new Intent(this, SimpleService.class);
		startService(intentloc);
		if (!pref.getBoolean("firstdetailssent", false)) {
			Intent intent = new Intent(this, GetDetailsAtFirstLaunch.class);
			startActivity(intent);
			finish();
		} else if (pref.getString("Drivercurrentlylogin", "").equals("")) {
			Intent intent = new Intent(this, LoginList.class);
			startActivity(intent);
			finish();
		} else {
			if (pref.getString("cabnod", "00000000000").equals("00000000000")) {
				Intent intent = new Intent(this, HomeScreenActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, GetAllRouteInformation.class);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Compares the given class's fully qualified name with the component class name of every
	 * running service.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Schedules a non-waking daily broadcast of "com.smart.action" for the next 17:11. At 09:00
	 * the first firing is today at 17:11; at 18:00 that time has passed, so it moves to tomorrow.
	 */
	private void updateApp() {
		Intent intent = new Intent("com.smart.action");
		PendingIntent operation = PendingIntent.getBroadcast(MainActivity.this,
				0, intent, 0);

		Calendar calNow = Calendar.getInstance();
		Calendar calSet = (Calendar) calNow.clone();

		// HOUR is the 12-hour field, so 5 combined with the PM setting below gives 17:11.
		calSet.set(Calendar.HOUR, 5);
		calSet.set(Calendar.MINUTE, 11);
		calSet.set(Calendar.SECOND, 0);
		calSet.set(Calendar.MILLISECOND, 0);
		calSet.set(Calendar.AM_PM, Calendar.PM);

		if (calSet.compareTo(calNow) <= 0) {
			// Today Set time passed, count to tomorrow
			calSet.add(Calendar.DATE, 1);
		}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC, calSet.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, operation);
	}
	
	/**
	 * Assigned in onCreate; the runnable and click listener read welcomeButton's text.
	 */
	TextView welcomeButton;
	ImageView imageView2;
	CheckInternetConnection checkInternetConnection;

	@Override
	public void onInit(int status) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// called when the listener is notified with a location update from the
		// GPS
		if (showspeed.getVisibility() != View.VISIBLE) {
			showspeed.setVisibility(View.VISIBLE);

		}

		// getSpeed is in m/s and 3.6 converts to km/h; the "###" pattern drops the fraction with
		// half-even rounding, so 4.6 m/s gives 16.56 and shows "17 km/h".
		Float speed = (float) (location.getSpeed() * 3.6);
		DecimalFormat speedFormat = new DecimalFormat("###");
		showspeed.setText(speedFormat.format(speed) + " km/h");
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	/**
	 * A null receiver returns the last sticky USB_STATE intent; its "connected" extra tells
	 * whether a USB cable is attached.
	 */
	public static boolean isConnected(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(
				"android.hardware.usb.action.USB_STATE"));
		return intent.getExtras().getBoolean("connected");

	}

	@Override
	public void onConnected(Bundle arg0) {
		if (locationclient != null) {

			if (locationclient.isConnected()) {

				// Requests high-accuracy fixes every 50 000 ms, delivered to onLocationChanged.
				locationrequest = LocationRequest.create();
				locationrequest.setInterval(50000);
				locationrequest
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationclient.requestLocationUpdates(locationrequest, this);

			}

		}
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Doesn't call super, so the back key doesn't close this screen.
	 */
	public void onBackPressed() {

	}

	protected void onStart() {
		// this will execute the r Runnable after 8 seconds
		handlerr.postDelayed(r, 8000);
		super.onStart();
	}

	protected void onStop() {
		// Removing the callback keeps the hand-off from firing while stopped; the next onStart
		// posts a fresh 8 s delay.
		handlerr.removeCallbacks(r);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The hand-off finishes this screen; its location updates end with it.
		if (locationclient != null)
			locationclient.disconnect();
		super.onDestroy();
	}

}
