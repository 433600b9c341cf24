/*
 * Broadcast receiver that opens USBDetected when the intent's connected extra is true, and
 * otherwise finishes the open USBDetected screen, if there is one.
 */
package smart.busprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DetectUSBReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("connected", false)) {
			Intent usbIntent = new Intent(context, USBDetected.class);
			// A receiver's context is not an activity, so starting one from it needs the new-task
			// flag.
			usbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(usbIntent);
		} else if (USBDetected.activityMain != null) {
			USBDetected.activityMain.finish();
		}
	}
}
