/*
 * Sends a driver's updated name, mobile number, password and language to a SOAP web service in the
 * background and applies the reply on the UI thread. onCreate starts a LongOperation task, which
 * shows a spinner in onPreExecute. In doInBackground it calls the service and parses the Result
 * elements of the reply into the outer items array. Then onPostExecute either refreshes the
 * locally stored attendant record and preferences and closes the calling activity, or shows a
 * message. The task reads items from the outer instance, so the result of a call stays visible
 * through that field afterwards.
 */
package smart.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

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
import smart.busprovider.ServiceProviderApp;
import smart.models.CheckAttendent;

public class UpdateCabDriverDetails {
	/**
	 * Result texts from the last reply, filled by ProcessXML; stays null when the first call or
	 * its parsing fails, which onPostExecute treats as a generic error.
	 */
	public String [] items=null;
	/**
	 * Holds the text of the last exception caught in ProcessXML; otherwise it keeps its default.
	 */
	String exception="Printing Exception";
	public String [] rwarray;
	public void onCreate(String cabmasterid,String drivername,String password,String mobileno,String photograph,Context mContext,ServiceProviderApp app,File file,String langtobeused)
	{
		// From Honeycomb on, the task runs on the thread pool rather than the default serial
		// executor, so it need not wait behind other AsyncTasks.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			new LongOperation(cabmasterid,drivername,password,mobileno,photograph,mContext,app,file,langtobeused).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else
		{
			new LongOperation(cabmasterid,drivername,password,mobileno,photograph,mContext,app,file,langtobeused).execute("");
		}
		
		
	}
	
	
	
	class LongOperation extends AsyncTask<String, Void,String>
	{
	
		ProgressDialog pbarDialog;
		String cabmasterid, drivername, password, mobileno, photograph;
		ServiceProviderApp app;
		Context mContext;
		int dynCount;
		int counter;
		int photoId;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int checkeditemposition;
		AlertDialog txthidden;
		File file;String langtobeused;
		public LongOperation(String cabmasterid, String drivername,	String password, String mobileno, String photograph,Context mContext,ServiceProviderApp app,File file,String langtobeused)
		{
			this.cabmasterid=cabmasterid;
			this.drivername=drivername;
			this.password=password;
			this.app=app;
			this.mContext=mContext;
			this.mobileno=mobileno;
			this.photograph=photograph;
			this.file=file;
			this.langtobeused=langtobeused;
			prefs=PreferenceManager.getDefaultSharedPreferences(mContext);
			editor=prefs.edit();
		}
		@Override
		protected String doInBackground(String... params) 
		{
			
			ProcessXML();
			
				// The outcome travels through items, not through the return value.
				return null;
		}
		private void ProcessXML() 
	     {  
		
		 int d;
		 String NAMESPACE = "http://tempuri.org/";
		 String METHOD_NAME = "UpdateCabDriverDetails";
		 String SOAP_ACTION = "http://tempuri.org/IDrivers/UpdateCabDriverDetails";
		
		 String response =null;
		  try{
						// The endpoint comes from the weburl string resource; the request carries
						// six properties, with userType_ fixed to "1".
						String URL = mContext.getString(R.string.weburl);
				
						SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
						request.addProperty("UID_",cabmasterid);
						
					    request.addProperty("UN_",drivername);
						request.addProperty("DM_",mobileno);
						request.addProperty("PWD_",password);
						request.addProperty("language_",langtobeused);
						request.addProperty("userType_","1");
				        
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				        
				        // dotNet=true makes ksoap2 encode the call the way .NET services expect.
				        envelope.dotNet = true;
				        envelope.setOutputSoapObject(request);
					
					
				        // Gives the HTTP call a timeout of 9000 ms.
				        HttpTransportSE httpTransport = new HttpTransportSE(URL,9000);
				       
						httpTransport.call(SOAP_ACTION, envelope);
				        
						String resultData=envelope.getResponse().toString();
				        Document doc=parseXmlFile(resultData);
				       
				        NodeList nodeLst = doc.getElementsByTagName("Result");
				        System.out.println("list length:"+nodeLst.getLength());
				        // response starts as null, so the first concatenation yields a "null"
				        // prefix that the replace below removes. E.g. Results "1" and "ok" give
				        // "null1&ok&", then "1&ok&", then items ["1","ok"], as split drops the
				        // trailing empty entry. With no Result elements, response stays null, the
				        // replace throws, and items keeps its previous value.
				        for (d = 0; d < nodeLst.getLength(); d++) 
				        {
				        	response=response+nodeLst.item(d).getTextContent();
				        	response=response+"&";
				        }
				        // This also strips any literal "null" inside the result texts.
				        response=response.replace("null","");
				        items=response.split("&");
				       
				        	
				        
		        }//close try begin catch
		  
	
	catch(Exception ex)
	{                   
		
		exception=ex.toString();           
		
	}
	     }

		
		private Document parseXmlFile(String response)
		{
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Forbids DOCTYPE declarations where the parser supports the feature;
					// otherwise parsing goes ahead without it.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(response));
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
			try {
				// If the dialog was never created, this call throws and the outer catch skips all
				// result handling without any message.
				if(pbarDialog.isShowing())
					pbarDialog.cancel();
				
				if(items!=null)
				{
					// A first result above zero counts as success, and zero or less is shown as an
					// already-registered user. A non-numeric first value throws, and nothing is
					// shown.
					if(Integer.parseInt(items[0])>0)
					{
						// Matches by mobile number within the list's string form; a match is
						// deleted and reinserted with the new details, and justupdatedlanguage is
						// set.
						if(app.getDataManager().getmylist().toString().contains(mobileno))
						{
							app.getDataManager().deleteattendent(mobileno);
					         	CheckAttendent login =new CheckAttendent(drivername,mobileno,password,photograph,cabmasterid,"");
					         	app.getDataManager().insertaTTENDENT(login);
					         	editor.putBoolean("justupdatedlanguage",true);
					         	editor.commit();
						}
				         else
				         {
				        	    CheckAttendent login =new CheckAttendent(drivername,mobileno,password,photograph,cabmasterid,"");
					        	app.getDataManager().insertaTTENDENT(login);
				         }
				      
				         	
				         	// Success marks the driver verified and stores name and language
				         	// before closing the calling context, which must be an Activity for
				         	// the cast to succeed.
				         	editor.putBoolean("mverified",true);
				         	editor.putString("dname",drivername);
				         	editor.putString("langnow",langtobeused);
				         	editor.commit();
				         	((Activity)mContext).finish();
					}else
					{
						AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
						alertdialog.messageBoxShown("BusTracker", "User already registered.", mContext,"");
						
						// mverified is set to true in this branch as well.
						editor.putBoolean("mverified",true);
	                    editor.commit();
					}
					
					
				}else
				{
					AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
					alertdialog.messageBoxShown("BusTracker", "Something went wrong please try again later.", mContext,"");
					
				}
				
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Please wait.");
				// Non-cancelable, so the user waits until onPostExecute dismisses it.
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
	
}
