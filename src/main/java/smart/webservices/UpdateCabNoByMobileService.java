/*
 * Saves a vehicle number against the currently logged-in driver through one SOAP call, then tells
 * the user whether it worked. onCreate starts a LongOperation; onPreExecute shows a spinner while
 * ProcessXML sends the stored login id and the cab number. ProcessXML collects the Result text
 * nodes into the outer items array, and onPostExecute reads items[0] to pick the message shown.
 */
package smart.webservices;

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

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;

public class UpdateCabNoByMobileService {
	public String items[] = null;
	public String[] rwarray;

	public void onCreate(String cabdeviceid, String cabdevicemobileno, Context show, String cabno) {

		// From Honeycomb on, plain execute() runs tasks serially, so the thread pool executor is
		// requested explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(cabdeviceid, cabdevicemobileno, show,cabno).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(cabdeviceid, cabdevicemobileno, show,cabno).execute("");
	}

	class LongOperation extends AsyncTask<String, Void, String> {

		ProgressDialog pbarDialog;
		String cabno,imei,code,cabdeviceid,cabdevicemobileno;
		Context mContext;
		String flag;
		int i;
		int _photoid;
		int _dyn;
		int checkeditemposition;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		public LongOperation(String cabdeviceid, String cabdevicemobileno, Context show,String cabno) {
			super();
			this.mContext = show;
            this.cabdeviceid=cabdeviceid;
            this.cabdevicemobileno=cabdevicemobileno;
            this.cabno=cabno;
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
				SoapObject request = new SoapObject("http://tempuri.org/",
						 "AddUpdateDriverCab");
				// UID_ comes from the saved login and falls back to "0" when none has been stored.
				request.addProperty("UID_", prefs.getString("Drivercurrentlylogin", "0"));
				request.addProperty("vNo_", cabno);
				

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// The second argument is the ksoap2 timeout in milliseconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);
				androidHttpTransport.call(
						"http://tempuri.org/IDrivers/AddUpdateDriverCab", envelope);
				String resultData = envelope.getResponse().toString();
				Document document = parseXmlFile(resultData);
				NodeList nodeLst = document.getElementsByTagName("Result");
				System.out.println("list length:" + nodeLst.getLength());
				// str starts null, so a single node "5" gives "null5&", then "5&" after replace,
				// then {"5"} after split. With no Result node str stays null, replace throws, and
				// the catch leaves items as it was.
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
		 * Parses the reply text into a DOM Document; every checked parser error is rethrown as
		 * RuntimeException and lands in ProcessXML's catch.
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

				// If the dialog was never created this throws, and the catch skips both messages.
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
				// The null check turns a failed call into the error message, but a non-numeric
				// first value still throws into the silent catch and nothing is shown.
				if(items!=null && Integer.parseInt(items[0])>0){
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.savevehicle), mContext,"");
				}else{
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.checkinternet), mContext,"");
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
