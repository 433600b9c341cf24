/*
 * Switches a driver on or off duty through the SOAP DriverDuty service, then updates the duty
 * button and the chronometer. onCreate starts LongOperation. The background step sends the
 * vehicle, the device, the driver ID from the "Drivercurrentlylogin" preference, the status, and
 * the last latitude and longitude from preferences. It parses the DriverDuty elements into the
 * outer items array. onPostExecute reads items together with status: "0" stops timing and sets the
 * button up for going on duty, while any other integer starts timing and sets it up for going off
 * duty. The "cabnod" preference holds the cab number while the driver is on duty and is empty
 * otherwise.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Chronometer;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;

public class SetDriverDuty {
	public String items[] = null;
	public String rwarray[];
	/**
	 * status must parse as an integer; 0 selects the off-duty branch in onPostExecute.
	 */
	public void onCreate(Context show,String imei,String UID,String cabno,String status,Button onduty,Chronometer ch) 
	{
		
	
		 // From Honeycomb on, the thread-pool executor lets this request run alongside other
		 // tasks.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 
				new LongOperation(show,imei,UID,cabno,status, onduty, ch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
       } else {
    	   new LongOperation(show,imei,UID,cabno,status, onduty, ch).execute("");
       }
		
	}
	class LongOperation extends AsyncTask<String, Void, String> {
		 Context mContext;
		 SharedPreferences.Editor editor;
		 SharedPreferences prefs;
		 int checkeditemposition;
		 int _photoid,i,_dyn;
		 ProgressDialog pbarDialog;
		 String UID,cabID,gcmid,status;
		 String imei,cabno;
		 Chronometer ch;
		 Button onduty;
		 SimpleDateFormat sdf;
		 Calendar c;
		 @SuppressLint("SimpleDateFormat")
		 public LongOperation(Context show,String imei,String UID,String cabno,String status,Button onduty ,Chronometer ch) {
			this.imei=imei;
			this.status=status;
			this.UID=UID;
			this.cabno=cabno;
			this.mContext=show;
			this.ch=ch;
			this.onduty=onduty;
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
			 sdf = new SimpleDateFormat("MM/dd/yyyy/HH/mm");
			 c = Calendar.getInstance();

		}
	
		@Override
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}
		
		private void ProcessXML()
		{
			try {
				String URL = mContext.getString(R.string.weburl);
				SoapObject request = new SoapObject("http://tempuri.org/","DriverDuty");
				request.addProperty("vehicleNo_",cabno);
				request.addProperty("deviceID_",imei);
				// Falls back to driver "0" and coordinates "0.0" when the preferences hold no
				// value.
				request.addProperty("driverID_",prefs.getString("Drivercurrentlylogin", "0"));
				request.addProperty("dutyStatus_",status);
				request.addProperty("lat_",prefs.getString("lastlat", "0.0"));
				request.addProperty("lng_",prefs.getString("lastlng", "0.0"));
				request.addProperty("createdOn_","");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout of 40000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 40000);
				androidHttpTransport.call("http://tempuri.org/IDrivers/DriverDuty", envelope);
				String resultData =  envelope.getResponse().toString();
				
				Document doc = parseXmlFile(resultData);
 				NodeList nodeLst = doc.getElementsByTagName("DriverDuty");
 				System.out.println("list length:" + nodeLst.getLength());
 				// text starts as null, so concatenating gives a "null" prefix. For example, a
 				// single DriverDuty value "15" builds "null15&", replace turns it into "15&", and
 				// split gives {"15"}. With no elements, text stays null, replace throws, and items
 				// keeps its earlier value.
 				String text = null;
 
		        
		         for (int s = 0; s < nodeLst.getLength(); s++) {
		        	 text = text + nodeLst.item(s).getTextContent();
		        	 text = text + "&";
		        	
		        
		         }
		         text=text.replace("null", "");
				 items = text.split("&");
			}
			catch(Exception ex)
			{
				System.out.print(ex.toString());
			}
		}
		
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try
			{
				   if (pbarDialog.isShowing()) 
				        pbarDialog.cancel();
				   
				   if(items!=null)
				    {
					   // An empty first item means the element had no text, which is reported as
					   // an error.
					   if(items[0].length()>0)
					   {
						   // A status that is not an integer throws here, and the exception is
						   // swallowed with no dialog.
						   if(Integer.parseInt(status)==0)
						   {
							   AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
							   alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.absentduty), mContext, "");
							 
							   SystemClock.elapsedRealtime();
								 
								 // Stopping the chronometer freezes the time on screen; the button
								 // then offers going on duty again.
								 ch.stop();
								  onduty.setBackgroundResource(R.drawable.red_button);
								  onduty.setText(mContext.getString(R.string.onduty));
								  // Clears the stored cab number to show the driver is off duty.
								  editor.putString("cabnod", "");
								  editor.commit();
						   }
						   else
						   {
							   AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
							   alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.ondutypresent), mContext, "");
							     // Stores the cab number for the on-duty state. It is saved by the
							     // commit below, together with the roster changes.
							     editor.putString("cabnod", cabno);
							     
							     // Setting the base to the current elapsed time restarts the
							     // displayed duty time from zero.
							     ch.setBase(SystemClock.elapsedRealtime()); 
								 ch.start();
								 onduty.setBackgroundResource(R.drawable.green_button);
								  onduty.setText(mContext.getString(R.string.offduty));
								 
								   
								    // Resets the roster state for the new duty: "isRosterOpened"
								    // is set to false and "startedroster" is removed.
								    editor.putBoolean("isRosterOpened", false);
								     editor.remove("startedroster");
								     editor.commit();
						   }
					      
					      
					     
					   }
					   else
					   {
						  
					    	AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
						    alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.somethinwentwrong), mContext, "");
					   }  
				   }
				   else
				   {
					   // items is null when the request or parse failed before any result was
					   // stored.
					   AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
					    alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.somethinwentwrong), mContext, "");  
				   }
					
			} 
			catch (Exception e) 
			{
				
			}
		}

		@Override
		protected void onPreExecute() 
		{
			try
			{
			  // The spinner cannot be cancelled, so it blocks input until onPostExecute dismisses
			  // it.
			  pbarDialog = new ProgressDialog(this.mContext);
			  pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	          pbarDialog.setMessage(mContext.getString(R.string.wait));
	          pbarDialog.setCancelable(false);
	          pbarDialog.show();
			}
			catch (Exception e) 
			{
				
			}
		
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}
}
