/*
 * Raises an alert for a device: a SyncTask posts the device ID to a SOAP web service. Depending on
 * the reply, it either stores the returned alert ID or falls back to sending an SMS, and in both
 * cases it then opens ShowPanicMap. doInBackground fills the task's items with the Result values
 * and alert with the AlertID values. onPostExecute reads both on the UI thread and writes the
 * session flags to default shared preferences. Each onCreate call starts one independent task.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.busprovider.ShowPanicMap;
import smart.utils.CheckInternetConnection;
import smart.utils.CheckNCloseHttpConnection;

public class AlertMessageContactService {

	String Device_Id;
	ProgressDialog pbarDialog;
	String ServiceUsedBy;
	long uniqueformat;


	/**
	 * showProgress decides whether the non-cancelable spinner appears; from Honeycomb on, the
	 * thread-pool executor keeps the task from waiting behind other AsyncTasks.
	 */
	public void onCreate(String imei, Context context, boolean checkorigin,
			boolean showProgress) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SyncTask(imei, context, checkorigin, showProgress)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			new SyncTask(imei, context, checkorigin, showProgress).execute("");
		}
	}

	class SyncTask extends AsyncTask<String, Void, String> {

		boolean connectivity;
		CheckInternetConnection checkconnection;
		private String gpsCheck;
		String[] items;
		String[] alert;
		Bundle bundle;
		String stringforsms;
		Context context;
		boolean checkorigin;
		ServiceProviderApp app;
		SharedPreferences prefs;
		String Device_Id;
		boolean showProgress = false;
		private LocationManager locationManager;
		String ServiceUsedBy;
		SharedPreferences.Editor edit;

		public SyncTask(String imei, Context context, boolean checkorigin,
				boolean showProgress) {
			try {
				// Loads the AsyncTask class on the calling thread; a missing class is only
				// printed.
				Class.forName("android.os.AsyncTask");
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace();
			}
			this.context = context;
			this.checkorigin = checkorigin;
			this.showProgress = showProgress;

			checkconnection = new CheckInternetConnection();
			connectivity = checkconnection.checkNow(context);

			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			edit = prefs.edit();

			Device_Id = imei;

			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// gpsCheck records, as "1" or "0", whether the GPS provider was enabled when the task
			// was built.
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsCheck = "1";
			} else {
				gpsCheck = "0";
			}
			
			Log.d("AlertMessageContactService constructor", Device_Id);
		

		}

		@Override
		protected String doInBackground(String... params) {

			ProcessXML(Device_Id);

			return null;
		}

		@Override
		protected void onPreExecute() {
			try {
				// The dialog is created even when it will not be shown, because onPostExecute
				// calls isShowing on it.
				pbarDialog = new ProgressDialog(context);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Activating alert...");
				pbarDialog.setCancelable(false);

				if (showProgress)
					pbarDialog.show();

			} catch (Exception e) {
				System.out.print(e);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				if (pbarDialog.isShowing()) {
					try {
						pbarDialog.dismiss();
					} catch (Exception e) {
					}
				}

				// The online path needs an AlertID list and a first Result other than "3"; every
				// other outcome, including a failed request that left both arrays null, takes the
				// SMS path.
				if (alert != null && !items[0].equals("3")) {
					// Alert Activation
					edit.putString("alertsessionid", alert[0]);
					edit.putBoolean("audiouploaded", false);
					edit.putBoolean("imageupload", false);
					edit.putString("panic", "activated");
					edit.commit();

					Intent in = new Intent(context, ShowPanicMap.class);
					// NEW_TASK is required whenever context is not an Activity.
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);

				} else {
					// The same millisecond value is stored as "uformat" and appended to the SMS,
					// so both carry an identical number.
					uniqueformat = System.currentTimeMillis();
					// sending sms
					edit.putInt("imageuploadcount", 0);
					// With no server-issued ID, alertsessionid gets the literal "nothing" and the
					// image upload count restarts at zero.
					edit.putString("alertsessionid", "nothing");
					edit.putString("panic", "activated");
					edit.putBoolean("audiouploaded", false);
					edit.putBoolean("imageupload", false);
					edit.putString("uformat", Long.toString(uniqueformat));
					edit.commit();
					Log.d("AlertMessageContactService onPostExecute", "else condition");
					

					SmsManager sms = SmsManager.getDefault();
					String st = "S24X7 S3A,"
							+ Device_Id + ",Police,1,"
							+ uniqueformat;
					Log.d("AlertMessageContactService onPostExecute", "else condition"+st);
					// The body is built again with the same text as st: the fixed prefix, the
					// device ID, the fixed fields and the timestamp, comma-separated. No sent or
					// delivery intents are passed, so the send result is not reported.
					sms.sendTextMessage(
							context.getString(R.string.mobile_no), null, "S24X7 S3A,"
							+ Device_Id + ",Police,1,"
							+ uniqueformat, null, null);
					Intent in = new Intent(context, ShowPanicMap.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(in);

				}
			} catch (Exception e) {
				// An exception in either branch is only logged, and the steps after it, such as
				// opening the map, are skipped.
				android.util.Log.d("Exception", "ALertMsz" + e);
			}
		}

		private void ProcessXML(String deviceId) {

			BufferedReader in = null;
			InputStreamReader isr = null;
			HttpURLConnection httpConn = null;
			try {

				String outputString = "";
				String wsURL = "http://ws1.webservice.example/SmartICEApp_WS.asmx";
				URL url = new URL(wsURL);
				URLConnection connection = url.openConnection();
				httpConn = (HttpURLConnection) connection;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Only the device ID is escaped; AlertType and ServiceRequiredBy are fixed values.
				String xmlInput = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
						+ "<soap:Body><AlertMessageToContactForPunjabPolice_S "
						+ " xmlns='http://tempuri.org/'>"
						+ "<_DeviceID>"
						+ escapeXml(deviceId)
						+ "</_DeviceID>"
						+ "<AlertType>"
						+ "Police"
						+ "</AlertType>"
						+ "<ServiceRequiredBy>"
						+ "1"
						+ "</ServiceRequiredBy>"
						+ "</AlertMessageToContactForPunjabPolice_S >"
						+ "</soap:Body>" + "</soap:Envelope>";

				byte[] bs = new byte[xmlInput.length()];
				byte[] buffer = xmlInput.getBytes();
				bout.write(buffer);
				byte[] b = bout.toByteArray();
				android.util.Log.d("AlertMessageContactService doInBackground", "deviceID"
						+ deviceId);
				String SOAPAction = "http://tempuri.org/AlertMessageToContactForPunjabPolice_S";
				// The connect timeout of 30000 ms limits connection setup only.
				httpConn.setRequestProperty("Host", "ws1.webservice.example");
				httpConn.setRequestProperty("Content-Length",
						String.valueOf(b.length));
				httpConn.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
				httpConn.setRequestProperty("SOAPAction", SOAPAction);
				httpConn.setRequestMethod("POST");
				httpConn.setConnectTimeout(30000);
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				
				// Connectivity is checked before the body is written, so without a network nothing
				// is sent and both arrays stay null.
				connectivity = checkconnection.checkNow(context);
				if (connectivity) {
					OutputStream out = httpConn.getOutputStream();
					out.write(b);
					out.close();
						/** Handles the response part from the server side **/
						isr = new InputStreamReader(httpConn.getInputStream());
						in = new BufferedReader(isr);

						/** Stores the response in an String **/
						String responseString = "";
						while ((responseString = in.readLine()) != null) {
							outputString = outputString + responseString;

							// The reply carries its result as escaped text; restoring < and >
							// after each line turns the embedded Result and AlertID tags into
							// elements the parser can find.
							outputString = outputString.replaceAll("&lt;", "<");
							outputString = outputString.replaceAll("&gt;", ">");
						}

					Document document = this.parseXmlFile(outputString);

					NodeList nodeLst = document.getElementsByTagName("Result");
					NodeList nodeLst1 = document
							.getElementsByTagName("AlertID");
					String str = null;
					String alertId = null;
					// Pairs the p-th Result with the p-th AlertID, so the reply needs at least as
					// many AlertID elements as Result elements, or item(p) is null and the loop
					// throws into the catch. For Result 1 and AlertID 55, str goes from "null1&"
					// to "1&", giving items {"1"} and alert {"55"}.
					for (int p = 0; p < nodeLst.getLength(); p++) {
						str = str + nodeLst.item(p).getTextContent();
						str += "&";
						alertId = alertId + nodeLst1.item(p).getTextContent();
						alertId += "&";
					}

					// the first concatenation turns the initial null into "null"
					str = str.replace("null", "");
					alertId = alertId.replace("null", "");
					android.util.Log.d("AlertMessageContactService doInBackground", str
							+ "alertId" + alertId);
					// Both arrays are assigned only after parsing finishes, so onPostExecute sees
					// either both or neither.
					items = str.split("&");
					alert = alertId.split("&");

				}

			} catch (Exception e) {
				e.printStackTrace();
				android.util.Log.d("AlertMessageContactService doInBackground catch",
						e.toString());
			} finally {
				CheckNCloseHttpConnection.closeHttpConnection(in, isr,
						httpConn);
			}
		}

		// Escapes XML special characters so the value cannot alter the SOAP envelope
		private String escapeXml(String value) {
			// A null value is sent as the literal text null.
			if (value == null) {
				return "null";
			}
			// & goes first so ampersands from later entities are not escaped twice.
			return value.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;")
					.replace("'", "&apos;");
		}

		/**
		 * DOCTYPE declarations are refused where the parser supports it, and entities are not
		 * expanded. Checked parse failures are rethrown unchecked and end in ProcessXML's catch.
		 */
		private Document parseXmlFile(String in) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// not every parser supports this feature
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(in));
				return db.parse(is);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			} catch (SAXException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
