/*
 * Sends a CloseAlertByDeviceID SOAP request for one device id on a background AsyncTask. When the
 * call succeeds and returns Result values, it resets the alert-related keys in the default
 * SharedPreferences. onCreate starts SyncTask, whose constructor loads preferences and checks
 * connectivity; onPreExecute shows a spinner. doInBackground posts a hand-built envelope and
 * parses the Result elements into items. onPostExecute reads closealert and items to either clear
 * the stored alert state or show a connection toast. closealert, pbarDialog, prefs and editor live
 * on the outer instance and are shared with the task.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.utils.CheckInternetConnection;
import smart.utils.CheckNCloseHttpConnection;

/**
 * CloseAlertByDeviceIdService SOAP Service
 * 
 */
public class CloseAlertByDeviceIdService {
    
    /**
     * Set true just before the request body is written and set back to false by any exception. If
     * the connectivity check aborts first, it keeps its earlier value (false on a new instance),
     * which makes onPostExecute show the connection toast.
     */
    boolean closealert;
    ProgressDialog pbarDialog;
    //soap service variable
    String ServiceUsedBy, Device_Id;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Each call creates a new SyncTask. From Honeycomb on it runs on the thread pool, so it is not
     * queued behind other AsyncTasks on the default serial executor.
     */
    public void onCreate(Context show,String deviceid) 
    {   
        
        
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
            new SyncTask(show).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceid); }
            else{
          new SyncTask(show).execute(deviceid);
            }

    }

    /**
     * SyncTask class
     * 
     */
    class SyncTask extends AsyncTask<String, Void, String> {

        /**
         * Result texts split on '&'; it stays null unless parsing finished without an exception.
         */
        String[] items;
        CheckInternetConnection checkconnection;
        boolean connectivity;
        Context context;

        public SyncTask(Context context) {
            this.context = context;
            checkconnection = new CheckInternetConnection();
            // ProcessXML recomputes this value right before sending, so only that later check
            // decides whether the request goes out.
            connectivity = checkconnection.checkNow(context);
            // Assigns the outer prefs and editor fields, which onPostExecute later writes through.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
			editor = prefs.edit();
        }

      
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
           pbarDialog = new ProgressDialog(context);
            pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pbarDialog.setMessage("Closing alert...");
            pbarDialog.setCancelable(true);
            pbarDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (closealert) {
             
                if (pbarDialog.isShowing()) 
                { pbarDialog.dismiss();
                }
              
         // Preferences are reset only when at least one Result element was parsed; the Result text
         // itself is not examined.
         if (items != null) 
         
         {
            
    
// Clears the panic and status keys and the check counter; commit writes synchronously before
// onPostExecute returns.
editor.putBoolean("flag", false);
editor.putBoolean("panicActivated", false);
editor.putString("StatusA", "");
editor.putString("StatusP", "");
editor.putString("StatusF", "");
editor.putInt("check",0);
editor.putBoolean("panicActivated", false);
editor.commit();    
         
         } } 
            else {
                if (pbarDialog.isShowing()) 
                {
                    pbarDialog.dismiss();
                }
          
                // Every failure path ends here, including server and parse errors, so the same
                // message covers all of them.
                CharSequence text = "Please check your internet connection.";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
              }
            
         
        }

        /**
         * This function must not takes any kind of ui decoration like
         * progressdialog while executing in background. Soap Service Function
         */
        @Override
        protected String doInBackground(String... device_id) {
            // Always returns null; results travel through the closealert and items fields instead
            // of the AsyncTask result.
            ProcessXML(device_id[0]);
            return null;
        }

        private void ProcessXML(String device_id) {

         
            String responseString = "";
            String outputString = "";
            BufferedReader in = null;
            InputStreamReader isr = null;
       String wsURL = "http://ws1.alertservice.example/ICEApp_WS.asmx";
              HttpURLConnection httpConn = null;
            try {
              
                URL url = new URL(wsURL);
                 URLConnection connection = url.openConnection();
                 httpConn = (HttpURLConnection) connection;
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                String xmlInput = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
                        + "<soap:Body>"
                        + "<CloseAlertByDeviceID  xmlns='http://tempuri.org/'>"
                        + "<DeviceID>"
                        + device_id
                        + "</DeviceID>"
                        + "</CloseAlertByDeviceID>"
                        + "</soap:Body>"
                        + "</soap:Envelope>";

                byte[] buffer = xmlInput.getBytes();
                bout.write(buffer);
                // Content-Length is taken from this byte array, so it matches exactly what is
                // written to the output stream.
                byte[] b = bout.toByteArray();
                String SOAPAction = "http://tempuri.org/CloseAlertByDeviceID";
                httpConn.setRequestProperty("Host", "ws1.alertservice.example");
                httpConn.setRequestProperty("Content-Length",
                        String.valueOf(b.length));
                httpConn.setRequestProperty("Content-Type",
                        "text/xml; charset=utf-8");
                httpConn.setRequestProperty("SOAPAction", SOAPAction);
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                
                

                // Checked after the connection is configured but before any bytes are sent. With
                // no connectivity, ProcessXML returns without touching closealert or items.
                connectivity = checkconnection.checkNow(context);
                if (!connectivity) {
                  

                    return;
                }

                closealert = true; 
                
                // With doOutput set, opening the output stream starts the POST; the body must be
                // written before getInputStream reads the reply.
                OutputStream out = httpConn.getOutputStream();
                out.write(b);
                out.close();

                isr = new InputStreamReader(httpConn.getInputStream());
                in = new BufferedReader(isr);
                // Write the SOAP message response to a String.
                while ((responseString = in.readLine()) != null) {

                    // Unescapes &lt; and &gt; so a payload embedded as escaped text inside the
                    // SOAP body becomes real elements that getElementsByTagName can find. Lines
                    // are joined without separators.
                    outputString = (outputString + responseString)
                            .replaceAll("&lt;", "<")
                                    .replaceAll("&gt;", ">");
                }
                Document document = parseXmlFile(outputString);
                NodeList nodeLst = document.getElementsByTagName("Result");
                String str = null;
                // Example: Result texts "7" and "OK" give "null7&OK&", which becomes "7&OK&" after
                // the replace and splits to {"7","OK"}. With no Result element, str stays null,
                // the replace throws, and the catch sets closealert to false.
                for (int p = 0; p < nodeLst.getLength(); p++)

                {

                    str = str + nodeLst.item(p).getTextContent();
                    str = str + "&";
                }

                // the initial null is turned into the text "null" by the concatenation
                str = str.replace("null", "");
                items = str.split("&");

            } catch (Exception e) {
                e.printStackTrace();
                closealert = false;
            }  finally {
            // Runs on every path, including the early return on lost connectivity.
            CheckNCloseHttpConnection.closeHttpConnection(in, isr,httpConn);
        }
        }

        /**
         * Disallows DOCTYPE declarations when the parser supports that feature and turns off
         * entity expansion. Any parse failure is rethrown unchecked and lands in ProcessXML's
         * catch.
         */
        private Document parseXmlFile(String in) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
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
    }

}
