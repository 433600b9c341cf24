/*
 * Posts one live position to SaveDriverLocation. Besides the device's position and movement, the
 * request carries the app version, the charging and battery state, the reset flag and the scan
 * count. The open roster's OID_, SID_ and RID_ are added from preferences. onCreate flattens its
 * arguments into an array whose order matches the names array in doInBackground. It then starts a
 * LongOperation on the thread pool where that is available. The prefs are read on the background
 * thread at send time, so a roster opened after onCreate is still sent.
 */
package smart.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;

/**
 * Sends one live fix to SaveDriverLocation in the background, without a dialog; failures are
 * ignored.
 */
public class SendDriverLocationNew {
	public void onCreate(Context context, String imei, String lat, String lng, String altitude, String speed,
			String bearing, String accuracy, String versionName, String versionCode, String usbCharge,
			String battery, String btReset, int totalScanCount) {
		// Order is the contract: values[i] is sent under names[i]. For example, index 0 (imei)
		// goes out as DeviceID_, and index 12, a scan count of 5 turned into "5", goes out as
		// scanCount_.
		String[] values = { imei, lat, lng, altitude, speed, bearing, accuracy, versionName, versionCode, usbCharge,
				battery, btReset, Integer.toString(totalScanCount) };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(context, values).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LongOperation(context, values).execute("");
		}
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		Context context;
		String[] values;
		SharedPreferences prefs;

		public LongOperation(Context context, String[] values) {
			this.context = context;
			this.values = values;
			// Only the default preferences are used, the same ones that hold the openoid, opensid
			// and openrid keys.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String[] names = { "DeviceID_", "lat_", "lng_", "alt_", "speed_", "bearing_", "accuracy_",
						"versionName_", "versionCode_", "usb_", "battery_", "btReset_", "scanCount_" };
				SoapObject Request = new SoapObject("http://tempuri.org/", "SaveDriverLocation");
				// Both arrays hold 13 entries. A new field must be added at the same position in
				// each, or the pairing shifts.
				for (int i = 0; i < names.length; i++)
					Request.addProperty(names[i], values[i]);
				// "0" is sent for each key that is absent, for example when no roster is open.
				Request.addProperty("OID_", prefs.getString("openoid", "0"));
				Request.addProperty("SID_", prefs.getString("opensid", "0"));
				Request.addProperty("RID_", prefs.getString("openrid", "0"));
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				HttpTransportSE transport = new HttpTransportSE(context.getString(R.string.weburl), 9000);
				// The response is never read, so the task always ends with a null result.
				transport.call("http://tempuri.org/IDrivers/SaveDriverLocation", soapEnvelope);
			} catch (Exception e) {
			}
			return null;
		}
	}
}
