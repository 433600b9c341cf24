/*
 * Checks a verification code sent for a mobile number and, on success, records the number as
 * verified and opens the Addattendent screen. onCreate starts a LongOperation, and ProcessXML
 * sends the number, code and user type "1" by SOAP. ProcessXML collects the IsValid text nodes
 * into the outer items array, which onPostExecute reads. The context passed in must be an
 * Activity, because the success path casts it to start the next screen and finish itself.
 */
package smart.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import smart.busprovider.Addattendent;
import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;

public class VerifyNumberMobile {
	public String items[] = null;
	public String[] rwarray;

	public void onCreate(String imei, String code, Context show,String mobilenumber) {

		// From Honeycomb on, execute() is serial, so the thread pool executor is requested
		// explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(imei, code, show,mobilenumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(imei, code, show,mobilenumber).execute("");
	}

	class LongOperation extends AsyncTask<String, Void, String> {

		ProgressDialog pbarDialog;
		AlertDialog txthidden;
		String imei,code,mobilenumber;
		Context mContext;
		String flag;
		int i;
		int _photoid;
		int _dyn;
		int checkeditemposition;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		public LongOperation(String imei, String code, Context mContext,String mobilenumber) {
			super();
			this.imei = imei;
			this.code = code;
			this.mContext = mContext;
			this.mobilenumber=mobilenumber;
			prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}

		@Override
		protected String doInBackground(String... params) {
			ProcessXML(code, imei);
			return null;
		}

		/**
		 * Runs off the UI thread; any error is printed and leaves items unchanged, and
		 * onPostExecute treats a still-null items as a failed call.
		 */
		private void ProcessXML(String City, String State) {
			try {
				String URL = mContext.getString(R.string.weburl);
				SoapObject request = new SoapObject("http://tempuri.org/",
						"IsValidVerificationCode");
				request.addProperty("DM_", mobilenumber);
				request.addProperty("VC_", code);
				request.addProperty("userType_", "1");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
						9000);
				androidHttpTransport.call(
						"http://tempuri.org/IDrivers/IsValidVerificationCode", envelope);
				String resultData = envelope.getResponse().toString();

				Document document = parseXmlFile(resultData);
				NodeList nodeLst = document.getElementsByTagName("IsValid");
				System.out.println("list length:" + nodeLst.getLength());
				// Same null-prefixed join: one node "1" gives "null1&", then "1&", then {"1"}.
				// With no IsValid node str stays null and replace throws into the catch.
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

		}

		/**
		 * Parses the reply into a DOM Document, turning each checked parser error into a
		 * RuntimeException for ProcessXML's catch.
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

				// If the dialog was never created this throws, and the catch skips every message
				// below.
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
				// Three outcomes: a null items means the call or parse failed and gives the
				// generic error, a positive first value is success, and anything else asks the
				// user to recheck the code. A non-numeric value throws into the silent catch
				// instead.
				if(items!=null){
					if(Integer.parseInt(items[0])>0){
						AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
						alertdialog.messageBoxShown("Smart24x7", "Verification successful.", mContext,"");
						// A flag keyed by the number itself is stored alongside the general
						// mverified flag, and both are committed together below.
						if(mobilenumber!=null)
							editor.putBoolean(mobilenumber, true);
						editor.putBoolean("mverified", true);
						editor.commit();
						Bundle _bundle = new Bundle();
						_bundle.putString("mobileno", mobilenumber);
						// Addattendent receives the verified number and change set to 0.
						_bundle.putInt("change", 0);
						Intent intent = new Intent(mContext,Addattendent.class);
						intent.putExtras(_bundle);
						((Activity)mContext).startActivity(intent);
						((Activity)mContext).finish();
					}else{
						AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
						alertdialog.messageBoxShown("Smart24x7", "Please check your mobile verification number.", mContext,"");
					}
				}else{
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown("Smart24x7", "Something wrong happened please try again later.", mContext,"");
				}
			} catch (Exception e) {

			}

		}

		@Override
		protected void onPreExecute() {

			try {
				// The spinner cannot be cancelled by the user and stays until onPostExecute closes
				// it.
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Please wait.");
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
