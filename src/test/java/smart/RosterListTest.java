/*
 * Exercises the roster list screen (GetAllRouteInformation) against TestServer: row colours and
 * caching, accept, reject and start dialogs online and offline, long-press shortcuts, the 30 s
 * polling loop, distance rounds and error logging. Each test opens the screen with open(n), which
 * waits for n visible rows, then taps rows and presses buttons on the latest AlertDialog, draining
 * the main looper after each step so that dialogs and posted work appear. Server data is changed
 * through set() and copy() before or between refreshes, and results are read back from State or
 * from the preferences queue. Setup pins the default time zone, enables GPS and logs in, and
 * teardown restores the zone.
 */
package smart;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.State;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import smart.busprovider.GetAllRouteInformation;
import smart.busprovider.MyAlarm;
import smart.busprovider.R;
import smart.busprovider.ScanActivity;
import smart.busprovider.ScanTagAccordingGeofencing;
import smart.busprovider.UpdateActivity;

/** J17-J22: the roster list (GetAllRouteInformation). The local clock is pinned to 08:00 so pickup times are fixed. */
public class RosterListTest extends AppTestBase {
  /**
   * The zone in force at setup, put back after each test because TimeZone.setDefault changes the
   * whole JVM.
   */
  private TimeZone zone;
  /**
   * System LocationManager whose shadow switches the GPS provider and takes simulated fixes.
   */
  private LocationManager gps;

