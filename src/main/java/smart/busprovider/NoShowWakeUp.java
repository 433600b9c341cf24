/*
 * Counts wake-ups while the stored last speed is exactly "0.0": each such broadcast increments
 * noshowcount in default preferences, and any other lastspeed value resets it to 0.
 */
package smart.busprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NoShowWakeUp extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent arg1) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		// A missing lastspeed defaults to "0.0", so it counts as stationary.
		if (prefs.getString("lastspeed", "0.0").equals("0.0") ) {

			edit.putInt("noshowcount", prefs.getInt("noshowcount", 0) + 1);

			edit.commit();
		} else {
			edit.putInt("noshowcount", 0);
			edit.commit();
		}

	}

}
