/*
 * Fetches one employee's last known location from a SOAP service on a background thread and draws
 * it as a marker on a Google map. onCreate starts a SyncTask, whose doInBackground calls
 * ProcessXML to send the request, split the Lat, Lng and T elements of the reply into parallel
 * string arrays and set the outer hasLocation flag. onPostExecute then runs on the UI thread and
 * reads that flag and those arrays. It either plots a marker labelled with the location's age or
 * shows a message with the address. The marker's info window gets its text by looking the marker
 * up in mMarkersHashMap.
 */
package smart.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.MyMarker;
import smart.busprovider.R;

public class GetLocationByClientIDService {

	/**
	 * Set by ProcessXML and read by onPostExecute; it lives on the outer object, so every task
	 * started from the same instance shares it, and it stays 1 until a later request fails.
	 */
	int hasLocation=0;
	
	public void onCreate(Context context,GoogleMap mapView,String OID,String RID,String SID,String year,String month,String day,String RDID,String name,String address,Boolean refreshmap) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets several requests run at once.
			new SyncTask(context,mapView,OID,RID,SID,year,month,day,RDID,name,address,refreshmap).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			new SyncTask(context,mapView,OID,RID,SID,year,month,day,RDID,name,address,refreshmap).execute("");
		}
	}

	class SyncTask extends AsyncTask<String, Void, String> {

		ProgressDialog pbarDialog;
		Context context;
		GoogleMap mapView;
		/**
		 * Sent as the request properties of the same names in ProcessXML.
		 */
		String RID,SID,OID,RDID;
		String year,month,day;
		/**
		 * Latitudes, Longitudes and Time are filled in parallel by ProcessXML, so index 0 of each
		 * describes the same location.
		 */
		String[] Latitudes;
		String[] Longitudes;
		String[] Time;
		String name,address;
		Boolean refreshmap;
		HashMap<Marker, MyMarker> mMarkersHashMap;
		ArrayList<MyMarker> mMyMarkersArray;
		AlertDialogBoxShown alertDialogBoxShown;
		Boolean isTimeAvailable=false;
		public SyncTask(Context context,GoogleMap mapView,String OID,String RID,String SID,String year,String month,String day,String RDID,String name,String address,Boolean refreshmap) {
			this.RID=RID;
			this.SID=SID;
			this.OID=OID;
			this.year=year;
			this.month=month;
			this.day=day;
			this.RDID=RDID;
			this.context=context;
			this.mapView=mapView;
			this.name=name;
			this.address=address;
			this.refreshmap=refreshmap;
			alertDialogBoxShown=new AlertDialogBoxShown();
			mMyMarkersArray=new ArrayList<MyMarker>();
		}

		@Override
		protected void onPreExecute() {
			try {
				pbarDialog = new ProgressDialog(context);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage(context.getString(R.string.wait));
				pbarDialog.setCancelable(false);
				pbarDialog.show();

			} catch (Exception e) {
				System.out.print(e);
			}
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is closed before either branch below, so the spinner goes away on success
			// and on failure alike.
			if (pbarDialog.isShowing()) {
				try {
					pbarDialog.dismiss();
				} catch (Exception e) {
				}
			}
			// 1 only when ProcessXML finished without an exception and the reply was not the error
			// document.
			if(hasLocation==1){
				mMarkersHashMap= new HashMap<Marker, MyMarker>();
				// Only the first location is used; a reply with no Lat elements leaves Latitudes
				// as one empty string and leads to the pickup-address message.
				if(Latitudes.length>0 && !Latitudes[0].equals("")){
					// Removes earlier markers so each refresh shows a single position.
					mapView.clear();
					CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(Double.parseDouble(Latitudes[0]), Double.parseDouble(Longitudes[0]))).
					zoom(14).tilt(30).build();
					// The marker is redrawn on every call, but the camera moves only when
					// refreshmap is true.
					if(refreshmap){
						mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}

					// Pattern the T text must match; now is formatted and parsed back with it,
					// which drops milliseconds so both times have whole-second precision.
					SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					Date d1 ;
					Date d2 = new Date();
					try {
						// When the reply had no T elements, Time[0] is "Time not available." and
						// this parse throws. The marker then shows that text instead of an age,
						// as it does for an empty or differently formatted T.
						d1 = format.parse(Time[0]);
						// Age of the last known location, split into its largest unit
						long duration = format.parse(format.format(d2)).getTime() - d1.getTime();
						final long secsInMilli = 1000;
						final long minsInMilli = 60 * secsInMilli;
						final long hrsInMilli = 60 * minsInMilli;
						final long daysInMilli = 24 * hrsInMilli;

						// For example, a duration of 5,400,000 ms gives days 0, hrs 1, min 30, so
						// the label is "1 hr(s) ago."; 45,000 ms gives min 0 and falls through to
						// "45 sec(s) ago".
						long sec = (duration / secsInMilli) % 60;
						long min = (duration / minsInMilli) % 60;
						long hrs = (duration / hrsInMilli) % 24;
						long days = (duration / daysInMilli);
						// Only the largest non-zero unit is shown, so 1 day 5 hours reads "1
						// day(s) ago.".
						if(days>=1){
							mMyMarkersArray.add(new MyMarker(name, address, days+" day(s) ago.", Double
									.valueOf(Double.parseDouble(Latitudes[0])), Double.valueOf(Double.parseDouble(Longitudes[0]))));
						}else if(hrs>=1){
							mMyMarkersArray.add(new MyMarker(name, address, hrs+" hr(s) ago.", Double
									.valueOf(Double.parseDouble(Latitudes[0])), Double.valueOf(Double.parseDouble(Longitudes[0]))));
						}
						else if(min>0 && min<60){
							mMyMarkersArray.add(new MyMarker(name, address, min+" min(s) ago.", Double
									.valueOf(Double.parseDouble(Latitudes[0])), Double.valueOf(Double.parseDouble(Longitudes[0]))));

						}else{
							mMyMarkersArray.add(new MyMarker(name, address, sec+" sec(s) ago", Double
									.valueOf(Double.parseDouble(Latitudes[0])), Double.valueOf(Double.parseDouble(Longitudes[0]))));

						}

					} catch (Exception e) {
						e.printStackTrace();
						mMyMarkersArray.add(new MyMarker(name, address, "Time not available.", Double.valueOf(Latitudes[0]), Double.valueOf(Longitudes[0])));
					}

					plotMarkers(mMyMarkersArray);
				}else{
					alertDialogBoxShown.messageBoxShown("FleetTrack", "Employee pickup location is "+address,context, "");

				}
			}else{
				alertDialogBoxShown.messageBoxShown("FleetTrack", "Address is "+address,context, "");

			}

		}

		/**
		 * Adds one map marker per entry with the custom icon and records marker to MyMarker in
		 * mMarkersHashMap, which must already exist (it is created just before in onPostExecute);
		 * the adapter is set again on each pass and the last one set is the one used.
		 */
		private void plotMarkers(ArrayList<MyMarker> markers)
		{
			if(markers.size() > 0)
			{
				for (MyMarker myMarker : markers)
				{
					// Create user marker with custom icon and other options
					MarkerOptions markerOption = new MarkerOptions().position(new LatLng(myMarker.getmLatitude(), myMarker.getmLongitude()));
					markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.userlociconbig));

					Marker currentMarker = mapView.addMarker(markerOption);

					mMarkersHashMap.put(currentMarker, myMarker);

					mapView.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
				}

			}
		}

		/**
		 * Builds a marker that uses the map's own title and snippet, with the time on a second
		 * line under the address, instead of the custom info window.
		 */
		private void AddMarker(String lat,String lng,String time){
			mapView.addMarker(new MarkerOptions()
			.position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
			.title(name).snippet(address+"\n "+time)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.userlociconbig)));
		}


		/**
		 * Always returns null; results reach onPostExecute only through the fields set by
		 * ProcessXML.
		 */
		@Override
		protected String doInBackground(String... params) {

			ProcessXML(RDID);
			return null;
		}

		public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

			/**
			 * Returning null keeps the default window frame and asks getInfoContents for the inner
			 * view.
			 */
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				// Casts context to Activity to get an inflater, so the task must be created with
				// an Activity context.
				View v  = ((Activity) context).getLayoutInflater().inflate(R.layout.layout_marker, null);

				MyMarker myMarker = mMarkersHashMap.get(marker);

				TextView mName =(TextView)v.findViewById(R.id.mname);
				TextView maddress =(TextView)v.findViewById(R.id.maddress);
				TextView mlocation = (TextView)v.findViewById(R.id.mlocation);												 

				mName.setText(myMarker.getmName());
				maddress.setText(myMarker.getmAddress());
				mlocation.setText(myMarker.getmLastLocation());

				return v;
			}

		}


		/**
		 * The rdid argument is not read; the request uses the RDID field.
		 */
		private void ProcessXML(String rdid) {
			try {
				String URL = context.getString(R.string.weburl);
				String NAMESPACE = "http://tempuri.org/";
				String METHOD_NAME = "GetEmployeeLocation"; 

				// New SOAP Message
				SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
				Request.addProperty("OID_",OID);
				Request.addProperty("RID_",RID);
				Request.addProperty("RDID_",RDID);
				Request.addProperty("SID_",SID);
				Request.addProperty("year_",year);
				Request.addProperty("month_",month);
				Request.addProperty("day_",day);

				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				// The second argument is the connection timeout in milliseconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);

				// The SOAP action must match the service's contract name or the call fails and
				// hasLocation becomes 0.
				androidHttpTransport.call("http://tempuri.org/IDrivers/GetEmployeeLocation", soapEnvelope);
				String resultData = soapEnvelope.getResponse().toString();
				Document document  = parseXmlFile(resultData);

				NodeList nodeLst = document.getElementsByTagName("Lat");
				NodeList nodeLst1 = document.getElementsByTagName("Lng");
				NodeList nodeLst3 = null;
				
				// Compared against the exact raw text of the error reply, so an error wrapped any
				// other way is treated as data.
				if(resultData.equals("<root><error>Error</error></root>")){
					hasLocation=0;
				}else{
					// Checked on the raw reply text; when absent, each location gets the
					// placeholder text instead.
					if(resultData.contains("<T>")){
						isTimeAvailable=true;
						nodeLst3 = document.getElementsByTagName("T");
					}

					String strlat="";
					String strlng="";
					String strtime="";

					// Joins each list into an "&"-delimited string, e.g. Lat values 12.5 and 12.6
					// give "12.5&12.6&" and then the array [12.5, 12.6]; a Lng or T list shorter
					// than Lat makes item(p) return null, and the resulting exception ends here
					// with hasLocation 0.
					for (int p = 0; p < nodeLst.getLength(); p++) {
						strlat = strlat + nodeLst.item(p).getTextContent();
						strlat = strlat+"&";

						strlng = strlng + nodeLst1.item(p).getTextContent();
						strlng = strlng+"&";

						if(isTimeAvailable){
							strtime = strtime + nodeLst3.item(p).getTextContent();
							strtime = strtime+"&";
						}else{
							strtime = strtime + "Time not available.";
							strtime = strtime+"&";
						}

					}

					// split drops trailing empty strings, so the final "&" does not add an empty
					// element. With no Lat elements each array holds one empty string.
					Latitudes=strlat.split("&");
					Longitudes=strlng.split("&");
					Time=strtime.split("&");
					hasLocation=1;
				}

			} catch (Exception e) {
				// Network errors, SOAP faults and parse failures all end here, so onPostExecute
				// shows the address message.
				hasLocation=0;
				e.printStackTrace();
			}
		}

		/**
		 * Wraps each checked parser exception in a RuntimeException, which the catch in ProcessXML
		 * absorbs.
		 */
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
	}
}
