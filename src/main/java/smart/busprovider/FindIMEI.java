/*
 * Returns an identifier for the device: the telephony device id when it can be read, else the
 * ANDROID_ID setting, else an empty string, so callers never get null.
 */
package smart.busprovider;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class FindIMEI {
	public static String getimei(Context context) {
		String id = null;
		try {
			// Any exception, such as a SecurityException for a missing permission, falls through
			// to ANDROID_ID.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.equals(""))
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
