/*
 * Tells the IsRosterRecieved SOAP operation that one roster, identified by oid, rid, sid and a
 * year, month and day, has reached the device. After that it starts GetRoasterByDriverService for
 * the driver currently logged in. No dialog is shown, because onPreExecute only calls super. All
 * values arrive as strings in the constructor and are sent unchanged on the background thread.
 * onPostExecute then runs on the UI thread whether the notification succeeded or not, so the
 * follow-up call always happens.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;
import smart.utils.CheckInternetConnection;

//Asyntask for handling sync service
class  RosterReceivedTask extends AsyncTask<String, Void, String> {

    String mPostResult="";
    ProgressDialog pbarDialog;
    CheckInternetConnection checkconnection ;
    boolean connectivity;
    SharedPreferences pref;
    SharedPreferences.Editor edit;
    String oid,rid,sid,year,month,day;
    Context context;


    public RosterReceivedTask(Context ctx,String oid,String rid,String sid,String year,String month,String day) {
        try {
            // Loads and initialises AsyncTask on the constructing thread. A ClassNotFoundException
            // is only printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // pref is needed again in onPostExecute to read the logged-in driver id.
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        edit = pref.edit();
        // The six identifiers are kept as given and sent as the OID_, RID_, SID_, year_, month_
        // and day_ properties.
        this.oid=oid;
        this.rid=rid;
        this.sid=sid;
        this.year=year;
        this.month=month;
        this.day=day;
        this.context=ctx;
    }

    /**
     * doInBackground(Params... params)
     *      Called on a background thread.
     */
    protected String doInBackground(String... strings) {
        // ProcessXML catches every exception, so onPostExecute runs whether or not the service was
        // told the roster arrived.
        ProcessXML();
        return null;
    }
    /**
     * onPreExecute()
     * Called on the UI thread before doInBackground().
     */

    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }
    /**
     * onPostExecute(java.lang.Object result)
     *      Called on the UI thread after doInBackground().
     */

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A new service object is built each time and started through its onCreate, with the
        // task's context.
        GetRoasterByDriverService GRBDS=new GetRoasterByDriverService();
        // Falls back to "0000000000" when no driver id is stored in preferences.
        GRBDS.onCreate(context,pref.getString("Drivercurrentlylogin", "0000000000"));
    }

    //Method to notify the web service that the roster was received
    private void ProcessXML() {
        try{
            // Uses the same weburl endpoint as the other SOAP tasks in this package.
            String URL =context.getString(R.string.weburl);

            SoapObject request;
            request = new SoapObject("http://tempuri.org/", "IsRosterRecieved");
            // Each property name ends in an underscore, matching the parameter names of the
            // operation.
            request.addProperty("OID_", oid);
            request.addProperty("RID_", rid);
            request.addProperty("SID_", sid);
            request.addProperty("year_", year);
            request.addProperty("month_", month);
            request.addProperty("day_", day);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // Needed so ksoap2 formats the request the way a .NET service expects.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);


            // Timeout is 9000 ms.
            HttpTransportSE transport = new HttpTransportSE(URL,9000);


            // The SOAP action is the namespace plus interface and operation name, and must match
            // the service contract.
            transport.call("http://tempuri.org/IDrivers/IsRosterRecieved", envelope);




            // The value is discarded. Reading it makes a SOAP fault or a missing response throw
            // into the catch.
            envelope.getResponse().toString();


        }catch(Exception e)
        {
            // Failures are only logged, and the task's caller is not told.
            e.printStackTrace();

        }
    }

}
