/*
 * Logs a driver in through the DriverLogin SOAP operation on a background AsyncTask. On success it
 * stores the driver's details in preferences and opens HomeScreenActivity. onCreate starts
 * LongOperation, whose doInBackground fills the public parallel arrays from the response;
 * onPostExecute reads the first entry of each to choose between a message dialog and login. When
 * the username is not yet in the app's data manager, DownloadImageTask fetches the photo and
 * saveImageToExternalStorage writes it as a PNG. The resulting path is then inserted as an
 * attendant record together with the outer password field.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import smart.busprovider.HomeScreenActivity;
import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;
import smart.models.CheckAttendent;

public class DeviceLoginService {
    String password;

    /**
     * Parallel arrays: index p in items, namearray, loginarray, languagearray and diarray holds
     * the UID, Name, LoginStatus, Language and DI text of the p-th record.
     */
    public String []items=null;
    public String []namearray;
    public String []rwarray;
    public String []loginarray;
    public String []languagearray;
    public String []diarray;
    /**
     * Holds the text of the last exception caught in ProcessXML.
     */
    String exception="Printing Exception.";
 /**
  *  web service name:DriverLogin
  */ 
    public void onCreate(Context show,String username, String password,String deviceno,String lat,String lng,ServiceProviderApp appbus) 
    {   
        
         
            // From Honeycomb on the task runs on the thread pool instead of the default serial
            // executor.
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
             new LongOperation(show,username,password,deviceno,lat,lng,appbus).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
             
            }  
            else{
              new LongOperation(show,username,password,deviceno,lat,lng,appbus).execute("");}
      
      
