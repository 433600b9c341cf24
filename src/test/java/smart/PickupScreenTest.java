/*
 * Drives the pickup screen (ScanTagAccordingGeofencing) and the shuttle tag sender (JustSendTags)
 * under Robolectric against TestServer. Each test checks what reaches the server's State or, with
 * the server stopped or the phone offline, the request queue kept in shared preferences. started()
 * plants a started roster on the server and in the preferences the roster list would have left,
 * and open() launches the screen and waits until employees are listed. hear() and fix() feed BLE
 * adverts and GPS fixes through the shadows. Time moves only when a test idles the paused main
 * looper, so each idle() call is what lets the screen's timed loops run.
 */
package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import backend.State;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.FindIMEI;
import smart.busprovider.JustSendTags;
import smart.busprovider.ObjectSerializer;
import smart.busprovider.R;
import smart.busprovider.ScanTagAccordingGeofencing;
import smart.webservices.BLEScanService;

public class PickupScreenTest extends AppTestBase {
  /**
   * MAC addresses the tests use: T1 to T4 are heard as the tags of employees 1001 to 1004, while
   * STRAY matches no roster employee and comes back as a jumper.
   */
  static final String T1 = "AA:BB:CC:DD:EE:01", T2 = "AA:BB:CC:DD:EE:02", T3 = "AA:BB:CC:DD:EE:03",
      T4 = "AA:BB:CC:DD:EE:04", STRAY = "AA:BB:CC:DD:EE:99";
  /** An advert whose 0xFFF0 service data carries battery 0x5A (90 %) before the 0x4B marker. */
  static final byte[] ADVERT = {2, 1, 6, 3, 3, (byte) 0xF0, (byte) 0xFF, 0x5A, 0x4B};
  /**
   * The activity under test, set by open() or by a test, which list() and the row helpers read
   * from.
   */
  Activity screen;
  /**
   * The server's own roster object rather than a copy, so tests can edit its fields and read back
   * the DA values, events, jumpers, batteries and counts the app sent.
   */
  State.Roster roster;

  /** Roster rid started on the server, the cached roster list and prefs GetAllRouteInformation leaves, and its extras. */
  Intent started(String rid, int position, boolean shuttle) throws Exception {
    loggedIn();
    roster = TestServer.state().roster(rid);
    // RST is set on the server roster before the cache below is built, so the cached list also
    // shows this roster as started.
    roster.f.put("RST", "1");
    ArrayList<HashMap<String, Object>> cache = new ArrayList<>();
    // Every server roster is cached, not only rid, so tests that close one roster can check that
    // the other stays in the cache.
    for (State.Roster r : TestServer.state().rosters) cache.add(new HashMap<String, Object>(r.f));
    prefs.edit().putString("D7", ObjectSerializer.serialize(cache)).putBoolean("isShuttle", shuttle)
        .putBoolean("isRosterOpened", true).putString("startedroster", rid).putString("isPTO", "0")
        .putString("Lat", "28.6270").putString("Lng", "77.3720").putString("ISGF", "0").commit();
    // The extras take RouteNo, SID, Y, M and D from the server roster so the requests match it;
    // BlactOutPoint lists two points ended by '#', and j25 drives the GPS onto the first one.
    return new Intent().putExtra("position", position).putExtra("CorporateID", "12")
        .putExtra("RouteNo", roster.f.get("RNo")).putExtra("CabRosterID", rid).putExtra("SID", roster.f.get("SID"))
        .putExtra("Y", roster.f.get("Y")).putExtra("M", roster.f.get("M")).putExtra("D", roster.f.get("D"))
        .putExtra("CorporateName", "Acme Corp").putExtra("CabNo", "DL01AB1234")
        .putExtra("BlactOutPoint", "28.6210,77.3650,150#28.6050,77.3550,150#");
  }

  /** The pickup screen at t=10 s, when its minute loop has fetched the employees (a shuttle fetches none). */
  void open(boolean shuttle) throws Exception {
    // Roster 102 at list position 1 is the one whose two employees the tests expect.
    Intent extras = started("102", 1, shuttle);
    screen = start(ScanTagAccordingGeofencing.class, extras);
    idle(10);
    // Two rows means the roster's two employees are listed; a shuttle lists nobody, so waiting for
    // rows would never end.
    if (!shuttle) waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
  }

