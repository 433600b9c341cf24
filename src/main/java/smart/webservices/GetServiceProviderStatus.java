/*
 * Queries a SOAP service for the current locations tied to a device ID and draws police markers on
 * a Google map. onCreate starts LongOperation. Its doInBackground posts a hand-built envelope,
 * parses the unescaped reply and splits each field into parallel arrays held on the outer object.
 * Its onPostExecute then reads those arrays on the UI thread to add markers and wire up the police
 * button. requestDone is set only after a connectivity check passes, and it tells onPostExecute
 * whether this run reached the server. The context must be a ShowPanicMap, because the task
 * borrows that activity's policeImageView.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.Overlay;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.busprovider.ShowPanicMap;
import smart.utils.CheckInternetConnection;
import smart.utils.CheckNCloseHttpConnection;

public class GetServiceProviderStatus  {
	
	Marker myloc;
	LatLng fire, police, ambulance;
	/**
	 * These arrays are written by the background task and read in onPostExecute. Index u in
	 * latarray, lngarray, locnamearray, seTypeArray, seNameArray and seMobileArray refers to the
	 * same response row.
	 */
	String[] lngarray=null,latarray=null, switcharray, seTypeArray, seNameArray, seMobileArray,locnamearray;
	ServiceProviderApp app;
	List<Overlay> mapOverlays;

	/**
	 * Runs on the thread pool from Honeycomb on, so the task is not queued behind other
	 * AsyncTasks. The alertid argument is passed in, but the task does not keep it, and the
	 * request is built from the device ID alone.
	 */
	public void onCreate(Context mContext, String alertid, String devicid, GoogleMap gmap){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		new LongOperation(mContext, alertid, devicid, gmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			new LongOperation(mContext, alertid, devicid, gmap).execute("");
		}
	}
	
	
	class LongOperation extends AsyncTask<String, Void, String> {
		Button switchbutton;
		ImageView policeImageView,fireImageView,ambulanceImageView;
		Location location;
		int requestDone =0;
		String Address, accuracy,alertid,lat;
		Marker mark,myloc;
		Context mContext;
		GoogleMap gmap;
		String devicid, previouslat, previouslng;
		int checkfirstrun;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		CheckInternetConnection checkconnection;
		 boolean connectivity;
			ServiceProviderApp app;
			List<Overlay> mapOverlays;
       ProgressDialog pbarDialog; 
			 /**
			  * The cast to ShowPanicMap throws ClassCastException for any other context, before
			  * the task starts.
			  */
			 public LongOperation(Context mContext, String alertid, String devicid, GoogleMap gmap) {
			    	this.mContext=mContext;
			    	this.devicid=devicid;
			    	this.gmap=gmap;
			    	policeImageView=((ShowPanicMap) mContext).policeImageView;
			    	prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		    		editor = prefs.edit();
		    		checkconnection = new CheckInternetConnection();
				}
		
		
		@Override
		protected String doInBackground(String... params) {
			ProcessXML(alertid, devicid);

			return null;
		}
       
		
		/**
		 * Sends GetServiceProviderCurrentLocationByDeviceIDN as a raw HTTP POST, building the
		 * request from the devicid field rather than the parameters. The device ID is HTML-encoded
		 * so that characters such as < or & cannot break the envelope. Any exception, including a
		 * parse error rethrown by parseXmlFile, resets requestDone to 0. The finally block always
		 * closes the reader and the connection.
		 */
		private void ProcessXML(String alertid, String deviceid) {
		
			    String outputString = "";

			    BufferedReader in = null;
			    InputStreamReader isr = null;
			    HttpURLConnection httpConn = null;
			    String wsURL = "http://ws1.fleetportal.example/ICEApp_WS.asmx";
			    URL url = null;
			    URLConnection connection = null;
			    
		       try{
		    	   url = new URL(wsURL);
			        connection = url.openConnection();
			        httpConn = (HttpURLConnection) connection;
			        ByteArrayOutputStream bout = new ByteArrayOutputStream();
			         String xmlInput = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body> <GetServiceProviderCurrentLocationByDeviceIDN  xmlns='http://tempuri.org/'>  <DeviceID>"+TextUtils.htmlEncode(String.valueOf(devicid))+"</DeviceID></GetServiceProviderCurrentLocationByDeviceIDN></soap:Body></soap:Envelope>";
				        byte[] b = new byte[xmlInput.length()]; 
				        byte[] buffer = xmlInput.getBytes();
				        bout.write(buffer);
				        byte[] b1 = bout.toByteArray();
				        String SOAPAction = "http://tempuri.org/GetServiceProviderCurrentLocationByDeviceIDN";
				        httpConn.setRequestProperty("Host", "ws1.fleetportal.example");
				        // Content-Length is the byte count of the encoded body, which can differ
				        // from the string's character count when the input is not ASCII.
				        httpConn.setRequestProperty("Content-Length", String
		                        .valueOf(b1.length));
				        httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				        httpConn.setRequestProperty("SOAPAction", SOAPAction);
				        httpConn.setRequestMethod("POST");
				        httpConn.setDoOutput(true);
				        httpConn.setDoInput(true);
				        // The connectivity check comes after setup but before any byte is sent.
				        // When the device is offline, requestDone stays 0 and the arrays keep
				        // whatever they held before.
				        connectivity = checkconnection.checkNow(mContext);
				        if(connectivity==true){
				        	requestDone=1;
				        OutputStream out = httpConn.getOutputStream();
				        out.write(b1);
				        out.close();
				        isr = new InputStreamReader(httpConn.getInputStream());
				        in = new BufferedReader(isr);
				        String responseString="";
				        outputString="";
	
				        // Write the SOAP message response to a String, unescaping the embedded XML.
				        while ((responseString = in.readLine()) != null) {
				            outputString = (outputString + responseString).replaceAll("&lt;", "<").replaceAll("&gt;", ">");
				        }
			
				        Document doc = parseXmlFile(outputString);
					        
					        NodeList nodeLst1 = doc.getElementsByTagName("SEName");
					        NodeList nodeLst2 = doc.getElementsByTagName("SEMobile");
					        NodeList nodeLst3 = doc.getElementsByTagName("SEType");
					        NodeList nodeLst4 = doc.getElementsByTagName("Latitude");
					        NodeList nodeLst5 = doc.getElementsByTagName("Longitude");
	                        NodeList nodeLst6 = doc.getElementsByTagName("LocationName");
	                        NodeList nodeLst7 = doc.getElementsByTagName("Switch");
	                        String seName=null, seMobile=null, seType=null, lng=null, locname=null, switchal=null;
	                        lat=null;
	                      
	                        // Rows are walked by the Latitude count, and every list is read at the
	                        // same index p, so the lists must line up with one entry per row. A
	                        // row with an empty SEName adds only its Switch value, so switcharray
	                        // can be longer than the other arrays.
	                        for(int p=0; p<nodeLst4.getLength();p++){
		                        if(nodeLst1.item(p).getTextContent().equals("")){
		                        	switchal+= nodeLst7.item(p).getTextContent();
		                			switchal+="&";
		                        }
		                        else{
		                			seName+= nodeLst1.item(p).getTextContent();
		                			seName+="&";
		                			seType+= nodeLst3.item(p).getTextContent();
		                			seType+="&";
		                			seMobile+= nodeLst2.item(p).getTextContent();
		                			seMobile+="&";
		                			lat+= nodeLst4.item(p).getTextContent();
		                			lat+="&";
		                			lng+= nodeLst5.item(p).getTextContent();
		                			lng+="&";
		                			locname+= nodeLst6.item(p).getTextContent();
		                			locname+="&";
		                			switchal+= nodeLst7.item(p).getTextContent();
		                			switchal+="&";
		                        }
	                        }
	                        
	                        // Concatenating onto null strings leaves a "null" prefix, stripped here.
	                        if(lat==null){
		                        // lat stays null when every row had an empty SEName, so only the
		                        // switch values are split. With no rows at all, switchal is null
		                        // too, replace throws, and the catch sets requestDone back to 0.
		                        switchal=switchal.replace("null", "");
		                        switcharray=switchal.split("&");
	                        }
	                        else{
	                        lat=lat.replace("null", "");
	                        latarray=lat.split("&");
	                        lng=lng.replace("null", "");
	                        lngarray=lng.split("&");
	                        locname=locname.replace("null", "");
	                        locnamearray=locname.split("&");
	                        // Worked example: Police and Fire rows build seType
	                        // "nullPolice&Fire&". Stripping gives "Police&Fire&", which splits
	                        // into two entries because split drops the trailing empty string.
	                        seType=seType.replace("null", "");
	                        seTypeArray=seType.split("&");
	                        seName=seName.replace("null", "");
                        seNameArray=seName.split("&");
	                        seMobile=seMobile.replace("null", "");
	                        seMobileArray=seMobile.split("&");
	                        switchal=switchal.replace("null", "");
	                        switcharray=switchal.split("&");
		                	}
				        }
		         }catch(Exception ex){

		        	 requestDone=0;
		        	 ex.printStackTrace();
		            
		         }
			   finally
			   {
			   CheckNCloseHttpConnection.closeHttpConnection(in, isr,
			    httpConn);
			   }
		    }
		
		
		/**
		 * Parses the reply with DOCTYPE declarations refused where the parser supports that
		 * feature, and with entity references left unexpanded. Checked parse errors become
		 * RuntimeException, which the catch in ProcessXML turns into requestDone 0.
		 */
		private Document parseXmlFile(String in) {
		    try {
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        try {
		            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        } catch (ParserConfigurationException ignored) {
		            // Feature not supported by this parser.
		        }
		        dbf.setExpandEntityReferences(false);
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
		protected void onPostExecute(String result) {
			
			// checkfirstrun keeps its default of 0 in this code, so the dialog opened in
			// onPreExecute is always dismissed here.
			if(checkfirstrun == 0 ){
				if(pbarDialog.isShowing()){
					try {
						pbarDialog.dismiss();
					}catch(Exception ex){
						
					}
				}
			}
			// Markers are drawn only when this run reached the server. latarray can still be null
			// at that point if no row had an SEName.
			if(requestDone==1){
			if(latarray != null){
			for(int u =0 ; u<latarray.length; u++){
				// Only Police rows get a marker. The police field is overwritten on each such row,
				// and the click listener reads it only when clicked, so the button moves the
				// camera to the last Police row. For example, Police rows at indexes 0 and 2 give
				// two markers, and a click centres on index 2.
				if(seTypeArray[u].equals("Police")){
					police = new LatLng(Double.parseDouble(latarray[u]), Double.parseDouble(lngarray[u]));
					gmap.addMarker(new MarkerOptions().position(police)
							.title("Police").snippet("Police address :"
									+locnamearray[u])
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.police)));
					policeImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							gmap.moveCamera(CameraUpdateFactory.newLatLng(police));
						}
					});
				}
			}
			}
			}
	        	
	    super.onPostExecute(result);
	   
		}
	
	@Override
	protected void onPreExecute() {
	
		// The dialog is cancelable, so the user can dismiss the spinner while the request is still
		// running.
		if(checkfirstrun==0){
		pbarDialog = new ProgressDialog(mContext);
		pbarDialog.setProgressStyle(pbarDialog.STYLE_SPINNER);
	   pbarDialog.setMessage("Refreshing...");
		pbarDialog.setCancelable(true);
	    pbarDialog.show();
		}
		
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
	}
	
}


}
