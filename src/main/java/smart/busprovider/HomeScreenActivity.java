/*
 * Runs the driver's home screen. A vehicle number is typed into a dialog, spread over eleven
 * one-character boxes and kept in a per-driver history spinner, and the screen switches duty on
 * and off through SetDriverDuty. It opens the roster, shows speed from location updates and dims
 * the screen after inactivity. State is shared through default SharedPreferences. "cabnod" marks
 * an active duty, "CabID" plus the logged-in id holds the number history, "isRosterOpened" blocks
 * edits, and "xmlinsharedPreference" holds the offline event queue that the connectivity receiver
 * uploads. onCreate wires views and handlers, and SetSpinner must run before any SetCabNo.
 * onResume reapplies the language and restores duty state from "cabnod" each time the screen
 * returns.
 */
package smart.busprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.utils.CheckInternetConnection;
import smart.webservices.DeviceLogoutService;
import smart.webservices.GetTotalLoginTime;
import smart.webservices.OfflineUpload;
import smart.webservices.SetDriverDuty;
import smart.webservices.SimpleService;
import smart.webservices.UpdateCabDriverNoService;

/**
 * The activity handles clicks, Play Services connection, location and text-to-speech init itself.
 * The location callbacks feed the speed label, and its onClick serves all eleven vehicle-number
 * boxes.
 */
