/*
 * Drives the app's background services, receivers, SOAP tasks and local stores against TestServer.
 * It then checks both the server state and the device preferences or screens they change. Most
 * tests start a job and call waitFor with a condition on TestServer.state() or prefs, because the
 * work finishes on AsyncTask threads and posts back to the main looper. Helpers feed GPS fixes,
 * build broadcasts scoped to the app, capture local broadcasts and build the one-row roster list
 * that some services take. Network failure is simulated either with offline(), which leaves the
 * server up, or with TestServer.stop().
 */
package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import backend.State;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.BatteryLevelReceiver;
import smart.busprovider.GetAllRouteInformation;
import smart.busprovider.LocateEmployee;
import smart.busprovider.MyAlarm;
import smart.busprovider.NoShowWakeUp;
import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.busprovider.USBDetected;
import smart.dblayer.CheckMessageDao;
import smart.dblayer.CheckMessageTable;
import smart.dblayer.DataManager;
import smart.dblayer.OpenHelper;
import smart.models.CheckAttendent;
import smart.models.CheckMessage;
import smart.models.GetArrayListParceble;
import smart.models.GetSelectedLanguage;
import smart.utils.CheckNCloseHttpConnection;
import smart.webservices.AddEscalationService;
import smart.webservices.DownloadOfflineDataService;
import smart.webservices.DropEmployees;
import smart.webservices.MyCabDriverService;
import smart.webservices.SimpleService;
import smart.webservices.UpdateCabDriverNoService;
import smart.webservices.UpdateCabNoByMobileService;
import smart.webservices.UpdateGcmbyDeviceidService;

