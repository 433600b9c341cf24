/*
 * Asks the server's GetEmployeesLocation method for last known positions under the given OID, RID,
 * SID and date, passing the six arguments in order as strings. In the background, each Emp element
 * of the reply becomes a MyMarker. On the main thread, onPostExecute replaces everything on the
 * map with one marker per employee. It maps each marker to its MyMarker so the info window adapter
 * can show the name, address and location age. refreshmap decides whether the camera moves to the
 * first employee.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import smart.busprovider.MyMarker;
import smart.busprovider.R;
import smart.busprovider.XMLParser;

/**
 * Plots the last known location of every employee of a roster (GetEmployeesLocation), one marker
 * each with the layout_marker info window. No dialog; failures leave the map as it is.
 */
public class GetUserLocationUpdates {

	public void onCreate(Context context, GoogleMap mapView, String OID, String RID, String SID, String year,
			String month, String day, boolean refreshmap) {
		// From Honeycomb on, execute runs tasks one after another, so the thread pool executor
		// lets this refresh run alongside other tasks; older versions already run them in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new SyncTask(context, mapView, new String[] { OID, RID, SID, year, month, day }, refreshmap)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			new SyncTask(context, mapView, new String[] { OID, RID, SID, year, month, day }, refreshmap).execute("");
		}
	}

	class SyncTask extends AsyncTask<String, Void, String> {
		Context context;
		GoogleMap mapView;
		/**
		 * The order matters, because ids[i] pairs with names[i] in doInBackground: OID, RID, SID,
		 * year, month, day.
		 */
		String[] ids;
		boolean refreshmap;
		/**
		 * This list is filled on the background thread and read only in onPostExecute, after
		 * doInBackground has returned.
		 */
		ArrayList<MyMarker> mMyMarkersArray = new ArrayList<MyMarker>();
		/**
		 * Entries are keyed by the Marker object that addMarker returns, which is the object the
		 * info window callback gets back.
		 */
		HashMap<Marker, MyMarker> mMarkersHashMap = new HashMap<Marker, MyMarker>();

		public SyncTask(Context context, GoogleMap mapView, String[] ids, boolean refreshmap) {
			this.context = context;
			this.mapView = mapView;
			this.ids = ids;
			this.refreshmap = refreshmap;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String[] names = { "OID_", "RID_", "SID_", "year_", "month_", "day_" };
				SoapObject Request = new SoapObject("http://tempuri.org/", "GetEmployeesLocation");
				for (int i = 0; i < names.length; i++)
					Request.addProperty(names[i], ids[i]);
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(Request);
				HttpTransportSE transport = new HttpTransportSE(context.getString(R.string.weburl), 9000);
				transport.call("http://tempuri.org/IDrivers/GetEmployeesLocation", soapEnvelope);
				XMLParser parser = new XMLParser();
				// A null document from an unparseable reply throws here and is caught below,
				// leaving the list empty.
				Document doc = parser.getDomElement(soapEnvelope.getResponse().toString());
				NodeList nl = doc.getElementsByTagName("Emp");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// Each employee has its own try: an Emp whose Lat or Lng is missing or not
					// numeric is skipped while the rest are still plotted, because getValue's ""
					// is rejected by Double.valueOf.
					try {
						mMyMarkersArray.add(new MyMarker(parser.getValue(e, "EN"), parser.getValue(e, "Add"),
								age(parser.getValue(e, "T")), Double.valueOf(parser.getValue(e, "Lat")),
								Double.valueOf(parser.getValue(e, "Lng"))));
					} catch (Exception ex) {
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		// Age of the last known location in its largest unit, as GetLocationByClientIDService shows it.
		private String age(String time) {
			try {
				SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				// Formatting now and parsing it back truncates it to whole seconds, so both times
				// are compared at the same precision. T must match MM/dd/yyyy HH:mm:ss and is read
				// in the device's default time zone.
				long duration = format.parse(format.format(new Date())).getTime() - format.parse(time).getTime();
				long sec = (duration / 1000) % 60;
				long min = (duration / 60000) % 60;
				long hrs = (duration / 3600000) % 24;
				// Example: a duration of 90061000 ms gives days 1, hrs 1, min 1 and sec 1, and
				// only "1 day(s) ago." is returned, because the largest non-zero unit wins.
				long days = duration / 86400000;
				if (days >= 1)
					return days + " day(s) ago.";
				if (hrs >= 1)
					return hrs + " hr(s) ago.";
				if (min > 0)
					return min + " min(s) ago.";
				return sec + " sec(s) ago";
			} catch (Exception e) {
				// An unparseable T falls back to this text, and the marker is still plotted.
				return "Time not available.";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result, whether from a failure or from no employees, leaves the existing
			// markers in place rather than clearing the map.
			if (mMyMarkersArray.size() == 0)
				return;
			mapView.clear();
			for (MyMarker myMarker : mMyMarkersArray) {
				Marker currentMarker = mapView.addMarker(new MarkerOptions()
						.position(new LatLng(myMarker.getmLatitude(), myMarker.getmLongitude()))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.userlociconbig)));
				mMarkersHashMap.put(currentMarker, myMarker);
			}
			// The adapter is set after the markers are added and reads this task's
			// mMarkersHashMap, which holds exactly the markers just placed.
			mapView.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
			// The camera moves only when refreshmap is set, so other refreshes keep the user's
			// current pan and zoom.
			if (refreshmap) {
				MyMarker first = mMyMarkersArray.get(0);
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(first.getmLatitude(), first.getmLongitude())).zoom(14).tilt(30).build();
				mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}

		public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
			@Override
			public View getInfoWindow(Marker marker) {
				// Returning null here keeps the default window frame and asks getInfoContents for
				// the body.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View v = LayoutInflater.from(context).inflate(R.layout.layout_marker, null);
				MyMarker myMarker = mMarkersHashMap.get(marker);
				((TextView) v.findViewById(R.id.mname)).setText(myMarker.getmName());
				((TextView) v.findViewById(R.id.maddress)).setText(myMarker.getmAddress());
				((TextView) v.findViewById(R.id.mlocation)).setText(myMarker.getmLastLocation());
				return v;
			}
		}
	}
}
