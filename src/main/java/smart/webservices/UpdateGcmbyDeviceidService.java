/*
 * Sends the device's GCM registration id to the server against its device id, then passes the raw
 * reply to listeners inside the app. onCreate starts a LongOperation; the background step stores
 * the reply string in outputString. onPostExecute closes the spinner and broadcasts that reply
 * only when it is not empty.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;

public class UpdateGcmbyDeviceidService {
	public String items[] = null;
	public String[] rwarray;

	public void onCreate(Context show,String imei,String gcmid) {

		// From Honeycomb on, execute() is serial, so the thread pool executor is named to run in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(show,imei,gcmid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(show,imei,gcmid).execute("");
	}

	class LongOperation extends AsyncTask<String, Void, String> {

		ProgressDialog pbarDialog;
		Context mContext;
		/**
		 * outputString starts empty, so a failed call leaves it empty and no broadcast is sent.
		 */
		String isActive, cabID, outputString = "";
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int i;
		int _photoid;
		int _dyn;
		int checkeditemposition;String imei,gcmid;
		public LongOperation(Context mContext,String imei,String gcmid) {
			super();
			this.imei=imei;
			this.gcmid=gcmid;
			this.mContext = mContext;
			prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}

		@Override
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}

		private void ProcessXML() {

			try {

				String URL = mContext.getString(R.string.weburl);
				SoapObject request = new SoapObject(
						"http://tempuri.org/", "UpdateGCMByDeviceID");
				request.addProperty("deviceID_", imei);
				request.addProperty("gcm_", gcmid);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
						9000);
				androidHttpTransport
						.call("http://tempuri.org/IDrivers/UpdateGCMByDeviceID",
								envelope);
				// The reply is kept as plain text and never parsed here; receivers get it
				// unchanged.
				outputString = envelope.getResponse().toString();
				} catch (Exception e) {
				System.out.print(e.toString());
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {

				// A dialog that failed to be created makes this throw, and the catch then skips
				// the broadcast.
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
				
				if (!outputString.equals("")) {
					// Sent through LocalBroadcastManager, so only receivers registered in this app
					// process for this action get it, reading the reply under the messagetext key.
					Intent broadcastint = new Intent();
					Bundle _Bundle = new Bundle();
					_Bundle.putString("messagetext", outputString);
					LocalBroadcastManager bManager = LocalBroadcastManager
							.getInstance(mContext);
					broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.provider.completeroaster");
					bManager.sendBroadcast(broadcastint);

				}

			} catch (Exception e) {

			}

		}

		@Override
		protected void onPreExecute() {

			try {
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage(mContext.getString(R.string.wait));
				pbarDialog.setCancelable(false);
				pbarDialog.show();

			} catch (Exception e) {

			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

	}
}