  @Before
  public void driverAt8() {
    zone = TimeZone.getDefault();
    // Current UTC minute of the day, from 0 to 1439.
    int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
    // Picks an offset in [-720, 720) minutes that makes local time 08:00. At 10:00 UTC (600), 480
    // - 600 + 720 = 600, minus 720 gives -120, and 10:00 - 2 h = 08:00. At 21:40 UTC (1300) the
    // sum is -100, floorMod turns it into 1340, which gives 620, and 21:40 + 10:20 = 08:00.
    TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(480 - utc + 720, 1440) - 720) * 60000, "at8"));
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // GPS is on unless a test switches it off.
    gps(true);
    loggedIn();
  }

  @After
  public void restore() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void j17RosterListColoursCacheAndEmpty() throws Exception {
    // A third roster copied from 102 with RS 0 gives three rows, the third in red.
    copy("102", "103", "RS", "0");
    GetAllRouteInformation a = open(3);
    assertEquals("Roster List", title(a));
    // Row 0 is pending in the send_button colour, row 1 is green and row 2 is red.
    assertEquals("Pending...", status(a, 0));
    assertEquals(R.drawable.send_button, colour(a, 0));
    assertEquals(R.drawable.green_button, colour(a, 1));
    assertEquals(R.drawable.red_button, colour(a, 2));
    assertEquals("R102", text(a, 1, R.id.routeno));
    assertEquals("18:30", text(a, 1, R.id.picup));

    offline();
    // Offline, a new screen still shows all three rows from the cached list.
    GetAllRouteInformation cached = start(GetAllRouteInformation.class, new Intent());
    assertEquals(3, rows(cached));

    online();
    // With no rosters on the server, the list hides and the title says none were found.
    TestServer.state().rosters.clear();
    GetAllRouteInformation empty = start(GetAllRouteInformation.class, new Intent());
    waitFor(() -> list(empty).getVisibility() != View.VISIBLE);
    assertEquals("No roster found.", title(empty));
  }

  @Test
  public void j18AcceptAndRejectOnlineAndOffline() throws Exception {
    set("102", "RST", "1");
    // 102 is already started (RST 1); tapping 101 and accepting sets its server RS to 1.
    GetAllRouteInformation a = open(2);
    tap(a, 0);
    assertEquals(app.getString(R.string.acceptorrejctroster), dialogMessage());
    press(BUTTON_POSITIVE);
    waitFor(() -> status(a, 0).equals("Accepted"));
    assertEquals("1", roster("101").f.get("RS"));

    // Rejecting 102 is refused because it has started.
    tap(a, 1);
    press(BUTTON_NEGATIVE);
    assertEquals(app.getString(R.string.rosteralreadystarted), dialogMessage());

    // An offline reject of 101 asks for confirmation, marks the row Rejected and queues a
    // RosterStatus call, while the server keeps RS 1.
    offline();
    tap(a, 0);
    press(BUTTON_NEGATIVE);
    assertEquals(app.getString(R.string.authenicaterejctroster), dialogMessage());
    press(BUTTON_POSITIVE);
    assertEquals("Rejected", status(a, 0));
    assertTrue(prefs.getString("xmlinsharedPreference", "").contains("RosterStatus"));
    assertEquals("1", roster("101").f.get("RS"));

    online();
    // Back online, a connectivity broadcast makes the app send the queue, so the server's RS
    // becomes 0.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor(() -> "0".equals(roster("101").f.get("RS")));
  }

  @Test
  public void j19StartAcceptedRosterThenReopenIt() throws Exception {
    set("102", "PTO", "09:00", "M", "4", "D", "17");
    GetAllRouteInformation a = open(2);
    // With GPS off, confirming the start shows the GPS prompt and no start call reaches the
    // server.
    gps(false);
    tap(a, 1);
    assertEquals(app.getString(R.string.startorrejectroster), dialogMessage());
    press(BUTTON_POSITIVE);
    assertEquals(app.getString(R.string.ongpsprompt), dialogMessage());
    assertNull(roster("102").startCall);

    gps(true);
    // With GPS on, the start opens the pickup screen for 102 at position 1; the start call takes
    // month and day from the roster's M and D, and 102 is saved as both started and open.
    tap(a, 1);
    press(BUTTON_POSITIVE);
    Intent pickup = next(ScanTagAccordingGeofencing.class);
    assertEquals("102", pickup.getStringExtra("CabRosterID"));
    assertEquals(1, pickup.getIntExtra("position", -1));
    assertEquals("R102", pickup.getStringExtra("RouteNo"));
    Map<String, String> call = roster("102").startCall;
    assertEquals("4", call.get("month_"));
    assertEquals("17", call.get("day_"));
    assertEquals("102", prefs.getString("startedroster", ""));
    assertEquals("102", prefs.getString("openrid", ""));

    // After a refresh the started row has the roster_start colour, and tapping it offers to view
    // rather than start, reopening the pickup screen.
    refresh(a);
    waitFor(() -> colour(a, 1) == R.drawable.roster_start);
    tap(a, 1);
    assertEquals(app.getString(R.string.vieworrejectroster), dialogMessage());
    press(BUTTON_POSITIVE);
    assertEquals("102", next(ScanTagAccordingGeofencing.class).getStringExtra("CabRosterID"));
    assertTrue(prefs.getBoolean("isRosterOpened", false));
  }

  @Test
  public void j20RefreshAndLongPresses() throws Exception {
    GetAllRouteInformation a = open(2);
    TestServer.state().rosters.remove(roster("101"));
    // A refresh drops the roster removed on the server.
    refresh(a);
    waitFor(() -> rows(a) == 1);

    offline();
    Object shown = ShadowDialog.getLatestDialog();
    // Offline, a refresh shows no new dialog: the latest one is the same object as before.
    refresh(a);
    assertSame(shown, ShadowDialog.getLatestDialog());

    // Long presses open shortcuts: close goes to a VIEW intent whose URI contains the app package,
    // refreshlocation to system settings, its image to UpdateActivity, and the title to
    // ScanActivity.
    a.findViewById(R.id.closeallroster).performLongClick();
    Intent store = nextActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getData().toString().contains("smart.busprovider"));
    a.findViewById(R.id.refreshlocation).performLongClick();
    assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
    a.findViewById(R.id.refreshlocationimage).performLongClick();
    assertEquals(UpdateActivity.class.getName(), nextActivity().getComponent().getClassName());
    a.findViewById(R.id.tittleview).performLongClick();
    assertEquals(ScanActivity.class.getName(), nextActivity().getComponent().getClassName());

    // After 30 s idle the window is dimmed to brightness 0.01; a tap on the main layout sets it to
    // 2.55.
    later(30);
    assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 1e-6);
    a.findViewById(R.id.mainlayout).performClick();
    assertEquals(2.55f, a.getWindow().getAttributes().screenBrightness, 1e-6);
  }

  @Test
  public void j21PollingFetchesSendsLocationAutoStartsAndAutoOpens() throws Exception {
    set("102", "PTO", "08:05");
    GetAllRouteInformation a = open(2);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(28.6123);
    fix.setLongitude(77.3654);
    // A speed of 10 m/s comes back in the location post as speed_ 36.0, which is 10 × 3.6 km/h.
    fix.setSpeed(10f);
    fix.setTime(System.currentTimeMillis());
    shadowOf(gps).simulateLocation(fix);

    TestServer.state().rosters.remove(roster("101"));
    // The first 30 s tick refetches rosters and the second sends the fix.
    later(30);
    waitFor(() -> rows(a) == 1);
    later(30);
    State.Device phone = TestServer.state().device(IMEI);
    waitFor(() -> phone.lastFix != null);
    assertEquals("28.6123", phone.lastFix.get("lat_"));
    assertEquals("36.0", phone.lastFix.get("speed_"));

    gps(false);
    // The looper has now advanced 30 + 30 + 240 = 300 s; with GPS off, the screen shows the GPS
    // prompt instead of starting 102 on its own.
    later(240);
    assertEquals(app.getString(R.string.ongpsprompt), dialogMessage());
    assertNull(roster("102").startCall);
    gps(true);
    // With GPS back on, within 90 s the screen starts 102 itself, setting RST 1 and opening the
    // pickup screen.
    later(90);
    assertEquals("102", next(ScanTagAccordingGeofencing.class).getStringExtra("CabRosterID"));
    assertEquals("1", roster("102").f.get("RST"));

    refresh(a);
    waitFor(() -> colour(a, 0) == R.drawable.roster_start);
    // Once 102 shows as started, MyAlarm's receiver reopens its pickup screen.
    new MyAlarm().onReceive(app, new Intent());
    assertEquals("102", next(ScanTagAccordingGeofencing.class).getStringExtra("CabRosterID"));
  }

  @Test
  public void j22DistanceRoundAndErrorLog() throws Exception {
    set("101", "PTR", "08:20");
    GetAllRouteInformation a = open(2);
    // With PTR 08:20, the refresh-employee tap leaves isProcessRunning false once the looper
    // drains.
    a.findViewById(R.id.refreshemployee).performClick();
    idle();
    assertFalse(prefs.getBoolean("isProcessRunning", true));

    set("101", "PTR", "09:30");
    refresh(a);
    waitFor(() -> text(a, 0, R.id.picup).equals("09:30"));
    java.util.List<Runnable> held = new java.util.ArrayList<>();
    // AsyncTasks started by the tap are held instead of run, and the dialog is dismissed before
    // they execute; the server must still get a distance for 1001 and 1002 in the form N.N km.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    a.findViewById(R.id.refreshemployee).performClick();
    idle();
    ShadowPausedAsyncTask.overrideExecutor(null);
    ShadowDialog.getLatestDialog().dismiss(); // a reply that comes once its dialog is gone still counts
    held.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
    Map<String, String> sent = TestServer.state().device(IMEI).distances;
    waitFor(() -> sent.size() == 2);
    assertTrue(sent.get("1001").matches("\\d+\\.\\d km"));
    assertTrue(sent.get("1002").matches("\\d+\\.\\d km"));
    waitFor(() -> !prefs.getBoolean("isProcessRunning", true));

    // Drivercurrentlylogin is stored as an int where the screen reads another type, so creating
    // the screen throws a ClassCastException, which reaches the server's error log along with this
    // IMEI.
    prefs.edit().remove("Drivercurrentlylogin").putInt("Drivercurrentlylogin", 7).commit();
    Robolectric.buildActivity(GetAllRouteInformation.class).create();
    waitFor(() -> !TestServer.state().logs.isEmpty());
    assertEquals(IMEI, TestServer.state().logs.get(0).get("IMEI"));
    assertTrue(TestServer.state().logs.get(0).get("ErrorCode").contains("ClassCastException"));
  }

  @Test
  public void listHidesPlaceholderAndRefusesRejectedRows() throws Exception {
    set("102", "RS", "0");
    GetAllRouteInformation a = open(2);
    // Tapping a rejected row (RS 0) shows the already-rejected message.
    tap(a, 1);
    assertEquals(app.getString(R.string.rosteralreadyrejected), dialogMessage());

    // 101 is marked open and started while its route number is blanked and 102 is removed; after a
    // refresh the list hides, says no roster, and the open and started preferences are cleared.
    prefs.edit().putString("openrid", "101").putString("startedroster", "101").putBoolean("isRosterOpened", true).commit();
    TestServer.state().rosters.remove(roster("102"));
    set("101", "RNo", "");
    refresh(a);
    waitFor(() -> list(a).getVisibility() == View.INVISIBLE);
    assertEquals("No roster found.", title(a));
    assertFalse(prefs.contains("openrid"));
    assertFalse(prefs.contains("startedroster"));
    assertFalse(prefs.getBoolean("isRosterOpened", true));
  }

  @Test
  public void startRulesTimeAndAnotherStartedRoster() throws Exception {
    set("101", "RS", "1", "RST", "1");
    set("102", "PTO", "13:01");
    // 101 is started; 102 has PTO 13:01 and 103, copied from it, has PTO 08:30.
    copy("102", "103", "PTO", "08:30");
    GetAllRouteInformation a = open(3);
    // Starting 102 hits the ten-minute check, and starting 103 does nothing because 101 is
    // started: no start call and no activity.
    tap(a, 1);
    press(BUTTON_POSITIVE);
    assertEquals(app.getString(R.string.tenminutecheck), dialogMessage());
    tap(a, 2);
    press(BUTTON_POSITIVE);
    assertNull(roster("102").startCall);
    assertNull(roster("103").startCall);
    assertNull(nextActivity());

    // Rejecting 103 still works: negative, then confirm, then RS 0 on the server.
    tap(a, 2);
    press(BUTTON_NEGATIVE);
    press(BUTTON_POSITIVE);
    waitFor(() -> status(a, 2).equals("Rejected"));
    assertEquals("0", roster("103").f.get("RS"));
  }

  @Test
  public void acceptRejectErrorPaths() throws Exception {
    GetAllRouteInformation a = open(2);
    set("102", "RST", "1");
    // 102 is marked started on the server after the list has loaded, so the reject goes through to
    // the server, which refuses it, and RS stays 1.
    tap(a, 1);
    press(BUTTON_NEGATIVE);
    press(BUTTON_POSITIVE);
    waitFor(() -> "Status not accepted please try again later.".equals(dialogMessage()));
    assertEquals("1", roster("102").f.get("RS"));

    // With the server stopped, accepting 101 still shows Accepted and queues a RosterStatus call
    // for 101.
    TestServer.stop();
    tap(a, 0);
    press(BUTTON_POSITIVE);
    waitFor(() -> status(a, 0).equals("Accepted"));
    String queued = prefs.getString("xmlinsharedPreference", "");
    assertTrue(queued.contains("MDN=\"RosterStatus\"") && queued.contains("ENV=\"101\""));
  }

  @Test
  public void processingStringParseAndFreshDistancesEachRound() throws Exception {
    open(2);
    Map<String, String> sent = TestServer.state().device(IMEI).distances;
    // After the header, '#' separates ID|from-to segments; K1, before the malformed segment, is
    // sent and K2, after it, is not.
    round("12-3-20240101080000#K1|28.62,77.36-28.627,77.372#bad#K2|28.6,77.3-28.627,77.372");
    waitFor(() -> sent.containsKey("K1"));
    assertFalse(sent.containsKey("K2"));

    // The second round sends only its own K3, not K1 again.
    sent.clear();
    round("12-3-20240101081000#K3|28.61,77.35-28.627,77.372");
    waitFor(() -> sent.containsKey("K3"));
    assertFalse(sent.containsKey("K1"));
  }

  @Test
  public void distanceRoundSurvivesARefreshTapWhileItRuns() throws Exception {
    GetAllRouteInformation a = open(2);
    Map<String, String> sent = TestServer.state().device(IMEI).distances;
    List<Runnable> held = new ArrayList<>();
    // Tasks are held while isProcessRunning is already true, a round starts and refresh-employee
    // is tapped; once the held tasks run, K1 must still be sent.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    prefs.edit().putBoolean("isProcessRunning", true).commit();
    round("12-3-20240101080000#K1|28.62,77.36-28.627,77.372");
    idle();
    a.findViewById(R.id.refreshemployee).performClick();
    idle();
    ShadowPausedAsyncTask.overrideExecutor(null);
    held.forEach(Runnable::run);
    waitFor(() -> sent.containsKey("K1"));
  }

  @Test
  public void locationUpdatesAndAlarmListenerEndWithTheScreen() throws Exception {
    set("101", "RS", "1", "RST", "1");
    ActivityController<GetAllRouteInformation> screen =
        Robolectric.buildActivity(GetAllRouteInformation.class, new Intent()).setup();
    waitFor(() -> rows(screen.get()) == 2);
    // One location listener while the list is up, none after destroy, and MyAlarm then opens
    // nothing.
    assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
    screen.destroy();
    assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    new MyAlarm().onReceive(app, new Intent());
    idle();
    assertNull(nextActivity());
  }

  private void round(String processString) {
    // Stores the processing string and then broadcasts the distance trigger with screenFetched
    // Yes, which starts a round.
    prefs.edit().putString("processString", processString).commit();
    LocalBroadcastManager.getInstance(app)
        .sendBroadcast(new Intent("smart.cab.startcalculatingdistance").putExtra("screenFetched", "Yes"));
  }

  private GetAllRouteInformation open(int n) throws Exception {
    // Starts the list screen and waits until exactly n rows are visible.
    GetAllRouteInformation a = start(GetAllRouteInformation.class, new Intent());
    waitFor(() -> rows(a) == n);
    return a;
  }

  private void online() {
    // Makes the shadow report a connected Wi-Fi network.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
  }

  private void gps(boolean on) {
    // Drains the looper so the app sees the provider change.
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    idle();
  }

  /** The next started activity of this class; others started meanwhile are skipped. */
  private Intent next(Class<?> screen) throws Exception {
    // A one-element array lets the lambda keep the match; each poll consumes one started intent,
    // so intents for other activities are discarded.
    Intent[] found = new Intent[1];
    waitFor(() -> {
      Intent i = nextActivity();
      if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
      return found[0] != null;
    });
    return found[0];
  }

  private static void later(int seconds) {
    // Advances looper time by the given seconds, running the timers due in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static void idle() {
    // Runs only what is already due, without moving the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void refresh(Activity a) {
    // On this screen the closeallroster button refreshes the list, and its long press opens the
    // store.
    a.findViewById(R.id.closeallroster).performClick();
  }

  private static void tap(Activity a, int row) {
    // An item click with no view, where position and id are both the row index, then a drain so
    // any dialog appears.
    list(a).performItemClick(null, row, row);
    idle();
  }

  private static void press(int button) {
    // Clicks a button on the newest AlertDialog and drains the looper, so any dialog that button
    // opens becomes the next latest one.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  private static ListView list(Activity a) {
    return a.findViewById(R.id.attendentlist);
  }

  private static int rows(Activity a) {
    ListView l = list(a);
    // Zero when no adapter is set or the list is not visible, so a hidden list with stale data
    // counts as empty.
    return l.getAdapter() == null || l.getVisibility() != View.VISIBLE ? 0 : l.getAdapter().getCount();
  }

  private static View row(Activity a, int i) {
    // Builds the row view fresh, with no convertView.
    return list(a).getAdapter().getView(i, null, list(a));
  }

  private static String text(Activity a, int i, int id) {
    return ((TextView) row(a, i).findViewById(id)).getText().toString();
  }

  private static String status(Activity a, int i) {
    return text(a, i, R.id.statustx);
  }

  private static int colour(Activity a, int i) {
    // Resource id of the row's colour strip background.
    return shadowOf(row(a, i).findViewById(R.id.lineforcolor).getBackground()).getCreatedFromResId();
  }

  private static String title(Activity a) {
    return ((TextView) a.findViewById(R.id.tittleview)).getText().toString();
  }

  private static State.Roster roster(String rid) {
    return TestServer.state().roster(rid);
  }

  private static void set(String rid, String... kv) {
    // Applies name and value pairs to the server roster's fields.
    for (int i = 0; i < kv.length; i += 2) roster(rid).f.put(kv[i], kv[i + 1]);
  }

  private static void copy(String rid, String newRid, String... kv) {
    // The new roster shares the driver and copies every field, then RID is replaced and the extra
    // pairs are applied last.
    State.Roster r = new State.Roster();
    r.driver = roster(rid).driver;
    r.f.putAll(roster(rid).f);
    r.f.put("RID", newRid);
    TestServer.state().rosters.add(r);
    set(newRid, kv);
  }
}