public class HomeScreenActivity extends Activity implements
		OnClickListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, TextToSpeech.OnInitListener {

	/**
	 * Posted once, 10 s after each onStart, and removed in onStop. When it runs while the driver
	 * is on duty with the boxes locked, it opens the roster screen.
	 */
	Runnable runnable;
	Handler handler;
	SimpleDateFormat sdf;
	Element rootElement;
	/**
	 * One editor is shared by the whole screen. A put made in one handler stays pending until a
	 * later commit on this editor, such as the one at the end of SetCabNo or the one in onResume.
	 */
	SharedPreferences.Editor editor;
	RelativeLayout dissableemployee;
	/**
	 * Becomes true once the field document and its root element exist, so later calls of
	 * createxmlonInternetconnectionLoss add events to that same document.
	 */
	Boolean isListnerOnCreateXml = false;
	FindIMEI imeiFinder;
	AlertDialog alertforpassword,gpslaert;
	RelativeLayout mainlayout;
	Context mContext;
	AlertDialogBoxShown alertdialog;
	CheckInternetConnection checkconnection;
	ServiceProviderApp app;
	Chronometer chronometer1;
	/**
	 * The eleven one-character boxes of the vehicle number. makestring reads them in the order 1,
	 * 2, 3, extra, 4 to 10, and SetCabNo writes them in that order. Whether drivertext1 is enabled
	 * is read across the class as "number is being edited".
	 */
	EditText drivertext1,drivertext10
	,drivertext3,drivertext4,drivertext2,drivertext5,
	drivertext6,drivertext7,drivertext8,drivertext9,drivertextextra;
	/**
	 * ondutybutton's label carries the duty state. When it reads R.string.offduty the driver is on
	 * duty, and the handlers test that text rather than a separate flag.
	 */
	Button ondutybutton,dissButton,save,edit;
	TextView showspeed;
	CheckInternetConnection checkInternetConnection;
	ImageView backbutton,popmenu,popble;
	SharedPreferences pref;
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
	String mobile;
	/**
	 * Holds the pending dim task from the last ChangeBrightness call, so the next call can cancel
	 * it before posting a new one.
	 */
	Handler brightnessHandler;
	Calendar c = Calendar.getInstance();
	Spinner cabnospinner;
	/**
	 * Spinner rows: a header at index 0, then earlier vehicle numbers. SetCabNo appends to it as
	 * well as to the stored history, so the spinner shows a new number without a rebuild.
	 */
	List<String> list;
	TextView dutytime,totaltime;
	ArrayAdapter<String> dataAdapter;
	/**
	 * Assigned only when the stored history contains "@". As a field, it keeps its last value
	 * across SetSpinner calls.
	 */
	String[] cabNumbers;
	TextView vehicledriven;
	TextView addSupervisortextView;
	Runnable brightnessRunnable;
	LocationManager locationManager;
	/**
	 * Cleared in onResume just before the spinner is rebuilt, and set back to true by the
	 * selection listener. The selection event a spinner raises for a newly attached adapter is
	 * therefore skipped, and later choices are handled.
	 */
	boolean firstspin = true;
	boolean fstcheck=false;
    private LocationClient locationclient;
    private LocationRequest locationrequest;
	BroadcastReceiver broadcastReceiver;

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homescreen);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without Play Services the client is never created. locationclient then stays null, no
		// location updates arrive, and onDestroy skips the disconnect.
		int resp=GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resp==ConnectionResult.SUCCESS)
		{
			   locationclient=new LocationClient(this, this, this);
			   locationclient.connect();
		}
		else
			Toast.makeText(this, "Google Play Service Error "+resp, Toast.LENGTH_LONG).show();
		handler=new Handler();
		runnable=new Runnable() {
			
			@Override
			public void run() {
				ChangeBrightness();
				// Also brightens the screen before the check, so the roster opens on a lit
				// display.
				if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)) && !drivertext1.isEnabled())
				{
					Intent intenthome = new Intent(HomeScreenActivity.this,GetAllRouteInformation.class);
                    startActivity(intenthome);
				}
			}
		};
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Both the system stream and the media stream are raised to their maximum each time this
		// screen is created.
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
		imeiFinder = new FindIMEI();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = pref.edit();
		showspeed=(TextView) findViewById(R.id.showspeed);
		dissableemployee=(RelativeLayout) findViewById(R.id.dissableemployee);
		mainlayout=(RelativeLayout) findViewById(R.id.mainlayout);
		mainlayout.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		        ChangeBrightness();
		    }
		});
		dissableemployee.setOnClickListener(new OnClickListener() {
	         @Override
	         public void onClick(View v) {
	         ChangeBrightness();
		    }
	      });
		popmenu=(ImageView) findViewById(R.id.popup);
		// Menu clicks are dispatched by row position, not by action id, so the id 1 shared by the
		// first and third items has no effect on which branch runs.
		ActionItem updateitem=new ActionItem(1,"Update Profile",getResources().getDrawable(R.drawable.profile_update));
		ActionItem changepassword=new ActionItem(2,"Change Password",getResources().getDrawable(R.drawable.password));
		ActionItem logout=new ActionItem(1,"Logout",getResources().getDrawable(R.drawable.logout));
		final QuickAction quickAction=new QuickAction(this,QuickAction.VERTICAL);
		quickAction.addActionItem(updateitem);
		quickAction.addActionItem(changepassword);
		quickAction.addActionItem(logout);
		// The service is started only if no running service has this class name; see
		// isMyServiceRunning.
		if (!isMyServiceRunning(SimpleService.class)) {
			Intent intent = new Intent(this, SimpleService.class);
			startService(intent);
		}
		// The language is applied before any label is set below, so the getString calls that
		// follow read the chosen language. Any value other than "English" selects the "hi" locale.
		if (pref.getString("langnow", "English").equals("English")) {
			Locale locale2 = new Locale("en");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;

			getBaseContext().getResources().updateConfiguration(config2,
					getBaseContext().getResources().getDisplayMetrics());
		} else {
			Locale locale2 = new Locale("hi");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;

			getBaseContext().getResources().updateConfiguration(config2,
					getBaseContext().getResources().getDisplayMetrics());
		}
		checkInternetConnection=new CheckInternetConnection();
		dutytime=(TextView) findViewById(R.id.dutytime);
		totaltime=(TextView) findViewById(R.id.totaltime);
		totaltime.setText(getString(R.string.totaltime));
		popble=(ImageView) findViewById(R.id.popupble);
		mContext = this;
		backbutton = (ImageView) findViewById(R.id.backbutton);
		mobile = pref.getString("Drivercurrentlylogin", "0000000000");
		backbutton.setBackgroundResource(R.drawable.back);
		addSupervisortextView = (TextView) findViewById(R.id.addSupervisortextView);
		// Runs on each connectivity broadcast. The supervisor-name label turns green when a
		// connection exists and red otherwise. A non-empty stored queue is escaped and handed to
		// OfflineUpload only when connected.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String xmltoBeUpload=pref.getString("xmlinsharedPreference", "");
				if(checkInternetConnection.checkNow(context))
				{
					addSupervisortextView.setBackgroundColor(Color.rgb(51, 222, 62));
				}
				else
				{
					addSupervisortextView.setBackgroundColor(Color.rgb(235, 47, 88));
				}
				if (checkInternetConnection.checkNow(context) && !xmltoBeUpload.equals("")) {
					new FindIMEI();
					// '<' is replaced first and '>' second. The text inserted for '<' holds no
					// '>', so only the original '>' characters change in the second pass. For
					// example, "<a>" becomes "&lt;a&gt;".
					xmltoBeUpload = xmltoBeUpload.replace("<", "&lt;");
					xmltoBeUpload = xmltoBeUpload.replace(">", "&gt;");
					OfflineUpload ol = new OfflineUpload();
					ol.onCreate(HomeScreenActivity.this, xmltoBeUpload);
				}
			}
		};
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
            	// pos is the row index: 0 opens the profile editor for the "LastDriver" number
            	// with change set to 1, 1 opens password change, and any other row logs out.
            	if(pos==0)
            	{
					Bundle _bundle = new Bundle();
					_bundle.putString("mobileno",pref.getString("LastDriver", "0000000000") );
	    			_bundle.putInt("change", 1);
	    			_bundle.putString("name", pref.getString("dname", "No Name"));
    	            Intent intent = new Intent(mContext, Addattendent.class);
    	            intent.putExtras(_bundle);
                    startActivity(intent);
                    
            	}
            	else if(pos==1)
            	{
					Bundle _bundle = new Bundle();
					_bundle.putString("mobilenumber", pref.getString("LastDriver", "0000000000"));
					_bundle.putString("name", pref.getString("dname", "No Name"));
					_bundle.putString("uid", pref.getString("Drivercurrentlylogin","00000000000"));
					_bundle.putString("languagetouse", pref.getString("langnow", "English"));
	                Intent intent = new Intent(mContext, ChangePassword.class);
	                intent.putExtras(_bundle);
                   startActivity(intent); 
            	}
            	else
            	{
            		// Logout is refused while on duty. Off duty it still needs a connection, and
            		// then DeviceLogoutService performs it.
            		if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)))       								
							alertdialog.messageBoxShown(mContext.getString(R.string.smart),
								 mContext.getString(R.string.authenticatefirstgooffduty),
								 												 mContext, "");
            		else if(checkconnection.checkNow(HomeScreenActivity.this))
            		{ 
						DeviceLogoutService dls=new DeviceLogoutService();
						dls.onCreate(mContext);
            		}
					else{
						alertdialog.messageBoxShown(mContext.getString(R.string.smart),
								mContext.getString(R.string.checkinternet),
								 												 mContext, "");
					}
            			
            	}
            } 
    });
		// Unregistered in onDestroy, so the label colour and uploads keep updating for the whole
		// life of the activity, including while it is stopped.
		registerReceiver(broadcastReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		vehicledriven=(TextView) findViewById(R.id.firstname);
		dutytime.setText(R.string.dutytime);
		vehicledriven.setText(mContext.getString(R.string.vehicledriven));
		// SetSpinner's listener and the click handlers use alertdialog and checkconnection, so
		// both are created before SetSpinner runs.
		alertdialog = new AlertDialogBoxShown();
		mContext = this;
		checkconnection = new CheckInternetConnection();
		app = (ServiceProviderApp) getApplication();
		// SetSpinner must precede any SetCabNo call, because SetCabNo adds to list and dataAdapter
		// and selects on cabnospinner, which are all created there.
		this.CreateGpsDialog();
		this.SetSpinner();
		popmenu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				quickAction.show(v);
				
			}
		});
		popble.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				Intent intent=new Intent(HomeScreenActivity.this,ConnectDeviceActivity.class);
				startActivity(intent);
			}
		});
		chronometer1 = (Chronometer) findViewById(R.id.chronometer1);
		drivertext1=(EditText) findViewById(R.id.drivertext1);
		drivertext2=(EditText) findViewById(R.id.drivertext2);
		drivertext3=(EditText) findViewById(R.id.drivertext3);
		drivertext4=(EditText) findViewById(R.id.drivertext4);
		drivertext5=(EditText) findViewById(R.id.drivertext5);
		drivertext6=(EditText) findViewById(R.id.drivertext6);
		drivertext7=(EditText) findViewById(R.id.drivertext7);
		drivertext8=(EditText) findViewById(R.id.drivertext8);
		drivertext9=(EditText) findViewById(R.id.drivertext9);
		drivertext10=(EditText) findViewById(R.id.drivertext10);
		drivertextextra=(EditText) findViewById(R.id.drivertextextra);
		// Touch does not focus the boxes. A tap on an enabled box reaches onClick, which opens the
		// vehicle-number dialog, so numbers are entered through that dialog.
		drivertext1.setFocusableInTouchMode(false);
		drivertext2.setFocusableInTouchMode(false);
		drivertext3.setFocusableInTouchMode(false);
		drivertext4.setFocusableInTouchMode(false);
		drivertext5.setFocusableInTouchMode(false);
		drivertext6.setFocusableInTouchMode(false);
		drivertext7.setFocusableInTouchMode(false);
		drivertext8.setFocusableInTouchMode(false);
		drivertext9.setFocusableInTouchMode(false);
		drivertext10.setFocusableInTouchMode(false);
		drivertextextra.setFocusableInTouchMode(false);
		drivertext1.setOnClickListener(this);
		drivertext2.setOnClickListener(this);
		drivertext3.setOnClickListener(this);
		drivertext4.setOnClickListener(this);
		drivertext5.setOnClickListener(this);
		drivertext5.setOnClickListener(this);
		drivertext6.setOnClickListener(this);
		drivertext7.setOnClickListener(this);
		drivertext8.setOnClickListener(this);
		drivertext9.setOnClickListener(this);
		drivertext10.setOnClickListener(this);
		drivertextextra.setOnClickListener(this);
		dissButton=(Button) findViewById(R.id.refreshemployee);
		save=(Button) findViewById(R.id.savebutton);
		edit=(Button) findViewById(R.id.editbutton);
		dissButton.setText(mContext.getString(R.string.showroster));
		save.setText(mContext.getString(R.string.save));
		edit.setText(mContext.getString(R.string.clearall));
		addSupervisortextView.setText(pref.getString("dname", "No Name"));

		ondutybutton=(Button) findViewById(R.id.nameedittext);
		// A non-empty "cabnod" means duty is active: the button turns green with the off-duty
		// label, the boxes are filled from it and locked, and the chronometer starts from zero. An
		// absent or empty value shows the red on-duty button.
		if(pref.contains("cabnod"))
		{
			if(pref.getString("cabnod", "00000000000").equals(""))
			{
				ondutybutton.setBackgroundResource(R.drawable.red_button);
				ondutybutton.setText(mContext.getString(R.string.onduty));
			}else
			{
				ondutybutton.setBackgroundResource(R.drawable.green_button);
				ondutybutton.setText(mContext.getString(R.string.offduty));
				SetCabNo(pref.getString("cabnod", "00000000000"));
				SetButtons(false);
				chronometer1.setBase(SystemClock.elapsedRealtime());
				chronometer1.start();
			}
		}
		else
		{
			ondutybutton.setBackgroundResource(R.drawable.red_button);
			ondutybutton.setText(mContext.getString(R.string.onduty));
		}
		// The back image logs out through DeviceLogoutService, but only while off duty. Unlike the
		// menu logout, it does not check the connection first.
		backbutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)))       								
						alertdialog.messageBoxShown(mContext.getString(R.string.smart),
								 mContext.getString(R.string.authenticatefirstgooffduty),
								 												 mContext, "");
				else
				{
					DeviceLogoutService dls=new DeviceLogoutService();
					dls.onCreate(mContext);
				}
			}
		});
		// Save and edit share this button, chosen by whether the boxes are enabled. While enabled,
		// a number of at least 9 characters locks the boxes and calls SetDriverDuty with "1".
		// While locked, the boxes are unlocked and the number dialog opens. Nothing happens while
		// the roster is open, and without a connection only a message is shown.
		save.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				if(checkconnection.checkNow(mContext))
				{
					if(!pref.getBoolean("isRosterOpened", false))
					{
						if(drivertext1.isEnabled())
						{
							// For example, boxes A, B, C, an empty extra and 1 to 7 give
							// "ABC1234567", 10 characters, which passes the check below.
							String cabno=makestring();
							if(cabno.length()>=9)
							{
								SetButtons(false);
								new UpdateCabDriverNoService();
								SetDriverDuty SDD=new SetDriverDuty();
								SDD.onCreate(HomeScreenActivity.this, 
										imeiFinder.getimei(mContext),
										"CabID"+pref.getString("Drivercurrentlylogin", "0000000000"),
										cabno, "1",ondutybutton,
										chronometer1);
							}
							else
								alertdialog.messageBoxShown(
										mContext.getString(R.string.smart),
										mContext.getString(R.string.validvehicleno), mContext,
										"");
						}
						else
							SetButtons(true);
					}
				}
				else
				{
					alertdialog.messageBoxShown(mContext.getString(R.string.smart),
							mContext.getString(R.string.checkinternet),
																 mContext, "");
				}
			}
		});
		// Clearing is ignored while the roster is open and refused while on duty, because the
		// boxes then mirror "cabnod".
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				if(!pref.getBoolean("isRosterOpened", false))
				{
					if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)))       								
						alertdialog.messageBoxShown(mContext.getString(R.string.smart),
								 mContext.getString(R.string.gooffbeforeclear),  HomeScreenActivity.this, "");
					else
						ClearAll();
				}
			}
		});
		// Going on duty needs a number of at least 9 characters and a connection. Going off duty
		// asks for confirmation first and is refused while the roster is open.
		ondutybutton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)))
				{
					if(!pref.getBoolean("isRosterOpened", false))
					{
						AlertDialog.Builder alertdialog = new AlertDialog.Builder(
								HomeScreenActivity.this);
						alertdialog.setTitle(mContext.getString(R.string.smart));
						alertdialog
								.setMessage(getResources().getString(R.string.authenticateduty));
						// Only the OK button ends duty, calling SetDriverDuty with "0" and the
						// current box contents. Cancel just brightens the screen.
						alertdialog.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ChangeBrightness();
										final String cabno = makestring();
										if (checkconnection.checkNow(mContext)) {
											SetDriverDuty SDD = new SetDriverDuty();
											SDD.onCreate(HomeScreenActivity.this, imeiFinder
													.getimei(mContext), pref.getString(
													"Drivercurrentlylogin", "0000000000"), cabno,
													"0",ondutybutton, chronometer1);
										} else {
											AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
											alertdialog
													.messageBoxShown(
															mContext.getString(R.string.smart),
															mContext.getString(R.string.checkinternet),
															 mContext,
															"");
										}
									}
								});
						alertdialog.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ChangeBrightness();
									}
								});

						alertdialog.show();
						alertdialog.setCancelable(true);
					}
					else
						alertdialog.messageBoxShown(mContext.getString(R.string.smart),
								mContext.getString(R.string.offdutynotaccept),
								mContext, "");
				}
				else
				{
					// The label reads on-duty here, so the driver is off duty and this click
					// starts duty with "1".
					final String cabno = makestring();
					if (cabno.length() >= 9) {
						if (checkconnection.checkNow(mContext))
                    	{
    						imeiFinder=new FindIMEI();
    						SetDriverDuty SDD = new SetDriverDuty();
    						SDD.onCreate(HomeScreenActivity.this, imeiFinder
    								.getimei(mContext), pref.getString("Drivercurrentlylogin", "0000000000"), cabno,"1",
    								ondutybutton,chronometer1);
    						SetButtons(false);
    						// This history is kept under the bare login id, not the "CabID" key
    						// SetSpinner reads, and it is not committed here. contains is a
    						// substring test, so a number already found inside the stored text is
    						// not appended again.
    						String st=pref.getString(pref.getString("Drivercurrentlylogin","0000000000"), "");
							if(st.equals(""))
								editor.putString(pref.getString("Drivercurrentlylogin","0000000000"), cabno);
							else
								if(!st.contains(cabno))
									editor.putString(pref.getString("Drivercurrentlylogin","0000000000"), st+"@"+cabno);
                    	}else
							alertdialog.messageBoxShown(
									mContext.getString(R.string.smart),
									mContext.getString(R.string.checkinternet), 
									mContext, "");
					} else
						alertdialog.messageBoxShown(
								mContext.getString(R.string.smart),
								mContext.getString(R.string.vehiclenofirst), mContext,
								"");

				}
			}
		});
		// The roster opens only while on duty with the boxes locked. Otherwise the message tells
		// the driver to save the number or set duty first.
		dissButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ChangeBrightness();
				if(ondutybutton.getText().toString().equals(mContext.getString(R.string.offduty)))
				{
					if(!drivertext1.isEnabled())
					{
						Intent intenthome = new Intent(HomeScreenActivity.this,GetAllRouteInformation.class);
                        startActivity(intenthome);
					}
					else
					{
						alertdialog.messageBoxShown(
								mContext.getString(R.string.smart),
								mContext.getString(R.string.presssavebeforroster), mContext,
								"");
					}
				}
				else
				{
					alertdialog.messageBoxShown(mContext.getString(R.string.smart),
							mContext.getString(R.string.setdutyfirst),
							mContext, "");  
				}
			}
		});
		// Installed last, after every box exists.
		ImplimenntTextWatcher();
	}
	
	@Override
	protected void onStart() {
		// The roster check runs once per start, 10 s later, and not repeatedly.
		handler.postDelayed(runnable, 10000);
		super.onStart();
	}
	@Override
	protected void onStop() {
		handler.removeCallbacks(runnable);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Releases what onCreate took: the connectivity receiver and the location client.
		unregisterReceiver(broadcastReceiver);
		if(locationclient!=null)
			locationclient.disconnect();
		super.onDestroy();
	}
	/**
	 * Sets the window brightness to 255 / 100 = 2.55, then schedules a drop to 1 / 100 = 0.01
	 * after 30000 ms. Each call cancels the pending drop first, so the screen dims 30 s after the
	 * latest call. Almost every handler calls this as a sign of activity.
	 */
	protected void ChangeBrightness()
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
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

	
	/**
	 * Reads the boxes in display order: 1, 2, 3, extra, then 4 to 10. SetDriverDuty saves it as
	 * "cabnod" once the server accepts duty, and onCreate and onResume treat a non-empty "cabnod"
	 * as "driver is on duty".
	 */
	private String makestring() {
		// trim() binds to drivertext10's text alone, not to the joined string, so spaces in the
		// other boxes stay.
		return drivertext1.getText().toString()
				+ drivertext2.getText().toString()
				+ drivertext3.getText().toString()
				+ drivertextextra.getText().toString()
				+ drivertext4.getText().toString()
				+ drivertext5.getText().toString()
				+ drivertext6.getText().toString()
				+ drivertext7.getText().toString()
				+ drivertext8.getText().toString()
				+ drivertext9.getText().toString()
				+ drivertext10.getText().toString().trim();
	}

	/**
	 * Required by the TextToSpeech listener interface, but nothing here creates a TextToSpeech,
	 * and the method does nothing.
	 */
	@Override
	public void onInit(int arg0) {
		
	}

	/**
	 * Because super is not called, the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
	/**
	 * Chains focus through boxes 1 to 10. After a change leaves a box with exactly one character,
	 * focus moves to the next box. Just before a box that already holds one character changes,
	 * focus moves to the previous box. Box 1 only moves forward, box 10 only moves back, and
	 * drivertextextra is outside the chain.
	 */
	private void ImplimenntTextWatcher() {
		drivertext1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext1.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext2.requestFocus();
				}
			}
		});
		drivertext2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// beforeTextChanged sees the text before the edit. If box 2 holds "A" and is
				// cleared, focus goes to box 1 and stays there, because afterTextChanged then
				// finds length 0. If "A" is replaced by "B", focus goes back and then on to box 3.
				if(drivertext2.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext1.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext2.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext3.requestFocus();
				}
			}
		});
		drivertext3.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext3.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext2.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext3.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext4.requestFocus();
				}
			}
		});
		drivertext4.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext4.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext3.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext4.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext5.requestFocus();
				}
			}
		});
		drivertext5.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext5.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext4.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext5.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext6.requestFocus();
				}
			}
		});
		drivertext6.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext6.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext5.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext6.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext7.requestFocus();
				}
			}
		});
		drivertext7.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext7.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext6.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext7.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext8.requestFocus();
				}
			}
		});
		drivertext8.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext8.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext7.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext8.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext9.requestFocus();
				}
			}
		});
		drivertext9.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext9.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext8.requestFocus();
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(drivertext9.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext10.requestFocus();
				}
			}
		});
		drivertext10.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(drivertext10.getText().toString().length()==1)     //size as per your requirement
				{
				    drivertext9.requestFocus();
				}
			}
			
			// Box 10 ends the chain, so nothing follows it.
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
	}
	/**
	 * true unlocks the boxes, labels the button Save and opens the number dialog. false locks them
	 * and labels it Edit. The enabled state of drivertext1 set here is what the other handlers
	 * read.
	 */
	public void SetButtons(Boolean bt)
	{
		if(bt)
		{
			save.setText(getString(R.string.save));
			showDialogforVehicleNumber();
		}
		else
			save.setText(getString(R.string.edit));
		drivertext1.setEnabled(bt);
		drivertext2.setEnabled(bt);
		drivertext3.setEnabled(bt);
		drivertext4.setEnabled(bt);
		drivertext5.setEnabled(bt);
		drivertext6.setEnabled(bt);
		drivertext7.setEnabled(bt);
		drivertext8.setEnabled(bt);
		drivertext9.setEnabled(bt);
		drivertext10.setEnabled(bt);
		drivertextextra.setEnabled(bt);
	}
	/**
	 * Index 0 is the header row that every SetSpinner branch adds first, so the spinner returns to
	 * its prompt.
	 */
	public void ClearAll()
	{
			drivertext1.setText("");
			drivertext2.setText("");
			drivertext3.setText("");
			drivertext4.setText("");
			drivertext5.setText("");
			drivertext6.setText("");
			drivertext7.setText("");
			drivertext8.setText("");
			drivertext9.setText("");
			drivertext10.setText("");
			drivertextextra.setText("");
			cabnospinner.setSelection(0);
	}
	/**
	 * Rebuilds the spinner from the "CabID" plus login history on each call. For example,
	 * "AB1@CD2" gives [header, "AB1", "CD2"], a single "AB1" gives [header, "AB1"], and an empty
	 * history gives only the no-previous row.
	 */
	public void SetSpinner()
	{
		cabnospinner=(Spinner) findViewById(R.id.spinner1);
		String st=pref.getString("CabID"+pref.getString("Drivercurrentlylogin","0000000000"), "");
		// Without "@" the history is a single number and is handled in the null branch below,
		// unless cabNumbers still holds an earlier split.
		if(!st.equals(""))
			if(st.contains("@"))
				cabNumbers=st.split("@");
		list = new ArrayList<String>();
		if(cabNumbers!=null)
		{
			// Splitting "@" alone gives an empty array, because Java drops trailing empty strings,
			// so that history shows the no-previous row.
			if(cabNumbers.length>0)
			{
				list.add(mContext.getString(R.string.selectvehiclenumber));
				for(int i=0;i<cabNumbers.length;i++)
					list.add(cabNumbers[i]);
			}
			else
				list.add(mContext.getString(R.string.noprevious));
		}
		else
		{
			if(!st.equals(""))
			{
				list.add(mContext.getString(R.string.selectvehiclenumber));
				list.add(st);
			}
			else
				list.add(mContext.getString(R.string.noprevious));
				
		}
		// Creating adapter for spinner
		dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		cabnospinner.setAdapter(dataAdapter);
		// A new listener and adapter are attached on each call, replacing those from the previous
		// call.
		cabnospinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// This if governs the whole roster check below. When firstspin is false, no
				// message is shown and no number is applied; only the reset that follows runs.
				if(firstspin)
				if(!pref.getBoolean("isRosterOpened", false))
				{
							if(drivertext1.isEnabled())
							{
								String no=list.get(arg2);
								 SetCabNo(no);
							}
							else
								alertdialog.messageBoxShown(
										mContext.getString(R.string.smart),
										mContext.getString(R.string.presseditbutton), mContext,
										"");
				}
							else
								alertdialog.messageBoxShown(
										mContext.getString(R.string.smart),
										mContext.getString(R.string.offdutynotaccept), mContext,
										"");
				
				// Reset after every selection event, so only the first event after onResume is
				// skipped.
				firstspin = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}
	/**
	 * Builds the GPS prompt but does not show it: OK opens the location settings and Cancel only
	 * brightens the screen. onResume rebuilds it after a language change so its texts follow the
	 * new language.
	 */
	private void CreateGpsDialog()
	{
		try {
			
        	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getResources().getString(R.string.smart));
            alertBuilder.setMessage(getResources().getString(R.string.ongpsprompt));
            alertBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChangeBrightness();
					Intent callGPSSettingIntent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
            alertBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChangeBrightness();
				}
			});
            	// Any failure while building the prompt is printed and leaves gpslaert unchanged.
            	gpslaert = alertBuilder.create();
		        
		    }
		    catch(Exception e)
		    {
		        e.printStackTrace();
		    } 
		}
	/**
	 * Spreads a 9-, 10- or 11-character number over the boxes so that makestring returns the same
	 * string. Other lengths leave the boxes as they are but still go through the history step
	 * below.
	 */
	public void SetCabNo(String no)
	{
		// With 10 characters, for example "AB12CD3456", boxes 1 to 9 get A, B, 1, 2, C, D, 3, 4,
		// 5, extra is emptied and box 10 gets 6.
		if(no.length()==10)
		{
			drivertext1.setText(no.substring(0, 1));
			drivertext2.setText(no.substring(1, 2));
			drivertext3.setText(no.substring(2, 3));
			drivertext4.setText(no.substring(3, 4));
			drivertext5.setText(no.substring(4, 5));
			drivertext6.setText(no.substring(5, 6));
			drivertext7.setText(no.substring(6, 7));
			drivertext8.setText(no.substring(7, 8));
			drivertext9.setText(no.substring(8, 9));
			drivertextextra.setText("");
			drivertext10.setText(no.substring(9, 10));
		}
		else if(no.length()==11)
		{
			// With 11 characters, for example "ABCDEFGHIJK", boxes 1 to 3 get A, B, C, extra gets
			// D and boxes 4 to 10 get E to K.
			drivertext1.setText(no.substring(0, 1));
			drivertext2.setText(no.substring(1, 2));
			drivertext3.setText(no.substring(2, 3));
			drivertextextra.setText(no.substring(3, 4));
			drivertext4.setText(no.substring(4, 5));
			drivertext5.setText(no.substring(5, 6));
			drivertext6.setText(no.substring(6, 7));
			drivertext7.setText(no.substring(7, 8));
			drivertext8.setText(no.substring(8, 9));
			drivertext9.setText(no.substring(9, 10));
			drivertext10.setText(no.substring(10, 11));
		}
		else if(no.length()==9)
		{

			// A 9-character number fills boxes 1, 2, extra and 5 to 10, and empties drivertext3 and
			// drivertext4.
			drivertext1.setText(no.substring(0, 1));
			drivertext2.setText(no.substring(1, 2));
			drivertext3.setText("");
			drivertext4.setText("");
			drivertextextra.setText(no.substring(2, 3));
			drivertext5.setText(no.substring(3, 4));
			drivertext6.setText(no.substring(4, 5));
			drivertext7.setText(no.substring(5, 6));
			drivertext8.setText(no.substring(6, 7));
			drivertext9.setText(no.substring(7, 8));
			drivertext10.setText(no.substring(8, 9));
		}
		// The number is recorded in the "@"-joined history. A first number is stored alone, a new
		// one of at most 11 characters is appended, and a number the history already contains as a
		// substring is only selected.
		String st=pref.getString("CabID"+pref.getString("Drivercurrentlylogin","0000000000"), "");
		if(st.equals(""))
		{
			editor.putString("CabID"+pref.getString("Drivercurrentlylogin","0000000000"), no);
			list.add(no);
			dataAdapter.notifyDataSetChanged();
			cabnospinner.setSelection(list.indexOf(no));
		}
		else if(!st.contains(no) && no.length()<=11)
		{
			// For example, history "AB12CD3456" with new number "XY98ZW7654" becomes
			// "AB12CD3456@XY98ZW7654".
			editor.putString("CabID"+pref
					.getString("Drivercurrentlylogin", "0000000000"), st+"@"+no);
			list.add(no);
			dataAdapter.notifyDataSetChanged();
			cabnospinner.setSelection(list.indexOf(no));
		}
		else
			cabnospinner.setSelection(list.indexOf(no));
		
		// This commit also writes any puts still pending on the shared editor, such as the on-duty
		// history entry.
		editor.commit();
	}
	/**
	 * Reapplies everything that can change while another screen is on top: brightness,
	 * keep-screen-on, language, the GPS prompt, total login time, the spinner, every label and the
	 * duty state.
	 */
	@Override
	protected void onResume() {
		ChangeBrightness();
		// "checkPluggedIn" decides whether the screen may turn off; the flag is added or cleared
		// on each resume.
		if(pref.getBoolean("checkPluggedIn", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (pref.getString("langnow", "English").equals("English")) {
			Locale locale2 = new Locale("en");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;

			getBaseContext().getResources().updateConfiguration(config2,
					getBaseContext().getResources().getDisplayMetrics());
		} else {
			Locale locale2 = new Locale("hi");
			Locale.setDefault(locale2);
			Configuration config2 = new Configuration();
			config2.locale = locale2;

			getBaseContext().getResources().updateConfiguration(config2,
					getBaseContext().getResources().getDisplayMetrics());
		}
		// The flag is reset and committed before the dialog is rebuilt, so the rebuild happens
		// once per language change.
		if(pref.getBoolean("justupdatedlanguage", false))
		{
			editor.putBoolean("justupdatedlanguage", false);
			editor.commit();
			CreateGpsDialog();
		}
		LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = service
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The dialog is only created in CreateGpsDialog; it is shown here whenever the GPS provider
		// is off.
		if (!enabled)
			this.ShowingGpsDialog();
		// Without a connection the total-time label keeps the fixed text set below.
		if(checkInternetConnection.checkNow(this))
		{
			GetTotalLoginTime GT=new GetTotalLoginTime();
			GT.onCreate(mContext, totaltime);
		}
		addSupervisortextView.setText(pref.getString("dname","No Name"));
		// Cleared just before SetSpinner attaches the new adapter; see the field.
		firstspin = false;
		this.SetSpinner();
		// Labels are set again because the language may have changed since onCreate set them.
		dissButton.setText(mContext.getString(R.string.showroster));
		save.setText(mContext.getString(R.string.save));
		edit.setText(mContext.getString(R.string.clearall));
		addSupervisortextView.setText(pref.getString("dname", "No Name"));
		totaltime.setText(getString(R.string.totaltime));
		dutytime.setText(R.string.dutytime);
		vehicledriven.setText(mContext.getString(R.string.vehicledriven));
		if(pref.contains("cabnod"))
		{
			if(pref.getString("cabnod", "00000000000").equals(""))
			{
				ondutybutton.setBackgroundResource(R.drawable.red_button);
				ondutybutton.setText(mContext.getString(R.string.onduty));
			}else
			{
				ondutybutton.setBackgroundResource(R.drawable.green_button);
				ondutybutton.setText(mContext.getString(R.string.offduty));
				SetCabNo(pref.getString("cabnod", "00000000000"));
				SetButtons(false);
				// The base is set to the current time, so the duty chronometer restarts from zero
				// on every resume while on duty.
				chronometer1.setBase(SystemClock.elapsedRealtime());
				chronometer1.start();
			}
		}
		else
		{
			ondutybutton.setBackgroundResource(R.drawable.red_button);
			ondutybutton.setText(mContext.getString(R.string.onduty));
		}
		super.onResume();
	}
	/**
	 * Records events in the offline queue. Each name in params, split on "&", is paired with the
	 * value at the same index in paramValue and becomes an event element. The serialized document
	 * is then appended to the stored queue, which the connectivity receiver uploads.
	 */
	protected void createxmlonInternetconnectionLoss(String clickEvent,
			String webMethodtobeUsed, String params, String paramValue,
			String employeeId) {
		try {
			// The field document is built only on the first call on this activity instance, so
			// each later call adds to it.
			if (isListnerOnCreateXml == false) {
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.newDocument();
				rootElement = document.createElement("root");
				document.appendChild(rootElement);
				isListnerOnCreateXml = true;

			}
			// first get previous xml
			String sharedPrefVall = pref.getString("xmlinsharedPreference", "");
			if (sharedPrefVall.equals("")) {

			}
			else {
				// This local document hides the field only inside this block. The events below are
				// added to the field's document. The queue holds one document per stored event,
				// which one parse refuses; the event is stored all the same.
				try {
					Document document = parseXmlFile(sharedPrefVall);
					NodeList nodeLst = document.getElementsByTagName("MD");
					System.out.println("list length:" + nodeLst.getLength());
					for (int p = 0; p < nodeLst.getLength(); p++) {
						nodeLst.item(p).getTextContent();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

			// For example, params "a&b" with paramValue "1&2" adds event MD="a" ENV="1" and event
			// MD="b" ENV="2". paramValue needs at least as many parts as params, or indexing it
			// throws.
			if (params != "") {
				String[] paramSplitStrings = params.split("&");
				String[] paramValueSplitStrings = paramValue.split("&");

				for (int i = 0; i < paramSplitStrings.length; i++) {
					Element paramOfwebmethodElement = document
							.createElement("event");
					rootElement.appendChild(paramOfwebmethodElement);
					paramOfwebmethodElement.setAttribute("MD",
							paramSplitStrings[i]);
					paramOfwebmethodElement.setAttribute("ENV",
							paramValueSplitStrings[i]);
				}
			}
			// xml creating
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = null;
			try {
				transformer = factory.newTransformer();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			}
			// Indented UTF-8 XML 1.0 with a declaration, so each stored chunk starts with its own
			// declaration.
			Properties outFormat = new Properties();
			outFormat.setProperty(OutputKeys.INDENT, "yes");
			outFormat.setProperty(OutputKeys.METHOD, "xml");
			outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			outFormat.setProperty(OutputKeys.VERSION, "1.0");
			outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperties(outFormat);
			// The field document's root is serialized, so the output holds every event added since
			// that document was created, not just this call's events.
			DOMSource domSource = new DOMSource(
					document.getDocumentElement());

			OutputStream output = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(output);

			try {
				transformer.transform(domSource, result);
			} catch (TransformerException e) {
				e.printStackTrace();
			}

			String xmlString = output.toString();
			String sharedPrefVal = pref
					.getString("xmlinsharedPreference", "");
			// New output goes after the earlier stored text, so the queue grows by concatenation.
			if (!sharedPrefVal.equals(""))
				xmlString = sharedPrefVal + xmlString;
			// The queue is written unless the stored text already contains both clickEvent and
			// employeeId. For example, a stored queue with the event but another employee id still
			// gets this chunk.
			if (!sharedPrefVal.contains(clickEvent)
					|| !sharedPrefVal.contains(employeeId)) {
				editor.putString("xmlinsharedPreference",
						xmlString);
				editor.commit();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parse failures are rethrown as RuntimeException, which the caller catches around its parse of
	 * the stored queue.
	 */
	private Document parseXmlFile(String in) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(in));
			return db.parse(is);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);

		}
	}
	/**
	 * Opens a capitalised text prompt for the vehicle number. A valid entry clears the boxes and
	 * fills them through SetCabNo, which also adds it to the history.
	 */
	protected void showDialogforVehicleNumber() {
		LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		final EditText inputVehiclNumber = new EditText(
				this);
		inputVehiclNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		// At most 11 characters can be typed, which matches the longest length SetCabNo handles.
		inputVehiclNumber.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(11)});
		inputVehiclNumber.setTextColor(Color.BLACK);
		inputVehiclNumber.setLayoutParams(lparams);
		inputVehiclNumber.setTextSize(14);
		final AlertDialog alert;
		alert = new AlertDialog.Builder(this)
				.setView(inputVehiclNumber)
				.setTitle(getString(R.string.smart))
				.setMessage(getString(R.string.insertvehicle))
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface alert,
									int which) {
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
		// the positive button is rebound so an invalid number keeps the dialog open
		alert.setOnShowListener(new OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				// getButton returns the button only once the dialog is shown, which is why the
				// rebinding happens in onShow.
				Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						ChangeBrightness();
						String st=inputVehiclNumber
								.getText().toString();
						// Lengths 9 to 11 pass. For example, "AB12CD3" has 7 characters, so an
						// error box opens over the still-open prompt.
						if(st.length()<9 || st.length()>11)
						{
							AlertDialogBoxShown al=new AlertDialogBoxShown();
							al.messageBoxShown(getString(R.string.smart),
								getString(R.string.validregistration), HomeScreenActivity.this, "");
						}
						
								else
								{
									// ClearAll resets the spinner to its header before SetCabNo
									// selects the new number.
									ClearAll();
									SetCabNo(inputVehiclNumber
									.getText().toString());
									alert.dismiss();
								}
						}
					
				});
					
			}
		});
		alert.show();
	}
	/**
	 * Shows the prompt built by CreateGpsDialog unless it is already visible, so repeated resumes
	 * with GPS off do not stack dialogs.
	 */
	private void ShowingGpsDialog() {
		try {

			if (!gpslaert.isShowing()) {
				gpslaert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * All eleven boxes share this handler. Disabled boxes get no clicks, so the dialog opens only
	 * while the number is being edited.
	 */
	@Override
	public void onClick(View v) {
		ChangeBrightness();
		this.showDialogforVehicleNumber();
		
	}
	/**
	 * Asks for every running service and matches the given class name exactly, returning false
	 * when none matches.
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
	/**
	 * The speed label appears with the first fix and keeps the last value between updates.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
		if(showspeed.getVisibility()!=View.VISIBLE)
			showspeed.setVisibility(View.VISIBLE);
		// m/s to km/h
		float speed=(float) (arg0.getSpeed()*3.6);
		// The "###" pattern drops the fraction. For example, 10 m/s × 3.6 = 36.0 shows as "36
		// km/h".
		DecimalFormat speedFormat = new DecimalFormat("###");
		showspeed.setText(speedFormat.format(speed) + " km/h");
	}
	/**
	 * A failed connection is ignored, so no location updates are requested.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
	/**
	 * Requests high-accuracy fixes every 50000 ms, delivered to onLocationChanged. The connected
	 * check guards against a client that has already dropped.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		if(locationclient!=null && locationclient.isConnected())
		{
			locationrequest=LocationRequest.create();
			locationrequest.setInterval(50000);
			locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationclient.requestLocationUpdates(locationrequest, this);
		}
	}
	/**
	 * Nothing is done on disconnect, and the speed label keeps its last text.
	 */
	@Override
	public void onDisconnected() {
		
	}
	
}
