/*
 * Looks up alert IDs for an SMS-format string through a SOAP web service and passes the first one
 * on to the service-provider status lookup. onCreate starts a LongOperation, and onPreExecute
 * shows a spinner. doInBackground posts the request and parses the reply into the outer items
 * array. onPostExecute saves items[0] as "alertsessionid" and calls GetServiceProviderStatus with
 * that ID, the IMEI and the map. Because the task writes the enclosing instance's items and prefs,
 * tasks started from one instance share them.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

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

import smart.busprovider.FindIMEI;
import smart.busprovider.ServiceProviderApp;
import smart.utils.CheckInternetConnection;
import smart.utils.CheckNCloseHttpConnection;

public class AlertIDFromSMSFormat {
	/**
	 * Holds the AlertID values in reply order; stays null if sending, reading, parsing or the
	 * connectivity check fails, and onPostExecute then shows a toast.
	 */
	public String[] items = null;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;

	/**
	 * From Honeycomb on, the thread-pool executor lets this task run alongside other AsyncTasks
	 * instead of queueing behind them on the serial default.
	 */
	public void onCreate(Context context,String getalertid,GoogleMap gmap) {
		this.context=context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(context,getalertid,gmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {
			// The "" argument is ignored; doInBackground reads getalertid from the task.
			new LongOperation(context,getalertid,gmap).execute("");

		}
	}

	class LongOperation extends AsyncTask<String, Void, String> {

		CheckInternetConnection checkconnection;
		boolean connectivity;
		ProgressDialog pbarDialog;
		int flag = 0;
		int counter = 0;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView ackstatus;
		String useraddressinput;
		ImageView img1;
		ImageView img2;
		ImageView img3;
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences;
		Context context;
		String alertid;
		String operationaftercomplete;
		String getalertid;
		String alertidformat;
		String alertidfromservice;
		Context mContext;
		int userresponsepaam;
		int count;
		GoogleMap gmap;
		String panictype;
		String checkText;
		int checkfirstrun;
		CountDownTimer countDownTimer;
		ServiceProviderApp app;

		public LongOperation(Context context,String getalertid,GoogleMap gmap) {
			mContext = context;
			this.gmap=gmap;
			this.getalertid=getalertid;
			
			checkconnection = new CheckInternetConnection();
			connectivity = checkconnection.checkNow(context);

			// editor here is the task's own field, which shadows the outer one, while prefs is the
			// enclosing instance's field; onPostExecute commits through this editor.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			editor = prefs.edit();


		}

		@Override
		protected String doInBackground(String... params) {

			// Results travel through the outer items field, so null is always returned; AsyncTask
			// makes these writes visible to onPostExecute.
			ProcessXML(getalertid);

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		private void ProcessXML(String smsformat) {

			BufferedReader in = null;
			InputStreamReader isr = null;
			HttpURLConnection httpConn = null;
			try {

				String outputString = "";
				String wsURL = "http://newws.webservice.example/SmartICEApp_WS.asmx";
				URL url = new URL(wsURL);
				URLConnection connection = url.openConnection();
				httpConn = (HttpURLConnection) connection;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				String xmlInput = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
						+ "<soap:Body> <GetAlertIDFromSMSFormat xmlns='http://tempuri.org/'>  "
						+ "<SMSDTFormat>" + escapeXml(smsformat) + "</SMSDTFormat>"
								+ "</GetAlertIDFromSMSFormat>" + "</soap:Body>"
								+ "</soap:Envelope>";
				byte[] bs = new byte[xmlInput.length()];
				byte[] buffer = xmlInput.getBytes();
				bout.write(buffer);
				byte[] b = bout.toByteArray();
				String SOAPAction = "http://tempuri.org/GetAlertIDFromSMSFormat";
				// Content-Length counts the bytes of the envelope in the platform default charset,
				// which are the bytes written below.
				httpConn.setRequestProperty("Content-Length",
						String.valueOf(b.length));
				httpConn.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
				httpConn.setRequestProperty("SOAPAction", SOAPAction);
				httpConn.setRequestMethod("POST");
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				// Getting the output stream opens the connection; a network failure here throws
				// into the catch, and a loss detected by the recheck below only skips reading the
				// reply.
				OutputStream out = httpConn.getOutputStream();
				out.write(b);
				out.close();
				connectivity = checkconnection.checkNow(mContext);
				if (connectivity) {
					flag = 1;
					/** Handles the response part from the server side **/
					isr = new InputStreamReader(httpConn.getInputStream());
					in = new BufferedReader(isr);

					/** Stores the response in an String **/
					String responseString = "";
					while ((responseString = in.readLine()) != null) {
						outputString = outputString + responseString;

						// The payload arrives as escaped text, so turning &lt; and &gt; back into
						// brackets makes &lt;AlertID&gt;42&lt;/AlertID&gt; a real
						// <AlertID>42</AlertID> element for the parser.
						outputString = outputString.replaceAll("&lt;", "<");
						outputString = outputString.replaceAll("&gt;", ">");
					}

					Document document = this.parseXmlFile(outputString);

					NodeList nodeLst = document
							.getElementsByTagName("AlertID");

					System.out.println("list length:" + nodeLst.getLength());
					String str = null;

					// With IDs 7 and 9, str becomes "null7&9&", the replace gives "7&9&", and
					// split drops the trailing empty entry, leaving {"7","9"}; with no AlertID
					// element str stays null and items is not set.
					for (int p = 0; p < nodeLst.getLength(); p++) {
						str = str + nodeLst.item(p).getTextContent();
						str = str + "&";

					}
					// the first concatenation turns the initial null into "null"
					str = str.replace("null", "");
					items = str.split("&");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and failure; any of the three may still be null.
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
			// & is replaced first so ampersands from later entities are not escaped twice; "a<b"
			// becomes "a&lt;b".
			return value.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;")
					.replace("'", "&apos;");
		}

		/**
		 * Checked parse failures are rethrown unchecked and end in ProcessXML's catch.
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

		@Override
		protected void onPostExecute(String result) {

			// onPreExecute has already set pbarDialog on the UI thread; the user may have
			// dismissed it, since it is cancelable.
			if (pbarDialog.isShowing())
				pbarDialog.dismiss();
			
			if (items != null) {
				// Only the first ID is kept; commit writes synchronously, so the value is stored
				// before the next lookup starts.
				editor.putString("alertsessionid", items[0]);
				editor.commit();
				//FindIMEI IMEI Object
				FindIMEI fi = new FindIMEI();
				GetServiceProviderStatus GSPS=new GetServiceProviderStatus();
				//Get Service Provide status
				GSPS.onCreate(mContext, items[0], fi.getimei(mContext), gmap);
			} 
			else
				Toast.makeText(mContext, "Not fatched any alert id",
						Toast.LENGTH_SHORT).show();
			

		}

		@Override
		protected void onPreExecute() {

			pbarDialog = new ProgressDialog(mContext);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pbarDialog.setMessage("Refreshing...");
			// Cancelling only hides the spinner; the task keeps running.
			pbarDialog.setCancelable(true);
			pbarDialog.show();
			super.onPreExecute();

		}

	}
}
