/*
 * Reports an error string for a device IMEI to the MobileLog SOAP operation on a background task,
 * with a non-cancelable spinner shown meanwhile. onCreate starts LongOperation, and onPreExecute
 * shows the dialog. doInBackground runs ProcessXML, which sends the request and parses the reply's
 * Result elements into the outer items array. onPostExecute then closes the dialog. Failures are
 * not passed back to the caller; their text goes to the outer exception field.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.StringReader;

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

import smart.busprovider.R;

public class MobileLogService {
	public String[] items = null;
	public String[] rwarray;
	public String[] loginarray;
	public String[] namearray;
	public String[] languagearray;
	public void onCreate(Context show, String IMEI, String errorString){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Uses the thread pool on Honeycomb and later, so this log call does not wait behind
			// other AsyncTasks.
			new LongOperation(show, IMEI, errorString).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new LongOperation(show, IMEI, errorString).execute("");
		}

	}

	class LongOperation extends AsyncTask<String, Void, String> {
		Context show;
		int _photoid;
		int _dyn;
		int checkeditemposition;
		int i;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		String IMEI;
		String errorString;
		@SuppressLint("CommitPrefEdits")
		public LongOperation(Context show, String IMEI,String errorString){
			this.show=show;
			prefs = PreferenceManager.getDefaultSharedPreferences(show);
			this.editor=prefs.edit();
			this.IMEI=IMEI;
			this.errorString=errorString;
		}

		ProgressDialog pbarDialog;
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}

		private void ProcessXML() {
			try {

				String URL = show.getString(R.string.weburl);
				String SOAP_ACTION = "http://tempuri.org/IDrivers/MobileLog";
				String METHOD_NAME = "MobileLog";
				String NAMESPACE = "http://tempuri.org/";

				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				Request.addProperty("IMEI", IMEI);
				Request.addProperty("ErrorCode", errorString);

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// The call has a timeout of 9000 ms.
				HttpTransportSE transport = new HttpTransportSE(URL,9000);
				transport.call(SOAP_ACTION, soapEnvelope);
				String result = soapEnvelope.getResponse().toString();
				Document doc = parseXmlFile(result);

				// Only elements named Result are collected. Their texts are joined with "&" and
				// split, so a reply "OK" becomes ["OK"] and a reply with no Result elements gives
				// [""].
				NodeList nodes = doc.getElementsByTagName("Result");
				System.out.println("list length:"+nodes.getLength());
				String itemsvalue = "";

				for (int i = 0; i < nodes.getLength(); i++) {
					itemsvalue+=nodes.item(i).getTextContent();
					itemsvalue+="&";
				}
				items = itemsvalue.split("&");

			} catch (Exception e) {
				// Stores the message on the outer instance. items keeps its earlier value, which
				// is null on a first run.
				exception=e.toString();}
		}
		private Document parseXmlFile(String in){
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(in));
				return db.parse(is);
			}
			catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
			catch (SAXException e) {
				throw new RuntimeException(e);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// pbarDialog is null if onPreExecute failed to build it, and the empty catch
				// absorbs that case too.
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
			}
			catch(Exception e){
			}

		}

		@Override
		protected void onPreExecute() {
			try {
				pbarDialog = new ProgressDialog(show);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage(show.getString(R.string.wait));
				// Non-cancelable, so the spinner stays on screen until onPostExecute cancels it.
				pbarDialog.setCancelable(false);
				pbarDialog.show();
			}
			catch(Exception e){
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	/**
	 * Holds a placeholder text until a failed run replaces it with the exception message.
	 */
	String exception="Printing Exception.";
}
