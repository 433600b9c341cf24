/*
 * Robolectric tests for the Bluetooth tag side of the app, driven by feeding fake LE adverts and
 * GATT connection changes through the shadow adapter. They cover scan counting and battery parsing
 * in LEScanCallback, BLEService connecting saved tags and writing to them, the broadcasts
 * BLEScanService sends, the start of BLEService on boot, the connect and scan screens, and both
 * ManageDevices registries. The helpers share one BLEService controller in the ble field, which
 * connected() creates on first use and stopService() destroys after every test. Tags must be saved
 * in ManageDevices before connected() starts the service, because it connects the saved tags.
 */
package smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import smart.busprovider.BLEService;
import smart.busprovider.ConnectDeviceActivity;
import smart.busprovider.LEScanCallback;
import smart.busprovider.ManageDevices;
import smart.busprovider.R;
import smart.busprovider.ScanActivity;
import smart.busprovider.ScanTags;
import smart.webservices.BLEScanService;

public class BleTagsTest extends AppTestBase {
  static final String T1 = "AA:BB:CC:DD:EE:01", T2 = "AA:BB:CC:DD:EE:02";
  /**
   * Bytes that the find-me path must pass through unchanged, checked in j30 and j33 against the
   * last bytes written to the tag's GATT characteristic.
   */
  static final byte[] FIND_ME = {(byte) 0xAA, 0x05, (byte) 0xAF};
  final BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
  /**
   * Null until the first connected() call in a test, so a test that never connects leaves nothing
   * for stopService() to destroy.
   */
  ServiceController<BLEService> ble;

  @After
  public void stopService() {
    // Destroying the service after each test keeps its GATT connections and scan state from
    // reaching the next test.
    if (ble != null) ble.destroy();
  }

  /**
   * Delivers an advert at a fixed RSSI of -60 to the one LE scan callback the code under test has
   * registered on the shadow adapter, so the production callback is what does the counting.
   */
  void hear(String tag, byte[] advert) {
    shadowOf(radio).getSingleLeScanCallback().onLeScan(radio.getRemoteDevice(tag), -60, advert);
  }

  /** BLEService started with the saved tags; each tag answers with its 0xFFF0 service holding a writable characteristic. */
  BluetoothGatt connected(String tag) {
    // The first call starts BLEService, which connects every saved tag itself; later calls in the
    // same test ask the running service to connect the extra tag.
    if (ble == null) ble = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
    else ble.get().connect(tag);
    // Takes the first GATT the code opened for this tag, so each tag is expected to have exactly
    // one connection during a test.
    BluetoothGatt gatt = shadowOf(radio.getRemoteDevice(tag)).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
    // The 0xFFF0 service with a writable characteristic is registered before the connection is
    // simulated, so it is already there when the connection-success path runs.
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(radio.getRemoteDevice(tag)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    return gatt;
  }

  static void click(ListView list, int row, int button) {
    // Without populating, the ListView has no child rows and getChildAt returns null.
    shadowOf(list).populateItems();
    list.getChildAt(row).findViewById(button).performClick();
  }

  static void yes() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the work the positive button posts to the main looper, so the caller's asserts
    // see the result of the confirmation.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void j29ScanTagsRunsTheLeScanThatCountsTags() {
    ArrayList<String> found = new ArrayList<>();
    HashMap<String, String> hits = new HashMap<>(), battery = new HashMap<>();
    // Battery values and per-tag hit counts (kept as strings) end up in the maps passed to the
    // callback; ScanTags only starts and stops the adapter scan around it.
    ScanTags scan = new ScanTags(new LEScanCallback(found, app, null, hits, battery));
    scan.scan(true);
    hear(T1, null);
    hear(T1, null);
    hear(T2, null);
    // Two adverts from T1 give a count of "2", and T1 plus T2 give two entries in the found list.
    assertEquals("2", hits.get(T1));
    assertEquals(2, found.size());
    // Stopping twice in a row must not fail and must leave no LE scan callback registered.
    scan.scan(false);
    scan.scan(false);
    assertTrue(shadowOf(radio).getLeScanCallbacks().isEmpty());
  }

