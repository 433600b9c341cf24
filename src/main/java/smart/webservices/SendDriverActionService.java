/*
 * Runs a driver's pick or drop action for one or more roster entries as a RosterPickDrop_BLE SOAP
 * call on a background task, then updates the shared roster list. onCreate wraps its arguments in
 * a LongOperation and starts it through executeAsyncTask. The task shows a spinner, makes the call
 * in ProcessXML, and in onPostExecute reads the outer items array that ProcessXML filled from the
 * reply. On a positive first result, or when no result came back, each addressed entry's "DA"
 * value is set to the action and the whole list is sent in a local broadcast. In the no-result
 * case the call's parameters are first handed to AlertDialogBoxShown.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;
import smart.utils.CheckInternetConnection;

/* Sends the driver's pick/drop action for a roster entry and broadcasts the updated roster list.
 * When no result comes back, the request is stored for later upload.
 */
public class SendDriverActionService {

	Context mContext;
	public String[] rwarray;
	/**
	 * Filled by the background task with the split Result values and read by onPostExecute; null
	 * means the call or its parsing produced nothing.
	 */
	public String[] items=null;
	CheckInternetConnection checkInternetConnection;
	Boolean isListnerOnCreateXml=false;
    DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
    Element rootElement;
	int isinStop;
	
	@SuppressWarnings("unchecked")
	public void onCreate(
			Context show,
			String clientid,
			String mobileno,
			String action,
			String routeno,
			String corporateid,
			String cabrosterid,
			ArrayList<HashMap<String, String>> arraylist,
			String position,
			Double lat,
			Double lng,
			String jumpers,
			int isinStop) {

	// The empty string is the only task parameter and doInBackground ignores it, so everything the
	// task needs travels through the constructor.
	executeAsyncTask(new LongOperation(show,
				clientid,
				mobileno,
				action,
				routeno,
				corporateid,
				cabrosterid,
				arraylist,
				position,
				lat,
				lng,
				jumpers,
				isinStop), "");  
		
	}
			
		class LongOperation extends AsyncTask<String, Void, String> {

			Context mContext;
			String cabrosterid;
			ProgressDialog pbarDialog;
			String clientid;
			String mobileno; 
			Double lat;
			Double lng;
			/**
			 * Trimmed original position text; a "|" in it marks a multi-entry action whose indexes
			 * are all updated in onPostExecute.
			 */
			String pos;
			int isinStop;
			ArrayList<HashMap<String, String>> arraylist;
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			String corporateid,routeno,action;
			SimpleDateFormat sdf;
			Calendar c;
			String outputString = "";
			/**
			 * position is the arraylist index whose fields fill the request; for a multi-entry
			 * position it is the first index.
			 */
			int position,_dyn,_photoid,checkeditemposition,i;
			/**
			 * True when the position text was empty: the request then uses entry 0's fields with
			 * an empty RDID_, and no list entry is marked or broadcast.
			 */
			boolean posflag = false;
			String jumpers;
			String imei;

			@SuppressLint("SimpleDateFormat")
			public LongOperation(Context show,
					String clientid, 
					String mobileno,
					String action,
					String routeno,
					String corporateid,
					String cabrosterid,
					ArrayList<HashMap<String, String>> arraylist,
					String position,
					Double lat, Double lng, String jumpers, int isinStop) {

				this.isinStop = isinStop;
				this.cabrosterid=cabrosterid;
				this.pos = position.trim();
				// For "3|5|7" the bars become "#" and the split's first piece is "3", so position
				// is 3 while pos still holds all three indexes.
				if(position.contains("|")){

					this.position=  Integer.parseInt(position.replace("|", "#").split("#")[0].trim());

				}else{
					// An empty position falls back to entry 0; a non-numeric one makes parseInt
					// throw out of the constructor.
					if(!position.equals("")){
						this.position=  Integer.parseInt(position.trim());
					}else{
						posflag = true;
						this.position=  0;
					}
				}
				this.jumpers=jumpers;
				this.routeno = routeno;
				this.mContext = show;
				 this.clientid = clientid;
	             this.mobileno = mobileno;
	      	     this.lat = lat;
	      	     this.lng=lng;
	      	     this.arraylist = arraylist;
	      	     this.action = action;
	             prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	             editor = prefs.edit();
	             this.corporateid = corporateid;
	             sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
				 c = Calendar.getInstance(); 
		
			}

			@Override
			protected String doInBackground(String... params) {

				ProcessXML();
				return null;
			}

