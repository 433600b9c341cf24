/*
 * Sends one RosterShuttlePickDrop_BLE SOAP call with status 1 from a worker thread, behind a
 * spinner the user cannot dismiss. The call carries a tag MAC address, route number, roster ids,
 * date, coordinates and an in-stop flag. The reply's <Result> texts are split into the outer items
 * array, which this task clears before each call. Back on the UI thread, a null items means the
 * call or parsing threw, and the parameters are then handed to AlertDialogBoxShown; a successful
 * call only dismisses the spinner, with no preference writes and no Activity finish.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

public class RosterShuttlePickup {
    Context mContext;

    public String[] rwarray;
    /**
     * Set by the worker thread and read in onPostExecute. ProcessXML clears it before each call,
     * so afterwards it is null only when this run threw, and otherwise holds the split Result
     * texts.
     */
    public String[] items = null;
    Document document;
    DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;
    Element rootElement;
    Boolean isListnerOnCreateXml = false;
    CheckInternetConnection checkInternetConnection;

    /**
     * Call on the main thread, as AsyncTask requires. isInStop travels as an int; every other
     * value is passed as given, and the empty-string argument is ignored.
     */
    public void onCreate(Context show, String OID, String TagMacAddress, String action,
                         String routeno, String SID, String RID, Double lat, Double lng
            , String year, String month, String day, int isInStop) {
        executeAsyncTask(new LongOperation(show, OID, TagMacAddress, action, routeno, SID,
                RID, lat, lng, year, month, day, isInStop), "");
    }

    /**
     * On API 11 and later this uses the shared thread pool, so the task does not queue behind
     * other AsyncTasks on the serial executor; older versions fall back to execute().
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
     * Holds its own copy of every request value and its own mContext, which hides the outer field.
     * Its result is always null, so the outcome reaches onPostExecute through items.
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
        String TagMacAddress;
        String RID;
        String year;
        String month;
        String day;
        Double lat;
        Double lng;
        String imei;
        String pos;
        String routeno;
        int isInStop;
        ProgressDialog pbarDialog;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        SimpleDateFormat sdf;
        Calendar c;

        /**
         * Only stores arguments and opens the preferences editor; nothing is sent until the task
         * runs.
         */
        @SuppressLint("SimpleDateFormat")
        public LongOperation(Context show, String OID, String TagMacAddress, String action,
                             String routeno, String SID, String RID, Double lat, Double lng
                , String year, String month, String day, int isInStop) {

            this.RID = RID;
            this.year = year;
            this.month = month;
            this.day = day;
            this.isInStop = isInStop;
            this.routeno = routeno;
            mContext = show;
            this.OID = OID;
            this.TagMacAddress = TagMacAddress;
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
         * Runs on a worker thread and always returns null; onPostExecute checks items instead.
         */
        @Override
        protected String doInBackground(String... params) {

            ProcessXML();
            return null;
        }

        private void ProcessXML() {
            // Clearing first means a failure in this run shows up as null even if an earlier run
            // on the same object had filled items.
            items = null;
            try {
                String URL = mContext.getString(R.string.weburl);
                SoapObject Request = new SoapObject("http://tempuri.org/",
                        "RosterShuttlePickDrop_BLE");
                {
                    Request.addProperty("OID_", OID);
                    // This is the only name without a trailing underscore; the stored parameter
                    // list in onPostExecute uses the same spelling.
                    Request.addProperty("TagMacAddress", TagMacAddress);
                    Request.addProperty("RID_", RID);
                    Request.addProperty("SID_", SID);
                    Request.addProperty("year_", year);
                    Request.addProperty("month_", month);
                    Request.addProperty("day_", day);
                    // Status 1 is fixed for this call; the end-of-roster call sends 0.
                    Request.addProperty("status_", "1");
                    // Unboxing a null lat or lng throws NullPointerException before anything is
                    // sent, which sends the task down the failure path.
                    Request.addProperty("lat_", Double.toString(lat).trim());
                    Request.addProperty("lng_", Double.toString(lng).trim());
                    Request.addProperty("RNo_", routeno);
                    // Added as an Integer, so ksoap2 serializes it as an int, while the other
                    // properties are strings.
                    Request.addProperty("IsInStop", isInStop);
                    // dateTime_ is always empty.
                    Request.addProperty("dateTime_", "");
                }
                SoapSerializationEnvelope sq = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                sq.dotNet = true;
                sq.setOutputSoapObject(Request);
                // The timeout is 9000 milliseconds; a slower server throws into the catch below.
                HttpTransportSE tr = new HttpTransportSE(URL, 9000);
                tr.call("http://tempuri.org/IDrivers/RosterShuttlePickDrop_BLE", sq);
                // The reply's result value is itself an XML string, parsed next.
                String response = sq.getResponse().toString();

                Document doc = parseXmlFile(response);
                NodeList nodes = doc.getElementsByTagName("Result");
                System.out.println("list length:" + nodes.getLength());

                // Join all <Result> texts with "&"; the initial null is stripped afterwards
                String contents = null;
                // Results "A1" and "7" give "nullA1&7&". With no <Result> elements contents stays
                // null.
                for (int i = 0; i < nodes.getLength(); i++) {
                    contents += nodes.item(i).getTextContent();
                    contents += "&";


                }
                // Every occurrence of "null" is removed; with zero results this throws
                // NullPointerException, caught below, and items stays null.
                contents = contents.replace("null", "");

                // split drops trailing empty strings: "A1&7&" becomes {"A1", "7"}.
                items = contents.split("&");


            } catch (Exception e) {

                // The error is only printed; items remains null from the reset above.
                System.out.print(e.toString());
            }
        }

        /**
         * Parse errors become unchecked exceptions, caught by ProcessXML's catch like any failed
         * call.
         */
        private Document parseXmlFile(String in) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                try {
                    // Rejects a DOCTYPE wherever the parser supports the feature, so the reply
                    // cannot declare entities.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                // Entity references stay as nodes and are not expanded.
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
         * Runs on the UI thread. Only failure has work beyond dismissing the spinner, and any
         * exception here, such as a null pbarDialog, is dropped silently.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (pbarDialog.isShowing()) {
                    pbarDialog.cancel();
                }

                if (items == null) {
                    // Call failed: store the request so it can be sent later
                    AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
                    // Twelve names and twelve comma-joined values in matching order; dateTime_ is
                    // not among them. Status is written as "1", and isInStop and the coordinates
                    // are written in their text form.
                    alertdialog.createxmlonInternetconnectionLoss("picked",
                            "RosterShuttlePickDrop_BLE",
                            "OID_,TagMacAddress,RID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,IsInStop",
                            OID + "," + TagMacAddress + "," + RID + "," + SID + "," + year
                                    + "," + month + "," + day + "," + "1" + ","
                                    + lat + "," + lng+"," + routeno+"," + isInStop, "", mContext);

                }
            } catch (Exception e) {

            }

        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled by the user and stays up until onPostExecute. Errors
            // are swallowed; if the constructor fails, pbarDialog stays null.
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
