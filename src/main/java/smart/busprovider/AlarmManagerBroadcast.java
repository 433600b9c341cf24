/*
 * Receives alarm broadcasts and makes sure the BLE service is running: on a device with Bluetooth
 * LE, when BLEService is not among the running services and at least one valid device is
 * registered, it starts the service. onReceive also caches the context, the notification manager
 * and both preference stores in fields that the two status helpers read, so those helpers depend
 * on onReceive having run first.
 */
package smart.busprovider;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

@SuppressLint("UseSparseArrays")
public class AlarmManagerBroadcast extends BroadcastReceiver {

	SharedPreferences sharedPreferences, sPrefDevices;

	SharedPreferences.Editor editDevices, editor;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any exception from the preference, package or service lookups is swallowed silently, so
		// a failing broadcast ends without effect.
		try {

			// getting the shared preference
			sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			editor = sharedPreferences.edit();

			sPrefDevices = context.getApplicationContext()
					.getSharedPreferences("devices", Context.MODE_PRIVATE);
			editDevices = sPrefDevices.edit();

			mContext = context;
			nMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				boolean bool = isBLEServiceRunning(context);
				if (bool == false) {
					if (ManageDevices.getValidDeviceList(mContext).size() > 0) {
						Intent service = new Intent(mContext, BLEService.class);
						mContext.startService(service);
					}
				}
			}
		

		} catch (Exception e) {

		}

	}

	private void alarmDisconnect()

	{
		// Status CONNECTED removes notification 9137; status CONNECTING records Disconnected
		// instead; any other status, including a missing one read as empty, changes nothing.
		if (sPrefDevices.getString("LastConnectedDeviceStatus", "")
				.equalsIgnoreCase(ManageDevices.CONNECTED))
			nMgr.cancel(9137);
		else if (sPrefDevices.getString("LastConnectedDeviceStatus", "")
				.equalsIgnoreCase(ManageDevices.CONNECTING)) {
			editDevices.putString("LastConnectedDeviceStatus", "Disconnected")
					.commit();
		}
	}

	private void startBleChangeStatus() {

		// Resets the stored status and clears notification 9137 before the service is started
		// again.
		editDevices.putString("LastConnectedDeviceStatus", "Disconnected")
				.commit();
		nMgr.cancel(9137);
		Intent service = new Intent(mContext, BLEService.class);
		mContext.startService(service);
	}

	NotificationManager nMgr;
	Context mContext;
	Intent intent1;

	/**
	 * Matches by class name across running services; since Android 8 this list only covers the
	 * app's own services, which includes BLEService.
	 */
	private boolean isBLEServiceRunning(Context mContext) {
		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (BLEService.class.getName().equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";
	private String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";

}
