/*
 * Robolectric tests for HomeScreenActivity, the driver's main screen: entering a vehicle number
 * into eleven one-character boxes, going on and off duty against TestServer, total duty time,
 * opening the roster, the popup menu, the offline request queue, connectivity colours and GPS
 * speed. Most tests go through home(), which logs in and starts the screen, then click views and
 * idle the main looper so posted work runs before asserting. Server calls are asynchronous, so
 * results are awaited with waitFor on a label or dialog message. Duty state is read from
 * TestServer's recorded sessions and from the "cabnod" preference, which holds the vehicle while
 * on duty and is cleared when duty ends.
 */
package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import backend.State;
import java.time.Duration;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.Addattendent;
import smart.busprovider.ChangePassword;
import smart.busprovider.ConnectDeviceActivity;
import smart.busprovider.GetAllRouteInformation;
import smart.busprovider.HomeScreenActivity;
import smart.busprovider.LoginList;
import smart.busprovider.R;

public class HomeScreenTest extends AppTestBase {
  static {
    // Set in a static initializer so the property is in place before any test in this class builds
    // a screen.
    System.setProperty("robolectric.useRealSpinnerSelection", "true");
  }

  /**
   * The eleven vehicle-number boxes in display order; drivertextextra is the fourth box, so
   * numbers of different lengths spread across the boxes differently.
   */
  static final int[] BOXES = {R.id.drivertext1, R.id.drivertext2, R.id.drivertext3, R.id.drivertextextra, R.id.drivertext4,
      R.id.drivertext5, R.id.drivertext6, R.id.drivertext7, R.id.drivertext8, R.id.drivertext9, R.id.drivertext10};

  HomeScreenActivity home() {
    loggedIn();
    return start(HomeScreenActivity.class, new Intent());
  }

  static String boxes(HomeScreenActivity home) {
    StringBuilder b = new StringBuilder();
    // Joining the boxes reads a number back as one string; empty boxes add nothing, so a cleared
    // form gives "".
    for (int id : BOXES) b.append(((TextView) home.findViewById(id)).getText());
    return b.toString();
  }

  static String text(HomeScreenActivity home, int id) {
    return ((TextView) home.findViewById(id)).getText().toString();
  }

  static void click(HomeScreenActivity home, int id) {
    home.findViewById(id).performClick();
    // Idling after the click runs whatever the click posted, such as showing a dialog.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps a box and types the number into the dialog it opens. */
  static AlertDialog enter(HomeScreenActivity home, String number) {
    // Clicking the first box opens the entry dialog; the dialog is returned so callers can check
    // whether it stayed open after a rejected number.
    click(home, R.id.drivertext1);
    AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(pin).getView()).setText(number);
    pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return pin;
  }

