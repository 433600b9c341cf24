/*
 * Sends a driver's accept or reject of a roster entry to the RosterStatus SOAP method on a
 * background task, then marks the entry's "Status" in the shared list and broadcasts the list
 * locally. onCreate starts LongOperation. Its onPreExecute shows a spinner, doInBackground splits
 * the reply's RosterStatus node texts into the outer items array, and onPostExecute reads items to
 * choose between a broadcast, an error message, or a broadcast plus queuing the call for replay.
 * createxmlonInternetconnectionLoss builds an offline-event XML in the outer document fields and
 * stores it in shared preferences.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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

/**
 * The outer fields are shared with the inner task: items receives the parsed reply, and the
 * document fields keep the offline-event XML across calls on the same instance.
 */
public class AcceptandRejectRoaster {
    SimpleDateFormat sdf;
    Calendar c;
	/**
	 * Stays null until a reply is parsed; onPostExecute treats null as "no reply".
	 */
	public String[] items = null;
	public String[] rwarray;
	Context mContext;
	CheckInternetConnection checkInternetConnection;
	DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;
    Document document;
    Element rootElement;
    /**
     * Guards one-time creation of document and rootElement, so later events are appended to the
     * same root.
     */
    Boolean isListnerOnCreateXml=false;
	/**
	 * position indexes arraylist, and the map there must hold OID, RID, SID, Y, M and D. status
	 * "0" means reject.
	 */
	public void onCreate(String mobileno,String coperateid,String status,String routeid,Context show,String CabRoasterID,ArrayList<HashMap<String, Object>> arraylist,int position
			) { 
		// From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool executor
		// is used to let this task run alongside others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			  new LongOperation(mobileno, coperateid,status,routeid,show,CabRoasterID,arraylist,position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			
			new LongOperation(mobileno, coperateid,status,routeid,show,CabRoasterID,arraylist,position).execute(new String[] { "" });
		}
	}
class LongOperation extends AsyncTask<String, Void, String> {
	ProgressDialog pbarDialog;
	SharedPreferences prefs;
	int checkeditemposition;
	int _dyn;
	int i;
	int _photoid;
	String coperateid, status, Cabroasterid, routeid, mobileno;
	int position;
    SharedPreferences.Editor editor;
	ArrayList<HashMap<String, Object>> arraylist;
	Context mContext;
	public LongOperation(String mobileno, String coperateid,String status,String routeid,Context show ,String Cabroasterid,ArrayList<HashMap<String, Object>> arraylist,int position
			) {
		this.mobileno = mobileno;
		this.arraylist=arraylist;
		this.coperateid = coperateid;
		this.status=status;
		this.position=position;
		this.routeid = routeid;
		// prefs supplies the last stored location, and editor is used by
		// createxmlonInternetconnectionLoss.
		prefs = PreferenceManager.getDefaultSharedPreferences(show);
		editor = prefs.edit();
		this.Cabroasterid = Cabroasterid;
		mContext = show;
		 sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
	      c = Calendar.getInstance();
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
					"RosterStatus");
			// Every request parameter but status and location is read from the selected roster
			// entry.
			request.addProperty("OID_", arraylist.get(position).get("OID"));
            request.addProperty("RID_", arraylist.get(position).get("RID"));
            request.addProperty("SID_", arraylist.get(position).get("SID"));
            request.addProperty("year_", arraylist.get(position).get("Y"));
            request.addProperty("month_", arraylist.get(position).get("M"));
            request.addProperty("day_", arraylist.get(position).get("D"));
            request.addProperty("status_", status);
			// Last known coordinates, defaulting to "0.0" when none were saved.
			request.addProperty("lat_", prefs.getString("lastlat", "0.0"));
            request.addProperty("lng_", prefs.getString("lastlng", "0.0"));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// 9000 ms transport timeout.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					URL,9000);
			androidHttpTransport.call(
					"http://tempuri.org/IDrivers/RosterStatus", envelope);
			// The response body is itself an XML string, parsed again below.
			String resultData = envelope.getResponse().toString();
		
