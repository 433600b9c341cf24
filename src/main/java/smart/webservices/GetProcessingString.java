/*
 * Requests a string for this device from a SOAP service on a background thread, saves it in shared
 * preferences and announces it with a local broadcast. onCreate hands a new LongOperation to
 * executeAsyncTask. The constructor reads the device ID, onPreExecute shows a spinner, and
 * doInBackground sends the request and keeps the reply in resultData. onPostExecute closes the
 * spinner and, unless the reply is "-1", commits it as "processString" and sends the broadcast. A
 * failed request clears the "isProcessRunning" preference.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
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
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetProcessingString {

	Context mContext;
	Document document;
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Element rootElement;
	 SharedPreferences.Editor edit;
	 String st;
	 public String[] rwarray;
	 public String[] items=null;
	 Boolean isListnerOnCreateXml=false;
	 
	/**
	 * The task takes its own copies of st and edit, so later changes to the outer fields do not
	 * reach it.
	 */
	public void onCreate(Context show,String st,SharedPreferences.Editor edit,TextView fetchedText) {
			executeAsyncTask(new LongOperation(show,st,edit,fetchedText), "");
	}
	
	 /**
	  * Plain execute, so from Honeycomb on these tasks run one after another on the serial
	  * executor.
	  */
	 public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
	            T... params) {
	        asyncTask.execute(params);
	    }
	
	class LongOperation extends AsyncTask<String, Void, String> {
		
		String resultData,IMEI;
		int checkeditemposition;
		int _photoid,dynamicValue;
		ProgressDialog pbarDialog;
		TextView fetchedText;
		Context mContext;
		int counter;
		 SharedPreferences.Editor edit;
		 String st;

		@SuppressLint("SimpleDateFormat")
		public LongOperation(Context show,String st,SharedPreferences.Editor edit,TextView fetchedText) {
			
			this.mContext=show;
			this.fetchedText=fetchedText;
			this.st=st;
			this.edit=edit;
			// getDeviceId needs the READ_PHONE_STATE permission; the ID becomes the only
			// identifying property of the request.
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();

		}

		@Override
		protected String doInBackground(String... params) {

			ProcessXML();
			return null;
		}

		private void ProcessXML() {
			try {
				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "EmployeeLatLngMatrix"; // function name in webservice

				// New SOAP Message
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				Request.addProperty("deviceId_",IMEI);
				// The request asks for this device's data rather than a company's, so companyName_
				// is sent empty.
				Request.addProperty("getForCompany_","false");
				Request.addProperty("companyName_","");

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// The second argument is a 50-second connection timeout.
				HttpTransportSE androidHttpTransport = new HttpTransportSE("http://demo.fleettrack.example/EmployeeUpdate.asmx",50000);

				androidHttpTransport.call("http://tempuri.org/EmployeeLatLngMatrix", soapEnvelope);
				 // Left null when the call throws, and onPostExecute relies on that.
				 resultData = soapEnvelope.getResponse().toString();

			} catch (Exception e) {
				System.out.print(e.toString());
				// Only the failure path writes this preference here; a successful reply leaves it
				// for others to reset.
				edit.putBoolean("isProcessRunning", false);
				edit.commit();
			}
		}


		private Document parseXmlFile(String in) {

			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Never resolve external entities from the response
				db.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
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
				// The reply is stored and broadcast whether or not the dialog still shows.
				if (pbarDialog.isShowing()){
						pbarDialog.cancel();
				}
							// After a failed call resultData is null, so this throws, the empty
							// catch ends the method and nothing is stored or broadcast.
							if(!resultData.equals("-1")){
								// Updates only this task's copy; the stored preference is what
								// other code sees.
								st=resultData;
								edit.putString("processString", resultData);
								edit.commit();
								
								Intent broadcastint = new Intent();
								Bundle bundle=new Bundle();
								bundle.putString("screenFetched","Yes");
								broadcastint.putExtras(bundle);
								LocalBroadcastManager mLocalBroadcastManager;
								mLocalBroadcastManager=LocalBroadcastManager.getInstance(mContext);
								// Receivers registered for this action with LocalBroadcastManager
								// in the same process get the "screenFetched" extra.
								broadcastint.setAction("smart.cab.startcalculatingdistance");
								mLocalBroadcastManager.sendBroadcast(broadcastint);
							}
			} catch (Exception ex) {}

		}

		
		@Override
		protected void onPreExecute() {
			// Any failure creating or showing the dialog is ignored and the request still runs.
			try {
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Fetching Data");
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