  static void select(Spinner spinner, int pos) {
    spinner.setSelection(pos);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void onDuty(HomeScreenActivity home) throws Exception {
    click(home, R.id.nameedittext);
    // The duty button's label switches to the "offduty" text only after the server has accepted
    // going on duty, hence the wait.
    waitFor(() -> text(home, R.id.nameedittext).equals(home.getString(R.string.offduty)));
  }

  State.Session duty() {
    // The first session recorded by TestServer, or null if the server has recorded no duty.
    return TestServer.state().duties.isEmpty() ? null : TestServer.state().duties.get(0);
  }

  @Test
  public void j09VehicleNumberDialogHistoryClearAndSave() throws Exception {
    HomeScreenActivity home = home();
    // An eight-character number is rejected with the validregistration message and the dialog
    // stays open for correction.
    AlertDialog pin = enter(home, "DL01AB12");
    assertEquals(home.getString(R.string.validregistration), dialogMessage());
    assertTrue(pin.isShowing());
    ((EditText) shadowOf(pin).getView()).setText("DL01AB1234");
    pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertFalse(pin.isShowing());
    assertEquals("DL01AB1234", boxes(home));
    // An accepted ten-character number fills the boxes and is saved into the history under
    // "CabID7".
    assertEquals("DL01AB1234", prefs.getString("CabID7", ""));

    click(home, R.id.editbutton);
    assertEquals("", boxes(home));
    click(home, R.id.savebutton);
    assertEquals(home.getString(R.string.validvehicleno), dialogMessage());
    Spinner history = home.findViewById(R.id.spinner1);
    // The saved number is the last history entry, so selecting it refills the boxes that the edit
    // button cleared.
    select(history, history.getCount() - 1);
    assertEquals("DL01AB1234", boxes(home));

    click(home, R.id.savebutton);
    // With a valid number in the boxes, save goes on duty, turns the save button into the edit
    // button and locks the boxes.
    waitFor(() -> text(home, R.id.nameedittext).equals(home.getString(R.string.offduty)));
    assertEquals(home.getString(R.string.edit), text(home, R.id.savebutton));
    assertFalse(home.findViewById(R.id.drivertext1).isEnabled());
    select(history, 0);
    // While the boxes are locked, choosing from the history is refused with the presseditbutton
    // message.
    assertEquals(home.getString(R.string.presseditbutton), dialogMessage());
    click(home, R.id.savebutton);
    assertTrue(home.findViewById(R.id.drivertext1).isEnabled());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void j10DutyOnAndOff() throws Exception {
    HomeScreenActivity home = home();
    enter(home, "DL01AB1234");
    // Five seconds pass before going on duty so that delayed work from the number entry has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    onDuty(home);
    assertEquals(R.drawable.green_button, shadowOf(home.findViewById(R.id.nameedittext).getBackground()).getCreatedFromResId());
    assertEquals("DL01AB1234", prefs.getString("cabnod", null));
    assertEquals("DL01AB1234", duty().vehicle);
    assertEquals(0, duty().end);
    // The chronometer restarts at the moment of going on duty, allowing 100 ms of drift.
    assertEquals(SystemClock.elapsedRealtime(), ((Chronometer) home.findViewById(R.id.chronometer1)).getBase(), 100);

    click(home, R.id.nameedittext);
    // Going off duty first asks for confirmation; only the positive button ends the session.
    assertEquals(home.getString(R.string.authenticateduty), dialogMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> text(home, R.id.nameedittext).equals(home.getString(R.string.onduty)));
    assertEquals(R.drawable.red_button, shadowOf(home.findViewById(R.id.nameedittext).getBackground()).getCreatedFromResId());
    // Ending duty clears "cabnod" to "" and gives the open session an end time.
    assertEquals("", prefs.getString("cabnod", null));
    assertTrue(duty().end > 0);
  }

  @Test
  public void j11TotalDutyTimeOnResume() throws Exception {
    Calendar today = Calendar.getInstance();
    // A session starting at 00:01 today and lasting 70 minutes (70 × 60000 ms) must show as 01:10
    // of total time.
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 1);
    State.Session s = new State.Session();
    s.uid = "7";
    s.start = today.getTimeInMillis();
    s.end = s.start + 70 * 60000;
    TestServer.state().duties.add(s);
    HomeScreenActivity home = home();
    waitFor(() -> text(home, R.id.totaltime).equals("Total Time: 01:10"));
  }

  @Test
  public void j12ShowRosterRefusalsAndAutoOpen() throws Exception {
    HomeScreenActivity off = home();
    click(off, R.id.refreshemployee);
    assertEquals(off.getString(R.string.setdutyfirst), dialogMessage());
    // Setting "cabnod" makes the next screen start as if already on duty.
    prefs.edit().putString("cabnod", "DL01AB1234").commit();
    HomeScreenActivity home = start(HomeScreenActivity.class, new Intent());
    // On duty, the roster does not open at once; after ten seconds it opens by itself.
    assertNull(nextActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(GetAllRouteInformation.class.getName(), nextActivity().getComponent().getClassName());
    click(home, R.id.refreshemployee);
    assertEquals(GetAllRouteInformation.class.getName(), nextActivity().getComponent().getClassName());
    // On duty, this click acts as the edit button and unlocks the number, after which opening the
    // roster is refused until the number is saved again.
    click(home, R.id.savebutton);
    click(home, R.id.refreshemployee);
    assertEquals(home.getString(R.string.presssavebeforroster), dialogMessage());
    assertNull(nextActivity());
  }

  static ViewGroup menu(HomeScreenActivity home) {
    click(home, R.id.popup);
    // The menu rows are read from the content view of the latest popup window: 0 opens the
    // profile, 1 the password change and 2 the logout.
    return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
  }

  @Test
  public void j13MenuProfilePasswordLogout() throws Exception {
    State.Session login = new State.Session();
    login.uid = "7";
    // A login session for uid "7" is recorded so that logout can be checked to close it.
    TestServer.state().logins.add(login);
    HomeScreenActivity home = home();
    menu(home).getChildAt(0).performClick();
    Intent profile = nextActivity();
    assertEquals(Addattendent.class.getName(), profile.getComponent().getClassName());
    assertEquals("9876543210", profile.getStringExtra("mobileno"));
    assertEquals(1, profile.getIntExtra("change", 0));
    menu(home).getChildAt(1).performClick();
    Intent password = nextActivity();
    assertEquals(ChangePassword.class.getName(), password.getComponent().getClassName());
    assertEquals("7", password.getStringExtra("uid"));
    // Back while off duty must not leave the screen.
    home.onBackPressed();
    assertFalse(home.isFinishing());

    menu(home).getChildAt(2).performClick();
    waitFor(home::isFinishing);
    assertEquals(LoginList.class.getName(), nextActivity().getComponent().getClassName());
    // Logout clears the logged-in driver and ends the recorded login session.
    assertEquals("", prefs.getString("Drivercurrentlylogin", null));
    assertTrue(login.end > 0);
  }

  @Test
  public void j14ConnectivityColourAndOfflineQueue() throws Exception {
    HomeScreenActivity home = home();
    // Queues a RosterStatus request as if it had been made without a connection; the broadcast
    // that follows makes the screen replay it.
    new AlertDialogBoxShown().createxmlonInternetconnectionLoss("accept", "RosterStatus",
        "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_", "12,101,5,2024,1,2,1,0.0,0.0", "", app);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The queue in "xmlinsharedPreference" is empty once the request has been sent, after which
    // the server must show the replayed method and roster status "1".
    waitFor(() -> prefs.getString("xmlinsharedPreference", "").isEmpty());
    assertEquals("RosterStatus", TestServer.state().replayed.get(0).get("method"));
    assertEquals("1", TestServer.state().roster("12", "101").f.get("RS"));
    View name = home.findViewById(R.id.addSupervisortextView);
    // The name view's background is green (51, 222, 62) online and turns red (235, 47, 88) after
    // offline() and a new connectivity broadcast.
    assertEquals(Color.rgb(51, 222, 62), ((ColorDrawable) name.getBackground()).getColor());
    offline();
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Color.rgb(235, 47, 88), ((ColorDrawable) name.getBackground()).getColor());
  }

  @Test
  public void j15GpsPromptAndSpeed() {
    LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    HomeScreenActivity home = home();
    // With the GPS provider off, opening the screen prompts for it; accepting opens the location
    // settings.
    assertEquals(home.getString(R.string.ongpsprompt), dialogMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity().getAction());
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(28.62);
    fix.setLongitude(77.36);
    // Speed is in m/s: 13.9 × 3.6 = 50.04, shown as "50 km/h".
    fix.setSpeed(13.9f);
    shadowOf(gps).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, home.findViewById(R.id.showspeed).getVisibility());
    assertEquals("50 km/h", text(home, R.id.showspeed));
  }

