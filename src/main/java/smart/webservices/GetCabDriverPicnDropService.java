/*
 * Fetches the employees assigned to one roster from the SOAP EmpDetailsForTag operation and hands
 * them to listeners in the app. onCreate starts LongOperation with the roster's OID, RID, SID and
 * date parts plus a list owned by the caller. onPreExecute shows a spinner, and doInBackground
 * stores the raw reply in outputString. onPostExecute then closes the spinner, refills the
 * caller's list from each EmpDetails element and sends it in a local broadcast. Because the list
 * is filled in place, the caller's own reference also holds the new rows.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import smart.busprovider.R;
import smart.busprovider.XMLParser;

public class GetCabDriverPicnDropService {

	public String[] items = null;
	public String[] rwarray;

	/**
	 * On Honeycomb and later the task runs on the thread pool rather than the serial default
	 * executor; older releases use execute.
	 */
	public void onCreate(Context context, String mobileno,String routeno,String oid,String rid,String sid,String year,String month,String day,ArrayList<HashMap<String, String>> employeeList) {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(context, mobileno,routeno,oid,rid,sid,year,month,day,employeeList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(context, mobileno,routeno,oid,rid,sid,year,month,day,employeeList).execute("");
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		/**
		 * The same object the caller passed in; onPostExecute clears and refills it on the UI
		 * thread, so the caller's data changes too.
		 */
		ArrayList<HashMap<String, String>> employeeList; 

		String mobileno;
		Context mContext;
		/**
		 * "" until a reply arrives. It stays "" when the call fails, so the list is not cleared
		 * and nothing is broadcast.
		 */
		String outputString="";
		String oid,rid,sid,year,month,day,routeno;
		int _dyn;
		int _photoid;
		int i;
		int checkeditemposition;

		ProgressDialog pbarDialog;

		public LongOperation(Context context, String mobileno,String routeno,String oid,String rid,String sid,String year,String month,String day,ArrayList<HashMap<String, String>> employeeList) {
			this.mobileno = mobileno;
			this.routeno=routeno;
			mContext = context;
			this.oid = oid;
			this.rid = rid;
			this.sid = sid;
			this.year = year;
			this.month = month;
			this.day = day;
			this.employeeList=employeeList;
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}

		@Override
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}

		private void ProcessXML() {
			try {

				String NAMESPACE = "http://tempuri.org/"; 
				String URL = mContext.getString(R.string.weburl);

				String METHOD_NAME = "EmpDetailsForTag"; 
				String SOAP_ACTION = "http://tempuri.org/IDrivers/EmpDetailsForTag";

				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				// Property which holds input parameters
				request.addProperty("OID_", oid);
				request.addProperty("RID_", rid);
				request.addProperty("SID_", sid);
				request.addProperty("year_",year);
				request.addProperty("month_",month);
				request.addProperty("day_",day);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;

				envelope.setOutputSoapObject(request);

				// The timeout is in milliseconds, 25 seconds here, longer than the 9 seconds the
				// password and roster calls use.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,25000);

				androidHttpTransport.call(SOAP_ACTION, envelope);

				// Get the response
				outputString = envelope.getResponse().toString();

			} catch (Exception e) {
				System.out.print(e.toString());
			}
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try
			{
				if (pbarDialog.isShowing()) {
					pbarDialog.cancel();
				}
				if (!outputString.equals("")) {
					// Clearing first means old rows are dropped even when the reply has no
					// EmpDetails; in that case an empty list is broadcast.
					employeeList.clear();
					XMLParser
							parser = new XMLParser();
					Document doc = parser.getDomElement(outputString);
					NodeList nl = doc.getElementsByTagName("EmpDetails");
					for (int i = 0; i < nl.getLength(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						Element e = (Element) nl.item(i);
						Node nNode = nl.item(0);
						// Each map copies the element's child tags under the same names, so
						// receivers read keys such as "EN", "PickUpTime" and "TagMacAdd".
						map.put("RDID", parser.getValue(e, "RDID"));
						map.put("RID", parser.getValue(e, "RID"));
						map.put("RDID", parser.getValue(e, "RDID"));
						map.put("RNo", parser.getValue(e, "RNo"));
						map.put("SID", parser.getValue(e, "SID"));
						map.put("OID", parser.getValue(e, "OID"));
						map.put("Y", parser.getValue(e, "Y"));
						map.put("M", parser.getValue(e, "M"));
						map.put("D", parser.getValue(e, "D"));
						map.put("Add", parser.getValue(e, "Add"));
						map.put("PickUpTime", parser.getValue(e, "PickUpTime"));
						map.put("IsPnD", parser.getValue(e, "IsPnD"));
						map.put("PD", parser.getValue(e, "PD"));
						map.put("EPhoto", parser.getValue(e, "EPhoto"));
						map.put("DA", parser.getValue(e, "DA"));
						map.put("EN", parser.getValue(e, "EN"));
						map.put("EMPStatus", parser.getValue(e, "EMPStatus"));
						map.put("LC", parser.getValue(e, "LC"));
						map.put("TagMacAdd", parser.getValue(e, "TagMacAdd"));
						employeeList.add(map);
					}   

					
					// The list travels as a Serializable extra named "output" under action
					// smart.cab.provider.completeroaster. LocalBroadcastManager delivers it only
					// to receivers registered inside this app for that action.
					Bundle _Bundle = new Bundle();
			        _Bundle.putSerializable("output",employeeList);
					Intent broadcastint = new Intent();
		            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
		            broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.provider.completeroaster");
			        manager.sendBroadcast(broadcastint);
		            
					
					}

			} catch (Exception ex) {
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
			} catch (Exception ex) {
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

}
