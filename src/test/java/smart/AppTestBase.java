/*
 * Gives every Robolectric job test the same starting device: a battery at 80 of 100, USB
 * unplugged, a fixed device id and a fresh LocalBroadcastManager. TestServer is plugged in as a
 * JUnit rule. A test drives the app and then calls waitFor, because the app finishes its work on
 * background threads and posts results to the main looper. Helpers cut the network, seed the login
 * preferences, start screens and read the next activity or the latest dialog.
 */
package smart;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up of the job tests: the server replacement, the device's sticky broadcasts, waiting for background calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /** The seeded device's id (stubs/backend/seed.xml). */
  static final String IMEI = "356938035643809";
  @Rule public TestServer server = new TestServer();
  protected Application app;
  protected SharedPreferences prefs;

  @Before
  public void device() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // These are sticky, so receivers registered later still get the current battery and USB state,
    // as on a real device.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    // A library singleton that outlives a test: screens of earlier tests would still receive its broadcasts.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  /** Runs the main looper until the condition holds: the app's AsyncTasks post their results there. */
  protected static void waitFor(Callable<Boolean> done) throws Exception {
    // The deadline is 20 s, and the condition is polled every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // idle runs every message already posted, so finished AsyncTasks deliver onPostExecute
      // before the condition is checked.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) return;
      // fail throws an AssertionError, which is the only way out of the loop other than the
      // condition holding.
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(20);
    }
  }

  protected void offline() {
    // A null active network is what the app treats as offline. A test restores the link by setting
    // the saved NetworkInfo back.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  /** The prefs a successful login of the seeded driver leaves. */
  protected void loggedIn() {
    // commit writes synchronously, so the prefs are in place before any screen or service under
    // test reads them.
    prefs.edit().putBoolean("firstdetailssent", true).putString("LastDriver", "9876543210")
        .putString("Drivercurrentlylogin", "7").putString("dname", "DriverA").putString("langnow", "English")
        .putString("DriverMobileNo", "9876543210").commit();
  }

  protected <T extends Activity> T start(Class<T> screen, Intent intent) {
    // setup runs create, start and resume, so the returned screen is already visible.
    return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
  }

  protected Intent nextActivity() {
    // getNextStartedActivity removes the intent it returns, so the next call yields the following
    // one or null.
    return shadowOf(app).getNextStartedActivity();
  }

  protected static String dialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null when no AlertDialog has been shown yet. String.valueOf turns the CharSequence
    // message into a comparable String.
    return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
  }
}