  @Test
  public void batteryIsTheFirstAdvertOfATagReadBetweenF0FFAnd4B() {
    HashMap<String, String> hits = new HashMap<>(), battery = new HashMap<>();
    LEScanCallback callback = new LEScanCallback(new ArrayList<String>(), app, null, hits, battery);
    // Trace: the bytes after F0 FF are 00 64, then 4B; 0x64 is 100, so T1's battery must be "100".
    byte[] full = {2, 1, 6, 5, 0x16, (byte) 0xF0, (byte) 0xFF, 0x00, 0x64, 0x4B, 0x10};
    callback.onLeScan(radio.getRemoteDevice(T1), -60, full);
    // A later advert from T1 with a different value does not replace the first reading, but it
    // still raises the hit count to 2.
    callback.onLeScan(radio.getRemoteDevice(T1), -60, new byte[] {(byte) 0xF0, (byte) 0xFF, 0x0A, 0x4B});
    callback.onLeScan(radio.getRemoteDevice(T2), -60, new byte[] {2, 1, 6});
    callback.onLeScan(radio.getRemoteDevice("AA:BB:CC:DD:EE:03"), -60, null);
    // An advert of F0 FF 00 4B gives "No Data", as do a null advert, an advert with no F0 FF, and
    // one where 4B comes before F0 FF.
    callback.onLeScan(radio.getRemoteDevice("AA:BB:CC:DD:EE:04"), -60, new byte[] {(byte) 0xF0, (byte) 0xFF, 0x00, 0x4B});
    callback.onLeScan(radio.getRemoteDevice("AA:BB:CC:DD:EE:05"), -60,
        new byte[] {0x4B, (byte) 0xF0, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 9});
    assertEquals("100", battery.get(T1));
    assertEquals("2", hits.get(T1));
    assertEquals("No Data", battery.get(T2));
    assertEquals("No Data", battery.get("AA:BB:CC:DD:EE:03"));
    assertEquals("No Data", battery.get("AA:BB:CC:DD:EE:04"));
    assertEquals("No Data", battery.get("AA:BB:CC:DD:EE:05"));
  }

  @Test
  public void j30BleServiceConnectsSavedTagsKeepsStatusAndDisconnects() {
    // The tag is saved before connected() so that the service connects it on startup.
    ManageDevices.addNewDevice(T1, app);
    BluetoothGatt gatt = connected(T1);
    // A successful connection marks the tag CONNECTED in the registry and also stores the status
    // under LastConnectedDeviceStatus in the "devices" preferences.
    assertEquals(ManageDevices.CONNECTED, ManageDevices.getValidDeviceList(app).get(T1));
    assertEquals(ManageDevices.CONNECTED, app.getSharedPreferences("devices", 0).getString("LastConnectedDeviceStatus", ""));
    ble.get().LostWriteData(FIND_ME, T1);
    assertArrayEquals(FIND_ME, shadowOf(gatt).getLatestWrittenBytes());
    // disconnect closes the tag's GATT; the later disconnect callback then records DISCONNECTED as
    // the last status.
    ble.get().disconnect(T1);
    assertTrue(shadowOf(gatt).isClosed());
    ManageDevices.removeDevice(T1, app);
    shadowOf(radio.getRemoteDevice(T1)).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
    assertFalse(ManageDevices.isValidDevice(T1, app));
    assertEquals(ManageDevices.DISCONNECTED, app.getSharedPreferences("devices", 0).getString("LastConnectedDeviceStatus", ""));
  }

