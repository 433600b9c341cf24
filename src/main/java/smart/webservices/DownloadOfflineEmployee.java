/*
 * Fetches employee details for one route and day through SOAP and caches them in shared
 * preferences for offline use. onCreate starts a LongOperation with the ids. doInBackground stores
 * the raw reply in outputString. onPostExecute parses it on the UI thread into one map per
 * employee, keyed by the reply's tag names. It writes the serialized list under the value of RID.
 * No dialog is shown and nothing is returned to the caller, so the cache is the only result.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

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

import smart.busprovider.ObjectSerializer;
import smart.busprovider.R;
import smart.busprovider.XMLParser;

public class DownloadOfflineEmployee {
	public String[] items=null;
	public String[] rwarray;
	public void onCreate(Context show,String mobileNo,String routeNo,String Oid,String Rid,String Sid,String Year,String Month,String Day)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(show,mobileNo,routeNo,Oid,Rid,Sid,Year,Month,Day).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LongOperation(show,mobileNo,routeNo,Oid,Rid,Sid,Year,Month,Day).execute("");
		}

	}

	class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pbarDialog;
		int i;

		int checkeditemposition;
		int _dyn;
		int _photoid;
		/**
		 * "" means no reply; it stays "" when the call throws, so onPostExecute skips parsing and
		 * nothing is cached.
		 */
		String outputString="";
		String mobileno,routeno;
		Context mContext;
		String oid,rid,sid,year,month,day;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		public LongOperation(Context show,String mobileNo,String routeNo,String Oid,String Rid,String Sid,String Year,String Month,String Day) {
			mobileno=mobileNo;
			routeno=routeNo;
			mContext=show;
			oid=Oid;
			rid=Rid;
			sid=Sid;
			year=Year;
			month=Month;
			day=Day;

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

			try{

				final String URL=mContext.getString(R.string.weburl);
				final String NAMESPACE = "http://tempuri.org/";
				final String METHOD_NAME = "EmpDetails";
				String SOAP_ACTION = "http://tempuri.org/IDrivers/"+METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				// Only these ids and the date parts go into the request.
				request.addProperty("OID_",oid);
				request.addProperty("RID_",rid);
				request.addProperty("SID_",sid);
				request.addProperty("year_",year);
				request.addProperty("month_",month);
				request.addProperty("day_",day);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);           

				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE transport=new HttpTransportSE(URL,9000);      
				transport.call(SOAP_ACTION,envelope);    
				// The reply is kept as a string and parsed later on the UI thread, not here.
				outputString=(envelope.getResponse()).toString();


			}catch(Exception ex)
			{
				// Failures are only printed, so the caller never learns the download failed.
				try{
					System.out.print(ex.toString());
				}catch(Exception exx)
				{
					exx.printStackTrace();	
				}

			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{	
				// Parsing and preference writes happen only when a reply arrived.
				if(!outputString.equals("")){
					// The list grows across the loop, so each write stores every employee read so
					// far, not just the current one.
					ArrayList<HashMap<String, String>> employeeList=new ArrayList<HashMap<String, String>>();
					XMLParser parser = new XMLParser();
			  Document doc1 = parser.getDomElement(outputString);
			    // Every EmpDetails element becomes one map in employeeList.
			    NodeList nl = doc1.getElementsByTagName("EmpDetails");
			    for (int i = 0; i < nl.getLength(); i++) {
			        // creating new HashMap 
			        HashMap<String, String> map = new HashMap<String, String>();
			        Element e = (Element) nl.item(i);
			        // adding each child node to HashMap key => value

			        Node firstChildElement = nl.item(0);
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
			        // adding HashList to ArrayList
			        employeeList.add(map);
			        // Elements whose RID lookup returns null are added to the list but not written
			        // under any key.
			        if(parser.getValue(e, "RID") != null){
			        	// The key is the RID value, so elements with the same RID overwrite each
			        	// other with a longer list; for example three elements with RID "7" leave
			        	// key "7" holding all three maps.
			        	editor.putString(parser.getValue(e, "RID"),ObjectSerializer.serialize(employeeList));
			        }
			        // Committing inside the loop writes to storage once per element.
			        editor.commit();
			    }
				}
			}catch(Exception ex){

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
