/*
 * Gathers device status on each broadcast, sends it on, and sounds an alarm when the battery is
 * low. It reads the charging source from the intent, the percentage from batteryLevel and the GPS
 * provider state. These become "1"/"0" flags and strings, which go with the FindIMEI device id to
 * SendDeviceSensorDetails. The shared player is created on first use and started only below 30
 * percent.
 */
package smart.busprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;

import smart.webservices.SendDeviceSensorDetails;

public class BatteryLevelReceiver extends BroadcastReceiver {
    FindIMEI findImei;
    String gpsEnabled;
    // One player for all broadcasts: the system makes a new receiver for each one.
    static MediaPlayer player;
   String isBatteryConnected="0";
 @Override
 public void onReceive(Context context, Intent intent) {
    if (player == null) player = MediaPlayer.create(context, R.raw.woop_woop);
  intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
  // Only USB charging sets the connected flag; other plug types, or a missing extra (-1), leave it
  // at "0".
  int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
  boolean isUsbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;

  // Fetching battery percentage.
  int battarylevel=batteryLevel(context);
  findImei=new FindIMEI();

  // Getting GPS active/not active status.
  LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
 if(!(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ))){
   gpsEnabled="0";
 }
 else{
  gpsEnabled="1";

 }
//getting battery connected or not.
  if (isUsbCharge){
   isBatteryConnected="1";
  }

  SendDeviceSensorDetails sendDeviceSensor=new SendDeviceSensorDetails();
  sendDeviceSensor.onCreate(context, findImei.getimei(context), gpsEnabled, isBatteryConnected, Integer.toString(battarylevel));

  if (battarylevel < 30) {

   if (!player.isPlaying())
  player.start();
  }
 }

 /**
  * Calculates & returns battery level
  */
 public static int batteryLevel(Context context) {
  Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
  int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
  int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

  // The percentage comes from the sticky battery intent and integer division truncates it: level
  // 45 of scale 50 gives 90, and level 2 of scale 3 gives 66.
  return level * 100 / scale;
 }
}