  @Test
  public void j31BleScanServiceBroadcastsWhatItHears() {
    // BLEScanService.map is static, so counts left over from earlier tests would otherwise show up
    // in this test's broadcast.
    BLEScanService.map.clear();
    final ArrayList<Intent> got = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, new IntentFilter("smart.smartscan"));
    ServiceController<BLEScanService> scanner = Robolectric.buildService(BLEScanService.class).create();
    // The first advert carries battery byte 0x5A (90); the second, with a null advert, only raises
    // T1's count to 2 and leaves the battery value alone.
    hear(T1, new byte[] {(byte) 0xF0, (byte) 0xFF, 0x5A, 0x4B});
    hear(T1, null);
    // Advancing the clock by five seconds lets the service's delayed broadcast on
    // "smart.smartscan" fire; the receiver collects it.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    assertEquals("2", ((HashMap<?, ?>) got.get(0).getSerializableExtra("scanmap")).get(T1));
    assertEquals("90", ((HashMap<?, ?>) got.get(0).getSerializableExtra("batterystatus")).get(T1));
    // Destroying the scanner must unregister its LE scan callback.
    scanner.destroy();
    assertTrue(shadowOf(radio).getLeScanCallbacks().isEmpty());
  }

  @Test
  public void j32BootStartsBleServiceOnlyWithBleAndASavedTag() {
    // The same boot intent is sent three times under different conditions, and only the last may
    // start a service.
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    app.sendBroadcast(boot);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // With BLE present but no saved tag, nothing starts.
    assertNull(shadowOf(app).getNextStartedService());
    ManageDevices.addNewDevice(T1, app);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    app.sendBroadcast(boot);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // With a saved tag but no BLE feature, nothing starts either.
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    app.sendBroadcast(boot);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void j33ConnectDeviceScreenConnectsFindsAndDisconnectsTags() {
    shadowOf(radio).setEnabled(true);
    ManageDevices.addNewDevice(T1, app);
    BluetoothGatt gatt = connected(T1);
    ConnectDeviceActivity screen = start(ConnectDeviceActivity.class, new Intent());
    ListView rows = (ListView) screen.findViewById(R.id.deviceList);
    // Row 0 belongs to T1, which connected() has connected, so find-me must reach T1's GATT.
    click(rows, 0, R.id.btn_findMe);
    assertArrayEquals(FIND_ME, shadowOf(gatt).getLatestWrittenBytes());
    // The connect button opens a dialog listing the tags that the scan hears; T2 is heard after it
    // opens and becomes the dialog's first row.
    click(rows, 0, R.id.btn_connect);
    hear(T2, null);
    ListView found = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alertL);
    shadowOf(found).populateItems();
    found.performItemClick(found.getChildAt(0), 0, 0);
    // Tapping the found tag saves it as CONNECTING and opens exactly one GATT to it.
    assertEquals(ManageDevices.CONNECTING, ManageDevices.getValidDeviceList(app).get(T2));
    assertEquals(1, shadowOf(radio.getRemoteDevice(T2)).getBluetoothGatts().size());
    click(rows, 0, R.id.btn_disconnect);
    // After the disconnect is confirmed, T2 is removed from the registry and row 0 shows
    // "disconnected".
    yes();
    assertFalse(ManageDevices.isValidDevice(T2, app));
    assertEquals("disconnected", ((TextView) rows.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
  }

  @Test
  public void j34ScanActivityListsFoundTagsAndSavesTheOneTapped() {
    shadowOf(radio).setEnabled(false);
    start(ScanActivity.class, new Intent());
    // With Bluetooth off, the screen asks for it to be enabled instead of scanning.
    assertEquals(app.getString(R.string.enableBt), dialogMessage());
    shadowOf(radio).setEnabled(true);
    ScanActivity screen = start(ScanActivity.class, new Intent());
    hear(T2, null);
    hear(T2, null);
    ListView found = (ListView) screen.findViewById(R.id.deviceList);
    // The same tag heard twice is listed once.
    assertEquals(1, found.getAdapter().getCount());
    shadowOf(found).populateItems();
    found.performItemClick(found.getChildAt(0), 0, 0);
    assertTrue(ManageDevices.isValidDevice(T2, app));
    // Tapping a found tag saves it and starts BLEService to connect it.
    assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    ListView saved = (ListView) screen.findViewById(R.id.listConnected);
    click(saved, 0, R.id.btn_disconnect);
    yes();
    assertFalse(ManageDevices.isValidDevice(T2, app));
    assertEquals(0, saved.getAdapter().getCount());
  }

  @Test
  public void j35TagRegistryKeepsTagsAndStatus() {
    ManageDevices.addNewDevice("AA:BB:CC:DD:EE:01", app);
    ManageDevices.setStatusToConnected("AA:BB:CC:DD:EE:01", app);
    assertTrue(ManageDevices.isValidDevice("AA:BB:CC:DD:EE:01", app));
    assertEquals(ManageDevices.CONNECTED, ManageDevices.getValidDeviceList(app).get("AA:BB:CC:DD:EE:01"));
    ManageDevices.removeDevice("AA:BB:CC:DD:EE:01", app);
    assertFalse(ManageDevices.isValidDevice("AA:BB:CC:DD:EE:01", app));
    // The preferences file named "ManageDevices" is cleared so entries left there cannot affect
    // the checks on the webservices registry.
    app.getSharedPreferences("ManageDevices", 0).edit().clear().commit();
    smart.webservices.ManageDevices.addNewDevice(T2, app, "S7");
    smart.webservices.ManageDevices.setStatusToConnected(T2, app);
    // The webservices registry keeps a list per tag holding the status and then the name given
    // when the tag was added.
    assertEquals("[Connected, S7]", smart.webservices.ManageDevices.getValidDeviceList(app).get(T2).toString());
    smart.webservices.ManageDevices.removeDevice(T2, app);
    assertFalse(smart.webservices.ManageDevices.isValidDevice(T2, app));
  }
}
