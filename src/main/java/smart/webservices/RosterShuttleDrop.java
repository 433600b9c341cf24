/*
 * Ends a shuttle roster on a background thread and then clears the stored roster state. onCreate
 * packs the roster ids, date and coordinates into an AsyncTask that shows a blocking spinner,
 * sends a ShuttleRosterEnd_BLE SOAP request with status 0 from a worker thread, and splits the
 * reply's <Result> texts into the outer items array. Back on the UI thread the callback branches
 * on whether items is still null: if it is, the same parameters are handed to AlertDialogBoxShown
 * first. In either branch it removes the open-roster keys from default shared preferences and
 * finishes the calling Activity.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;
import smart.utils.CheckInternetConnection;

public class RosterShuttleDrop {
    Context mContext;

    public String[] rwarray;
    /**
     * Written by the worker thread and read in onPostExecute; a null value marks a failed call. It
     * is not reset before a call, so on a reused object a failed call leaves the previous run's
     * array in place.
     */
    public String[] items = null;
    Document document;
    DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;
    Element rootElement;
    Boolean isListnerOnCreateXml = false;
    CheckInternetConnection checkInternetConnection;
    /**
     * Call on the main thread, as AsyncTask requires; show must also be an Activity, because
     * onPostExecute casts it to call finish(). The empty-string argument is ignored by
     * doInBackground.
     */
    public void onCreate(Context show, String OID, String action,
                         String SID, String RID, Double lat, Double lng
            , String year, String month, String day) {
        executeAsyncTask(new LongOperation(show, OID, action, SID,
                RID, lat, lng, year, month, day), "");
    }

    /**
     * On API 11 and later this uses the shared thread pool, so the task does not wait behind other
     * AsyncTasks on the default serial executor; earlier versions lack executeOnExecutor and use
     * plain execute().
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask,
                                            T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        else
            asyncTask.execute(params);
    }

    /**
     * Keeps its own copy of every request value and its own mContext, which hides the outer field.
     * Its result type is always null, so the outcome reaches onPostExecute through items instead.
     */
    class LongOperation extends AsyncTask<String, Void, String> {

        String outputString = "";
        int i;
        int _dyn;
        String jumpers;
        ArrayList<HashMap<String, String>> arraylist;
        int _photoid;
        int position;
        int checkeditemposition;
        boolean posflag = false;
        String action;
        Context mContext;

        String OID;
        String SID;
        String RID;
        String year;
        String month;
        String day;
        Double lat;
        Double lng;
        String imei;
        String pos;
        ProgressDialog pbarDialog;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        SimpleDateFormat sdf;
        Calendar c;

        /**
         * Only stores arguments and opens the default preferences editor; nothing is sent until
         * the task runs, and the editor is committed later on the UI thread.
         */
        @SuppressLint("SimpleDateFormat")
        public LongOperation(Context show, String OID, String action,
                             String SID, String RID, Double lat, Double lng
                , String year, String month, String day) {

            this.RID = RID;
            this.year = year;
            this.month = month;
            this.day = day;
            mContext = show;
            this.OID = OID;
            this.lat = lat;
            this.lng = lng;
            this.action = action;
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            editor = prefs.edit();
            this.SID = SID;
            sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
            c = Calendar.getInstance();

        }

        /**
         * Runs on a worker thread and always returns null; onPostExecute decides from items, not
         * from this value.
         */
        @Override
        protected String doInBackground(String... params) {

            ProcessXML();
            return null;
        }

        /**
         * Any exception along the way, whether network, timeout, SOAP fault, parsing or a null
         * argument, ends in the catch below before items is assigned.
         */
        private void ProcessXML() {
            try {
                String URL = mContext.getString(R.string.weburl);
                // The property names added below, except dateTime_, are the same nine names saved
                // in onPostExecute when the call fails.
                SoapObject Request = new SoapObject("http://tempuri.org/",
                        "ShuttleRosterEnd_BLE");
                {
                    Request.addProperty("OID_", OID);
                    Request.addProperty("RID_", RID);
                    Request.addProperty("SID_", SID);
                    Request.addProperty("year_", year);
                    Request.addProperty("month_", month);
                    Request.addProperty("day_", day);
                    Request.addProperty("status_", "0");
                    // Double.toString unboxes lat, so a null coordinate throws
                    // NullPointerException here and nothing is sent; 12.9716 goes out as the
                    // string "12.9716".
                    Request.addProperty("lat_", Double.toString(lat).trim());
                    Request.addProperty("lng_", Double.toString(lng).trim());
                    // dateTime_ is always sent as an empty string.
                    Request.addProperty("dateTime_", "");
                }
                SoapSerializationEnvelope sq = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                // dotNet = true makes ksoap2 write the parameters in the namespaced form .NET SOAP
                // services read.
                sq.dotNet = true;
                sq.setOutputSoapObject(Request);
                // 9000 is the HTTP timeout in milliseconds; a slower reply throws and lands in the
                // catch.
                HttpTransportSE tr = new HttpTransportSE(URL, 9000);
                // Blocks the worker thread until the reply arrives; the SOAPAction joins the
                // namespace, the IDrivers contract and the method name.
                tr.call("http://tempuri.org/IDrivers/ShuttleRosterEnd_BLE", sq);
                // The string form of the reply's result value is itself an XML document, parsed
                // next.
                String response = sq.getResponse().toString();

                Document doc = parseXmlFile(response);
                // Collects every <Result> element at any depth, in document order.
                NodeList nodes = doc.getElementsByTagName("Result");
                System.out.println("list length:" + nodes.getLength());

                // Join all <Result> texts with "&"; the initial null is stripped afterwards
                String contents = null;
                // With results "1" and "ok" this builds "null1&ok&". With no <Result> elements the
                // loop never runs and contents stays null.
                for (int i = 0; i < nodes.getLength(); i++) {
                    contents += nodes.item(i).getTextContent();
                    contents += "&";


                }
                // Every occurrence of "null" is removed, the leading one included; if contents is
                // still null this throws NullPointerException, caught below, so items stays null.
                contents = contents.replace("null", "");

                // split drops trailing empty strings, so "1&ok&" gives {"1", "ok"}. Whenever at
                // least one Result exists, items becomes non-null whatever its text says.
                items = contents.split("&");


            } catch (Exception e) {

                // The error is only printed; items keeps its earlier value.
                System.out.print(e.toString());
            }
        }

        /**
         * Failures are rethrown unchecked so that ProcessXML's catch treats a bad reply like a
         * failed call.
         */
        private Document parseXmlFile(String in) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                try {
                    // Where the parser supports this feature, any reply with a DOCTYPE is
                    // rejected, so it cannot declare entities.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                // Entity references are kept as nodes rather than replaced by their expanded text.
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
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the UI thread. If the spinner was never created, the next line throws and the
         * empty catch skips every step below, including finishing the Activity.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (pbarDialog.isShowing()) {
                    pbarDialog.cancel();
                }

                // On this object's first run, null here means ProcessXML threw before assigning
                // items.
                if (items == null) {
                    // Call failed: store the request so it can be sent later
                    AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
                    // The names list and the values list each hold nine entries in matching order,
                    // joined by commas; status is written as "0" to match the live request, and a
                    // null lat or lng is written as "null".
                    alertdialog.createxmlonInternetconnectionLoss("picked",
                            "ShuttleRosterEnd_BLE",
                            "OID_,RID_,SID_,year_,month_,day_,status_,lat_,lng_",
                            OID + "," + RID + "," + SID + "," + year + "," + month + "," + day + "," + "0" + "," + lat+ "," + lng, "", mContext);

                    // Clears the open-roster state: the roster flag, the start marker, the entry
                    // keyed by the roster id itself, the open ids, the stored date and CabNo.
                    editor.putBoolean("isRosterOpened", false);
                    editor.remove("startedroster");
                    // Editor.remove on an absent key does nothing, so this check only skips a
                    // no-op.
                    if(prefs.contains(RID)){
                        editor.remove(RID);
                    }
                    editor.remove("opensid");
                    editor.remove("openrid");
                    editor.remove("openoid");
                    editor.remove("month");
                    editor.remove("year");
                    editor.remove("day");
                    editor.remove("CabNo");
                    // The first commit writes the removals; allrosterjustremoved is then set and
                    // written by a second synchronous commit, so both reach storage before the
                    // Activity closes.
                    editor.commit();
                    editor.putBoolean("allrosterjustremoved", true);
                    editor.commit();
                    ((Activity) mContext).finish();
                } else {
                    // Same preference clean-up and finish as the failure branch; the branches
                    // differ only in whether the request is saved first.
                    editor.putBoolean("isRosterOpened", false);
                    editor.remove("startedroster");
                    if(prefs.contains(RID)){
                        editor.remove(RID);
                    }
                    editor.remove("opensid");
                    editor.remove("openrid");
                    editor.remove("openoid");
                    editor.remove("month");
                    editor.remove("year");
                    editor.remove("day");
                    editor.remove("CabNo");
                    editor.commit();
                    editor.putBoolean("allrosterjustremoved", true);
                    editor.commit();
                    ((Activity) mContext).finish();
                }
            } catch (Exception e) {

            }

        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be dismissed by the user, so it stays up until onPostExecute
            // cancels it. Errors are swallowed; if the constructor itself fails, pbarDialog stays
            // null.
            try {
                pbarDialog = new ProgressDialog(mContext);
                pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pbarDialog.setMessage(mContext.getString(R.string.wait));
                pbarDialog.setCancelable(false);
                pbarDialog.show();
            } catch (Exception e) {

            }
            super.onPreExecute();
        }
    }

}