public class BackgroundJobsTest extends AppTestBase {
  /**
   * The looper is idled before the fix so pending listener registrations are in place, and after
   * it so the listener runs. Longitude is fixed at 77.3, so tests only vary latitude and speed.
   */
  private void fix(double lat, float speed) {
    shadowOf(Looper.getMainLooper()).idle();
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(77.3);
    l.setSpeed(speed);
    l.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns null until the server has received something from the seeded device, which is why the
   * waits check for null first.
   */
  private State.Device server() {
    return TestServer.state().devices.get(IMEI);
  }

  private Intent broadcast(String action) {
    // setPackage limits delivery to this app's own receivers.
    return new Intent(action).setPackage(app.getPackageName());
  }

  private List<Intent> localBroadcasts(String action) {
    List<Intent> got = new ArrayList<>();
    // The receiver is never unregistered. AppTestBase drops the LocalBroadcastManager singleton
    // before each test, so it cannot leak into the next one.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, new IntentFilter(action));
    return got;
  }

  private ArrayList<HashMap<String, String>> roster101() {
    State.Roster r = TestServer.state().roster("101");
    HashMap<String, String> row = new HashMap<>();
    // Copies just these seven fields of roster 101 into the row map that DropEmployees and the
    // list helper expect.
    for (String k : "OID,RID,SID,Y,M,D,RNo".split(",")) row.put(k, r.f.get(k));
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    rows.add(row);
    return rows;
  }

  @Test
  public void j39SimpleServiceSendsLiveFixQueuesOfflineAndUploadsQueue() throws Exception {
    // setupService builds the service and runs its create and start steps, after which it listens
    // for fixes.
    Robolectric.setupService(SimpleService.class);
    fix(28.61, 10f);
    waitFor(() -> server() != null && server().lastFix != null);
    assertEquals("28.61", prefs.getString("lastlat", ""));
    assertEquals("10.0", prefs.getString("lastspeed", ""));
    // The fix speed is 10 m/s. The server gets 36.0, which is 10 × 3.6 km/h, while the lastspeed
    // pref keeps the raw 10.0.
    assertEquals("36.0", server().lastFix.get("speed_"));

    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network is kept so it can be restored after the offline step.
    NetworkInfo net = cm.getActiveNetworkInfo();
    offline();
    fix(28.62, 0f);
    SharedPreferences queue = app.getSharedPreferences("offlineloc", 0);
    // While offline, the fix is appended to the "offlineloc" preferences as CSV starting with the
    // device id, latitude and longitude.
    assertTrue(queue.getString("offlinelocdata", "").startsWith(IMEI + ",28.62,77.3,"));

    shadowOf(cm).setActiveNetworkInfo(net);
    fix(28.63, 0f);
    // The "x" default makes the wait end only once the key exists and is empty, meaning the upload
    // succeeded and cleared it.
    waitFor(() -> queue.getString("offlinelocdata", "x").isEmpty());
    // That makes three fixes: the first live one, the queued offline one uploaded on reconnect,
    // and the latest, which is last in the list.
    assertEquals(3, server().fixes.size());
    assertEquals("28.63", server().fixes.get(2).get("lat"));
  }

  @Test
  public void simpleServiceSendsQueuedEventsInsteadOfTheLiveFix() throws Exception {
    // Queues a RosterStatus event for roster 101 with status 1, just as the app does when the
    // connection is lost.
    new AlertDialogBoxShown().createxmlonInternetconnectionLoss("Accept", "RosterStatus",
        "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_", "12,101,5,2024,1,1,1,0.0,0.0", "", app);
    Robolectric.setupService(SimpleService.class);
    fix(28.61, 0f);
    // RS turning "1" on the server shows the queued event was sent after the fix.
    waitFor(() -> "1".equals(TestServer.state().roster("101").f.get("RS")));
    // No live fix may reach the server: either the device record does not exist yet or it has no
    // lastFix.
    assertTrue(server() == null || server().lastFix == null);
  }

  @Test
  public void j40DownloadOfflineDataStoresRostersShownOffline() throws Exception {
    loggedIn();
    new AlertDialogBoxShown().createxmlonInternetconnectionLoss("Accept", "RosterStatus",
        "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_", "12,101,5,2024,1,1,1,0.0,0.0", "", app);
    // Without this flag the service fetches nothing, as the next test shows.
    prefs.edit().putBoolean("downloadoffline", true).commit();
    // Clearing RNo checks that a roster without a route number is still stored under its id.
    TestServer.state().roster("102").f.put("RNo", ""); // a roster without a route number still gets its employees
    Robolectric.setupService(DownloadOfflineDataService.class);
    // The service stores its results under these preference keys: "D7" and one key per roster id.
    waitFor(() -> prefs.contains("D7") && prefs.contains("101") && prefs.contains("102"));
    waitFor(() -> "1".equals(TestServer.state().roster("101").f.get("RS")));
    // The service resets the flag after downloading, so the next start does not fetch again.
    assertFalse(prefs.getBoolean("downloadoffline", true));

    offline();
    // Going offline first makes the screen build its list from the stored data rather than the
    // server.
    GetAllRouteInformation screen = start(GetAllRouteInformation.class, new Intent());
    ListView list = screen.findViewById(R.id.attendentlist);
    assertEquals(2, list.getAdapter().getCount());
    Map<?, ?> pending = (Map<?, ?>) list.getAdapter().getItem(0);
    assertEquals("101", pending.get("RID"));
    assertEquals("0", pending.get("RST"));
    // Row 1 is roster 102, whose stored pickup time is shown as is.
    assertEquals("18:30", ((Map<?, ?>) list.getAdapter().getItem(1)).get("PickUpTimeResidence"));
  }

  @Test
  public void downloadOfflineDataWithoutThePrefFetchesNothing() throws Exception {
    loggedIn();
    Robolectric.setupService(DownloadOfflineDataService.class);
    // This advances two seconds of looper time. Nothing may be stored in that window.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertFalse(prefs.contains("D7"));
  }

  @Test
  public void j41BatteryReportsSensorsAndSoundsBelow30() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    // Clearing the static player keeps a player created by an earlier test from being reused or
    // counted.
    ReflectionHelpers.setStaticField(BatteryLevelReceiver.class, "player", null);
    // Gives every media source a 1000 ms duration so ShadowMediaPlayer accepts it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // No battery intent is sent here. The receiver reacts to the sticky 80% broadcast from
    // device().
    waitFor(() -> server() != null && !server().sensors.isEmpty() && !players.isEmpty());
    assertEquals("80", server().sensors.get(0).get("battery_"));
    // At 80% a player exists but does not play.
    assertFalse(players.get(0).isPlaying());

    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    waitFor(() -> server().sensors.size() == 2);
    Map<String, String> last = server().sensors.get(1);
    assertEquals("20", last.get("battery_"));
    assertEquals("1", last.get("usb_"));
    assertTrue(players.get(players.size() - 1).isPlaying());
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 19).putExtra("scale", 100));
    waitFor(() -> server().sensors.size() == 3);
    // The drop to 19% is reported, but no second player is created, because the static player is
    // reused.
    assertEquals(1, players.size());
  }

  @Test
  public void j42PluggedInKeepsScreensOn() throws Exception {
    app.sendBroadcast(broadcast(Intent.ACTION_POWER_CONNECTED));
    // The receiver records the power state in the checkPluggedIn pref, and screens read it when
    // they start.
    waitFor(() -> prefs.getBoolean("checkPluggedIn", false));
    Activity screen = start(LocateEmployee.class, new Intent());
    // A screen started while plugged in sets FLAG_KEEP_SCREEN_ON. One started after unplugging
    // does not.
    assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    app.sendBroadcast(broadcast(Intent.ACTION_POWER_DISCONNECTED));
    waitFor(() -> !prefs.getBoolean("checkPluggedIn", true));
    screen = start(LocateEmployee.class, new Intent());
    assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void j43UsbOpensWarningThatClosesOnceUnplugged() throws Exception {
    app.sendBroadcast(broadcast("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
    // peekNextStartedActivity leaves the intent in place, so nextActivity can still read it on the
    // next line.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals(USBDetected.class.getName(), nextActivity().getComponent().getClassName());
    USBDetected screen = start(USBDetected.class, new Intent());
    // Refresh reads the current USB state. The sticky USB_STATE from device() still says
    // unplugged, so the screen finishes.
    screen.Refresh(null);
    assertTrue(screen.isFinishing());

    // A sticky UMS_CONNECTED makes Refresh see a connection, so the second screen stays open.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_UMS_CONNECTED));
    USBDetected again = start(USBDetected.class, new Intent());
    again.Refresh(null);
    assertFalse(again.isFinishing());
    app.sendBroadcast(broadcast("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
    // A later unplug broadcast must close the open warning screen.
    waitFor(again::isFinishing);
  }

  @Test
  public void j44AlarmsCountNoShowsAndRecordTheirTime() throws Exception {
    NoShowWakeUp wakeUp = new NoShowWakeUp();
    wakeUp.onReceive(app, new Intent());
    // Two no-show alarms with no recorded speed raise noshowcount to 2.
    wakeUp.onReceive(app, new Intent());
    assertEquals(2, prefs.getInt("noshowcount", 0));
    prefs.edit().putString("lastspeed", "12.0").commit();
    // With a non-zero lastspeed stored, the next alarm resets the count to 0.
    wakeUp.onReceive(app, new Intent());
    assertEquals(0, prefs.getInt("noshowcount", -1));

    new MyAlarm(app, null, 10);
    // Sending the scheduled PendingIntent runs the alarm at once instead of waiting for its time.
    shadowOf((android.app.AlarmManager) app.getSystemService("alarm")).getNextScheduledAlarm().operation.send();
    waitFor(() -> app.getSharedPreferences("Alarm", 0).contains("AlarmTime"));
  }

  @Test
  public void j45MyCabDriverServiceMarksReceivedAndRefetches() throws Exception {
    loggedIn();
    List<Intent> got = localBroadcasts("smart.cab.provider.completeroasterdrivernumber");
    State.Roster r = TestServer.state().roster("101");
    // Year, month and day come from seeded roster 101, so the server can match the received notice
    // to it.
    new MyCabDriverService().onCreate(app, "12", "101", "5", r.f.get("Y"), r.f.get("M"), r.f.get("D"));
    waitFor(() -> !got.isEmpty());
    // The received flag is set on the server by the IsRosterRecieved call. The broadcast then
    // carries the re-fetched roster list of two rows.
    assertTrue(r.received);
    assertEquals(2, ((List<?>) got.get(0).getSerializableExtra("output")).size());
  }

  @Test
  public void j46UpdateGcmStoresPushIdAndBroadcasts() throws Exception {
    List<Intent> got = localBroadcasts("smart.cab.provider.completeroaster");
    new UpdateGcmbyDeviceidService().onCreate(app, IMEI, "push-42");
    waitFor(() -> !got.isEmpty());
    assertEquals("push-42", server().gcm);
    // messagetext carries the raw service response, which holds the result element.
    assertTrue(got.get(0).getStringExtra("messagetext").contains("<Result>1</Result>"));
  }

  @Test
  public void j47UpdateCabNoByMobileSavesVehicle() throws Exception {
    loggedIn();
    new UpdateCabNoByMobileService().onCreate(IMEI, "9876543210", app, "DL02CD5678");
    // Success is reported through an AlertDialog, whose message is compared with the savevehicle
    // string.
    waitFor(() -> app.getString(R.string.savevehicle).equals(dialogMessage()));
    assertEquals("DL02CD5678", TestServer.state().driverByUid("7").vehicle);
    // With the server stopped, the same call must show the checkinternet dialog instead.
    TestServer.stop();
    new UpdateCabNoByMobileService().onCreate(IMEI, "9876543210", app, "DL02CD5679");
    waitFor(() -> app.getString(R.string.checkinternet).equals(dialogMessage()));
  }

  @Test
  public void j48UpdateCabDriverNoPutsDriverOnDuty() throws Exception {
    loggedIn();
    Button onduty = new Button(app);
    new UpdateCabDriverNoService().onCreate(IMEI, "DL03EF9012", app, onduty, "9876543210", new Chronometer(app), 0);
    waitFor(() -> app.getString(R.string.ondutypresent).equals(dialogMessage()));
    // On success the on-duty button's text switches to the offduty label.
    assertEquals(app.getString(R.string.offduty), onduty.getText().toString());
    // The service stores the mobile number as the logged-in driver. A single duty record is
    // created on the server.
    assertEquals("9876543210", prefs.getString("Drivercurrentlylogin", ""));
    assertEquals("DL03EF9012", server().cabNo);
    assertEquals(1, TestServer.state().duties.size());
  }

  @Test
  public void j49DropEmployeesSetsStatusOrQueuesWhenUnreachable() throws Exception {
    ArrayList<HashMap<String, String>> rows = roster101();
    new DropEmployees().onCreate(app, "1001", "0", rows, "0", "28.6", "77.3", "01/01/2024 10:00:00 AM");
    // While the server is up, status "0" reaches the employee's DA field directly.
    waitFor(() -> "0".equals(TestServer.state().employee("1001").f.get("DA")));
    // With the server stopped, the drop is queued in xmlinsharedPreference, the same store that
    // OfflineUploadTask later uploads.
    TestServer.stop();
    new DropEmployees().onCreate(app, "1002", "3", rows, "0", "28.6", "77.3", "01/01/2024 10:00:00 AM");
    waitFor(() -> prefs.getString("xmlinsharedPreference", "").contains("EmpDropStatus_devTag"));
    assertTrue(prefs.getString("xmlinsharedPreference", "").contains("1002"));
    // In the queued XML the value and parameter name appear as ENV and PN attributes, here status
    // 3 under status_.
    assertTrue(prefs.getString("xmlinsharedPreference", "").contains("ENV=\"3\" PN=\"status_\""));
  }

  @Test
  public void j50AddEscalationRecorded() throws Exception {
    // The cab id and device id are passed as numbers and the escalation type as a short. The
    // server records all of them as strings.
    new AddEscalationService().onCreate(app, 31, 356938035643809L, (short) 2);
    waitFor(() -> !TestServer.state().escalations.isEmpty());
    assertEquals("31", TestServer.state().escalations.get(0).get("cabID_"));
    assertEquals(IMEI, TestServer.state().escalations.get(0).get("deviceID_"));
    assertEquals("2", TestServer.state().escalations.get(0).get("escalationType_"));
  }

  @Test
  public void j51LocalStoreKeepsDriversAlertsAndDeletedDrivers() {
    DataManager store = ((ServiceProviderApp) app).getDataManager();
    // Attendants are found again by mobile number and by password through the duplicacy counts.
    store.insertaTTENDENT(new CheckAttendent("Sunil", "9811122233", "pw1", "ic_launcher", "31", "DL01AB1234"));
    assertEquals(1, store.checkNumberDuplicacy("9811122233"));
    assertEquals(1, store.checkPassDuplicacy("pw1"));
    assertEquals("pw1", store.getIdforUpdate("9811122233", "PASSWORD"));
    HashMap<String, Object> row = store.getmylist().get(0);
    assertEquals("Sunil", row.get("name"));
    assertEquals("31", row.get("serverId"));
    store.insertaTTENDENT(new CheckAttendent("Ravi", "9811144455", "pw2", "ic_launcher", "32", "DL01AB9999"));
    // last() joins the first row's columns with "|". The newly inserted attendant must appear in
    // that first row.
    assertTrue(last(store.findlastAttendet()).contains("9811144455"));
    store.deleteattendent("9811122233");
    assertEquals(0, store.checkNumberDuplicacy("9811122233"));
    assertEquals(1, store.getmylist().size());

    store.insertContact(new CheckMessage("A1", "open", 1, 0, 0));
    store.insertContact(new CheckMessage("A2", "open", 1, 0, 0));
    assertEquals(1, store.findmyContacts("A1").getCount());
    assertTrue(last(store.findlastAlertDetails()).contains("A2"));
    new CheckMessage("A1", "closed");
    store.updateStatus("A1", "forexit");
    assertTrue(last(store.findmyContacts("A1")).contains("closed"));
    store.deleteContacts("A1");
    assertEquals(0, store.findmyContacts("A1").getCount());

    // Deleted attendants go into a store of their own, with its own lookup, list and delete
    // methods.
    store.insertdeletedaTTENDENT(new CheckAttendent("Old", "9800000001", "pw9", "ic_launcher", "40", ""));
    assertEquals(1, store.findmydeletedAttendent("9800000001").getCount());
    assertEquals("Old", store.getmydeletedlist().get(0).get("name"));
    assertTrue(last(store.findlastdeletedAttendet()).contains("9800000001"));
    store.deletedeletedattendent("9800000001");
    assertTrue(store.getmydeletedlist().isEmpty());
  }

  @Test
  public void j51AlertLookupsCloseTheirCursorsAndTheHelperCloses() {
    List<Cursor> opened = new ArrayList<>();
    // The CursorFactory records every cursor the database creates, so the test can check each was
    // closed.
    SQLiteDatabase db = SQLiteDatabase.create((d, driver, table, query) -> {
      Cursor c = new SQLiteCursor(driver, table, query);
      opened.add(c);
      return c;
    });
    CheckMessageTable.onCreate(db);
    CheckMessageDao alerts = new CheckMessageDao(db);
    alerts.insert(new CheckMessage("A7", "open", 1, 0, 0));
    alerts.getIdforUpdate("A7", "forexit");
    alerts.delete("A7");
    // Only the update lookup and the delete open cursors, and both must be closed on return.
    assertEquals(2, opened.size());
    for (Cursor c : opened) assertTrue(c.isClosed());

    OpenHelper helper = new OpenHelper(app);
    SQLiteDatabase own = helper.getWritableDatabase();
    helper.close();
    // Closing the helper must also close the database it handed out.
    assertFalse(own.isOpen());
  }

  private static String last(Cursor c) {
    StringBuilder b = new StringBuilder();
    // Returns an empty string when the cursor has no rows. The cursor is left open here.
    if (c.moveToFirst()) for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append('|');
    return b.toString();
  }

  @Test
  public void j52LanguageSharedListAndConnectionHelpers() throws Exception {
    GetSelectedLanguage lang = new GetSelectedLanguage();
    // With no pref stored for that mobile number, the language defaults to English.
    assertEquals("English", lang.getSelectedLang("9876543210", app));
    prefs.edit().putString("9876543210", "Hindi").commit();
    assertEquals("Hindi", lang.getSelectedLang("9876543210", app));

    ArrayList<HashMap<String, String>> list = roster101();
    GetArrayListParceble.setSongsList(list);
    // The list is held statically, and the same list is returned.
    assertEquals(list, GetArrayListParceble.getSongsList());

    HttpURLConnection missing = (HttpURLConnection) new URL("http://upload.bustracker.example/p/none.JPG").openConnection();
    // checkHttpConnection returns true for the missing image and false for a reachable response.
    assertTrue(CheckNCloseHttpConnection.checkHttpConnection(missing));
    HttpURLConnection ok = (HttpURLConnection) new URL("http://maps.google.com/maps/api/directions/xml?origin=1,1&destination=1,2")
        .openConnection();
    assertFalse(CheckNCloseHttpConnection.checkHttpConnection(ok));
    InputStreamReader isr = new InputStreamReader(ok.getInputStream());
    BufferedReader in = new BufferedReader(isr);
    // This closes the reader, the stream reader and the connection. The readLine after it must
    // throw IOException.
    CheckNCloseHttpConnection.closeHttpConnection(in, isr, ok);
    try {
      in.readLine();
      fail("still open");
    } catch (IOException closed) {
    }
  }
}