  @Test
  public void j14j15ReceiverAndLocationUpdatesEndWithTheScreen() {
    loggedIn();
    ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class, new Intent()).setup();
    shadowOf(Looper.getMainLooper()).idle();
    LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    // The connectivity receiver and the single location listener exist while the screen is alive,
    // and both must be gone once it is destroyed.
    assertTrue(shadowOf(app).hasReceiverForIntent(change));
    assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
    home.destroy();
    assertFalse(shadowOf(app).hasReceiverForIntent(change));
    assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void j16BleDevicesButton() {
    click(home(), R.id.popupble);
    assertEquals(ConnectDeviceActivity.class.getName(), nextActivity().getComponent().getClassName());
  }

  @Test
  public void historyNumbersOfNineTenElevenFillTheBoxesAndGoOnDutyUnchanged() throws Exception {
    // The history holds three numbers of ten, eleven and nine characters joined by "@"; spinner
    // positions 1 to 3 pick them in order.
    prefs.edit().putString("CabID7", "DL01AB1234@HR26DK12345@DL1CA1234").commit();
    HomeScreenActivity home = home();
    Spinner history = home.findViewById(R.id.spinner1);
    select(history, 1);
    assertEquals("DL01AB1234", boxes(home));
    // Ten characters leave the extra box empty.
    assertEquals("", text(home, R.id.drivertextextra));
    select(history, 2);
    assertEquals("HR26DK12345", boxes(home));
    // Eleven characters fill the extra box, which here gets the "6" of HR26.
    assertEquals("6", text(home, R.id.drivertextextra));
    select(history, 3);
    assertEquals("DL1CA1234", boxes(home));
    // Nine characters leave the third and fourth boxes empty.
    assertEquals("", text(home, R.id.drivertext3) + text(home, R.id.drivertext4));
    select(history, 0);
    // Position 0 leaves the boxes as they are and the history unchanged, so going on duty uses the
    // number already shown.
    assertEquals("DL1CA1234", boxes(home));
    assertEquals("DL01AB1234@HR26DK12345@DL1CA1234", prefs.getString("CabID7", ""));
    onDuty(home);
    assertEquals("DL1CA1234", duty().vehicle);
    assertEquals("DL1CA1234", prefs.getString("cabnod", null));
  }

