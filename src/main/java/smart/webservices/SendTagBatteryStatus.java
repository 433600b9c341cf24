/*
 * Reports tag battery status for a route to the SOAP service at the weburl resource, along with
 * identifiers and a date given as separate year, month and day strings. onCreate chooses an
 * executor by platform version and starts LongOperation. onPreExecute shows a spinner,
 * doInBackground sends SaveTagBatteryStatus, and onPostExecute dismisses the spinner. The reply is
 * read but not used, and failures are only printed, so the caller gets no result and no error.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;

public class SendTagBatteryStatus {
	public String items[] = null;
	public String rwarray[];
	
	public void onCreate(Context show,String OID,String routeno, String batterystatus,String SID,String RID,String Y,String M,String D) 
	{
		
	
		 // From Honeycomb on, the thread-pool executor stops this upload from waiting behind other
		 // AsyncTasks.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 
             new LongOperation(show,OID,routeno,batterystatus,SID,RID,Y,M,D).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
       } else {
    	   new LongOperation(show,OID,routeno,batterystatus,SID,RID,Y,M,D).execute("");
       }
		 
		
	}
	class LongOperation extends AsyncTask<String, Void, String> {
		 Context mContext;
		 SharedPreferences.Editor editor;
		 SharedPreferences prefs;
		 int checkeditemposition;
		 int _photoid,i,_dyn;
		 ProgressDialog pbarDialog;
		 /**
		  * Every value is forwarded as the string the caller passed; cabID and isActive are never
		  * assigned.
		  */
		 String OID,cabID,isActive,SID,RID,Y,M,D,routeno,batterystatus;
		 
		 public LongOperation(Context show,String OID,String routeno,String batterystatus,String SID,String RID,String Y,String M,String D) {
			this.SID=SID;
			this.RID=RID;
			this.Y=Y;
			this.M=M;
			this.D=D;
			this.routeno=routeno;
			this.batterystatus=batterystatus;
			this.mContext=show;
			this.OID=OID;
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}
	
		@Override
		protected String doInBackground(String... params) {
			ProcessXML();
			return null;
		}
		String outputString="";
		private void ProcessXML()
		{
			try {
				String URL = mContext.getString(R.string.weburl);
				// All properties go out as strings, and the date parts are sent unformatted, for
				// example "7" rather than "07" if that is what the caller passed.
				SoapObject request = new SoapObject("http://tempuri.org/","SaveTagBatteryStatus");
				request.addProperty("OID_",OID);
				request.addProperty("RNo",routeno);
				request.addProperty("TagWithBattery",batterystatus);
				request.addProperty("SID_",SID);
				request.addProperty("RID_",RID);
				request.addProperty("year",Y);
				request.addProperty("month",M);
				request.addProperty("day",D);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout of 9000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);
				androidHttpTransport.call("http://tempuri.org/IDrivers/SaveTagBatteryStatus", envelope);
				// The response is discarded. getResponse still throws a SoapFault when the service
				// returns a fault, and that ends in the catch below.
				envelope.getResponse().toString();
			}
			catch(Exception ex)
			{
				System.out.print(ex.toString());
			}
		}
		

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			try
			{
				    // If onPreExecute failed to create the dialog, this throws, and the empty
				    // catch swallows it.
				    if (pbarDialog.isShowing()) 
				        pbarDialog.cancel();
				    
				    outputString.equals("");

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
