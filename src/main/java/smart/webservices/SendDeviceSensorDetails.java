/*
 * Wraps one SaveDeviceSensorDetails call in an AsyncTask. onCreate packs the device id and the
 * gps, usb and battery strings into a new LongOperation and starts it. doInBackground builds the
 * request with DeviceID_, gps_, usb_ and battery_ and posts it. Every call starts its own task and
 * gives the caller nothing back.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;

/**
 * Sends the GPS, USB-charging and battery state to SaveDeviceSensorDetails in the background,
 * without a dialog; failures are ignored.
 */
public class SendDeviceSensorDetails {
	public void onCreate(Context context, String imei, String gps, String usb, String battery) {
		// From Honeycomb on, execute runs tasks one at a time on a serial executor.
		// THREAD_POOL_EXECUTOR lets this report run alongside other pending tasks. Older versions
		// already run execute in a pool.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(context, imei, gps, usb, battery).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// The "" argument is ignored by doInBackground, which uses only the constructor's
			// fields.
			new LongOperation(context, imei, gps, usb, battery).execute("");
		}
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		Context context;
		String imei, gps, usb, battery;

		public LongOperation(Context context, String imei, String gps, String usb, String battery) {
			this.context = context;
			this.imei = imei;
			this.gps = gps;
			this.usb = usb;
			this.battery = battery;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				SoapObject Request = new SoapObject("http://tempuri.org/", "SaveDeviceSensorDetails");
				Request.addProperty("DeviceID_", imei);
				Request.addProperty("gps_", gps);
				Request.addProperty("usb_", usb);
				Request.addProperty("battery_", battery);
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// Uses a 9000 ms timeout. A slow server ends in the empty catch, so the report is
				// simply dropped.
				HttpTransportSE transport = new HttpTransportSE(context.getString(R.string.weburl), 9000);
				transport.call("http://tempuri.org/IDrivers/SaveDeviceSensorDetails", soapEnvelope);
			} catch (Exception e) {
			}
			// The result is always null, and the response is never read.
			return null;
		}
	}
}