  @Test
  public void dutyOnRefusedWithoutNumberOfflineOrByTheServer() throws Exception {
    HomeScreenActivity home = home();
    click(home, R.id.nameedittext);
    // Without a number, going on duty is refused before any network check.
    assertEquals(home.getString(R.string.vehiclenofirst), dialogMessage());
    enter(home, "DL01AB1234");
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The active network is kept so it can be restored after the offline checks.
    NetworkInfo network = cm.getActiveNetworkInfo();
    offline();
    // The reset clears the latest dialog so each check reads only the message the next click
    // produces.
    ShadowAlertDialog.reset();
    click(home, R.id.savebutton);
    assertEquals(home.getString(R.string.checkinternet), dialogMessage());
    ShadowAlertDialog.reset();
    click(home, R.id.nameedittext);
    assertEquals(home.getString(R.string.checkinternet), dialogMessage());
    shadowOf(cm).setActiveNetworkInfo(network);
    // With the logged-in driver switched to "99", the server's answer leads to the
    // somethinwentwrong message and no duty is recorded.
    prefs.edit().putString("Drivercurrentlylogin", "99").commit();
    click(home, R.id.nameedittext);
    waitFor(() -> home.getString(R.string.somethinwentwrong).equals(dialogMessage()));
    assertTrue(TestServer.state().duties.isEmpty());
    HomeScreenActivity again = start(HomeScreenActivity.class, new Intent());
    // A screen opened afresh still offers the on-duty action, so the refused attempt left no duty
    // state behind.
    assertEquals(again.getString(R.string.onduty), text(again, R.id.nameedittext));
  }

  @Test
  public void dutyOffRefusedWithRosterOpenAndClearRefusedOnDuty() throws Exception {
    HomeScreenActivity home = home();
    enter(home, "DL01AB1234");
    onDuty(home);
    click(home, R.id.editbutton);
    // While on duty, the edit button refuses to clear the number.
    assertEquals(home.getString(R.string.gooffbeforeclear), dialogMessage());
    click(home, R.id.nameedittext);
    // The negative button cancels going off duty.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // With the roster marked as opened, going off duty is refused.
    prefs.edit().putBoolean("isRosterOpened", true).commit();
    click(home, R.id.nameedittext);
    assertEquals(home.getString(R.string.offdutynotaccept), dialogMessage());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // One second later the driver is still on duty, with the number and the open session
    // untouched.
    assertEquals(home.getString(R.string.offduty), text(home, R.id.nameedittext));
    assertEquals("DL01AB1234", boxes(home));
    assertEquals(0, duty().end);
  }

  @Test
  public void logoutRefusedOnDutyOrOffline() throws Exception {
    // "cabnod" set before the screen opens means on duty, so both logout from the menu and the
    // back button are refused.
    prefs.edit().putString("cabnod", "DL01AB1234").commit();
    HomeScreenActivity home = home();
    menu(home).getChildAt(2).performClick();
    assertEquals(home.getString(R.string.authenticatefirstgooffduty), dialogMessage());
    ShadowAlertDialog.reset();
    click(home, R.id.backbutton);
    assertEquals(home.getString(R.string.authenticatefirstgooffduty), dialogMessage());
    prefs.edit().putString("cabnod", "").commit();
    HomeScreenActivity off = start(HomeScreenActivity.class, new Intent());
    offline();
    menu(off).getChildAt(2).performClick();
    // Off duty but offline, logout is refused with the checkinternet message.
    assertEquals(off.getString(R.string.checkinternet), dialogMessage());
    TestServer.stop();
    click(off, R.id.backbutton);
    // With the server stopped, the back button ends with the somethinwentwrong message, leaves the
    // screen open and keeps driver "7" logged in.
    waitFor(() -> off.getString(R.string.somethinwentwrong).equals(dialogMessage()));
    assertFalse(off.isFinishing());
    assertEquals("7", prefs.getString("Drivercurrentlylogin", null));
  }
}
