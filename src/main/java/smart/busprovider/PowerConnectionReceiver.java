package smart.busprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

//---BroadcastReceiver that notifies us when the phone is plugged or unplugged---
public class PowerConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// Any action other than power-connected, including disconnect, stores false in the
		// default prefs, where the screens and SimpleService read it.
		if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("checkPluggedIn", true);
			edit.commit();
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("checkPluggedIn", false);
			edit.commit();

		}
	}
}
