/*
 * Fetches the logged-in driver's total duty time from a SOAP service on a background task and
 * shows it in a TextView. onCreate starts LongOperation, and doInBackground calls ProcessXML.
 * ProcessXML sends the stored driver id, parses the XML reply and stores each element's text in
 * the outer items array. onPostExecute then reads items[0] on the UI thread to fill in the text.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;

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

public class GetTotalLoginTime {
	/**
	 * Stays null until ProcessXML reaches its split, so null after a run means the request or the
	 * parsing threw.
	 */
	public String[] items = null;
	public String[] rwarray;
	public String[] loginarray;
	public String[] namearray;
	public String[] languagearray;
	public void onCreate(Context show,TextView txt){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// On Honeycomb and later the task goes to the thread pool, so it runs beside other
			// AsyncTasks instead of waiting behind them on the default serial executor.
			new LongOperation(show,txt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new LongOperation(show,txt).execute("");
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
		TextView txt;

		@SuppressLint("CommitPrefEdits")
		public LongOperation(Context show,TextView txt){
			this.show=show;
			this.txt=txt;
			prefs = PreferenceManager.getDefaultSharedPreferences(show);
			this.editor=prefs.edit();
		}

		ProgressDialog pbarDialog;
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}

		private void ProcessXML() {
			try {

				String URL = show.getString(R.string.weburl);
				String SOAP_ACTION = "http://tempuri.org/IDrivers/DriverDutyTime";
				String METHOD_NAME = "DriverDutyTime";
				String NAMESPACE = "http://tempuri.org/";

				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				// The driver id comes from the default preferences, and "0.0" is sent when none is
				// stored.
				Request.addProperty("UID_", prefs.getString("Drivercurrentlylogin", "0.0"));

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// The second argument is the ksoap2 timeout in milliseconds.
				HttpTransportSE transport = new HttpTransportSE(URL,9000);
				transport.call(SOAP_ACTION, soapEnvelope);
				// The response body is itself an XML string, which is parsed a second time below.
				String result = soapEnvelope.getResponse().toString();
				Document doc = parseXmlFile(result);

				NodeList nodes = doc.getElementsByTagName(METHOD_NAME);
				System.out.println("list length:"+nodes.getLength());
				String itemsvalue = "";

				for (int i = 0; i < nodes.getLength(); i++) {
					itemsvalue+=nodes.item(i).getTextContent();
					itemsvalue+="&";
				}
				// Texts are joined with "&" and then split. Nodes "5:10" and "2:00" give
				// "5:10&2:00&" and then ["5:10","2:00"], because split drops the trailing empty
				// entry. With no nodes, "" splits to [""], so items[0] is an empty string, not
				// null.
				items = itemsvalue.split("&");


			} catch (Exception e) {
				System.out.print(e.toString());
			}
		}
		/**
		 * Parser errors are wrapped in RuntimeException, and the catch in ProcessXML absorbs it,
		 * leaving items unchanged.
		 */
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


				// When items is null, the sync string is shown after the label instead.
				if (items!=null) {
					txt.setText(show.getString(R.string.totaltime)+items[0]);
				}
				else{
					txt.setText(show.getString(R.string.totaltime)+show.getString(R.string.sync));
				}
			}
			catch(Exception e){
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
}
