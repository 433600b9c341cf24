/*
 * Sends a driver's roster start or end status to a SOAP web service off the UI thread, then
 * updates the roster state stored on the device to match. onCreate starts a LongOperation task.
 * That task loads the driver's serialized roster list from default SharedPreferences, shows a
 * blocking spinner, posts the RosterStartEndDetails_BLE call in doInBackground, and splits the
 * Result elements of the reply into the shared items array. onPostExecute reads items and isError.
 * From them it either records an opened roster and launches ScanTagAccordingGeofencing, or clears
 * the roster's stored keys and finishes the calling Activity. An end request that yields no items
 * and no error text is queued as XML so it can be sent later.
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

/**
 * Webservice to add or update driver current roster status on server
 */

public class AddUpdateDriverRoasterStatusServiceBle {

	/**
	 * Tokens from the last parsed reply; onPostExecute checks whether items[0] is a count above
	 * zero. It is null until a reply parses, and it lives on the outer object, so it outlasts any
	 * single task.
	 */
	public String[] items = null;

	/**
	 * DOM state for createxmlonInternetconnectionLoss, built on its first call (guarded by
	 * isListnerOnCreateXml) and then reused, so each later call appends another Event under the
	 * same EventMain root.
	 */
	DocumentBuilderFactory documentBuilderFactory;
	DocumentBuilder documentBuilder;
	CheckInternetConnection checkInternetConnection;
	Document document;
	Context mContext;
	Element rootElement;
	Boolean isListnerOnCreateXml = false;

