/*
 * Drives the provider app's launch, registration, login, password and profile screens under
 * Robolectric against the in-process TestServer, and checks what each screen leaves in
 * preferences, the local DataManager and the server state. Each test starts screens through the
 * base class's start, fills and taps views through the type, click and text helpers, and reads the
 * outcome from dialogMessage, nextActivity or the stored data. Network-backed steps are awaited
 * with waitFor, while offline refusals and input checks are asserted at once. The j-numbered tests
 * build on data the server already holds for 9876543210 and its driver DriverA with id 7.
 */
package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import backend.State;
import eu.janmuller.android.simplecropimage.CropImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import smart.busprovider.Addattendent;
import smart.busprovider.ChangePassword;
import smart.busprovider.FindIMEI;
import smart.busprovider.GetAllRouteInformation;
import smart.busprovider.GetDetailsAtFirstLaunch;
import smart.busprovider.HomeScreenActivity;
import smart.busprovider.LoginList;
import smart.busprovider.LoginScreen;
import smart.busprovider.MainActivity;
import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.busprovider.UpdateActivity;
import smart.busprovider.VerifyMobileNumber;
import smart.dblayer.DataManager;
import smart.models.CheckAttendent;
import smart.webservices.SimpleService;

public class LaunchAndLoginTest extends AppTestBase {

