/*
 * Exercises the employee locator and panic alert screens against the TestServer, reading results
 * from the markers and info windows of the maps inside them. locate builds the locator's launch
 * extras from roster 101, map fetches the map from the mapView2 fragment and infoText reads a
 * field from the first marker's info window. The panic tests start AlertMessageContactService
 * directly, then follow the alert through preferences, the server's alert list, sent SMS and
 * ShowPanicMap.
 */
package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.TextView;
import backend.State;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import smart.busprovider.LocateEmployee;
import smart.busprovider.R;
import smart.busprovider.ShowPanicMap;
import smart.webservices.AlertMessageContactService;

public class MapsAndAlertsTest extends AppTestBase {

  private Intent locate(String rdid) {
    // Year, month and day come from roster 101 so the request matches the roster date the server
    // holds.
    State.Roster r = TestServer.state().roster("101");
    return new Intent().putExtra("RDID", rdid).putExtra("OID", "12").putExtra("SID", "5").putExtra("RID", "101")
        .putExtra("Y", r.f.get("Y")).putExtra("M", r.f.get("M")).putExtra("D", r.f.get("D"))
        .putExtra("EN", "Asha").putExtra("Add", "C-12 Sector 55");
  }

  private static GoogleMap map(Activity screen) {
    return ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager()
        .findFragmentById(R.id.mapView2)).getMap();
  }

  private static String infoText(GoogleMap map, int id) {
    // Reads from the first marker only; callers check the marker count first so this is the one
    // they mean.
    Marker m = map.getMarkers().get(0);
    return ((TextView) map.getInfoWindowAdapter().getInfoContents(m).findViewById(id)).getText().toString();
  }

  @Test
  public void j36LocateEmployeeShowsOneOrAllWithAge() throws Exception {
    TestServer.state().employee("1001").t =
        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 60000 - 5000));
    LocateEmployee single = start(LocateEmployee.class, locate("1001"));
    GoogleMap one = map(single);
    waitFor(() -> one.getMarkers().size() == 1);
    assertEquals(28.621, one.getMarkers().get(0).getPosition().latitude, 1e-6);
    assertEquals("Asha", infoText(one, R.id.mname));
    assertEquals("5 min(s) ago.", infoText(one, R.id.mlocation));
    TestServer.state().employee("1001").t = null; // a location stored without its time is still shown
    single.findViewById(R.id.refreshlocation).performClick();
    // A refresh redraws the single marker; with no stored time its info shows the fallback text.
    waitFor(() -> one.getMarkers().size() == 1 && "Time not available.".equals(infoText(one, R.id.mlocation)));

    LocateEmployee all = start(LocateEmployee.class, locate("1001").putExtra("isall", "1"));
    GoogleMap map = map(all);
    waitFor(() -> map.getMarkers().size() == 2);
    assertEquals(app.getString(R.string.employeeslocation), ((TextView) all.findViewById(R.id.tittleloc)).getText());
    // Employee 1002 without a latitude is dropped, leaving only Asha's marker after a refresh.
    TestServer.state().employee("1002").lat = null;
    all.findViewById(R.id.refreshlocation).performClick();
    waitFor(() -> map.getMarkers().size() == 1);
    assertEquals("Asha", infoText(map, R.id.mname));

    offline();
    // Offline the locator refuses on start with the internet message.
    start(LocateEmployee.class, locate("1001"));
    assertEquals(app.getString(R.string.checkinternet), dialogMessage());
  }

  @Test
  public void locateAllStaysAllAfterRotation() throws Exception {
    ActivityController<LocateEmployee> screen =
        Robolectric.buildActivity(LocateEmployee.class, locate("1001").putExtra("isall", "1")).setup();
    Bundle saved = new Bundle();
    screen.saveInstanceState(saved);
    // The saved bundle holds the view hierarchy, and the recreated screen must still show all
    // employees.
    assertTrue(saved.containsKey("android:viewHierarchyState"));
    LocateEmployee all = screen.recreate().get();
    GoogleMap map = map(all);
    waitFor(() -> map.getMarkers().size() == 2);
    TestServer.state().employee("1001").lat = null;
    all.findViewById(R.id.refreshlocation).performClick();
    waitFor(() -> map.getMarkers().size() == 1);
    assertEquals("Ravi", infoText(map, R.id.mname));
  }

  @Test
  public void j37PanicAlertRecordedThenMapShowsUnitsAndCloses() throws Exception {
    new AlertMessageContactService().onCreate(IMEI, app, false, false);
    // The service stores the alert session id once the server accepts the alert, here 501.
    waitFor(() -> prefs.contains("alertsessionid"));
    assertEquals("501", prefs.getString("alertsessionid", ""));
    assertTrue(TestServer.state().alerts.get(0).open);
    assertEquals(ShowPanicMap.class.getName(), nextActivity().getComponent().getClassName());

    ShowPanicMap screen = start(ShowPanicMap.class, new Intent());
    GoogleMap map = map(screen);
    waitFor(() -> map.getMarkers().size() == 1);
    assertEquals("Police", map.getMarkers().get(0).getTitle());
    screen.findViewById(R.id.img_police).performClick();
    // Tapping the police icon moves the camera to the police unit at latitude 28.62.
    assertEquals(28.62, map.getCameraPosition().target.latitude, 1e-6);

    prefs.edit().putBoolean("panicActivated", true).commit();
    screen.findViewById(R.id.closealert).performClick();
    // Closing clears panicActivated and closes the alert on the server.
    waitFor(() -> !prefs.getBoolean("panicActivated", true));
    assertFalse(TestServer.state().alerts.get(0).open);
  }

  @Test
  public void panicGoesBySmsWithoutConnectionAndAnUnknownAlertFindsNothing() throws Exception {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The current network is kept so it can be restored after the offline step.
    NetworkInfo net = cm.getActiveNetworkInfo();
    offline();
    new AlertMessageContactService().onCreate(IMEI, app, false, false);
    waitFor(() -> prefs.contains("uformat"));
    assertEquals("nothing", prefs.getString("alertsessionid", ""));
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals(app.getString(R.string.mobile_no), sms.getDestinationAddress());
    // Offline, the alert goes by SMS to the configured number, carrying the IMEI, the unit type
    // and the stored uformat value.
    assertEquals("S24X7 S3A," + IMEI + ",Police,1," + prefs.getString("uformat", ""), sms.getText());
    assertTrue(TestServer.state().alerts.isEmpty());

    // The server takes in the SMS text and returns the alert id the map must then pick up once
    // online.
    String id = TestServer.server.sms(sms.getText());
    shadowOf(cm).setActiveNetworkInfo(net);
    GoogleMap map = map(start(ShowPanicMap.class, new Intent()));
    waitFor(() -> map.getMarkers().size() == 1);
    assertEquals(id, prefs.getString("alertsessionid", ""));

    // With no session id and a uformat of 42, the map finds no alert and says so in a toast.
    prefs.edit().putString("alertsessionid", "nothing").putString("uformat", "42").commit();
    start(ShowPanicMap.class, new Intent());
    waitFor(() -> "Not fatched any alert id".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void locateWithoutStoredLocationShowsTheAddress() throws Exception {
    LocateEmployee screen = start(LocateEmployee.class, locate("1004").putExtra("Add", "D-7 Sector 27"));
    // Employee 1004 has no stored location, so the screen shows the address in a dialog and draws
    // no marker.
    waitFor(() -> "Address is D-7 Sector 27".equals(dialogMessage()));
    assertTrue(map(screen).getMarkers().isEmpty());
  }
}
