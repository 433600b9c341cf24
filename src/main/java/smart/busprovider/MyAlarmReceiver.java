/*
 * Receiver whose handler compares the incoming action with "com.smart.action" and discards the
 * result, changing no state.
 */
package smart.busprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver extends BroadcastReceiver {
	// Triggered by the daily "com.smart.action" alarm
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction().equals("com.smart.action");
	}


}