  @Test
  public void j01LaunchSeedsAdminAndRoutesToRegistration() {
    ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    MainActivity screen = launch.get();
    assertTrue(((ServiceProviderApp) app).getDataManager().getmylist().toString().contains("Admin"));
    assertEquals(SimpleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // The daily alarm is only scheduled when a network is present; the offline launch test expects
    // null here.
    assertEquals("com.smart.action", dailyAlarm());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    // 12.5 m/s times 3.6 gives the 45 km/h the speed label must show.
    fix.setSpeed(12.5f);
    LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(gps).simulateLocation(fix);
    // Idling the main looper delivers the simulated fix to the registered listener before the
    // label is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("45 km/h", text(screen, R.id.showspeed));
    // Advancing the clock nine seconds lets the delayed routing run, which both starts the
    // registration screen and finishes the splash.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
    assertEquals(GetDetailsAtFirstLaunch.class.getName(), nextActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
    launch.destroy();
    // Destroying the launch screen must unregister its GPS listener, otherwise updates would keep
    // arriving after the activity is gone.
    assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void j02FirstLaunchRegistersTheDevice() throws Exception {
    Activity screen = start(GetDetailsAtFirstLaunch.class, new Intent());
    // Nine digits is one short of a mobile number, so this tap is refused before any request is
    // made.
    type(screen, R.id.numberedittext, "981234567");
    click(screen, R.id.registerbutton);
    assertEquals("Please enter valid mobile number.", dialogMessage());
    type(screen, R.id.numberedittext, "9812345678");
    // With the server down the valid number fails with the generic error; restarting it and
    // tapping again must then succeed.
    TestServer.stop();
    click(screen, R.id.registerbutton);
    waitFor(() -> "Something went wrong please try again.".equals(dialogMessage()));
    TestServer.start();
    click(screen, R.id.registerbutton);
    waitFor(() -> "Cab Registered Successfully.".equals(dialogMessage()));
    // The server keys registered devices by the IMEI that FindIMEI reports, so the number is read
    // back under that key.
    assertEquals("9812345678", TestServer.state().devices.get(FindIMEI.getimei(app)).mobile);
    assertEquals("9812345678", prefs.getString("cabno", ""));
    assertTrue(prefs.getBoolean("firstdetailssent", false));
    assertEquals(LoginList.class.getName(), nextActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void j03LoginListShowsDriversAndOpensLoginOrVerification() throws Exception {
    File photo = jpeg(new File(app.getFilesDir(), "ravi.jpg"), 40, 40);
    // The stored photo path points at a real 40 by 40 JPEG so the row can decode it into its image
    // view.
    store().insertaTTENDENT(new CheckAttendent("Ravi", "9811122233", "pw1", photo.getPath(), "31", ""));
    Activity screen = start(LoginList.class, new Intent());
    ListView list = screen.findViewById(R.id.attendentlist);
    // A ListView creates no rows under Robolectric until populateItems forces the adapter to build
    // them.
    shadowOf(list).populateItems();
    View row = list.getChildAt(0);
    assertEquals("Ravi", ((TextView) row.findViewById(R.id.firstname)).getText().toString());
    assertTrue(((ImageView) row.findViewById(R.id.refreshlocation)).getDrawable() != null);
    shadowOf(list).performItemClick(0);
    Intent login = nextActivity();
    assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
    assertEquals("9811122233", login.getStringExtra("mobilenumber"));
    click(screen, R.id.addattendentbutton);
    assertEquals(VerifyMobileNumber.class.getName(), nextActivity().getComponent().getClassName());
  }

  @Test
  public void j04LoginStoresDriverWithPhotoAndOpensHome() throws Exception {
    // The server serves the driver's photo under the mobile number plus .JPG, and login downloads
    // it into a local file.
    TestServer.state().files.put("9876543210.JPG", jpeg(File.createTempFile("driver", ".jpg"), 30, 30));
    Activity screen = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9876543210"));
    assertEquals("9876543210", text(screen, R.id.mobilenotext));
    click(screen, R.id.verifybutton);
    assertEquals("Please enter your password.", dialogMessage());
    type(screen, R.id.passwordedittext, "pass123");
    click(screen, R.id.verifybutton);
    // Login writes the driver asynchronously, so the test waits until the number is stored exactly
    // once.
    waitFor(() -> store().checkNumberDuplicacy("9876543210") == 1);
    // The id 7 and the name DriverA are what the test server holds for 9876543210.
    assertEquals("7", prefs.getString("Drivercurrentlylogin", ""));
    assertEquals("9876543210", prefs.getString("LastDriver", ""));
    assertEquals("DriverA", prefs.getString("dname", ""));
    assertEquals("English", prefs.getString("langnow", ""));
    assertEquals("7", store().getIdforUpdate("9876543210", "serverId"));
    // The PIC_ADDRESS column holds the path of the downloaded photo, which must be non-empty on
    // disk.
    assertTrue(new File(store().getIdforUpdate("9876543210", "PIC_ADDRESS")).length() > 0);
    assertEquals(FindIMEI.getimei(app), TestServer.state().logins.get(0).device);
    assertEquals(HomeScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
  }

  @Test
  public void j05ForgotPasswordSendsIt() throws Exception {
    Activity screen = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9876543210"));
    // Offline the check is made before any request, so the internet message is already showing
    // without waiting.
    offline();
    click(screen, R.id.fgtpassword);
    assertEquals(app.getString(R.string.checkinternet), dialogMessage());
    online();
    click(screen, R.id.fgtpassword);
    waitFor(() -> "Password has been sent to your mobile no.".equals(dialogMessage()));
    // Each outbox entry is a string array whose second slot holds the sent text, here the stored
    // password.
    assertEquals("pass123", TestServer.state().outbox.get(0)[1]);
  }

  @Test
  public void j06VerifyMobileNumberByCode() throws Exception {
    Activity screen = start(VerifyMobileNumber.class, new Intent());
    type(screen, R.id.verifymobile, "912345678");
    click(screen, R.id.sendverificationcode);
    assertEquals("Please enter a valid mobile number to get the verification code.", dialogMessage());
    type(screen, R.id.verifymobile, "9123456789");
    click(screen, R.id.sendverificationcode);
    // A successful send swaps the send button for the code field and locks the number field, as
    // the next two asserts check.
    waitFor(() -> screen.findViewById(R.id.vericode).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, screen.findViewById(R.id.sendverificationcode).getVisibility());
    assertFalse(screen.findViewById(R.id.verifymobile).isEnabled());
    State.Driver driver = TestServer.state().drivers.get("9123456789");
    // The server's uid for the number is kept in preferences under CabID followed by the number.
    assertEquals(driver.uid, prefs.getString("CabID9123456789", ""));
    // Cancel restores the number entry state so a code can be requested again.
    click(screen, R.id.cancel);
    assertTrue(screen.findViewById(R.id.verifymobile).isEnabled());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.sendverificationcode).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.vericode).getVisibility());
    click(screen, R.id.sendverificationcode);
    waitFor(() -> screen.findViewById(R.id.vericode).getVisibility() == View.VISIBLE);
    // Picks whichever of 1111 and 2222 differs from the real code, so the attempt is always wrong.
    type(screen, R.id.vericode, driver.code.equals("1111") ? "2222" : "1111");
    click(screen, R.id.verifybutton);
    waitFor(() -> "Please check your mobile verification number.".equals(dialogMessage()));
    type(screen, R.id.vericode, driver.code);
    click(screen, R.id.verifybutton);
    waitFor(screen::isFinishing);
    Intent next = nextActivity();
    assertEquals(Addattendent.class.getName(), next.getComponent().getClassName());
    assertEquals("9123456789", next.getStringExtra("mobileno"));
    // A correct code moves the server-side driver to state 1, half-registered, and hands the
    // number to Addattendent.
    assertEquals(1, driver.state);
  }

  @Test
  public void j07ProfileTakesPhotoUploadsAndRegisters() throws Exception {
    // Seeds a state-1 driver with uid 150, as left by a completed number verification.
    State.Driver driver = verifiedDriver("9123456789");
    prefs.edit().putString("CabID9123456789", driver.uid).commit();
    // Marking external storage mounted lets the profile screen create a camera output file.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registers MediaScanner under the media authority so calls made for the camera output resolve
    // here.
    Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    Addattendent screen = start(Addattendent.class, new Intent().putExtra("mobileno", "9123456789").putExtra("change", 0));
    click(screen, R.id.newimage);
    Intent camera = nextActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // Writes an 80 by 60 JPEG to the path the camera intent asked for, standing in for the
    // captured picture.
    jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 80, 60);
    shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
    Intent cropIntent = nextActivity();
    // The crop activity is run for real from the intent the profile screen started, so its result
    // can be forwarded.
    CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
    ViewGroup cropScreen = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
    ((ViewGroup) cropScreen.getChildAt(1)).getChildAt(0).performClick();
    // The crop's own result code and data are handed back to the profile screen as if the crop had
    // returned.
    shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    BitmapDrawable preview = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.userimageview)).getDrawable();
    // The 80 by 60 capture comes back as a 60 by 60 preview.
    assertEquals(60, preview.getBitmap().getWidth());
    assertEquals(60, preview.getBitmap().getHeight());

    click(screen, R.id.registerbutton);
    // Registration is refused until the picture has been uploaded, even though a preview exists.
    assertEquals("Please upload image before registering.", dialogMessage());
    click(screen, R.id.upload);
    waitFor(() -> app.getString(R.string.imageouploded).equals(dialogMessage()));
    // The upload stores the picture on the server as the mobile number plus .JPG and records that
    // name on the driver.
    assertEquals("9123456789.JPG", driver.photo);
    assertTrue(TestServer.state().files.get("9123456789.JPG").length() > 0);

    type(screen, R.id.nameedittext, "Ravi Kumar");
    type(screen, R.id.password, "secret1");
    type(screen, R.id.confirmpassword, "secret1");
    click(screen, R.id.registerbutton);
    waitFor(screen::isFinishing);
    // Completing the profile moves the driver from state 1 to 2 and stores the name and uid
    // locally.
    assertEquals(2, driver.state);
    assertEquals("secret1", driver.password);
    assertEquals("Ravi Kumar", store().getIdforUpdate("9123456789", "Driver_Name"));
    assertEquals(driver.uid, store().getIdforUpdate("9123456789", "serverId"));
    assertEquals("Ravi Kumar", prefs.getString("dname", ""));
    assertEquals("English", prefs.getString("langnow", ""));
  }

