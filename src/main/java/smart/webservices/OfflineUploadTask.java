/*
 * Uploads the offline-queued XML kept under the "xmlinsharedPreference" preference to the
 * OffLineUpdateData SOAP operation, with a spinner shown while the upload runs. onPreExecute shows
 * the dialog on the UI thread. doInBackground then runs ProcessXML, which reads the stored string
 * at call time, escapes its angle brackets and posts it. The only state shared between the threads
 * is isException. onPostExecute dismisses the dialog and, unless that flag is set, sends the local
 * "completeroaster" broadcast and empties the stored XML.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;
import smart.utils.CheckInternetConnection;

//Asyntask for handling sync service
class  OfflineUploadTask extends AsyncTask<String, Void, String> {

    String mPostResult="";
    ProgressDialog pbarDialog;
    CheckInternetConnection checkconnection ;
    boolean connectivity;
    SharedPreferences pref;
    SharedPreferences.Editor edit;
    String xmlToUpload="0";
    Context context;
    /**
     * Set on the background thread and read in onPostExecute. AsyncTask makes the write visible
     * there.
     */
    Boolean isException=false;
    String Exception="";

    public OfflineUploadTask(Context ctx, String xmlToUpload) {
        try {
            // Class.forName loads and initialises AsyncTask on the thread that builds this task. A
            // ClassNotFoundException is only printed, and construction goes on.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A single editor is created here and later reused by onPostExecute to clear the stored
        // XML.
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        edit = pref.edit();
        this.xmlToUpload=xmlToUpload;
        this.context=ctx;

    }

    /**
     * doInBackground(Params... params)
     *      Called on a background thread.
     */
    protected String doInBackground(String... strings) {
        // The result is always null; onPostExecute reads isException instead.
        ProcessXML(xmlToUpload,context);
        return null;
    }
    /**
     * onPreExecute()
     * Called on the UI thread before doInBackground().
     */

    @Override
    protected void onPreExecute() {
        try{

            pbarDialog = new ProgressDialog(context);
            pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pbarDialog.setMessage(context.getString(R.string.sync));
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute.
            pbarDialog.setCancelable(false);
            pbarDialog.show();
        }
        catch(Exception e){
            // If the dialog cannot be created, this is only printed and the sync still runs.
            System.out.print(e);
        }
        super.onPreExecute();


    }
    /**
     * onPostExecute(java.lang.Object result)
     *      Called on the UI thread after doInBackground().
     */

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The dialog is dismissed before the broadcast, so receivers that open screens do not find
        // the spinner still in front.
        if (pbarDialog.isShowing())
            pbarDialog.dismiss();
        // A failed upload skips both the broadcast and the clearing, so the stored XML stays for a
        // later attempt.
        if(!isException) {
            Bundle _Bundle1 = new Bundle();
            // Receivers select on the action. This extra only carries the string "update" as a
            // Serializable value.
            _Bundle1.putSerializable("Update", "update");
            Intent broadcastint = new Intent();
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            broadcastint.putExtras(_Bundle1);
            // This action string must match the IntentFilter of every receiver registered with
            // LocalBroadcastManager. The tests listen on the same string.
            broadcastint.setAction("smart.cab.provider.completeroaster");
            manager.sendBroadcast(broadcastint);
            // Clearing after a successful upload keeps the same offline data from being sent
            // twice.
            edit.putString("xmlinsharedPreference", "");
            // commit writes synchronously on the UI thread, so the stored XML is empty before this
            // method returns.
            edit.commit();
        }
    }

    //Method to upload the offline data stored in preferences
    private void ProcessXML(String xmlToUpload,Context context) {
        try{
            // The endpoint comes from the weburl string resource, which the other SOAP tasks in
            // this package use too.
            String URL =context.getString(R.string.weburl);

            SoapObject request;
            request = new SoapObject("http://tempuri.org/", "OffLineUpdateData");
            // Empty stored XML means no call and no exception, so onPostExecute still broadcasts
            // and clears.
            if(!pref.getString("xmlinsharedPreference","").replace("<","&lt;").replace(">","&gt;").equals("")) {
                // Only the angle brackets are escaped. For example, a stored "<a>1</a>" is sent as
                // "&lt;a&gt;1&lt;/a&gt;" in the strxml property, so the XML travels as text inside
                // the envelope.
                request.addProperty("strxml", pref.getString("xmlinsharedPreference", "").replace("<", "&lt;").replace(">", "&gt;"));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                // Sets the ksoap2 .NET flag, which controls how the request is formatted, to match
                // the service.
                envelope.dotNet = true;

                envelope.setOutputSoapObject(request);


                // Timeout is 25000 ms.
                HttpTransportSE transport = new HttpTransportSE(URL, 25000);


                // The SOAP action must match the service contract's interface and operation name,
                // or the call fails and sets isException.
                transport.call("http://tempuri.org/IDrivers/OffLineUpdateData", envelope);


                // The value is discarded. Reading it makes a SOAP fault or a missing response
                // throw into the catch below.
                envelope.getResponse().toString();
            }
        }catch(Exception e)
        {
            // Any failure, including a SOAP fault or a missing response, sets this flag, and
            // onPostExecute then keeps the stored data.
            isException=true;
        }
    }

}
