/*
 * Sends one TagCountJumperShuttle_BLE SOAP call from a worker thread, behind a spinner the user
 * cannot dismiss. The call carries route number, roster ids, date and a tags string sent as
 * Jumper_. The reply's <Result> texts are split into the outer items array. Back on the UI thread
 * a null items means the call failed, and the same parameters are passed to AlertDialogBoxShown
 * under "dropall"; a successful call only dismisses the spinner, and no preference is written.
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

public class SendAllCounts {
    Context mContext;

    public String[] rwarray;
    /**
     * Written by the worker thread, read in onPostExecute, and never reset before a call, so a
     * failure on a reused object leaves the earlier array in place and skips the saving step.
     */
    public String[] items = null;
    Document document;
    DocumentBuilderFactory documentBuilderFactory;
    DocumentBuilder documentBuilder;
    Element rootElement;
    Boolean isListnerOnCreateXml = false;
    CheckInternetConnection checkInternetConnection;
    /**
     * Call on the main thread, as AsyncTask requires. corporateid is sent as OID_, clientid as
     * RID_ and tags as Jumper_; the empty-string argument is ignored.
     */
    public void onCreate(Context show, String clientid, String action,
                         String routeno, String corporateid, String cabrosterid,
                         String position, String SID, String Y, String M, String D
            , String tags) {
        executeAsyncTask(new LongOperation(show, clientid, action,
                        routeno, corporateid, cabrosterid, position, SID, Y, M, D, tags),
                "");
    }

    /**
     * API 11 and later run the task on the shared thread pool instead of the serial executor;
     * older versions use execute().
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
     * Keeps its own copies of the request values and its own mContext, which hides the outer
     * field; it returns null, so results travel through items.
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
        String tags;
        String corporateid;
        String clientid;
        String SID;
        String cabrosterid;
        String Y;
        String M;
        String D;
        String imei;
        String pos;
        ProgressDialog pbarDialog;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        SimpleDateFormat sdf;
        Calendar c;
        String routeno;
        String mobileno;

        /**
         * Stores the values it sends; nothing is sent until the task runs.
         */
        @SuppressLint("SimpleDateFormat")
        public LongOperation(Context show, String clientid, String action,
                             String routeno, String corporateid, String cabrosterid,
                             String position, String SID, String Y, String M, String D
                , String tags) {

            this.cabrosterid = cabrosterid;
            this.Y = Y;
            this.M = M;
            this.D = D;
            this.tags = tags;
            this.SID = SID;
            this.routeno = routeno;
            mContext = show;
            this.clientid = clientid;
            this.action = action;
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            editor = prefs.edit();
            this.corporateid = corporateid;
            sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
            c = Calendar.getInstance();

        }

        /**
         * Worker-thread entry point; it always returns null.
         */
        @Override
        protected String doInBackground(String... params) {

            ProcessXML();
            return null;
        }

        /**
         * Any exception here, whether network, timeout, SOAP fault or parsing, skips the
         * assignment to items.
         */
        private void ProcessXML() {
            try {
                String URL = mContext.getString(R.string.weburl);
                SoapObject Request = new SoapObject("http://tempuri.org/",
                        "TagCountJumperShuttle_BLE");
                {
                    // The stored copy in onPostExecute keeps the same pairing: corporateid first,
                    // clientid second.
                    Request.addProperty("OID_", corporateid);
                    Request.addProperty("RID_", clientid);
                    Request.addProperty("SID_", SID);
                    Request.addProperty("year_", Y);
                    Request.addProperty("month_", M);
                    Request.addProperty("day_", D);
                    // Status is fixed at 0 for this call.
                    Request.addProperty("status_", "0");
                    Request.addProperty("RNo_", routeno);
                    // The tags string goes out unchanged and is also the last value in the stored
                    // list.
                    Request.addProperty("Jumper_", tags);
                    // dateTime_ is always empty and is not part of the stored list.
                    Request.addProperty("dateTime_", "");
                }
                SoapSerializationEnvelope sq = new SoapSerializationEnvelope(
                        SoapEnvelope.VER11);
                sq.dotNet = true;
                sq.setOutputSoapObject(Request);
                // 9000 is the timeout in milliseconds.
                HttpTransportSE tr = new HttpTransportSE(URL, 9000);
                tr.call("http://tempuri.org/IDrivers/TagCountJumperShuttle_BLE", sq);
                // The result value's string form is an XML document, parsed next.
                String response = sq.getResponse().toString();

                Document doc = parseXmlFile(response);
                NodeList nodes = doc.getElementsByTagName("Result");
                System.out.println("list length:" + nodes.getLength());

                // Join all <Result> texts with "&"; the initial null is stripped afterwards
                String contents = null;
                // Results "3" and "x" give "null3&x&"; with no <Result> elements contents stays
                // null.
                for (int i = 0; i < nodes.getLength(); i++) {
                    contents += nodes.item(i).getTextContent();
                    contents += "&";


                }
                // Removes every "null"; when contents is null this throws NullPointerException,
                // caught below.
                contents = contents.replace("null", "");

                // split drops trailing empty strings, so "3&x&" yields {"3", "x"}; any reply with
                // at least one Result makes items non-null.
                items = contents.split("&");


            } catch (Exception e) {

                // The error is only printed; items is left as it was.
                System.out.print(e.toString());
            }
        }

        /**
         * Checked parse errors are rethrown unchecked so that ProcessXML's catch handles them.
         */
        private Document parseXmlFile(String in) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                try {
                    // Rejects any DOCTYPE where the parser supports the feature.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                // Entity references are left unexpanded.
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
         * Runs on the UI thread; an exception such as a null pbarDialog ends this method silently.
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
                    // "dropall" is the tag for this stored call. Names and values each have nine
                    // entries in the same order, and status is the int 0 concatenated as "0".
                    alertdialog.createxmlonInternetconnectionLoss(
                            "dropall",
                            "TagCountJumperShuttle_BLE","OID_,RID_,SID_,year_,month_,day_,status_,RNo_,Jumper_",
                            corporateid + "," + clientid
                                    + "," + SID
                                    + "," + Y
                                    + "," + M
                                    + "," + D
                                    + "," + 0
                                    + "," + routeno
                                    + "," + tags, "",
                            mContext);
                }
            } catch (Exception e) {

            }

        }

        @Override
        protected void onPreExecute() {
            // The spinner cannot be cancelled by the user; errors are swallowed, and if the
            // constructor fails, pbarDialog stays null.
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