	/**
	 * On HONEYCOMB and later the task runs on THREAD_POOL_EXECUTOR, so it runs in parallel rather
	 * than on the serial default of execute(); older versions use plain execute. The call passes
	 * year, month, day to match the constructor's y, m, d order.
	 */
	public void onCreate(String cabrostid, String flag, Context mContext,
			Button dropall, int pos, String OID, String RID, String SID,
			String year, String day, String month, Bundle b, String deviceId,
			String DriverNo, String dateTime) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			new LongOperation(cabrostid, flag, mContext, dropall, pos, OID,
					RID, SID, year, month, day, b, deviceId, DriverNo, dateTime)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LongOperation(cabrostid, flag, mContext, dropall, pos, OID,
					RID, SID, year, month, day, b, deviceId, DriverNo, dateTime)
					.execute("");
		}

	}

	class LongOperation extends AsyncTask<String, Void, String> {
		String cabrosterid;
		Context mContext;
		String action;
		Button dropall;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int pos;
		String DeviceID;
		String DriverNo;
		SimpleDateFormat sdf;
		Calendar c;
		String RID, SID, OID;
		int _dyn, _photoid;
		String Y, D, M;
		Bundle b;
		String dateTime;
		ArrayList<HashMap<String, Object>> rosterlist;
		HashMap<String, Object> map;
		ArrayList<HashMap<String, String>> arraylist;
		String flag;
		int i;
		
		int checkeditemposition;

		/**
		 * Loads this driver's roster list from the key "D" plus the logged-in driver number
		 * (default "0000000000") and keeps the entry at pos in map. ClassNotFound and IO failures
		 * are only printed, which leaves rosterlist and map null.
		 */
		@SuppressLint("SimpleDateFormat")
		public LongOperation(String cabrostid, String flag, Context mContext,
				Button dropall, int pos, String OID, String RID, String SID,
				String y, String m, String d, Bundle b, String deviceId,
				String DriverNo, String dateTime) {
			this.cabrosterid = cabrostid;
			// flag becomes action: it is sent as status_, and onPostExecute treats "1" as a roster
			// start and any other value as an end.
			this.action = flag;
			this.mContext = mContext;
			this.dropall = dropall;
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
			this.pos = pos;
			DeviceID = deviceId;
			this.DriverNo = DriverNo;
			sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
			c = Calendar.getInstance();

			this.RID = RID;
			this.SID = SID;
			this.OID = OID;
			this.Y = y;
			this.D = d;
			this.M = m;
			this.b = b;
			this.dateTime = dateTime;
			try {
				rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer
						.deserialize(prefs.getString(
								"D" + prefs.getString("Drivercurrentlylogin", "0000000000"), ""));
				map = rosterlist.get(pos);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs on a worker thread and always returns null; the outcome reaches onPostExecute
		 * through items and isError.
		 */
		@Override
		protected String doInBackground(String... params) {

			ProcessXML(cabrosterid, action);
			return null;
		}

		/**
		 * City and State receive cabrosterid and action, but the body reads the task's fields
		 * instead. Any exception, including a timeout or a parse failure, is printed and leaves
		 * items as it was.
		 */
		private void ProcessXML(String City, String State) {
			try {

				// SOAP Request
				String URL = mContext.getString(R.string.weburl);

				SoapObject request = new SoapObject("http://tempuri.org/",
						"RosterStartEndDetails_BLE");
				request.addProperty("OID_", OID);
				request.addProperty("RID_", RID);
				request.addProperty("SID_", SID);
				request.addProperty("year_", Y);
				request.addProperty("month_", M);
				request.addProperty("day_", D);
				request.addProperty("status_", action);
				// Coordinates come from the last stored location and fall back to "0.0" when none
				// was saved.
				request.addProperty("lat_",
						prefs.getString("lastlat", "0.0"));
				request.addProperty("lng_",
						prefs.getString("lastlng", "0.0"));
				request.addProperty("DeviceID", DeviceID);
				request.addProperty("Driver", DriverNo);

				// IsNoShow is added as 1 on every branch, so neither action nor IsBLEAllow changes
				// the value sent.
				if (action == "0") {
					if (map.get("IsBLEAllow").toString().equals("1")) {
						request.addProperty("IsNoShow", 1);
					} else {
						request.addProperty("IsNoShow", 1);
					}
				} else {

					request.addProperty("IsNoShow", 1);
				}

				request.addProperty("dateTime_", dateTime);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11); // put all required data into
												// a soap envelope

				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout is 25000 ms; with dotNet set, ksoap2 formats the envelope for a .NET
				// service.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
						25000); // Make the HTTP call and send XML Request

				androidHttpTransport
						.call("http://tempuri.org/IDrivers/RosterStartEndDetails_BLE",
								envelope);

				String resultData = envelope.getResponse().toString();
				// Any reply text containing "error" sets isError. onPostExecute uses it only when
				// items is still null, to choose a toast over queuing the request.
				if (resultData.contains("error")) {
					isError = true;
				}
				Document doc = parseXmlFile(resultData);
				NodeList nodeLst = doc.getElementsByTagName("Result");

				System.out.println("list length:" + nodeLst.getLength());
				// output starts null, so the first concatenation adds a "null" prefix that the
				// replace then strips. Example: Result nodes "1" and "ok" give "null1&ok&", then
				// "1&ok&", and split drops the trailing empty string, leaving items {"1","ok"}.
				String output = null;
				for (int s = 0; s < nodeLst.getLength(); s++) {
					output += nodeLst.item(s).getTextContent();
					output += "&";
				}
				output = output.replace("null", "");
				items = output.split("&");

			} catch (Exception ex) {
				System.out.print(ex.toString());
			}
		}

		/**
		 * Parses the reply as an XML string. Checked parser errors are rethrown unchecked, so the
		 * catch in ProcessXML handles them like any other failure.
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
		 * Created and shown in onPreExecute, and dismissed at the start of onPostExecute.
		 */
		ProgressDialog pbarDialog;

		/**
		 * Runs on the UI thread. A positive first token means the server applied the change. A
		 * zero or negative count does nothing, and a non-numeric token throws into the empty
		 * catch, as does any other failure here.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (pbarDialog.isShowing())
					pbarDialog.cancel();


				if (items != null) {
					if (Integer.parseInt(items[0]) > 0) {
						// Start path: records which roster is open (its id, SID, RID and OID) in
						// preferences.
						if (action.equals("1")) {
							if (dropall != null) {
								dropall.setText(mContext
										.getString(R.string.dropall));

							}
							editor.putBoolean("isRosterOpened", true);
							editor.putString("startedroster", cabrosterid);
							editor.putString("opensid", SID);
							editor.putString("openrid", RID);
							editor.putString("openoid", OID);
							editor.commit();
							// Reloads the list rather than using the constructor's copy, marks
							// this entry started with RST "1", and writes the list back further
							// down.
							ArrayList<HashMap<String, Object>> rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer
									.deserialize(prefs.getString(
											"D"
													+ prefs.getString(
															"Drivercurrentlylogin",
															"0000000000"), ""));
							HashMap<String, Object> map = rosterlist.get(pos);
							map.put("RST", "1");
							rosterlist.set(pos, map);
							// When the entry carries MSTT, its per-roster settings are copied to
							// top-level preference keys and manualEntries is reset to empty for
							// the new run.
							if (map.containsKey("MSTT")) {
								editor.putString("MDD", map.get("MDD")
										.toString());
								editor.putString("MDS", map.get("MDS")
										.toString());
								editor.putString("MPD", map.get("MPD")
										.toString());
								editor.putString("MPS", map.get("MPS")
										.toString());
								editor.putString("MSTT",
										map.get("MSTT").toString());
								editor.putString("IsDDD",
										map.get("IsDDD").toString());
								editor.putString("IsPDD",
										map.get("IsPDD").toString());
								editor.putString("IsBLEAllow", map.get("IsBLEAllow").toString());
								editor.putString("ISMPS",
										map.get("ISMPS").toString());
								editor.putString("ISMPD",
										map.get("ISMPD").toString());
								editor.putString("Lat", map.get("Lat")
										.toString());
								editor.putString("Lng", map.get("Lng")
										.toString());
								editor.putString("ISGF", map.get("ISGF")
										.toString());
								editor.putString("MinNS", map.get("MinNS")
										.toString());
								editor.putString("MaxNS", map.get("MaxNS")
										.toString());
								editor.putString("ISMinNS", map.get("ISMinNS")
										.toString());
								editor.putString("ISMaxNS", map.get("ISMaxNS")
										.toString());
								editor.putString("QRCODE",
										map.get("QRCODE").toString());
								editor.putString("isPTO", map.get("isPTO")
										.toString());
								editor.putString("BlactOutPoint", map.get("BlactOutPoint")
										.toString());
								editor.putString("manualEntries", "");

								editor.commit();
							}

							editor.putString(
									"D"
											+ prefs.getString(
													"Drivercurrentlylogin",
													"0000000000"),
									ObjectSerializer.serialize(rosterlist));
							editor.commit();

							// Both branches open ScanTagAccordingGeofencing with the caller's
							// bundle. They differ only in the stored isShuttle flag, which comes
							// from the entry's IsShuttle value.
							if (map.get("IsShuttle").toString().equals("1")) {
								Intent _home = new Intent(mContext,
										ScanTagAccordingGeofencing.class);
								_home.putExtras(b);
								editor.putBoolean("isShuttle", true);
								editor.commit();

								mContext.startActivity(_home);

							} else {
								Intent _home = new Intent(mContext,
										ScanTagAccordingGeofencing.class);
								_home.putExtras(b);
								editor.putBoolean("isShuttle", false);
								editor.commit();
								mContext.startActivity(_home);
							}

						} else {
							// End path: isRosterOpened and startedroster are always cleared; the
							// open ids, date keys and CabNo go only when a preference named by
							// cabrosterid exists. allrosterjustremoved is set before the Activity
							// finishes, and finishing requires mContext to be an Activity.
							if (dropall != null) {
								dropall.setText(mContext
										.getString(R.string.startroster));

							}
							editor.putBoolean("isRosterOpened", false);
							editor.remove("startedroster");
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
							editor.putBoolean(
									"allrosterjustremoved", true);
							editor.commit();
							((Activity) mContext).finish();

						}
					}
				} else {
					// No items and no "error" text. A start only reports failure, while an end is
					// treated as done locally.
					if (isError != true) {
						if (action.equals("1")) {
							Toast.makeText(
									mContext,
									"Something went wrong please try again later.",
									Toast.LENGTH_SHORT).show();

						} else {
							// Queues the request as event "dropall" with 13 comma-separated
							// parameter names and 13 matching values in the same order, IsNoShow
							// fixed at 1, so it can be sent again later.
							AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
							alertdialog.createxmlonInternetconnectionLoss("dropall", "RosterStartEndDetails_BLE","OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_,DeviceID,Driver,IsNoShow,dateTime_", OID+","+RID+","+SID+","+Y+","+M+","+D+","+action+","+prefs.getString("lastlat", "0.0")+","+prefs.getString("lastlng", "0.0") +","+ DeviceID+","+DriverNo+",1,"+dateTime, "",mContext);
							if (prefs.contains(cabrosterid)) {
								editor.remove(cabrosterid);
								editor.remove("opensid");
								editor.remove("openrid");
								editor.remove("openoid");
								editor.commit();
							}
							if (dropall != null) {
								dropall.setText(mContext
										.getString(R.string.startroster));

							}

							ArrayList<HashMap<String, Object>> rosterlist = (ArrayList<HashMap<String, Object>>) ObjectSerializer
									.deserialize(prefs.getString(
											"D"
													+ prefs.getString(
															"Drivercurrentlylogin",
															"0000000000"), ""));
							// Removes the ended roster from the stored list by index, so pos must
							// still point at the same entry it did when the task was built.
							rosterlist.remove(pos);

							editor.putString(
									"D"
											+ prefs.getString(
													"Drivercurrentlylogin",
													"0000000000"),
									ObjectSerializer.serialize(rosterlist));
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
						// The reply contained "error" and produced no items, so start and end both
						// get the same failure toast.
						Toast.makeText(mContext,
								"Something went wrong please try again later.",
								Toast.LENGTH_SHORT).show();

					}
				}

			} catch (Exception ex) {

			}
		}

		/**
		 * Builds one Event (EN/ENV, MD/MDN, UP/UPN, then one PRM per parameter) in the shared
		 * document. It saves the serialized document ahead of any XML already stored under
		 * xmlinsharedPreference.
		 */
		protected void createxmlonInternetconnectionLoss(String clickEvent,
				String webMethodtobeUsed, String params, String paramValue,
				String employeeId) {

			try {
				String paramSplitStrings[];
				String paramValueSplitStrings[];
				String xmlString = "";
				if (!isListnerOnCreateXml) {
					documentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					documentBuilder = documentBuilderFactory
							.newDocumentBuilder();
					document = documentBuilder.newDocument();
					rootElement = document.createElement("EventMain");
					document.appendChild(rootElement);
					isListnerOnCreateXml = true;

				}

				org.w3c.dom.Element subrootElement = document
						.createElement("Event");
				rootElement.appendChild(subrootElement);

				org.w3c.dom.Element buttonClickElement = document
						.createElement("EN");
				subrootElement.appendChild(buttonClickElement);

				buttonClickElement.setAttribute("ENV", clickEvent);
				org.w3c.dom.Element methodNameElement = document
						.createElement("MD");
				subrootElement.appendChild(methodNameElement);
				methodNameElement.setAttribute("MDN", webMethodtobeUsed);

				// One more to add uP element for user to be picked

				org.w3c.dom.Element userTobePicked = document
						.createElement("UP");
				subrootElement.appendChild(userTobePicked);
				userTobePicked.setAttribute("UPN", employeeId);

				// params and paramValue are split on "&" and paired by index, so paramValue must
				// split into at least as many pieces as params or the loop throws
				// ArrayIndexOutOfBoundsException.
				if (params != "") {
					paramSplitStrings = params.split("&");
					paramValueSplitStrings = paramValue.split("&");
					for (int i = 0; i < paramSplitStrings.length; i++) {
						org.w3c.dom.Element paramOfwebmethodElement = document
								.createElement("PRM");
						subrootElement.appendChild(paramOfwebmethodElement);
						paramOfwebmethodElement
								.setAttribute("PN", paramSplitStrings[i]);
						paramOfwebmethodElement.setAttribute("ENV",
								paramValueSplitStrings[i]);
					}
				}

				TransformerFactory factory = TransformerFactory.newInstance();
				Transformer transformer = null;
				try {
					transformer = factory.newTransformer();
				} catch (TransformerConfigurationException e) {

					e.printStackTrace();
				}

				// Output is indented UTF-8 XML 1.0 with a declaration. Because the document is
				// reused, the text holds every Event added through this task so far, not only the
				// new one.
				Properties outFormat = new Properties();
				outFormat.setProperty(OutputKeys.INDENT, "yes");
				outFormat.setProperty(OutputKeys.METHOD, "xml");
				outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				outFormat.setProperty(OutputKeys.VERSION, "1.0");
				outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperties(outFormat);

				DOMSource domSource = new DOMSource(
						document.getDocumentElement());
				OutputStream output = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(output);

				try {
					transformer.transform(domSource, result);
				} catch (TransformerException e) {

					e.printStackTrace();
				}

				// The new XML comes first, with the stored text appended after it. It is saved
				// only if the stored text lacks clickEvent or lacks employeeId as a substring; for
				// example, with "dropall" and "E1" both already present, nothing is written.
				xmlString = output.toString();
				String sharedPrefVal = prefs.getString(
						"xmlinsharedPreference", "");
				xmlString += (sharedPrefVal);

				if (!sharedPrefVal.contains(clickEvent)
						|| !sharedPrefVal.contains(employeeId)) {
					editor.putString("xmlinsharedPreference", xmlString);
					editor.commit();
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Shows a spinner that the back key cannot dismiss while the request runs; any failure to
		 * show it is ignored.
		 */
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

		/**
		 * Set on the worker thread in ProcessXML and read in onPostExecute, which AsyncTask runs
		 * only after doInBackground returns.
		 */
		boolean isError = false;
		String endPresent = "";
	}

	public String[] rwarray;

}