  @Test
  public void j08ChangePasswordThenLoginWithIt() throws Exception {
    // Puts the app in the logged-in state so the home screen can open and pass its extras to
    // ChangePassword.
    loggedIn();
    // The local record must exist because the old password is checked against it before any
    // request.
    store().insertaTTENDENT(new CheckAttendent("DriverA", "9876543210", "pass123", "ic_launcher", "7", ""));
    ChangePassword screen = start(ChangePassword.class, homeMenu(1));
    type(screen, R.id.et_old_pswrd, "pass123");
    type(screen, R.id.password, "newpass9");
    type(screen, R.id.confirmpassword, "newpass8");
    click(screen, R.id.registerbutton);
    // Mismatching new and confirm passwords are refused locally, before anything is sent.
    assertEquals("Password and confirm password should be same.", dialogMessage());
    type(screen, R.id.confirmpassword, "newpass9");
    click(screen, R.id.registerbutton);
    waitFor(screen::isFinishing);
    assertEquals("newpass9", TestServer.state().drivers.get("9876543210").password);
    // Both the server and the local record must carry the new password, and the login below proves
    // it is accepted.
    assertEquals("newpass9", store().getIdforUpdate("9876543210", "PASSWORD"));

    Activity login = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9876543210"));
    type(login, R.id.passwordedittext, "newpass9");
    click(login, R.id.verifybutton);
    waitFor(login::isFinishing);
    assertEquals(HomeScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
  }

  @Test
  public void launchRoutesByStoredLoginAndSetsAlarmOnlyOnline() {
    // Offline the first launch still routes to registration but schedules no daily alarm.
    offline();
    assertEquals(GetDetailsAtFirstLaunch.class.getName(), launchByTap());
    assertNull(dailyAlarm());
    prefs.edit().putBoolean("firstdetailssent", true).commit();
    // A sticky USB-connected broadcast makes the splash label show a disabled message, yet tapping
    // still routes normally.
    app.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
    MainActivity usb = start(MainActivity.class, new Intent());
    assertEquals("App dissabled  code 0001.", text(usb, R.id.welcomebutton));
    click(usb, R.id.welcomebutton);
    // Registration is done and no driver is logged in, so the tap leads to the driver list.
    assertEquals(LoginList.class.getName(), nextActivity().getComponent().getClassName());
    prefs.edit().putString("Drivercurrentlylogin", "7").commit();
    assertEquals(HomeScreenActivity.class.getName(), launchByTap());
    // With a driver logged in, a cab number of zeros still goes home, while DL01AB1234 sends the
    // tap to route information.
    prefs.edit().putString("cabnod", "00000000000").commit();
    assertEquals(HomeScreenActivity.class.getName(), launchByTap());
    prefs.edit().putString("cabnod", "DL01AB1234").commit();
    assertEquals(GetAllRouteInformation.class.getName(), launchByTap());
  }

  @Test
  public void numberAndCodeChecksSendNothing() {
    Activity first = start(GetDetailsAtFirstLaunch.class, new Intent());
    // Ten digits but refused, so the number check tests more than length.
    type(first, R.id.numberedittext, "5812345678");
    click(first, R.id.registerbutton);
    assertEquals("Please enter valid mobile number.", dialogMessage());
    Activity verify = start(VerifyMobileNumber.class, new Intent());
    type(verify, R.id.verifymobile, "5812345678");
    click(verify, R.id.sendverificationcode);
    assertEquals("Please enter a valid mobile number to get the verification code.", dialogMessage());
    // A three-digit code fails the local code check.
    type(verify, R.id.vericode, "123");
    click(verify, R.id.verifybutton);
    assertEquals("Please enter a valid verification code.", dialogMessage());
    // After going offline, valid inputs are stopped by the connection check instead of being sent.
    offline();
    type(first, R.id.numberedittext, "9812345678");
    click(first, R.id.registerbutton);
    assertEquals("Please check your internet connection.", dialogMessage());
    type(verify, R.id.verifymobile, "9123456789");
    click(verify, R.id.sendverificationcode);
    assertEquals("Please check your internet connection.", dialogMessage());
    // The server still holds one driver and one device, so none of these refused attempts reached
    // it.
    assertEquals(1, TestServer.state().drivers.size());
    assertEquals(1, TestServer.state().devices.size());
  }

  @Test
  public void loginRefusalsShowTheReason() throws Exception {
    Activity screen = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9876543210"));
    type(screen, R.id.passwordedittext, "pass12");
    click(screen, R.id.verifybutton);
    waitFor(() -> "Invalid password".equals(dialogMessage()));
    Activity stranger = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9000000001"));
    type(stranger, R.id.passwordedittext, "pass123");
    click(stranger, R.id.verifybutton);
    waitFor(() -> "Not valid driver please register a new account.".equals(dialogMessage()));
    TestServer.stop();
    click(screen, R.id.verifybutton);
    // The server-down message is the string resource followed by a single space.
    waitFor(() -> (app.getString(R.string.somethinwentwrong) + " ").equals(dialogMessage()));
    offline();
    click(screen, R.id.verifybutton);
    // Offline refusal happens synchronously, and none of the refused attempts stored a login or
    // started a screen.
    assertEquals(app.getString(R.string.checkinternet), dialogMessage());
    assertFalse(prefs.contains("Drivercurrentlylogin"));
    assertNull(nextActivity());
  }

  @Test
  public void forgotPasswordForStrangerOrWithoutServer() throws Exception {
    Activity screen = start(LoginScreen.class, new Intent().putExtra("mobilenumber", "9000000001"));
    click(screen, R.id.fgtpassword);
    // An unknown number gets the registration prompt from the server; with the server stopped the
    // generic error appears.
    waitFor(() -> "You are not registered with us please register new Driver.".equals(dialogMessage()));
    TestServer.stop();
    click(screen, R.id.fgtpassword);
    waitFor(() -> "Something went wrong. Please try again later.".equals(dialogMessage()));
  }

  @Test
  public void sendCodeRoutesRegisteredAndHalfRegisteredNumbers() throws Exception {
    // Makes 9123456789 half-registered so it is routed to the profile screen, while 9876543210 is
    // fully registered.
    verifiedDriver("9123456789");
    // Each case holds a number, the screen it must open and the extra name that carries the
    // number.
    String[][] cases = {{"9876543210", "LoginScreen", "mobilenumber"}, {"9123456789", "Addattendent", "mobileno"}};
    for (String[] c : cases) {
      Activity screen = start(VerifyMobileNumber.class, new Intent());
      type(screen, R.id.verifymobile, c[0]);
      click(screen, R.id.sendverificationcode);
      waitFor(screen::isFinishing);
      Intent next = nextActivity();
      assertEquals("smart.busprovider." + c[1], next.getComponent().getClassName());
      assertEquals(c[0], next.getStringExtra(c[2]));
      // Both routes save the server uid under CabID plus the number before leaving.
      assertEquals(TestServer.state().drivers.get(c[0]).uid, prefs.getString("CabID" + c[0], ""));
    }
    Activity screen = start(VerifyMobileNumber.class, new Intent());
    // An eleven-digit number passes to the send step but ends in the error dialog rather than a
    // new screen.
    type(screen, R.id.verifymobile, "98765432100");
    click(screen, R.id.sendverificationcode);
    waitFor(() -> "Something wrong happened please try again later.".equals(dialogMessage()));
  }

  @Test
  public void profileEditFromHomeMenuChecksAndUpdates() throws Exception {
    loggedIn();
    prefs.edit().putString("langnow", "Hindi").commit();
    File photo = jpeg(new File(app.getFilesDir(), "drivera.jpg"), 40, 40);
    store().insertaTTENDENT(new CheckAttendent("DriverA", "9876543210", "pass123", photo.getPath(), "7", ""));
    // homeMenu(0) opens the profile screen in edit mode, prefilled from the local record inserted
    // above.
    Addattendent screen = start(Addattendent.class, homeMenu(0));
    assertEquals("DriverA", text(screen, R.id.nameedittext));
    // The confirm field is prefilled with the stored password, so editing the name alone keeps it.
    assertEquals("pass123", text(screen, R.id.confirmpassword));
    offline();
    click(screen, R.id.registerbutton);
    assertEquals(app.getString(R.string.checkinternet), dialogMessage());
    online();
    type(screen, R.id.nameedittext, "Driver2");
    click(screen, R.id.registerbutton);
    // A name containing a digit is refused.
    assertEquals("Please enter a valid name.", dialogMessage());
    type(screen, R.id.nameedittext, "Driver Bee");
    click(screen, R.id.registerbutton);
    waitFor(screen::isFinishing);
    State.Driver driver = TestServer.state().drivers.get("9876543210");
    assertEquals("Driver Bee", driver.name);
    assertEquals("pass123", driver.password);
    // The edit sends the stored password unchanged and the language held in langnow, here Hindi.
    assertEquals("Hindi", driver.language);
    assertEquals("Driver Bee", store().getIdforUpdate("9876543210", "Driver_Name"));
    // No new picture was taken, so the local photo path stays the same.
    assertEquals(photo.getPath(), store().getIdforUpdate("9876543210", "PIC_ADDRESS"));
    assertEquals("Driver Bee", prefs.getString("dname", ""));
  }

  @Test
  public void changePasswordRefusals() throws Exception {
    store().insertaTTENDENT(new CheckAttendent("DriverA", "9876543210", "pass123", "ic_launcher", "7", ""));
    ChangePassword screen = start(ChangePassword.class, new Intent().putExtra("mobilenumber", "9876543210")
        .putExtra("name", "DriverA").putExtra("uid", "7").putExtra("languagetouse", "English"));
    type(screen, R.id.et_old_pswrd, "pass12");
    type(screen, R.id.password, "newpass9");
    type(screen, R.id.confirmpassword, "newpass9");
    click(screen, R.id.registerbutton);
    // The old password is checked against the local record and refused without a request.
    assertEquals("Old password is not correct.", dialogMessage());
    type(screen, R.id.et_old_pswrd, "pass123");
    TestServer.stop();
    click(screen, R.id.registerbutton);
    waitFor(() -> "Something went wrong please try again later.".equals(dialogMessage()));
    // A failed server call must leave the local password untouched.
    assertEquals("pass123", store().getIdforUpdate("9876543210", "PASSWORD"));
  }

  @Test
  public void j38UpdateActivityShowsVersionAndOpensStore() {
    UpdateActivity screen = start(UpdateActivity.class, new Intent());
    assertEquals("1.0", ((TextView) screen.findViewById(R.id.versionName)).getText().toString());
    screen.findViewById(R.id.registerbutton).performClick();
    Intent store = nextActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // The store link is an ACTION_VIEW whose data contains the app's package name.
    assertTrue(store.getData().toString().contains("smart.busprovider"));
  }

  /**
   * Returns the action of the intent behind the next scheduled alarm's PendingIntent, or null when
   * nothing is scheduled.
   */
  private String dailyAlarm() {
    ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction();
  }

  /** The system's media scanner, which the camera intent asks about its file:// output. */
  public static class MediaScanner extends ContentProvider {
    /**
     * Answers any call with a file Uri for the given path under EXTRA_STREAM; the remaining
     * methods do nothing.
     */
    public Bundle call(String method, String path, Bundle extras) {
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
      return out;
    }
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * Starts a fresh splash, taps its welcome button and returns the class name of the screen it
   * opened.
   */
  private String launchByTap() {
    click(start(MainActivity.class, new Intent()), R.id.welcomebutton);
    return nextActivity().getComponent().getClassName();
  }

  private DataManager store() {
    return ((ServiceProviderApp) app).getDataManager();
  }

  private void online() {
    // Installs a connected, available network of type 1 as the active one, undoing offline().
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** The extras the home screen's menu gives Addattendent (0) or ChangePassword (1). */
  private Intent homeMenu(int pos) throws Exception {
    HomeScreenActivity home = start(HomeScreenActivity.class, new Intent());
    click(home, R.id.popup);
    ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(pos).performClick();
    Intent next;
    do next = nextActivity(); while (!next.getComponent().getClassName().endsWith(pos == 0 ? "Addattendent" : "ChangePassword"));
    return next;
  }

  /**
   * Puts a driver in state 1 with uid 150 into the server, as a verified but unregistered number.
   */
  private static State.Driver verifiedDriver(String mobile) {
    State.Driver d = new State.Driver();
    d.uid = "150";
    d.mobile = mobile;
    d.state = 1;
    TestServer.state().drivers.put(mobile, d);
    return d;
  }

  /**
   * Creates the parent directories and writes a black w by h RGB JPEG to f, returning f.
   */
  private static File jpeg(File f, int w, int h) throws Exception {
    f.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
    return f;
  }

  private static void type(Activity a, int id, String s) {
    ((TextView) a.findViewById(id)).setText(s);
  }

  private static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }
}