	private void ProcessXML() {
		String result = null;
		// Reset before each call so that a failure anywhere below leaves items null, which
		// onPostExecute treats as no reply.
		items = null;
		try {
			
			final String NAMESPACE = "http://tempuri.org/";
			final String URL = mContext.getString(R.string.weburl);
		    final String METHOD_NAME = "RosterPickDrop_BLE";
		    final String SOAP_ACTION = "http://tempuri.org/IDrivers/RosterPickDrop_BLE";
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		    
		    request.addProperty("OID_",	arraylist.get(position).get("OID"));
		    request.addProperty("RID_",	arraylist.get(position).get("RID"));
		    // For a multi-entry action RDID_ is the clientid argument instead of the entry's own
		    // RDID.
		    if(pos.contains("|"))
		    request.addProperty("RDID_", clientid);
		    else{
		    	if(posflag)
		    		request.addProperty("RDID_", "");
		    	else
		    		request.addProperty("RDID_", arraylist.get(position).get("RDID"));
		    		}
		    request.addProperty("SID_", arraylist.get(position).get("SID"));	    	   
		    request.addProperty("year_", arraylist.get(position).get("Y"));
		    request.addProperty("month_", arraylist.get(position).get("M"));
		    request.addProperty("day_", arraylist.get(position).get("D"));
		    	    	    
		    request.addProperty("status_", "1");
		    request.addProperty("lat_", Double.toString(lat).trim());
		    request.addProperty("lng_", Double.toString(lng).trim());
		    request.addProperty("RNo_", arraylist.get(position).get("RNo"));
		    request.addProperty("Jumper_", jumpers);
		    request.addProperty("IsInStop", isinStop);
		    // dateTime_ is sent empty and is not part of the queued parameter list built in
		    // onPostExecute.
		    request.addProperty("dateTime_", "");
		    
		    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    // dotNet switches ksoap2 to the envelope encoding expected by .NET-based SOAP
		    // services.
		    envelope.dotNet = true;
		    envelope.setOutputSoapObject(request);
		    // The second argument is the timeout in milliseconds, so the call gives up after 9
		    // seconds.
		    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);

				androidHttpTransport.call(SOAP_ACTION, envelope);
				Object resultData = envelope.getResponse();
				result = resultData.toString();
				Document doc = parseXmlFile(result);
				NodeList nodeLst = doc.getElementsByTagName("Result");								
				System.out.println("list length:"+nodeLst.getLength());
				// Collect the "Result" values joined by "&"; the leading "null" is stripped below
				result = null;
				// Two Result elements "1" and "ok" give "null1&ok&", then "1&ok&", and split drops
				// the trailing empty piece, so items is {"1","ok"}. With no Result elements result
				// is still null at the replace, the exception is caught, and items stays null.
				for (int s = 0; s < nodeLst.getLength(); s++) {
					result+=nodeLst.item(s).getTextContent();
					result+="&";
				}	
				result = result.replace("null", "");
				items = result.split("&");
			
		} catch (Exception E) {
			// Any failure, such as a timeout, a non-XML reply or a parse error rethrown by
			// parseXmlFile, is only printed and leaves items null.
			System.out.print(E.toString());
		}
				
	}
	/**
	 * Parses the reply string into a DOM with DOCTYPE declarations refused where the parser
	 * supports that feature; checked failures become RuntimeExceptions, which ProcessXML's catch
	 * absorbs.
	 */
	private Document parseXmlFile(String in) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// A parser that does not know this feature throws here; the error is ignored and
				// parsing goes on without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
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