  static void idle(int seconds) {
    // Runs every runnable posted to the paused main looper within that span, in time order; this
    // is the only clock the screen's timers see.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  static void hear(String... tags) {
    BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
    // Each MAC goes to the registered LE scan callback with RSSI -60 and ADVERT, and a repeated
    // MAC is delivered twice. getSingleLeScanCallback needs exactly one callback registered, so
    // calls must come after the screen has started scanning.
    for (String tag : tags) shadowOf(radio).getSingleLeScanCallback().onLeScan(radio.getRemoteDevice(tag), -60, ADVERT);
  }

  void fix(double lat, double lng) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    // The fix is stamped with the current time, and the drain below lets location listeners and
    // any UI update run before the caller asserts.
    l.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  ListView list() {
    return (ListView) screen.findViewById(R.id.attendentlist);
  }

  View row(int i) {
    // Each call builds the row view fresh from the adapter with no convertView, so it reflects the
    // adapter's current data.
    return list().getAdapter().getView(i, null, list());
  }

  String status(int i) {
    // Status text from the row's corporate field, such as Pending, Picked or No Show.
    return ((TextView) row(i).findViewById(R.id.corporate)).getText().toString();
  }

  static int res(android.graphics.drawable.Drawable d) {
    // The resource id a drawable was inflated from, so backgrounds and icons are compared by
    // R.drawable id rather than by instance.
    return shadowOf(d).getCreatedFromResId();
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** The roster closer's stages, 10 s then 30 s apart, until it closes the screen. */
  void closerRunsToItsEnd() throws Exception {
    idle(10);
    idle(30);
    idle(30);
    idle(30);
    waitFor(() -> screen.isFinishing());
  }

  String queue() {
    // Text of the requests the app queued while it could not reach the server; tests search it for
    // method names and ENV/PN pairs.
    return prefs.getString("xmlinsharedPreference", "");
  }

  ShadowLocationManager gps() {
    // Shadow of the system LocationManager, used to see whether location listeners are still
    // registered.
    return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  }

  @Test
  public void j23PickupScreenListsEmployeesAndRefreshes() throws Exception {
    open(false);
    // Before any change, row 0 is the first employee, Pending on a grey background, and row 1
    // shows the orange status icon.
    assertEquals("Meena", ((TextView) row(0).findViewById(R.id.firstname)).getText().toString());
    assertEquals("Pending", status(0));
    assertEquals(R.drawable.user_grey, res(row(0).getBackground()));
    assertEquals(R.drawable.orangebutton, res(((ImageView) row(1).findViewById(R.id.imgstatuss)).getDrawable()));
    // Marks 1004 with DA 2 on the server; the panic click brings the refreshed data, after which
    // row 1 reads No Show on the dark grey background.
    roster.emp("1004").f.put("DA", "2");
    screen.findViewById(R.id.panic).performClick();
    waitFor(() -> "No Show".equals(status(1)));
    assertEquals(R.drawable.dark_grey_button, res(row(1).getBackground()));
  }

  @Test
  public void j24HeardRosterTagsArePickedAndStrangersAreJumpers() throws Exception {
    open(false);
    assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    // Another 21 s, 31 s after start, gets the scan running so that hear() finds a callback.
    idle(21);
    // T3 twice plus an unknown tag: the duplicate must still give a single pick, and STRAY must be
    // reported as a jumper.
    hear(T3, T3, STRAY);
    idle(300);
    waitFor(() -> "Picked".equals(status(0)));
    // 1003 was heard and gets DA 1; 1004 was never heard and gets -1.
    assertEquals("1", roster.emp("1003").f.get("DA"));
    assertEquals("-1", roster.emp("1004").f.get("DA"));
    assertEquals(Arrays.asList(STRAY), roster.jumpers);
    assertEquals(R.drawable.yellow_button, res(row(0).getBackground()));
    // With the server down, the next pick is queued instead, yet row 1 still turns Picked on
    // screen.
    TestServer.stop();
    idle(10);
    hear(T4);
    idle(300);
    waitFor(() -> "Picked".equals(status(1)));
    // The queued pick names employee 1004 and carries the route number under PN RNo_.
    assertTrue(queue().contains("\"1004\""));
    assertTrue(queue().contains("ENV=\"R102\" PN=\"RNo_\""));
  }

  @Test
  public void j24LeavingThePickupScreenStopsScanningAndLocation() throws Exception {
    // Built through ActivityController so the test drives the lifecycle itself; setClass points
    // the intent at the activity.
    ActivityController<ScanTagAccordingGeofencing> pickup = Robolectric.buildActivity(ScanTagAccordingGeofencing.class,
        started("102", 1, false).setClass(app, ScanTagAccordingGeofencing.class)).setup();
    idle(31);
    // 31 s in, both a scan callback and a location listener are registered.
    assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    assertFalse(gps().getLocationUpdateListeners().isEmpty());
    pickup.pause().stop().destroy();
    // After destroy, 600 s of looper time lets any leftover timers fire; none of them may register
    // scanning or location again.
    idle(600);
    assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    assertTrue(gps().getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void j25BlackoutStopSuspendsScanningAndFixesGoIntoReports() throws Exception {
    open(false);
    // A fix exactly on the first BlactOutPoint: the text reads 0.0 and, 21 s later, no scan
    // callback is left.
    fix(28.6210, 77.3650);
    assertEquals("0.0", text(screen, R.id.connectingtext));
    idle(21);
    assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    // A fix away from that point flips the text to OutSide.
    fix(28.6265, 77.3715);
    assertEquals("OutSide", text(screen, R.id.connectingtext));
    idle(300);
    // A fresh fix after the wait and then a heard tag: the pick event the server gets carries that
    // fix's latitude and IsInStop 1.
    fix(28.6265, 77.3715);
    hear(T3);
    idle(300);
    waitFor(() -> !roster.emp("1003").events.isEmpty());
    assertEquals("28.6265", roster.emp("1003").events.get(0).get("lat_"));
    assertEquals("1", roster.emp("1003").events.get(0).get("IsInStop"));
  }

  @Test
  public void j26MinuteLoopSendsQueueThenLocationAndQueuesFixesOffline() throws Exception {
    open(false);
    // Queues an offline picked call for employee 1004 before the first minute tick, so that tick
    // has a queue to drain.
    new AlertDialogBoxShown().createxmlonInternetconnectionLoss("picked", "RosterPickDrop_BLE", "OID_,RID_,RDID_",
        "12,102,1004", "", app);
    fix(28.6265, 77.3715);
    idle(60);
    // One minute later the queue is empty and the server has 1004 as picked, so the queue goes out
    // on that tick.
    waitFor(() -> queue().isEmpty() && "1".equals(roster.emp("1004").f.get("DA")));
    idle(60);
    // The server's device record for this phone's IMEI shows the location the next tick sends.
    State.Device me = TestServer.state().device(new FindIMEI().getimei(app));
    waitFor(() -> me.lastFix != null);
    assertEquals("28.6265", me.lastFix.get("lat_"));
    // Offline, the next tick appends the fix to the offlineloc line instead, with corporate ID 12
    // and roster 102 from the extras.
    offline();
    idle(60);
    String line = app.getSharedPreferences("offlineloc", 0).getString("offlinelocdata", "");
    assertTrue(line, line.contains(",28.6265,77.3715,") && line.contains(",12,6,102,"));
  }

  @Test
  public void j27CloseRosterSendsBatteriesAndCountsThenEndsIt() throws Exception {
    open(false);
    idle(21);
    hear(T3);
    idle(300);
    waitFor(() -> "Picked".equals(status(0)));
    SharedPreferences stored = app.getSharedPreferences("offlineloc", 0);
    // A stored offline location line that the closer must flush before it ends the roster.
    stored.edit().putString("offlinelocdata", IMEI + ",28.6265,77.3715,0,0,0,5,12,6,102,1,1,2025\n").commit();
    // Close roster starts the staged closer: at 10 s it sends the 90 battery read from T3's
    // advert, at 40 s the tag counts, at 70 s the stored location lines, and at 100 s the screen
    // finishes.
    screen.findViewById(R.id.closeallroster).performClick();
    idle(10);
    waitFor(() -> "90".equals(roster.batteries.get(T3)));
    idle(30);
    waitFor(() -> roster.counts.containsKey(T3));
    idle(30);
    waitFor(() -> stored.getString("offlinelocdata", "").isEmpty());
    idle(30);
    waitFor(() -> screen.isFinishing());
    assertTrue(roster.ended);
    // Ending marks the unheard employee 1004 with DA 2, clears isRosterOpened and removes every
    // key that names the roster.
    assertEquals("2", roster.emp("1004").f.get("DA"));
    assertFalse(prefs.getBoolean("isRosterOpened", true));
    assertFalse(prefs.contains("startedroster") || prefs.contains("openrid") || prefs.contains("102"));
  }

  @Test
  public void j28ShuttleTagSenderSendsEachNewTagOnceAndEndsTheRoster() throws Exception {
    Intent extras = started("101", 0, true);
    // BLEScanService.map is static and outlives earlier tests, so it is emptied before the sender
    // starts.
    BLEScanService.map.clear();
    JustSendTags sender = (JustSendTags) (screen = start(JustSendTags.class, extras));
    // Robolectric only records startService calls, so the test checks which component was started
    // and then creates the service itself.
    assertEquals(BLEScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    org.robolectric.Robolectric.setupService(BLEScanService.class);
    // T1 alone until 1001 is picked, then T1 again with T2 until 1002 is; 1001 must still have
    // exactly one event, so a tag already sent is not sent again.
    sendTagsUntil(() -> "1".equals(roster.emp("1001").f.get("DA")), T1);
    sendTagsUntil(() -> "1".equals(roster.emp("1002").f.get("DA")), T1, T2);
    assertEquals(1, roster.emp("1001").events.size());
    // 30 s later the sender's location post reaches the server tagged with roster 101.
    idle(30);
    State.Device me = TestServer.state().device(new FindIMEI().getimei(app));
    waitFor(() -> me.lastFix != null);
    assertEquals("101", me.lastFix.get("RID_"));
    // Close roster on the sender finishes it and ends the roster on the server.
    screen.findViewById(R.id.closeallroster).performClick();
    waitFor(() -> sender.isFinishing());
    assertTrue(roster.ended);
  }

  @Test
  public void j28ShuttleSenderHandlesEachScanOnceAndLeavesLocationWhenClosed() throws Exception {
    ActivityController<JustSendTags> sender = Robolectric.buildActivity(JustSendTags.class,
        started("101", 0, true).setClass(app, JustSendTags.class)).setup();
    // Offline, so anything the sender sends lands in the queue, where the loop can see it.
    offline();
    HashMap<String, String> heard = new HashMap<>();
    heard.put(T1, "1");
    // The same map of T1 is broadcast five times; the queue must lack T1 after each of the first
    // four and hold it after the fifth.
    for (int i = 0; i < 5; i++) {
      assertFalse(queue().contains(T1));
      LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("smart.smartscan").putExtra("scanmap", heard));
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(queue().contains(T1));
    assertFalse(gps().getLocationUpdateListeners().isEmpty());
    sender.pause().stop().destroy();
    // Destroying the sender must remove its location listener.
    assertTrue(gps().getLocationUpdateListeners().isEmpty());
  }

  /** BLEScanService broadcasts (every 5 s), each with these tags heard, until the server shows the result. */
  static void sendTagsUntil(java.util.concurrent.Callable<Boolean> done, String... tags) throws Exception {
    // At most 60 rounds, or 300 s of looper time; the 50 ms real pause between rounds gives server
    // state, which changes outside the looper, time to catch up before the check.
    for (int i = 0; i < 60 && !done.call(); i++) {
      hear(tags);
      idle(5);
      Thread.sleep(50);
    }
    // A final wait in case the last round's result has not arrived yet.
    waitFor(done);
  }

  @Test
  public void emptyRosterShowsNoEmployees() throws Exception {
    // With the roster's employees cleared on the server, the title shows the no-employee string
    // and no adapter is ever set.
    TestServer.state().roster("102").emps.clear();
    screen = start(ScanTagAccordingGeofencing.class, started("102", 1, false));
    idle(10);
    waitFor(() -> text(screen, R.id.tittleview).equals(app.getString(R.string.noemployee)));
    assertNull(list().getAdapter());
  }

  @Test
  public void shuttleSenderEndsOfflineByQueueingAndDroppingItsCachedRoster() throws Exception {
    // Roster 102 opened as a shuttle with the server stopped: closing queues the start/end call
    // with this phone's DeviceID and drops 102 from the D7 cache, leaving only 101.
    JustSendTags sender = (JustSendTags) (screen = start(JustSendTags.class, started("102", 1, true)));
    TestServer.stop();
    screen.findViewById(R.id.closeallroster).performClick();
    waitFor(() -> sender.isFinishing());
    assertTrue(queue().contains("RosterStartEndDetails"));
    assertTrue(queue().contains("ENV=\"" + IMEI + "\" PN=\"DeviceID\""));
    List<HashMap<String, Object>> cache = (List<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D7", ""));
    assertEquals("101", cache.get(0).get("RID"));
    assertEquals(1, cache.size());
  }

  @Test
  public void shuttleSenderQueuesTagsTheServerDidNotTake() throws Exception {
    Intent extras = started("101", 0, true);
    BLEScanService.map.clear();
    screen = start(JustSendTags.class, extras);
    org.robolectric.Robolectric.setupService(BLEScanService.class);
    // The server stops after the service is set up, so the tag send fails and is queued under
    // ShuttleRouteEmpPick_devTag with T1 as TagMacAddress.
    TestServer.stop();
    sendTagsUntil(() -> queue().contains("ShuttleRouteEmpPick_devTag"), T1);
    assertTrue(queue().contains("ENV=\"" + T1 + "\" PN=\"TagMacAddress\""));
  }

  @Test
  public void presentTagsSplitFromJumpersAndQueueOffline() throws Exception {
    open(false);
    idle(21);
    // Two roster tags and a stray heard while the server is down: both employees show Picked, the
    // queued pick lists both IDs joined by '|', the stray is queued as Jumper_, and T4's MAC is
    // never queued.
    hear(T4, T3, STRAY);
    TestServer.stop();
    idle(300);
    waitFor(() -> "Picked".equals(status(0)) && "Picked".equals(status(1)));
    assertTrue(queue().contains("\"1003|1004\""));
    assertTrue(queue().contains("ENV=\"" + STRAY + "\" PN=\"Jumper_\""));
    assertFalse(queue().contains(T4));
  }

  @Test
  public void closingOfflineQueuesCountsAndEndAndDropsItsOwnCachedRoster() throws Exception {
    open(false);
    idle(21);
    hear(T3);
    // Server stopped and network off before closing, so both the closer's tag counts and the
    // roster end go to the queue.
    TestServer.stop();
    offline();
    idle(300);
    screen.findViewById(R.id.closeallroster).performClick();
    closerRunsToItsEnd();
    assertTrue(queue().contains("TagCountJumperShuttle_BLE") && queue().contains("RosterStartEndDetails_BLE"));
    assertTrue(queue().contains("ENV=\"" + IMEI + "\" PN=\"DeviceID\""));
    // The cached list keeps only the other roster, 101, and the openrid and startedroster keys are
    // gone.
    List<HashMap<String, Object>> cache = (List<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D7", ""));
    assertEquals(1, cache.size());
    assertEquals("101", cache.get(0).get("RID"));
    assertFalse(prefs.contains("openrid") || prefs.contains("startedroster"));
  }

  @Test
  public void j27EndRosterTappedTwiceOfflineEndsOnceAndKeepsTheOtherCachedRoster() throws Exception {
    screen = start(ScanTagAccordingGeofencing.class, started("101", 0, false));
    idle(10);
    waitFor(() -> list().getAdapter() != null);
    TestServer.stop();
    offline();
    // Two taps on close while offline must still end the roster only once.
    screen.findViewById(R.id.closeallroster).performClick();
    screen.findViewById(R.id.closeallroster).performClick();
    closerRunsToItsEnd();
    // A real half-second and then a looper drain let any second closer run finish before the queue
    // is counted.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    // Split gives two pieces only when the end call appears once in the queue with text after it.
    assertEquals(2, queue().split("RosterStartEndDetails_BLE").length);
    List<HashMap<String, Object>> cache = (List<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D7", ""));
    // Roster 101 is dropped, leaving 102 first in the cache.
    assertEquals("102", cache.get(0).get("RID"));
  }

  @Test
  public void shuttleSendsHeardTagsAndEndsWithShuttleRosterEnd() throws Exception {
    // A shuttle roster on the pickup screen lists no employees, but heard tags still pick
    // employees and strays still become jumpers.
    open(true);
    idle(21);
    hear(T3, STRAY);
    idle(300);
    waitFor(() -> "1".equals(roster.emp("1003").f.get("DA")));
    assertEquals(Arrays.asList(STRAY), roster.jumpers);
    TestServer.stop();
    idle(10);
    hear(T4);
    idle(300);
    // Offline, T4 is queued by MAC under RosterShuttlePickDrop_BLE.
    waitFor(() -> queue().contains("RosterShuttlePickDrop_BLE"));
    assertTrue(queue().contains("ENV=\"" + T4 + "\" PN=\"TagMacAddress\""));
    screen.findViewById(R.id.closeallroster).performClick();
    closerRunsToItsEnd();
    // From the ShuttleRosterEnd_BLE marker onward, the queued end call carries SID_ 6.
    assertTrue(queue().substring(queue().indexOf("ShuttleRosterEnd_BLE")).contains("ENV=\"6\" PN=\"SID_\""));
  }
}
