package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.HashMap;
import org.junit.Test;
import smart.busprovider.MyAlarm;
import smart.busprovider.NoShowWakeUp;
import smart.busprovider.ServiceProviderApp;
import smart.dblayer.DataManager;
import smart.models.CheckAttendent;

public class BackgroundJobsTest extends AppTestBase {

  @Test
  public void j42PowerConnectionReceiverRecordsPlug() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName()));
    waitFor(() -> app.getSharedPreferences("IsPhonePluggedIn", 0).getBoolean("checkPluggedIn", false));
    app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(app.getPackageName()));
    waitFor(() -> !app.getSharedPreferences("IsPhonePluggedIn", 0).getBoolean("checkPluggedIn", true));
  }

  @Test
  public void j44AlarmsCountNoShowsAndRecordTheirTime() throws Exception {
    NoShowWakeUp wakeUp = new NoShowWakeUp();
    wakeUp.onReceive(app, new Intent());
    wakeUp.onReceive(app, new Intent());
    assertEquals(2, prefs.getInt("noshowcount", 0));
    prefs.edit().putString("lastspeed", "12.0").commit();
    wakeUp.onReceive(app, new Intent());
    assertEquals(0, prefs.getInt("noshowcount", -1));

    new MyAlarm(app, null, 10);
    org.robolectric.Shadows.shadowOf((android.app.AlarmManager) app.getSystemService("alarm"))
        .getNextScheduledAlarm().operation.send();
    waitFor(() -> app.getSharedPreferences("Alarm", 0).contains("AlarmTime"));
  }

  @Test
  public void j51LocalStoreKeepsDrivers() {
    DataManager store = ((ServiceProviderApp) app).getDataManager();
    store.insertaTTENDENT(new CheckAttendent("Sunil", "9811122233", "pw1", "ic_launcher", "31", "DL01AB1234"));
    assertEquals(1, store.checkNumberDuplicacy("9811122233"));
    assertEquals(1, store.checkPassDuplicacy("pw1"));
    assertEquals("pw1", store.getIdforUpdate("9811122233", "PASSWORD"));
    HashMap<String, Object> row = store.getmylist().get(0);
    assertEquals("Sunil", row.get("name"));
    assertEquals("31", row.get("serverId"));

    store.deleteattendent("9811122233");
    assertEquals(0, store.checkNumberDuplicacy("9811122233"));
    assertTrue(store.getmylist().isEmpty());
  }
}