			Document doc = parseXmlFile(resultData);
			NodeList nodeLst = doc.getElementsByTagName("RosterStatus");
			System.out.println("list length:" + nodeLst.getLength());
			// Node texts are joined with "&"; the leading "null" is stripped below
			String str = null;
			for (int p = 0; p < nodeLst.getLength(); p++) {
				str += nodeLst.item(p).getTextContent();
				str += "&";
			}
			// Example: two nodes with texts "1" and "5" give "null1&5&", then "1&5&", and split
			// yields ["1","5"] because trailing empty strings are dropped. With zero nodes, str is
			// still null, so replace throws and items keeps its previous value.
			str = str.replace("null", "");
			items = str.split("&");
		
		} catch (Exception e) {
		    System.out.print(e.toString());
		}
	}
	/**
	 * Wraps the parser's checked exceptions in RuntimeException so that ProcessXML's catch absorbs
	 * them.
	 */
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
	protected void onProgressUpdate(Void... values) {
	}
	/**
	 * Runs on the UI thread once doInBackground returns. Any exception in it is swallowed by the
	 * final catch.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// If onPreExecute failed to create the dialog, this throws and nothing below runs.
			if (pbarDialog.isShowing())
				pbarDialog.cancel();
			if (items != null)
			{
		     // A positive first item means the server took the update. A non-numeric value throws
		     // and is swallowed silently.
		     if(	Integer.parseInt(items[0])>0)	
				{
		    	 HashMap<String, Object> map = arraylist.get(position);
				 // "0" marks the entry Rejected; any other status marks it Accepted.
				 if(status.equals("0"))
				 map.put("Status", "Rejected");
				 else 
					 map.put("Status", "Accepted"); 
				 arraylist.set(position, map); 
				 
				 
	     		// The whole updated list goes out under "output" with the
	     		// completeroasterdrivernumber action to local receivers.
	     		Intent broadcastint = new Intent();
						Bundle _Bundle = new Bundle();
							_Bundle.putSerializable("output", arraylist);
							LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
											
					broadcastint.putExtras(_Bundle);
						broadcastint.setAction("smart.cab.provider.completeroasterdrivernumber");
										
									manager.sendBroadcast(broadcastint);
				    	
		     		
				}
				else{
					// A zero or negative result leaves the list untouched and only shows a
					// message.
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					
					alertdialog.messageBoxShown("Smart24x7", "Status not accepted please try again later.", mContext,"");
				}
			}
			else
			{
				 // With no parsed reply the status is still changed locally and broadcast, so the
				 // screen updates while offline.
				 HashMap<String, Object> map = arraylist.get(position);
				 if(status.equals("0"))
				 map.put("Status", "Rejected");
				 else 
					 map.put("Status", "Accepted"); 
				 arraylist.set(position, map); 
				 Intent broadcastint = new Intent();
					Bundle _Bundle = new Bundle();
						_Bundle.putSerializable("output", arraylist);
						LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
										
				broadcastint.putExtras(_Bundle);
					broadcastint.setAction("smart.cab.provider.completeroasterdrivernumber");
									
								manager.sendBroadcast(broadcastint);
								// No response: queue the call to be replayed once the connection is back
								 AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
				    	            // Names and values are each joined with commas in the same
				    	            // order as the request, with event "Accept" and an empty
				    	            // employee id.
				    	            alertdialog.createxmlonInternetconnectionLoss("Accept",  "RosterStatus","OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_",arraylist.get(position).get("OID").toString()+","+arraylist.get(position).get("RID").toString()+","+arraylist.get(position).get("SID").toString()+","+arraylist.get(position).get("Y").toString()+","+arraylist.get(position).get("M").toString()+","+arraylist.get(position).get("D").toString()+","+status+","+prefs.getString("lastlat", "0.0")+","+prefs.getString("lastlng", "0.0"), "",mContext);
			} 
		}
			
		catch (Exception illegalstate) {

		}
		} 
	 /**
	  * Appends one Event element to the shared document, serializes the whole document, and stores
	  * it in the "xmlinsharedPreference" preference.
	  */
	 protected void createxmlonInternetconnectionLoss(String clickEvent,
				String webMethodtobeUsed, String params, String paramValue,
				String employeeId) {

			try {

				// The document and its root element are created only once and reused
				if (isListnerOnCreateXml == false) {
					documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					documentBuilder = documentBuilderFactory
							.newDocumentBuilder();
					document = documentBuilder.newDocument();

					// root Element
					rootElement = document.createElement("EventMain");
					document.appendChild(rootElement);
					isListnerOnCreateXml = true;
				}

				// Each Event holds EN (event name), MD (web method), UP (employee id) and one PRM
				// per parameter.
				Element subrootElement = document.createElement("Event");
				rootElement.appendChild(subrootElement);

				// Button Click Event name
				Element buttonClickElement = document.createElement("EN");
				subrootElement.appendChild(buttonClickElement);
				buttonClickElement.setAttribute("ENV", clickEvent);

				// Method name of webservice to be call on button click
				Element methodNameElement = document.createElement("MD");
				subrootElement.appendChild(methodNameElement);
				methodNameElement.setAttribute("MDN", webMethodtobeUsed);

				// User who clicked the button, adding employee id
				Element userTobePicked = document.createElement("UP");
				subrootElement.appendChild(userTobePicked);
				userTobePicked.setAttribute("UPN", employeeId);

				/* Adding parameters dynamically to xml file */

				if (params != "") {
					// Names and values are split on "&" and paired by index, so values needs at
					// least as many parts as names. Example: "a&b" with "1&2" gives PRM PN=a ENV=1
					// and PRM PN=b ENV=2.
					String[] paramSplitStrings = params.split("&");
					String[] paramValueSplitStrings = paramValue.split("&");

					for (int i = 0; i < paramSplitStrings.length; i++) {
						Element paramOfwebmethodElement = document
								.createElement("PRM");
						subrootElement.appendChild(paramOfwebmethodElement);
						paramOfwebmethodElement.setAttribute("PN",
								paramSplitStrings[i]);
						paramOfwebmethodElement.setAttribute("ENV",
								paramValueSplitStrings[i]);
					}
				}

				// Serialize the dom document into a string
				TransformerFactory factory = TransformerFactory.newInstance();

				Transformer transformer = null;
				try {
					transformer = factory.newTransformer();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				}

				 // These are output properties to construct a correct xml file ,
				 
				Properties outFormat = new Properties();
				outFormat.setProperty(OutputKeys.INDENT, "yes");
				outFormat.setProperty(OutputKeys.METHOD, "xml");
				outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				outFormat.setProperty(OutputKeys.VERSION, "1.0");
				outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperties(outFormat);

				// The root element is serialized, so each call outputs every Event added so far on
				// this instance.
				DOMSource domSource = new DOMSource(
						document.getDocumentElement());
				OutputStream output = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(output);
				try {
					transformer.transform(domSource, result);
				} catch (TransformerException e) {
					e.printStackTrace();
				}
				// ByteArrayOutputStream.toString() decodes with the platform default charset.
				String xmlString = output.toString();

				String sharedPrefVal = prefs.getString(
						"xmlinsharedPreference", "");
				// The new serialization comes first, followed by whatever was already stored.
				xmlString += sharedPrefVal;
				// Nothing is saved when the stored text already contains both the event name and
				// the employee id, matched as plain substrings.
				if (sharedPrefVal.contains(clickEvent) && sharedPrefVal.contains(employeeId)) {

				} else {
					editor.putString("xmlinsharedPreference", xmlString);
					editor.commit();

				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

		}
	/**
	 * Runs on the UI thread before doInBackground. Any failure building the dialog is swallowed,
	 * leaving pbarDialog possibly null.
	 */
	@Override
	protected void onPreExecute() {
		try
		{
		pbarDialog = new ProgressDialog(mContext);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pbarDialog.setMessage(mContext.getString(R.string.wait));
		pbarDialog.setCancelable(false);
		pbarDialog.show();
		}
		catch(Exception illegal)
		{
			
		}
		super.onPreExecute();
	} 


}
}