	/**
	 * Runs on the UI thread after ProcessXML and takes one of four paths: single or multi entry,
	 * each with a reply (items set) or without one (items null). Any exception here, such as a
	 * non-numeric items[0], ends the method with no further action.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			if (pbarDialog.isShowing())
				pbarDialog.cancel();
			
			if (!pos.contains("|")) 
			{
			if (items != null) {
				// Only a first Result value above zero counts as success; zero or a negative value
				// leaves the list unchanged and sends nothing.
				if (Integer.parseInt(items[0]) > 0 && !posflag) {
					HashMap<String, String> map = arraylist.get(position);
					map.put("DA",action); 
					Log.d("RJ++++++Rosterid",arraylist.get(position).get("RID"));
					arraylist.set(position, map);
					// The whole list goes out as the serializable "output" extra under the
					// completeroaster action.
					Bundle _Bundle = new Bundle();
					_Bundle.putSerializable("output", arraylist);
					Intent broadcastint = new Intent(); 
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext); 
					broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.provider.completeroaster");
					manager.sendBroadcast(broadcastint);
				   
					
			
				}
			} else {
				
				// No reply: the call is handed to AlertDialogBoxShown with its method name, the
				// comma-separated parameter names and the values in the same order.
				AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
				
				// With an empty position the RDID value stays empty, matching the RDID_ sent in
				// the live request.
				String rdid  = "";
				
				if(!posflag){
					rdid += arraylist.get(position).get("RDID").toString();
				}
				
					// The coordinates here come from the lastlat and lastlng preferences (default
					// "0.0"), not from the lat and lng passed in.
					alertdialog.createxmlonInternetconnectionLoss(
							"picked",
							"RosterPickDrop_BLE",
							"OID_,RID_,RDID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,Jumper_,IsInStop",
							arraylist.get(position).get("OID").toString() + ","
									+ arraylist.get(position).get("RID").toString() + ","
									+ rdid + ","
									+ arraylist.get(position).get("SID").toString() + ","
									+ arraylist.get(position).get("Y").toString() + ","
									+ arraylist.get(position).get("M").toString() + ","
									+ arraylist.get(position).get("D").toString() + ","
									+ "1" + ","
									+ prefs.getString("lastlat", "0.0") + ","
									+ prefs.getString("lastlng", "0.0") + ","
									+ arraylist.get(position).get("RNo") + ","
									+ jumpers + ","
									+ isinStop, "", mContext);
				
				
				// Without a reply the entry is still marked with the action and broadcast, as on
				// success; with an empty position nothing is marked.
				if(!posflag){
					HashMap<String, String> map = arraylist.get(position);
					map.put("DA",action); 
					arraylist.set(position, map);
					Bundle _Bundle = new Bundle();
					_Bundle.putSerializable("output", arraylist);
					Intent broadcastint = new Intent(); 
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext); 
					broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.provider.completeroaster");
					manager.sendBroadcast(broadcastint);
				}
			}
		} 
			
			else{
				if (items != null) {
					if (Integer.parseInt(items[0]) > 0 && !posflag) {
						// For pos "3|5|7" the split gives three indexes, and entries 3, 5 and 7
						// each get DA set before a single broadcast of the list.
						String[] positionarray = pos.split("\\|");
						for (int i = 0; i < positionarray.length; i++){
						 HashMap<String, String> map = arraylist.get(Integer.parseInt(positionarray[i]));
						 map.put("DA",action); 
						 Log.d("RJ++++++Rosterid",arraylist.get(position).get("RID"));
						 arraylist.set(Integer.parseInt(positionarray[i]), map);
					}						Bundle _Bundle = new Bundle();
								_Bundle.putSerializable("output", arraylist);
								Intent broadcastint = new Intent(); 
								LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext); 
								broadcastint.putExtras(_Bundle);
								broadcastint.setAction("smart.cab.provider.completeroaster");
								manager.sendBroadcast(broadcastint);
						   
								return;
						
					}
				} else {
					
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
						// In the multi-entry queued copy RDID_ is the clientid, as in the live
						// request.
						alertdialog.createxmlonInternetconnectionLoss("picked", "RosterPickDrop_BLE", 
								"OID_,RID_,RDID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,Jumper_,IsInStop",
								arraylist.get(position).get("OID").toString() 
								+","+ arraylist.get(position).get("RID").toString()
								+","+ clientid
								+","+ arraylist.get(position).get("SID").toString()
								+","+ arraylist.get(position).get("Y").toString()
								+","+ arraylist.get(position).get("M").toString()
								+","+ arraylist.get(position).get("D").toString()
								+","+ 1 
								+","+ prefs.getString("lastlat", "0.0") 
								+","+ prefs.getString("lastlng", "0.0") 
								+","+ arraylist.get(position).get("RNo")
								+","+ jumpers
								+","+ isinStop,
								"", mContext);
						
						if(!posflag){
							
							String[] positionarray = pos.split("\\|");
							for (int i = 0; i < positionarray.length; i++){
							 HashMap<String, String> map = arraylist.get(Integer.parseInt(positionarray[i]));
							 map.put("DA",action); 
							 Log.d("RJ++++++Rosterid",arraylist.get(position).get("RID"));
							 arraylist.set(Integer.parseInt(positionarray[i]), map);
							}
							Bundle _Bundle = new Bundle();
							_Bundle.putSerializable("output", arraylist);
							Intent broadcastint = new Intent(); 
							LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext); 
							broadcastint.putExtras(_Bundle);
							broadcastint.setAction("smart.cab.provider.completeroaster");
							manager.sendBroadcast(broadcastint);
							
							return;
						}
			
				}
				
				
			}
				
		} catch (Exception e) {
		}
	
		}

		@Override
		protected void onPreExecute() {
			try {
				// The spinner cannot be dismissed by the user; onPostExecute cancels it. Errors
				// while creating or showing it are ignored.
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
			
	
	/**
	 * From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor, so
	 * the task goes to the thread pool to run alongside other tasks; older versions use execute().
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
            T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }
	
}
