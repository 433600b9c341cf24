/*
 * Boots the launcher activity under Robolectric against the in-process TestServer and prints each
 * screen's visible text, following up to five activity starts. Each pass builds the activity,
 * idles the main looper, prints its view tree and takes the next explicit started intent.
 */
package smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under its host, Robolectric: launches the package's launcher and prints each screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    try {
      // An IOException here, such as a failed bind on port 80, lets the test run against whatever
      // already listens on that port.
      TestServer.start();
    } catch (java.io.IOException alreadyRunning) {
      System.out.println("Using the server already on port 80");
    }
    // The device's sticky broadcasts, which the launcher reads.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    for (int screen = 0; intent != null && screen < 5; screen++) {
      Activity activity = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
      // Runs ten seconds of delayed posts, such as timers that start the next screen, before the
      // screen is printed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      System.out.println("== " + activity.getClass().getSimpleName());
      print(activity.getWindow().getDecorView());
      // Intents without a component are skipped, because Class.forName needs a class name to load.
      intent = shadowOf(app).getNextStartedActivity();
      while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
    }
  }

  private static void print(View view) {
    // A hidden view returns here, so its whole subtree is left out.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
