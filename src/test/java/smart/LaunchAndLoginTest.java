package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import smart.busprovider.GetDetailsAtFirstLaunch;
import smart.busprovider.MainActivity;
import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.busprovider.UpdateActivity;
import smart.webservices.SimpleService;

public class LaunchAndLoginTest extends AppTestBase {

  @Test
  public void j01LaunchSeedsAdminAndRoutesToRegistration() {
    start(MainActivity.class, new Intent());
    assertTrue(((ServiceProviderApp) app).getDataManager().getmylist().toString().contains("Admin"));
    assertEquals(SimpleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals(GetDetailsAtFirstLaunch.class.getName(), nextActivity().getComponent().getClassName());
  }

  @Test
  public void j38UpdateActivityShowsVersionAndOpensStore() {
    UpdateActivity screen = start(UpdateActivity.class, new Intent());
    assertEquals("1.0", ((TextView) screen.findViewById(R.id.versionName)).getText().toString());
    screen.findViewById(R.id.registerbutton).performClick();
    Intent store = nextActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getData().toString().contains("smart.busprovider"));
  }
}
