/*
 * Sends a start or end status for one driver roster entry to the RosterStartEndDetails SOAP method
 * in the background, then updates shared preferences, the stored roster list and the screen from
 * the reply. onCreate builds a LongOperation task. Its constructor loads the roster entry at pos
 * from the serialized list stored under "D" plus the logged-in driver key. onPreExecute shows a
 * spinner, doInBackground makes the call and splits the reply into items, and onPostExecute acts
 * on items on the UI thread. The items array and the XML builder fields belong to the outer
 * instance, so every task it starts shares them.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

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
import smart.busprovider.ObjectSerializer;
import smart.busprovider.R;
import smart.busprovider.ScanTagAccordingGeofencing;
import smart.utils.CheckInternetConnection;

public class AddUpdateDriverRoasterStatusService {
	
	Context mContext;
	public String[] rwarray;
	CheckInternetConnection checkInternetConnection;
	/**
	 * Filled by ProcessXML with the reply text split on "&". It stays null when the call, the
	 * parse or the split throws, and onPostExecute then takes the no-reply branch.
	 */
	public String[] items = null;
	/**
	 * These four fields live across calls to createxmlonInternetconnectionLoss, so each call adds
	 * another Event under the same EventMain root.
	 */
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	Document document;
	Element rootElement;
	/**
	 * Set by the first createxmlonInternetconnectionLoss call once the root exists, so later calls
	 * reuse that document instead of building a new one.
	 */
	Boolean isListnerOnCreateXml=false;
	
	/**
	 * Starts one task for the given roster entry. On API 11 and later it uses the thread pool
	 * executor so several tasks can run at once; older platforms use plain execute, where the ""
	 * argument is never read by doInBackground.
	 */
	public void onCreate(String cabrosterid,String action,Context show,
			Button dropall, int pos,String OID,String RID,
			String SID, String Y, String D, String M, Bundle b,String DeviceID,String DriverNo,String presentCount,String dateTime) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // API 11
			new LongOperation(cabrosterid,action,show,
					dropall,pos,OID,RID,SID,Y,D,M,b,DeviceID,DriverNo,presentCount,dateTime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(cabrosterid,action,show,
					dropall,pos,OID,RID,SID,Y,D,M,b,DeviceID,DriverNo,presentCount,dateTime).execute("");
	}
	
	/**
	 * Runs the status call off the UI thread. Constructor state, the background result in the
	 * outer items field, and isError are all read later in onPostExecute.
	 */
	class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pbarDialog;
		boolean isError=false;
		/**
		 * endPresent is sent as listEmp and keeps its "" default unless presentCount holds a ", "
		 * separator.
		 */
		String presentCount,cabrosterid,endPresent="",DeviceID,DriverNo;
		String action, RID,SID,OID,Y,D,M,dateTime;
		Context mContext;
		Button dropall;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int pos,i,checkeditemposition,_photoid,_dyn;
		String flag;
		SimpleDateFormat sdf;
		Calendar c;
		ArrayList<HashMap<String, String>> arraylist;
		Bundle b;
		ArrayList<HashMap<String, Object>> rosterlist;
		HashMap<String, Object> map;
		
		@SuppressLint("SimpleDateFormat")
		public LongOperation(String cabrosterid,String action,Context context,
				Button dropall1, int pos1,String OID1,
				String RID1,String SID1, String year, String day, String month, Bundle bundle,String DeviceID,String DriverNo,String presentCount1,String dateTime1) {
			// Only stores arguments and loads roster data; no network work happens here, since the
			// constructor runs on the calling thread.
			this.presentCount=presentCount1;
			this.cabrosterid=cabrosterid;
			this.action=action;
			this.mContext=context;
			this.dropall=dropall1;
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
			this.pos=pos1;
			this.DeviceID=DeviceID;
			this.DriverNo=DriverNo;
			sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
			c = Calendar.getInstance();
			RID=RID1;
			SID=SID1;
			OID=OID1;
			Y=year;
			D=day;
			M=month;
			b=bundle;
			this.dateTime=dateTime1;
			// Turns a map-style string into a "#"-joined list, e.g. "{a, b, c}" becomes "a#b#c". A
			// single-entry string such as "{a}" has no ", ", so endPresent stays "".
			if(presentCount.contains(", ")){
				endPresent = presentCount.replace("{", "").replace("}","").replaceAll(", ", "#");
			}
			// If deserialization fails, map stays null. Then the IsNoShow check in ProcessXML
			// throws, that exception is caught there, and items is left null.
			try {
				rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D"+
						prefs.getString("Drivercurrentlylogin", "0000000000"), ""));
				map = rosterlist.get(pos);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Always returns null; the real outcome travels through items and isError instead of the
		 * task result.
		 */
		@Override
		protected String doInBackground(String... params) {
				ProcessXML(cabrosterid, action);
			return null;
		}

		/**
		 * Builds and sends the SOAP request, then collects the text of every RosterStartEndDetails
		 * element into items. Any exception here is printed and swallowed, so a failed call shows
		 * up only as items staying null.
		 */
		private void ProcessXML(String City, String State) {
			try {
				String METHOD_NAME = "RosterStartEndDetails", result = "";
				String NAMESPACE = "http://tempuri.org/",URL = mContext.getString(R.string.weburl);
				final String SOAP_ACTION = "http://tempuri.org/IDrivers/RosterStartEndDetails";
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				Request.addProperty("OID_", OID);
				Request.addProperty("RID_", RID);
				Request.addProperty("SID_", SID);
				Request.addProperty("year_", Y);
				Request.addProperty("month_", M);
				Request.addProperty("day_", D);
				Request.addProperty("status_", action);
				// The last stored coordinates go with the request, with "0.0" sent when none were
				// saved.
				Request.addProperty("lat_",prefs.getString("lastlat", "0.0"));
				Request.addProperty("lng_",prefs.getString("lastlng", "0.0"));
				Request.addProperty("listEmp",endPresent);
				Request.addProperty("DeviceID", DeviceID);
				Request.addProperty("Driver", DriverNo);
				// IsNoShow is 1 only when ending a roster (action "0") on an entry whose
				// IsBLEAllow value is "1"; every other case sends 0.
				if(action.equals("0")){
					if(map.get("IsBLEAllow").toString().equals("1")){
						Request.addProperty("IsNoShow",1);
					}else{
						Request.addProperty("IsNoShow",0);
					}
				}else{
					Request.addProperty("IsNoShow",0);
				}				
				Request.addProperty("datetime_", dateTime);
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Makes ksoap2 encode the envelope the way .NET web services expect, which the
				// tempuri.org namespace and SOAP action suggest.
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// The second argument is the ksoap2 transport timeout, 9000 milliseconds.
				HttpTransportSE httpTransport = new HttpTransportSE(URL, 9000);
				httpTransport.call(SOAP_ACTION, soapEnvelope);
				result = soapEnvelope.getResponse().toString();
				// The raw response is only scanned for the word "error"; parsing still goes ahead,
				// so isError and a non-null items can both be set.
				if (result.contains("error")) {
					isError = true;
				}
				Document doc = parseXmlFile(result);
				NodeList nodeLst = doc
						.getElementsByTagName("RosterStartEndDetails");
				System.out.println("list length:" + nodeLst.getLength());
				// Starts as null, so the first concatenation yields the text "null" in front. With
				// two elements "3" and "4" the string becomes "null3&4&", the replace gives
				// "3&4&", and split returns {"3","4"}. With no matching elements the string stays
				// null and the replace throws.
				String returnResult = null;
				for (int p = 0; p < nodeLst.getLength(); p++) {
					returnResult = returnResult
							+ nodeLst.item(p).getTextContent();
					returnResult = returnResult + "&";
				}
				returnResult = returnResult.replace("null", "");
				items = returnResult.split("&");
			} catch (Exception e1) {
				System.out.print(e1.toString());
			}

		}

		/**
		 * Parses the response string into a DOM. Any parser failure is rethrown unchecked, so
		 * ProcessXML's catch handles it like a network error.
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

		/**
		 * Chooses one of three outcomes. A reply with a positive first number applies the start or
		 * end locally. No reply and no error either shows a toast (start) or queues the request
		 * offline and drops the roster (end). No reply with an error only shows a toast. Every
		 * exception here is silently ignored.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// pbarDialog is null if onPreExecute failed to create it; the resulting exception
				// skips the rest of this method.
				if (pbarDialog.isShowing())
					pbarDialog.cancel();
				if (items != null) {
					// Only a reply whose first value parses to more than 0 changes state. A reply
					// of "0" does nothing, and a non-numeric one throws and is ignored.
					if (Integer.parseInt(items[0]) > 0) {
						if (action.equals("1")) {
							if(dropall!=null){
								dropall.setText(mContext
									.getString(R.string.dropall));
							}
							// Records which roster is open so later screens can find its ids
							// through these preference keys.
							editor.putBoolean("isRosterOpened", true);
							editor.putString("startedroster", cabrosterid);
							editor.putString("opensid", SID);
							editor.putString("openrid", RID);
							editor.putString("openoid", OID);
							editor.commit();
							// Reloads the list instead of reusing the constructor's copy, so the
							// RST flag is written into the current stored version before it is
							// serialized back.
							ArrayList<HashMap<String, Object>> rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D"+
									prefs.getString("Drivercurrentlylogin", "0000000000"), ""));
							HashMap<String, Object> map = rosterlist.get(pos);
							map.put("RST", "1");
							rosterlist.set(pos, map);
							// Copies the entry's settings to top-level preference keys only when
							// MSTT is present. Every other listed key must then also be present,
							// or toString on a missing value throws and the remaining steps,
							// including the save below, are skipped.
							if (map.containsKey("MSTT")) {
								editor.putString("MDD", map.get("MDD").toString());
								editor.putString("MDS", map.get("MDS").toString());
								editor.putString("MPD", map.get("MPD").toString());
								editor.putString("MPS", map.get("MPS").toString());
								editor.putString("MSTT", map.get("MSTT").toString());
								editor.putString("IsDDD", map.get("IsDDD").toString());
								editor.putString("IsPDD", map.get("IsPDD").toString());
								editor.putString("IsBLEAllow", map.get("IsBLEAllow").toString());
								editor.putString("ISMPS", map.get("ISMPS").toString());
								editor.putString("ISMPD", map.get("ISMPD").toString());
								editor.putString("Lat", map.get("Lat").toString());
								editor.putString("Lng", map.get("Lng").toString());
								editor.putString("ISGF", map.get("ISGF").toString());
								editor.putString("MinNS", map.get("MinNS").toString());
								editor.putString("MaxNS", map.get("MaxNS").toString());
								editor.putString("ISMinNS", map.get("ISMinNS").toString());
								editor.putString("ISMaxNS", map.get("ISMaxNS").toString());
								editor.putString("QRCODE", map.get("QRCODE").toString());
								editor.putString("isPTO", map.get("isPTO").toString());
								editor.putString("BlactOutPoint", map.get("BlactOutPoint").toString());
								editor.putString("manualEntries", "");
								editor.commit();
							} 
							// Stores the updated list, with RST set to "1" for this entry, back
							// under the driver's key.
							editor.putString("D"+
									prefs.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
							editor.commit();
							// Both branches open ScanTagAccordingGeofencing with the caller's
							// bundle; the shuttle branch also adds isShuttle true to that bundle,
							// and the preference flag mirrors the choice.
							if(map.get("IsShuttle").toString().equals("1")){
								Intent intenthome = new Intent(
										mContext,ScanTagAccordingGeofencing.class);
								b.putBoolean("isShuttle",true);
								editor.putBoolean("isShuttle", true);
								editor.commit();
								intenthome.putExtras(b);
								mContext.startActivity(intenthome);
							}else{
								editor.putBoolean("isShuttle", false);
								editor.commit();
								Intent intenthome = new Intent(
										mContext,ScanTagAccordingGeofencing.class);
								intenthome.putExtras(b);
								mContext.startActivity(intenthome);
							}
						} else {
							// Every action other than "1" ends the roster: the button returns to
							// the start label, open-roster keys are cleared, and the hosting
							// Activity is finished, which needs mContext to be an Activity.
							if(dropall!=null){
								dropall.setText(mContext
									.getString(R.string.startroster));
							}
							editor.putBoolean("isRosterOpened", false);
							editor.remove("startedroster");
							// The per-roster key and the saved ids and date are cleared only when
							// a preference named by cabrosterid exists.
							if (prefs.contains(cabrosterid)) {
								editor.remove(cabrosterid);
								editor.remove("opensid");
								editor.remove("openrid");
								editor.remove("openoid");
								editor.remove("month");
								editor.remove("year");
								editor.remove("day");
								editor.remove("CabNo");
								editor.commit();
							}
							// allrosterjustremoved is set on every end path, including the offline
							// one below.
							editor.putBoolean("allrosterjustremoved", true);
							editor.commit();
							((Activity) mContext).finish();
						}
					}
				} else if (!isError) {
					// With no reply, a start is not retried; only an end is queued for later
					// delivery.
					if(action.equals("1")){
						Toast.makeText(mContext, "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
					}else{
						AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
						// Saves the same parameters as a comma-joined value string for the offline
						// queue, except that IsNoShow is always recorded as 1.
						alertdialog.createxmlonInternetconnectionLoss("dropall", "RosterStartEndDetails", "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_,listEmp,DeviceID,Driver,IsNoShow,datetime_",
								OID+","+RID+","+SID+","+Y+","+M+","+D+","+action+","+prefs.getString("lastlat", "0.0")+
								","+prefs.getString("lastlng", "0.0")+","+endPresent+","+DeviceID+","+DriverNo+",1,"+dateTime,"", mContext);
					if (prefs.contains(cabrosterid)) {
						editor.remove(cabrosterid);
						editor.remove("opensid");
						editor.remove("openrid");
						editor.remove("openoid");
						editor.commit();
					}
					if(dropall!=null){
						dropall.setText(mContext
							.getString(R.string.startroster));
					}
					// Removes the ended entry from the stored list by index, so pos must still
					// match the list saved when the task was created.
					ArrayList<HashMap<String, Object>> rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(prefs.getString("D"+
							prefs.getString("Drivercurrentlylogin", "0000000000"), ""));
					rosterlist.remove(pos);
					editor.putString("D"+
							prefs.getString("Drivercurrentlylogin", "0000000000"), ObjectSerializer.serialize(rosterlist));
					editor.putBoolean("isRosterOpened", false);
					editor.remove("startedroster");
					if (prefs.contains(cabrosterid)) {
						editor.remove(cabrosterid);
					}
					editor.putBoolean("allrosterjustremoved", true);					
					editor.commit();
					((Activity) mContext).finish();
					}
				} else {
					// Reached when items is null and the response contained "error".
					Toast.makeText(mContext,
							"Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Shows a non-cancelable spinner before the call starts; onPostExecute dismisses it. A
		 * failure here is swallowed and leaves pbarDialog null.
		 */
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
		/**
		 * Adds one Event (EN, MD, UP and one PRM per parameter) to the shared document, serializes
		 * the whole document, and puts it in front of the XML already stored under
		 * xmlinsharedPreference.
		 */
		protected void createxmlonInternetconnectionLoss(String clickEvent,String webMethodtobeUsed,String params,String paramValue,String employeeId) {
			try {
				if(!isListnerOnCreateXml){
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.newDocument();					
				rootElement = document.createElement("EventMain");
				document.appendChild(rootElement);
				isListnerOnCreateXml = true;
				}
					// Each call appends under the same root, so the serialized text grows with
					// every event made by this instance.
					Element subrootElement = document.createElement("Event");
					rootElement.appendChild(subrootElement);
				
					Element buttonClickElement = document.createElement("EN");
					subrootElement.appendChild(buttonClickElement);
					buttonClickElement.setAttribute("ENV", clickEvent);
					
					Element methodNameElement = document.createElement("MD");
					subrootElement.appendChild(methodNameElement);
					methodNameElement.setAttribute("MDN", webMethodtobeUsed);

					Element userTobePicked = document.createElement("UP");
					subrootElement.appendChild(userTobePicked);
					userTobePicked.setAttribute("UPN", employeeId);
					
					// Names and values are split on "&" and paired by index, so paramValue needs
					// at least as many parts as params or indexing throws.
					if(params!=""){
						String[] paramSplitStrings = params.split("&");
						String[] paramValueSplitStrings = paramValue.split("&");
						for (int i = 0; i < paramSplitStrings.length; i++) {
							Element paramOfwebmethodElement = document.createElement("PRM");
							subrootElement.appendChild(paramOfwebmethodElement);
							paramOfwebmethodElement.setAttribute("PN", paramSplitStrings[i]);
							paramOfwebmethodElement.setAttribute("ENV", paramValueSplitStrings[i]);
						}
					}				
				// If newTransformer fails, transformer stays null and the setOutputProperties call
				// below throws an unchecked exception that this method does not catch.
				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = null;
				try {
					transformer = factory.newTransformer();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				}
				Properties outFormat = new Properties();
				outFormat.setProperty(OutputKeys.INDENT, "yes");
				outFormat.setProperty(OutputKeys.METHOD, "xml");
				outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				outFormat.setProperty(OutputKeys.VERSION, "1.0");
				outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperties(outFormat);
				DOMSource domSource = new DOMSource(document.getDocumentElement());
				OutputStream output = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(output);
				try {
					transformer.transform(domSource, result);
				} catch (TransformerException e) {
					e.printStackTrace();
				}
				
				// Newly serialized XML goes first and earlier stored XML follows it.
				String xmlString = output.toString();
				String sharedPrefVal = prefs.getString("xmlinsharedPreference","");
				xmlString = xmlString+sharedPrefVal;
				// The combined text is saved unless the stored XML already contains both the click
				// event name and the employee id. If both are already there, this event is not
				// stored.
				if((!sharedPrefVal.contains(clickEvent))||(!sharedPrefVal.contains(employeeId))){
					editor.putString("xmlinsharedPreference", xmlString);
					editor.commit();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		} 

	}

}