// The outer password is read by DownloadImageTask when it builds the CheckAttendent record;
// LongOperation uses its own copy passed to its constructor.
this.password=password;
    }
   
    
    class LongOperation extends AsyncTask<String, Void, String>
     {

        
  /**
   * declare the instance variable of the class
   * 
   */
        ProgressDialog pbarDialog;
        int checkeditemposition;
    int i;
    Context show ;
    String username;
    String password;
    String deviceno;
    String lat, lng;
   
    ServiceProviderApp app;
            int  dyn, photoId;
             SharedPreferences prefs;
SharedPreferences.Editor editor;
    
         /**
          * Caches preferences and an editor so onPostExecute can store the login details; the
          * editor is committed only on a successful login.
          */
         @SuppressLint("CommitPrefEdits")
		public LongOperation(Context show,String username,String password,String deviceno,String lat,String lng,ServiceProviderApp app) {


            this.show=show;
            this.username=username;
            this.password=password;
           this.deviceno=deviceno;
            this.lat=lat;
            this.app=app;
            this.lng=lng;
            prefs = PreferenceManager.getDefaultSharedPreferences(show);
    		editor = prefs.edit();
            
        }

           


          @Override
           protected String doInBackground(String... params) {
               // Do some long loading things
                
               
               
               ProcessXML();
                
              return null;
           }

          private void ProcessXML() 
          {
            // Create request
            
             
            try 
            {
              
                // The endpoint comes from a string resource, so show must be able to resolve
                // R.string.weburl.
                String URL=show.getString(R.string.weburl);
                SoapObject request = new SoapObject("http://tempuri.org/", "DriverLogin");
                request.addProperty("userName_", username);
                request.addProperty("password_", password);
                request.addProperty("deviceNo", deviceno);
                request.addProperty("latitude_", lat);
                request.addProperty("longitude_",lng);
                request.addProperty("userType_", "1");
               
                // With dotNet set, ksoap2 serializes in the .NET style; the transport is created
                // with a 9000 millisecond timeout.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
                        9000);
                androidHttpTransport.call(
                        "http://tempuri.org/IDrivers/DriverLogin", envelope);
                // The response value is itself an XML string, which is parsed a second time below.
                String resultData = envelope.getResponse().toString();
             
                Document document = parseXmlFile(resultData);
                NodeList nodeLst = document.getElementsByTagName("UID");
                
                NodeList nodeLstn = document.getElementsByTagName("Name");     
                NodeList nodeLstrw = document.getElementsByTagName("LoginStatus");   
                NodeList nodeLstln = document.getElementsByTagName("Language");            
                NodeList nodeLstdi = document.getElementsByTagName("DI");
      

                System.out.println("list length:" + nodeLst.getLength());

                String str = "";
                String strn="";
                String strrw="";
                String strln="";
                String strdi="";
                
                // items is set to null for this exact error document, but the loop still runs.
                // That document has no UID element, so str stays empty and items remains null.
                if (resultData.equals("<root><error>Error</error></root>")) 
                {
                    items = null;
                }
                
                    // Bounded by the UID count, the loop indexes the other four lists with the
                    // same p. Each must have at least as many entries, or item(p) returns null and
                    // the call throws into the catch. Example: one record with UID 42 and Name Ann
                    // gives str "42&" and strn "Ann&", which split to {"42"} and {"Ann"}.
                    for (int p = 0; p < nodeLst.getLength(); p++) {
                
                    
                    str += nodeLst.item(p).getTextContent();
                    str += "" + "&";
                    
                    strn= strn+nodeLstn.item(p).getTextContent();
                    strn += "" + "&";
                    
                    strrw= strrw+nodeLstrw.item(p).getTextContent();
                    strrw += "" + "&";
                    
                    strln= strln+nodeLstln.item(p).getTextContent();
                    strln += "" + "&";
                    
                    strdi= strdi+nodeLstdi.item(p).getTextContent();
                    strdi += "" + "&";
     
                    }
                
                    
                    // The arrays are replaced only when at least one UID was found.
                    if (!str.equalsIgnoreCase(""))
                    {
                	items = str.split("&");
                	namearray = strn.split("&");
                	loginarray = strrw.split("&");
                	languagearray = strln.split("&");
                	diarray = strdi.split("&");
                    }
                    
                
                  
                
            } 

            catch (Exception e) 
            {   
                  // Failures are not reported to the UI; onPostExecute shows the generic error
                  // only if items is still null.
                  exception=e.toString(); 
            


            }
            
            
            
            
          }
          
          /**
           * Rejects DOCTYPE declarations where supported and disables entity expansion. Failures
           * surface as RuntimeException, which ProcessXML catches.
           */
          private Document parseXmlFile(String in){
              try {
                  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                  try {
                      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                  } catch (ParserConfigurationException ignored) {
                      // feature not supported by this parser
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
         

         
          protected void onProgressUpdate(Void... values) {
              


          }

          @Override
           protected void onPostExecute(String result) 
            {
                      super.onPostExecute(result);
                    try
                    {
                      // All handling is nested in this check, so nothing happens if the dialog is
                      // not showing. A null dialog from a failed onPreExecute throws here and is
                      // swallowed.
                      if( pbarDialog.isShowing())
                      {
                           pbarDialog.cancel();
                          
                           
                           if(items!=null)
                           { 
                        	   // A LoginStatus longer than five characters is treated as a server
                        	   // message and shown as-is instead of logging in.
                        	   if(loginarray[0].length()>5)
                        	   {
                        	AlertDialogBoxShown al=new AlertDialogBoxShown();
                 	  	      
                          	  al.messageBoxShown(show.getString(R.string.smart), loginarray[0] , show, "");
                        	   }
                        	   else
                        	   {
                        		   // A positive first UID means a valid driver. A non-numeric UID
                        		   // throws and is swallowed by the outer catch, so nothing is
                        		   // shown.
                        		   if(Integer.parseInt(items[0])>0)
                        		   {
                        			   editor.putString("LastDriver", username); 
                        			   editor.putString("Drivercurrentlylogin", items[0]);
                        			   editor.putString("langnow", languagearray[0]);
                        			   editor.putString("dname", namearray[0]);
                        			   // DriverMobileNo is stored from deviceno, the device number
                        			   // sent in the request.
                        			   editor.putString("DriverMobileNo", deviceno);
                        			   editor.commit();
                        			  
                        			   // The photo download and attendant insert happen only when
                        			   // the username does not appear in the string form of the
                        			   // data manager's list.
                        			   if(!(app.getDataManager().getmylist().toString().contains(username)))
                        			   {
                        				   
                        				   // The constructor's mobileno parameter receives the
                        				   // username here, and the DI text is used as the photo
                        				   // URL.
                        				   new DownloadImageTask(app,namearray[0],username,items[0]).execute(diarray[0]); 
                        				  
                        				   
                        			   }
                        			   
                  // Navigation happens immediately without waiting for the photo download. If show
                  // is not an Activity, the cast throws after startActivity and the outer catch
                  // swallows it.
                  Intent i = new Intent(show, HomeScreenActivity.class);
                  show.startActivity(i);
                  ((Activity) show).finish();
                 
                 
  }
                        		   else
                        		   {
                        			
                        			   
                        			   
                        			   
                        			   AlertDialogBoxShown al=new AlertDialogBoxShown();
                        	  	      
                                  	 al.messageBoxShown(show.getString(R.string.smart), "Not valid driver please register a new account." , show, "");
                        		   }
                           }
                           }
                           else
                           {
                   
                        	   // items is null when the call threw, the server returned the error
                        	   // document, or no UID came back.
                        	   AlertDialogBoxShown al=new AlertDialogBoxShown();
           	  	      
                          	  al.messageBoxShown(show.getString(R.string.smart), show.getString(R.string.somethinwentwrong)+" " , show, "");
                           }

                          }
                    }
                    catch(Exception e){}
                      
                      
                     



            }
           

          @Override
           protected void onPreExecute() 
            
           {
        	  try{
        	
               // Not cancelable, so the user cannot dismiss it while the login call runs; any
               // failure while creating it is swallowed.
               pbarDialog = new ProgressDialog(show);
               pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               pbarDialog.setMessage(show.getString(R.string.wait));
               pbarDialog.setCancelable(false);
               pbarDialog.show();
        	  }
        	  catch(Exception e){}
               super.onPreExecute();
           }

      }
    
    
    
    File file;
    /**
     * Creates the folder if missing and names each file by the current time in milliseconds, so
     * repeated saves create new files. On failure it returns whatever the shared file field holds,
     * which is the new File if the error came after the path was assigned. A null image makes
     * compress throw, so the empty created file is returned.
     */
    public File saveImageToExternalStorage(Bitmap image) {
        File fa = null;
        String FullPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/Smart/"
                + "ServiceProvider";
        try {

            File dir = new File(FullPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(FullPath, "" + System.currentTimeMillis());
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            fa = file;

        } catch (Exception e) {
            fa = file;
        }

        return fa;
    }



// DownloadImageTask class
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{
	 String uid,name,mobileno;
     ServiceProviderApp app;
		public DownloadImageTask(ServiceProviderApp app,String name,String mobileno,String uid) {
			this.name=name;
			this.mobileno=mobileno;
			this.uid=uid;
			this.app=app;
		}

		protected Bitmap doInBackground(String... urls) 
		{
			// Returns null when the URL cannot be opened or decoded; the error is only logged.
			String urldisplay = urls[0];
			Bitmap photo = null;
			try 
			{
				InputStream in = new java.net.URL(urldisplay).openStream();
				photo = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return photo;
		}

		protected void onPostExecute(Bitmap result) 
		{
			// Runs on the main thread, so the file write happens there. The attendant row stores
			// the local path, the outer password and the first UID, with namearray and items read
			// from the outer instance at this point.
			file=saveImageToExternalStorage(result);
        CheckAttendent attendant = new CheckAttendent(namearray[0], mobileno, password, file.getAbsolutePath(),items[0],"");
        app.getDataManager().insertaTTENDENT(attendant);
			
			
		}
	}

      
    
}
