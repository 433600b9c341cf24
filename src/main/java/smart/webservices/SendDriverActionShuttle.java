/*
 * Sends a shuttle pick as a ShuttleRouteEmpPick_devTag SOAP call on a background task, with every
 * request value passed straight in rather than read from a roster list. onCreate builds a
 * LongOperation and starts it through executeAsyncTask. The task shows a spinner, ProcessXML makes
 * the call and stores the split Result values in the outer items field, and onPostExecute closes
 * the spinner. When items is still null at that point, the same parameters are handed to
 * AlertDialogBoxShown under the "dropall" label.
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

/* Sends a shuttle route employee pick, identified by device tags, to the web service.
 */
public class SendDriverActionShuttle {

	Context mContext;
	public String[] rwarray;
	/**
	 * Null until a reply is parsed; onPostExecute only checks whether it is null.
	 */
	public String[] items=null;
	CheckInternetConnection checkInternetConnection;
	Boolean isListnerOnCreateXml=false;
    DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
    Element rootElement;
	
	@SuppressWarnings("unchecked")
	public void onCreate(
			Context show,
			String clientid,
			String action,
			String routeno,
			String corporateid,
			String cabrosterid,
			String position,
			Double lat,
			Double lng,
			String SID,
			String Y,
			String M,
			String D,
			String tags
			) {

	// The empty string is the only task parameter and is ignored; all values reach the task
	// through the constructor.
	executeAsyncTask(new LongOperation(show,
				clientid,
				action,
				routeno,
				corporateid,
				cabrosterid,
				position,
				lat,
				lng,
				SID,
				Y,
				M,
				D,
				tags), "");  
		
	}
			
		/**
		 * Sends a single shuttle pick. Unlike the pick/drop service, nothing is done with the
		 * response beyond closing the spinner; a call that got no reply is queued.
		 */
		class LongOperation extends AsyncTask<String, Void, String> {

			Context mContext;
			String cabrosterid,Y,M,D,tags;
			ProgressDialog pbarDialog;
			String clientid,SID;
			String mobileno; 
			Double lat;
			Double lng;
			String pos;
			ArrayList<HashMap<String, String>> arraylist;
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			String corporateid,routeno,action;
			SimpleDateFormat sdf;
			Calendar c;
			String outputString = "";
			int position,_dyn,_photoid,checkeditemposition,i;
			boolean posflag = false;
			String jumpers;
			String imei;

			@SuppressLint("SimpleDateFormat")
			public LongOperation(Context show,
					String clientid, 
					String action,
					String routeno,
					String corporateid,
					String cabrosterid,
					String position,
					Double lat, Double lng, String SID, String Y, String M, String D, String tags) {

			
				this.cabrosterid = cabrosterid;
				this.Y = Y;
				this.M = M;
				this.D = D;
			    // The tag text keeps its spaces here; they are removed both when it is sent as
			    // TagMacAddress and in the queued copy.
			    this.tags=tags;
				this.SID=SID;
				this.routeno = routeno;
				this.mContext = show;
				this.clientid = clientid;
				this.lat = lat;
	      	    this.lng=lng;
	      	    this.action = action;
	             prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	             editor = prefs.edit();
	             this.corporateid = corporateid;
	             sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
				 c = Calendar.getInstance(); 
		
			}

			@SuppressWarnings("unchecked")
			@Override
			protected String doInBackground(String... params) {

				ProcessXML();
				return null;
			}

			private void ProcessXML() {
				String result = null;
				try {
					
					final String NAMESPACE = "http://tempuri.org/";
					final String URL = mContext.getString(R.string.weburl); 
				    final String METHOD_NAME = "ShuttleRouteEmpPick_devTag";
				    final String SOAP_ACTION = "http://tempuri.org/IDrivers/ShuttleRouteEmpPick_devTag";
				    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		    
				    // Unlike the pick/drop call, OID_ is the corporateid argument and RID_ is the
				    // clientid argument.
				    request.addProperty("OID_",	corporateid);	
				    request.addProperty("TagMacAddress", tags.replaceAll(" ", ""));
				    request.addProperty("RID_",	clientid);
				    request.addProperty("SID_", SID);
				    request.addProperty("year_", Y);
				    request.addProperty("month_", M);
				    request.addProperty("day_", D);
				    // status_ is the integer 0 here, where the pick/drop call sends the string
				    // "1".
				    request.addProperty("status_", 0);
				    request.addProperty("lat_", Double.toString(lat).trim());
				    request.addProperty("lng_", Double.toString(lng).trim());
				    request.addProperty("RNo_", routeno);
				    request.addProperty("dateTime_", "");   
				    
				    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				    envelope.dotNet = true;
				    envelope.setOutputSoapObject(request);
				    // The second argument is a 9000 ms timeout.
				    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);

						androidHttpTransport.call(SOAP_ACTION, envelope);
						Object resultData = envelope.getResponse();
						result = resultData.toString();
						Document doc = parseXmlFile(result);
						NodeList nodeLst = doc.getElementsByTagName("Result");								
						System.out.println("list length:"+nodeLst.getLength());
						// Collect the "Result" values joined by "&"; the leading "null" is stripped below
						result = null;
						// A single Result "1" gives "null1&", then "1&", so items is {"1"}. With
						// no Result elements result is still null at the replace, the exception is
						// caught, and items is not assigned.
						for (int s = 0; s < nodeLst.getLength(); s++) {
							result+=nodeLst.item(s).getTextContent();
							result+="&";
						}	
						result = result.replace("null", "");
						// items stays null when the call or parsing fails, and onPostExecute then
						// queues the pick.
						items = result.split("&");
					
				} catch (Exception E) {
					// Failures are only printed; nothing reports the error to the caller beyond
					// items not being set.
					System.out.print(E.toString());
				}
						
			}
			/**
			 * Builds a DOM from the reply text with DOCTYPE declarations refused where supported;
			 * checked parse errors are rethrown unchecked and caught in ProcessXML.
			 */
			private Document parseXmlFile(String in) {
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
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
			 * Only the no-reply case acts; a reply of any content, even a zero result, is not
			 * examined.
			 */
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				try {
					if (pbarDialog.isShowing())
						pbarDialog.cancel();
				} catch (Exception e) {
				}
				if (items == null) {
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					// The queued values use the lat and lng passed in and end with an empty
					// dateTime_ after routeno, so names and values line up at twelve each.
					alertdialog.createxmlonInternetconnectionLoss("dropall", "ShuttleRouteEmpPick_devTag",
							"OID_,TagMacAddress,RID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,dateTime_",
							corporateid+","+tags.replaceAll(" ", "")+","+clientid+","+SID+","+Y+","+M+","+D+","+0+","
							+lat+","+lng+","+routeno+",", "", mContext);
				}
		
				
			}

			@Override
			protected void onPreExecute() {
				try {
					// The spinner cannot be dismissed by the user; any error creating or showing
					// it is ignored.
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
		 * From Honeycomb on the task goes to the thread pool so it is not queued behind other
		 * tasks on the serial default executor; older versions use execute().
		 */
		public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
	            T... params) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	        else
	            asyncTask.execute(params);
	    }
				
		
}
