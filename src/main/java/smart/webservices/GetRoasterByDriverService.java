/*
 * Fetches the driver's roster from a SOAP web service and republishes it as a local broadcast.
 * onCreate starts LongOperation: onPreExecute shows a blocking spinner, doInBackground calls the
 * Roster operation and leaves the raw XML in the outputString field, and onPostExecute turns each
 * Roster element into a string map and broadcasts the list under the action
 * smart.cab.provider.completeroasterdrivernumber. The task also keeps the startedroster preference
 * in step with the roster, clearing it and then setting it to the RID of any started row. Each
 * onCreate call starts a fresh task with its own state.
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

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import smart.busprovider.R;
import smart.busprovider.XMLParser;

public class GetRoasterByDriverService 
{   
    public  String[] items = null;
    public  String[] rwarray;
    
    /**
     * Starts one background fetch per call. From Honeycomb on, the thread-pool executor lets this
     * task run alongside other AsyncTasks instead of queuing behind them on the default serial
     * executor. The mobileno argument is kept on the task, but the request reads the driver number
     * from preferences.
     */
    public void onCreate(final Context mContext, final String mobileno) 
    { 
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
        	new LongOperation(mContext, mobileno).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } 
    	else 
        {
        	new LongOperation(mContext, mobileno).execute("");  
        }
    }
    
    /**
     * Holds the state of one fetch. outputString carries the response from the background thread
     * to onPostExecute, because doInBackground returns null and onPostExecute never reads its
     * result argument.
     */
    class LongOperation extends AsyncTask<String, Void, String> 
    {
    	String mobileno;
        ProgressDialog pbarDialog;
        String outputString="";
        int _dyn;
        int _photoid;
        int i;
    	Context mContext;
    	String cabID;
    	String imei;
    	int checkeditemposition;
    	String cabno;
    	String gcmid;
    	
    	String isActive;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
    	
        /**
         * Opens the default shared preferences and an editor up front, so the UI-thread code can
         * change startedroster without reopening them.
         */
        public LongOperation(Context mContext,final String mobileno) 
        {
        	 	this.mobileno = mobileno;
        		  this.mContext = mContext;
    	   	   
    	   		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	   		editor = prefs.edit();
        }

       
        @Override
        protected String doInBackground(String... params) 
        {
			ProcessXML();
                return null;
        }
 
        
	/**
	 * Calls the Roster operation with a SOAP 1.1 envelope and stores the response text in
	 * outputString. The driver number comes from the LastDriver preference, with a fixed default
	 * when that preference is unset. Any failure, such as a network error, timeout or fault, is
	 * printed and swallowed. That leaves outputString empty, which onPostExecute treats as no
	 * data.
	 */
	private void ProcessXML() 
		{
		       try
		        {    
		        	String URL = mContext.getString(R.string.weburl);

		            String NAMESPACE = "http://tempuri.org/";
		            
		            String METHOD_NAME = "Roster";
		                
		            String SOAP_ACTION = "http://tempuri.org/IDrivers/Roster";
		         
		                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		                request.addProperty("driverMobileNo_",prefs.getString("LastDriver","0000000000")); 
		          
		                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		                // dotNet makes ksoap2 serialize the request in the form .NET services
		                // expect.
		                envelope.dotNet = true;
		                envelope.setOutputSoapObject(request);
		                // The second argument is the timeout in milliseconds, so a call gives up
		                // after about nine seconds.
		                HttpTransportSE httpTransport = new HttpTransportSE(URL,9000);

		                httpTransport.call(SOAP_ACTION, envelope);
			        	
                         // The string form of the response is the roster XML that onPostExecute
                         // parses.
                         outputString = envelope.getResponse().toString();
		        }
		              
		              catch(Exception theException)
		              {
		               //didn't work
		                  System.out.print(theException.toString()); 
		              }
	}




		@Override
        protected void onPostExecute(String result)
        {
        	
        	 super.onPostExecute(result);

             try
             {
                 // pbarDialog is created in onPreExecute. If creating it failed, it is null here,
                 // the exception falls to the empty catch below, and no broadcast is sent.
                 if (pbarDialog.isShowing())
                 {
                     pbarDialog.cancel();
                 } 
	               
		                // A non-empty response means the call succeeded. The empty case still
		                // broadcasts, but with no output extra, so receivers can tell a failed
		                // fetch from an empty roster, which arrives as an empty list.
		                if(!outputString.equals(""))
		            	{
		               
		                	// startedroster is cleared before the loop so that it ends up holding
		                	// only a RID from this response. If several rows have RST 1, the last
		                	// one wins.
		                	editor.remove("startedroster");
			            	editor.commit();
			            	
		                    XMLParser parser = new XMLParser();
		                    
		                    Document doc = parser.getDomElement(outputString); 
		                    
		                    NodeList nl = doc.getElementsByTagName("Roster");
		                    ArrayList<HashMap<String, String>> rosterlist = new ArrayList<HashMap<String, String>>();
		                    for (int i = 0; i < nl.getLength(); i++) 
		                    {
		                        HashMap<String, String> map = new HashMap<String, String>();
		                        Element e = (Element) nl.item(i);
		                        
		                        map.put("OID",parser.getValue(e, "OID"));
		                        map.put("RouteNo",parser.getValue(e, "RNo"));
								map.put("CabNo", parser.getValue(e, "CNo"));
								map.put("PickUpTimeResidence", parser.getValue(e, "PTR"));
								// When the residence pickup time PTR is empty, the office time PTO
								// is shown as the pickup time and isPTO marks the swap. For
								// example, PTR "" and PTO "18:30" give PickUpTimeResidence "18:30"
								// and isPTO "1".
								if(parser.getValue(e, "PTR").equals(""))
								{
								map.put("PickUpTimeResidence", parser.getValue(e, "PTO"));
								map.put("isPTO","1");
								}
								else
								{
								map.put("isPTO","0");								
								}
		                        
		                        map.put("PickUpTimeOffice", parser.getValue(e, "PTO"));
		                        map.put("CorporateName", parser.getValue(e, "OName"));
		                        map.put("Address", parser.getValue(e, "Add"));
		                        map.put("CabRosterDate",parser.getValue(e, "CRD"));
		                        
		                        map.put("RID",parser.getValue(e, "RID"));
		                        map.put("SID",parser.getValue(e, "SID"));
		                        
		                        map.put("Y",parser.getValue(e, "Y"));
		                        map.put("M",parser.getValue(e, "M"));
		                        map.put("D",parser.getValue(e, "D"));
		                        
		                        map.put("RST",parser.getValue(e, "RST"));
		                        
								if(parser.getValue(e, "RST").equals("1"))
								{
									editor.putString("startedroster", parser.getValue(e, "RID"));
				            		editor.commit();
								}
		
		                        
		                        // RS codes map to display text: 2 gives Pending..., 0 gives
		                        // Rejected and 1 gives Accepted. Any other value leaves the map
		                        // with no Status key.
		                        if(parser.getValue(e, "RS").equals("2"))
		                        {
		                        	map.put("Status","Pending...");                
		                        }
		                        else
		                        if(parser.getValue(e, "RS").equals("0"))
		                        {
		                        	map.put("Status","Rejected");                
		                        }
		                        else
		                        if(parser.getValue(e, "RS").equals("1"))
		                        {
		                        	map.put("Status","Accepted");                
		                        }
		                        
		                        map.put("IsShuttle", parser.getValue(e, "IsShuttle"));
		                        
		                        // The check runs on the whole response text. If any element
		                        // anywhere carries MSTT, every row gets these keys, holding
		                        // whatever getValue returns for rows that lack them.
		                        if(outputString.contains("MSTT"))
		                        {
		                        	
		                            map.put("MDD", parser.getValue(e, "MDD"));		             
		                            map.put("MDS", parser.getValue(e, "MDS"));
		                            map.put("MPD", parser.getValue(e, "MPD"));
		                            map.put("MPS", parser.getValue(e, "MPS"));
		                            map.put("MSTT", parser.getValue(e, "MSTT"));
		                            map.put("IsDDD", parser.getValue(e, "IsDDD"));
		                            map.put("IsPDD", parser.getValue(e, "IsPDD"));
		                            map.put("ISMaxNS", parser.getValue(e, "ISMaxNS"));
		                            map.put("IsBLEAllow", parser.getValue(e, "IsBLEAllow"));
		                            map.put("ISMPS", parser.getValue(e, "ISMPS"));
		                            map.put("BlactOutPoint", parser.getValue(e, "BlactOutPoint"));
		                            map.put("ISMPD", parser.getValue(e, "ISMPD"));
		                            map.put("Lat", parser.getValue(e, "Lat"));
		                            map.put("Lng", parser.getValue(e, "Lng"));
		                            map.put("ISGF", parser.getValue(e, "ISGF"));
		                            map.put("MinNS", parser.getValue(e, "MinNS"));
		                            map.put("MaxNS", parser.getValue(e, "MaxNS"));
		                            map.put("ISMinNS", parser.getValue(e, "ISMinNS"));
		                            		                            		                   
		                            map.put("QRCODE", parser.getValue(e, "QRCODE"));
	                        	}		                        
		                        // This is also decided for the whole response. When TagType is
		                        // present, a row whose TagType is 1 has IsBLEAllow forced to 0.
		                        // When it is absent, every row defaults to TagType 1 and
		                        // IsBLEAllow 0, overriding any IsBLEAllow value read above.
		                        if(outputString.contains("TagType"))
		                        {
		                        	 map.put("TagType", parser.getValue(e, "TagType"));
			                        if(parser.getValue(e, "TagType").equals("1"))
			                        {
			                        	 map.put("IsBLEAllow", "0");
			                        }
		                        }
		                        else
		                        {
		                        	 map.put("TagType", "1");
		                        	 map.put("IsBLEAllow", "0");
		                        }
		                        
		                        rosterlist.add(map);
		                    }
		                    
		                    
		                    Intent broadcastint = new Intent();
		                    Bundle _Bundle = new Bundle();
				            // The list goes in as a Serializable, which ArrayList and HashMap both
				            // are, and receivers read it back from the output extra.
				            _Bundle.putSerializable("output", rosterlist);
				            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(mContext);
				            broadcastint.putExtras(_Bundle); 
				            broadcastint.setAction("smart.cab.provider.completeroasterdrivernumber"); 
		                    mgr.sendBroadcast(broadcastint);
		            	}
		            	else
		            	{
		            		Intent broadcastint = new Intent();
		                    Bundle _Bundle = new Bundle();
					        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(mContext);
				              broadcastint.putExtras(_Bundle); 
				              broadcastint.setAction("smart.cab.provider.completeroasterdrivernumber"); 
		                      mgr.sendBroadcast(broadcastint);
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
	            pbarDialog = new ProgressDialog(mContext);
	            pbarDialog.setProgressStyle(pbarDialog.STYLE_SPINNER);
	            pbarDialog.setMessage(mContext.getString(R.string.wait));
	            pbarDialog.setCancelable(false);
	            pbarDialog.show();
            }
            catch(Exception ex)
            {
            	
            }
        
            super.onPreExecute();
        }
 
        @Override
        protected void onProgressUpdate(Void... values) 
        {
        }
    }


}
