/*
 * Downloads a driver's roster list from the SOAP Roster operation, saves it in shared preferences
 * for offline use, and starts an employee download for each roster. onCreate launches
 * LongOperation. doInBackground only stores the raw reply in outputString, and onPostExecute
 * parses every Roster element on the UI thread into a list of maps. The list is serialized under a
 * key built from the currently logged-in driver. Each row's OID, RID, SID and date parts are then
 * handed to a new DownloadOfflineEmployee.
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
import org.w3c.dom.NodeList;

import smart.busprovider.ObjectSerializer;
import smart.busprovider.R;
import smart.busprovider.XMLParser;

public class GetAllRostersOfflineServce {

	
	public String[] rwarray;
	public String[] items = null;
	
	/**
	 * On Honeycomb and later the task uses the thread pool, so it runs in parallel with other
	 * AsyncTasks; older releases fall back to execute.
	 */
	public void onCreate(Context context,String mobileno) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(context,mobileno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(context,mobileno).execute("");

	}

	class LongOperation extends AsyncTask<String, Void, String> {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		String mobileno,imei;
		String cabno,cabID,isActive;

		Context mContext;
		/**
		 * Stays "" when the SOAP call fails, which is the signal onPostExecute uses to skip
		 * parsing and saving.
		 */
		String outputString="";
        String gcmid;

		int _dyn;
		int _photoid;
		int i;
		int checkeditemposition;

		ProgressDialog pbarDialog;

		public LongOperation(Context context,String mobileno) {
			this.mobileno=mobileno;
			mContext=context;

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

				String METHOD_NAME = "Roster"; // method name you are going to call
				String SOAP_ACTION = "http://tempuri.org/IDrivers/Roster";
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				request.addProperty("driverMobileNo_",mobileno);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;

				envelope.setOutputSoapObject(request);

				// The timeout is in milliseconds, so the request gives up after 9 seconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);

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
				// An empty reply leaves the previously saved roster list in preferences untouched
				// and starts no employee downloads.
				if(!outputString.equals("")){

				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(outputString);
				String rosteridstring="";
				String routestring="";
				NodeList nl = doc.getElementsByTagName("Roster");
				ArrayList<HashMap<String, Object>> rosterlist = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < nl.getLength(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					Element e = (Element) nl.item(i);
					map.put("OID",parser.getValue(e,"OID"));
					map.put("RouteNo", parser.getValue(e,"RNo"));
					// Builds a comma-joined list with one RNo per Roster, e.g. "R1,R2".
					if(routestring.equals("")){
						routestring+=parser.getValue(e,"RNo");
					}else{
						routestring+=(","+parser.getValue(e,"RNo"));
					}
					map.put("CabNo", parser.getValue(e,"CNo"));
					map.put("PickUpTimeResidence", parser.getValue(e,"PTR"));
					// When the residence time PTR is empty, the office time PTO stands in and
					// isPTO records that with "1"; for example PTR "" and PTO "08:30" give
					// PickUpTimeResidence "08:30" and isPTO "1".
					if(parser.getValue(e,"PTR").equals("")){
						map.put("PickUpTimeResidence", parser.getValue(e,"PTO"));	
					}
					map.put("isPTO", parser.getValue(e,"PTR").equals("")?"1":"0");
					map.put("PickUpTimeOffice", parser.getValue(e,"PTO"));
					map.put("CorporateName",parser.getValue(e,"OName"));
					map.put("Address",parser.getValue(e,"Add"));
					map.put("CabRosterDate", parser.getValue(e,"CRD"));
					map.put("RID", parser.getValue(e,"RID"));
					if(rosteridstring.equals("")){
						rosteridstring+=parser.getValue(e,"RID");
					}else{
						rosteridstring+=(","+parser.getValue(e,"RID"));
					}					map.put("SID", parser.getValue(e,"SID"));
					map.put("Y", parser.getValue(e,"Y"));
					map.put("M", parser.getValue(e,"M"));
					map.put("D", parser.getValue(e,"D"));
					// Copies each listed tag under its own name. This must run before the TagType
					// check below, or that override would be overwritten.
					for(String k:"RST,IsShuttle,MDD,MDS,MPD,MPS,MSTT,IsDDD,IsPDD,ISMaxNS,IsBLEAllow,ISMPS,BlactOutPoint,ISMPD,Lat,Lng,ISGF,MinNS,MaxNS,ISMinNS,QRCODE,TagType".split(","))
						map.put(k, parser.getValue(e,k));
					// TagType "1" forces IsBLEAllow to "0", replacing the server value copied just
					// above.
					if(parser.getValue(e,"TagType").equals("1"))
						map.put("IsBLEAllow", "0");
					// RS "2" becomes Pending..., "0" becomes Rejected, and any other value, empty
					// included, becomes Accepted.
					if(parser.getValue(e,"RS").equals("2")){
						map.put("Status", "Pending...");
					}else if(parser.getValue(e,"RS").equals("0")){
						map.put("Status", "Rejected");
					}else{
						map.put("Status", "Accepted");
					}
					rosterlist.add(map);
				}
				// The key is "D" plus the mobile number stored under Drivercurrentlylogin, or
				// "0000000000" when none is stored. Each driver on the device therefore has their
				// own saved list, and a new download replaces that driver's old one; commit writes
				// synchronously on the UI thread.
				editor.putString("D"+prefs.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
				editor.commit();
				// One DownloadOfflineEmployee per roster row, matched by index with rosterlist.
				String[] routearray=routestring.split(",");
				// Each row starts its own DownloadOfflineEmployee with two empty strings followed
				// by that row's OID, RID, SID, Y, M and D. The toString calls rely on those keys,
				// which the parsing loop puts for every row.
				for(int i=0;i<rosterlist.size();i++){
					DownloadOfflineEmployee doe = new DownloadOfflineEmployee(); 
					doe.onCreate(mContext,"","",rosterlist.get(i).get("OID").toString(),rosterlist.get(i).get("RID").toString() ,
							rosterlist.get(i).get("SID").toString(),
							rosterlist.get(i).get("Y").toString(),rosterlist.get(i).get("M").toString(),rosterlist.get(i).get("D").toString());

				}

				
				}


			}
			catch(Exception ex){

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
