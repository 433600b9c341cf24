/*
 * Marks a driver on duty for a cab and links the cab to the driver's device in the background,
 * then updates the on-duty UI. onCreate starts a LongOperation. onPreExecute shows a blocking
 * spinner, and doInBackground makes two SOAP calls in sequence. onPostExecute then reads the first
 * value of the outer items array to choose between success and error handling. The first call goes
 * through ksoap2 and the second posts a hand-built envelope over HttpURLConnection; both write
 * items, so when the second call succeeds only its reply decides the outcome.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;

public class UpdateCabDriverNoService {
	/**
	 * Filled on the worker thread from the reply's text nodes and read back in onPostExecute; it
	 * lives on the outer instance, so every task started from the same object shares it.
	 */
	public String items[] = null;
	public String[] rwarray;

	public void onCreate(String imei, String cabno, Context show,
			Button onduty, String mobileno, Chronometer ch, long lastpause) {

		// From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor,
		// so the thread pool is named explicitly to let this task run alongside others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(imei, cabno, show, onduty, mobileno, ch,
					lastpause).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(imei, cabno, show, onduty, mobileno, ch,
					lastpause).execute("");
	}

	class LongOperation extends AsyncTask<String, Void, String> {

		ProgressDialog pbarDialog;
		String imei, cabno, mobileno;
		Context mContext;
		Chronometer ch;
		Button onduty;
		String flag;
        long lastpause;
		int i;
		int _photoid;
		int _dyn;
		int checkeditemposition;
		/**
		 * Default shared preferences, read in the background for the last position and current
		 * login, and written on the UI thread only after success.
		 */
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		public LongOperation(String imei, String cabno, Context mContext,Button onduty,String mobileno,Chronometer ch,long lastpause) {
			super();
			this.imei = imei;
			this.cabno = cabno;
			this.mContext = mContext;
			this.ch=ch;
			this.onduty=onduty;
			this.lastpause=lastpause;
			this.mobileno=mobileno;
			prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}

		@Override
		protected String doInBackground(String... params) {
			ProcessXML(cabno, imei);
			return null;
		}

		/**
		 * Runs on the worker thread. A failure in the first call is printed and the second call
		 * still runs; a failure in the second is printed and leaves items as the first call set
		 * it.
		 */
		private void ProcessXML(String City, String State) {

			try {
				String URL1 = mContext.getString(R.string.weburl);
				SoapObject request = new SoapObject(
						"http://tempuri.org/", "OnDriverDuty");
				request.addProperty("vehicleNo_", cabno);
				request.addProperty("deviceID_", imei);
				request.addProperty("driverID_", imei);
				request.addProperty("dutyStatus_", "1");
				// Latitude and longitude fall back to "0.0" when no position has been saved yet.
				request.addProperty("latitude_", prefs.getString("lastlat", "0.0"));
				request.addProperty("longitude_", prefs.getString("lastlng", "0.0"));
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				// The second argument is the ksoap2 timeout in milliseconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						URL1, 9000);
				androidHttpTransport
						.call("http://tempuri.org/IDrivers/OnDriverDuty",
								envelope);
				String resultData = envelope.getResponse().toString();

				Document document = parseXmlFile(resultData);
				NodeList nodeLst = document
						.getElementsByTagName("AddUserDevice");
				System.out.println("list length:" + nodeLst.getLength());
				// str starts as null, so the first concatenation yields a "null" prefix that
				// replace() strips later. Example: nodes "1" and "3" build "null1&3&", become
				// "1&3&", and split to {"1","3"} because split drops trailing empty strings. With
				// no matching node str stays null, replace throws, and the catch leaves items
				// unchanged.
				String str = null;
				for (int p = 0; p < nodeLst.getLength(); p++) {
					str = str + nodeLst.item(p).getTextContent();
					str = str + "&";

				}
				str = str.replace("null", "");
				items = str.split("&");

			} catch (Exception e) {
				System.out.print(e.toString());
			}

			try {
				String outputString = "";

				String wsURL = mContext.getString(R.string.weburl);
				URL url = new URL(wsURL);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) connection;

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				// Values are HTML-escaped before insertion so characters such as & or < in them
				// cannot break the envelope. The mobile number comes from the saved
				// Drivercurrentlylogin value, which onPostExecute overwrites only after this
				// request, so the previously saved login is sent here.
				String xmlInput = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"+
		"<soap:Body> <UpdateDriverCabNo   xmlns='http://tempuri.org/'>  <cabDeviceID_>"+TextUtils.htmlEncode(String.valueOf(imei))+"</cabDeviceID_> <cabDeviceMobileNo_>"+TextUtils.htmlEncode(String.valueOf(prefs.getString("Drivercurrentlylogin", "0000000000")))+"</cabDeviceMobileNo_> <cabNo_>"+TextUtils.htmlEncode(String.valueOf(cabno))+"</cabNo_></UpdateDriverCabNo  ></soap:Body></soap:Envelope>";

				byte[] b = new byte[xmlInput.length()];
				byte[] buffer = xmlInput.getBytes();
				bout.write(buffer);
				byte[] b1 = bout.toByteArray();
				String SOAPAction = "http://tempuri.org/UpdateDriverCabNo";

				// Set the appropriate HTTP parameters
				httpConn.setRequestProperty("Host",
						mContext.getString(R.string.webhost));
				// The length is taken from the encoded bytes rather than the string, so it matches
				// exactly what is written to the stream below.
				httpConn.setRequestProperty("Content-Length",
						String.valueOf(b1.length));
				httpConn.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
				httpConn.setRequestProperty("SOAPAction", SOAPAction);
				httpConn.setRequestMethod("POST");
				// setDoOutput must be set before getOutputStream is called; together with POST it
				// lets the body be sent.
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);

				OutputStream out = httpConn.getOutputStream();
				// Write the request body
				out.write(b1);
				out.close();

				InputStreamReader isr = new InputStreamReader(
						httpConn.getInputStream());

				BufferedReader in = new BufferedReader(isr);

				String responseString = "";
				// Lines are joined without separators, and escaped angle brackets are turned back
				// into markup after each line, so XML the service returns as escaped text can be
				// parsed as real elements below.
				while ((responseString = in.readLine()) != null) {
					outputString = outputString + responseString;

					outputString = outputString.replaceAll("&lt;", "<");

					outputString = outputString.replaceAll("&gt;", ">");

				}
				Document document = parseXmlFile(outputString);
				NodeList nodeLst = document
						.getElementsByTagName("AddUpdateCabMaster");
				System.out.println("list length:" + nodeLst.getLength());
				// Same null-prefixed join as the first call; this assignment overwrites items, so
				// onPostExecute sees only the AddUpdateCabMaster values when this call succeeds.
				String str = null;
				for (int p = 0; p < nodeLst.getLength(); p++) {
					str = str + nodeLst.item(p).getTextContent();
					str = str + "&";

				}
				str = str.replace("null", "");
				items = str.split("&");

				// Close the reader, stream, and connection resources

				in.close();
				isr.close();
				httpConn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		/**
		 * Parses a string into a DOM Document, wrapping each checked parser error in a
		 * RuntimeException so the callers' general catch blocks handle it.
		 */
		private Document parseXmlFile(String in) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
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
			super.onPostExecute(result);
			try {

				// If onPreExecute could not create the dialog, this call throws and the outer
				// catch skips all the handling below.
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
				// A positive first value means success. A null items or a non-numeric value throws
				// and is swallowed by the catch, so no message is shown at all.
				if(Integer.parseInt(items[0])>0){
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.ondutypresent), mContext,"");
					// The new mobile number becomes the saved login only after the server has
					// accepted the change.
					editor.putString("Drivercurrentlylogin", mobileno);
        	        editor.commit();
        	        // Setting the base to the current elapsed time makes the on-duty timer count
        	        // from zero.
        	        ch.setBase(SystemClock.elapsedRealtime());
					ch.start();
					
					onduty.setBackgroundResource(R.drawable.green_button);
					onduty.setText(mContext.getString(R.string.offduty));
					// Going on duty also clears the roster flags, committed in a second write.
					editor.putBoolean("isRosterOpened", false);
        	        editor.remove("startedroster");
        	        editor.commit();
				}else{
					CharSequence text = mContext.getString(R.string.checkinternet);
				    int duration = Toast.LENGTH_SHORT;

				    Toast toast = Toast.makeText(mContext, text, duration);
				    toast.show();
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.checkinternet), mContext,"");
				}
			} catch (Exception e) {

			}

		}

		@Override
		protected void onPreExecute() {

			try {
				// The spinner cannot be dismissed by the user, so it stays until onPostExecute
				// closes it.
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
