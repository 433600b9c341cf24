/*
 * Uploads a distance string to a SOAP service, together with the organisation, office, date-time
 * and device ID. onCreate starts LongOperation with plain execute. ProcessXML sends the request on
 * the background thread, and onPostExecute dismisses the spinner. On every path, success or
 * failure, the caller's preferences editor sets "isProcessRunning" back to false, so callers can
 * use that flag as a busy marker. The reply is stored in resultData but never inspected.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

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
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SendReturnDistance {
	public String items[] = null;
	public String rwarray[];
	DocumentBuilderFactory documentBuilderFactory;
	 DocumentBuilder documentBuilder;
	 Document document;
	 Element rootElement;
	 
	
	
	Boolean isListnerOnCreateXml = false;
	SharedPreferences.Editor edit;
	Context mContext;
	String st;
	public void onCreate(Context show,String st,SharedPreferences.Editor edit,String distanceString) {
		
    // executeAsyncTask uses execute, so from Honeycomb on this task waits behind any other
    // AsyncTask that uses the default executor.
    executeAsyncTask(new LongOperation(show,st,edit,distanceString), "");
		
	}
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
	    asyncTask.execute(params);
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		
		 int checkeditemposition;
		 int _photoid,i,_dyn;
		 ProgressDialog pbarDialog;
		 String resultData;
		 String IMEI;
		 Context mContext;
		 @SuppressLint("SimpleDateFormat")
		 public LongOperation(Context show,String st,SharedPreferences.Editor edit,String distanceString) {
			mContext=show;
			// These assignments go to the inner st, edit and distanceString fields declared below.
			// The inner st and edit hide the outer fields of the same name, which stay unset.
			this.st = st;
			this.edit = edit;
			this.distanceString = distanceString;
		 
			
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		}
		String st;
		SharedPreferences.Editor edit;
		String distanceString;
		@Override
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}
		
		private void ProcessXML()
		{
			try {
				SoapObject request = new SoapObject("http://tempuri.org/", "UpdateEmployeedistanceMatrix");
				request.addProperty("deviceId_", IMEI);
				// st is split on '-' into organisation, office and date-time. For example,
				// "12-3-0405" sends "12", "3" and "0405". Fewer than three parts throws, and the
				// catch below handles it.
				request.addProperty("OrgId_", st.split("-")[0]);
				request.addProperty("ofcId_", st.split("-")[1]);
				request.addProperty("dtDateTime", st.split("-")[2]+"");
				// Drops the last character, so "4.2,3.1," is sent as "4.2,3.1". An empty string
				// throws here.
				request.addProperty("distanceString", distanceString.substring(0, distanceString.length()-1));
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout of 50000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE("http://reports.example/EmployeeUpdate.asmx", 50000);
				androidHttpTransport.call("http://tempuri.org/UpdateEmployeedistanceMatrix", envelope);
				 resultData =  envelope.getResponse().toString();
				
			} catch (Exception ex) {
				System.out.print(ex.toString());
				// Clears the busy flag right away on failure. onPostExecute clears it again
				// afterwards.
				edit.putBoolean("isProcessRunning", false);
				edit.commit();
			}
		}
		
		 private Document parseXmlFile(String in) {

			    try {
			           DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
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
			try
			{
				    // A null pbarDialog throws here, and the catch still clears the busy flag.
				    if (pbarDialog.isShowing()) 
				    pbarDialog.cancel();
				    
				    edit.putBoolean("isProcessRunning", false);
				    edit.commit();
				    
			} 
			catch (Exception e) 
			{
				edit.putBoolean("isProcessRunning", false);
				edit.commit();
			}
		}

		@Override
		protected void onPreExecute() 
		{
			try
			{
			  pbarDialog = new ProgressDialog(this.mContext);
			  pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	          pbarDialog.setMessage("Sending Data");
	          pbarDialog.setCancelable(false);
	          pbarDialog.show();
			}
			catch (Exception e) 
			{
				
			}
		
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

}
