/*
 * Registers this device with the AddUserDevice SOAP method on a background task and, on success,
 * confirms, opens LoginList, records the registration in shared preferences and finishes the
 * calling activity. onCreate starts LongOperation. Its onPreExecute shows a spinner,
 * doInBackground fills the outer items array from the reply's Result node texts, and onPostExecute
 * judges success by whether the first item is non-empty.
 */
package smart.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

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
import smart.busprovider.LoginList;
import smart.busprovider.R;

public class AddUpdateCabMasterService {
	public String[] rwarray;
	public String[] items = null;
	/**
	 * Arguments reach LongOperation in the same order, and isActive becomes its APPtype.
	 */
	public void onCreate(Context show,String imei,String cabID,String mobileno,String cabno,String gcmid,String isActive
			) { 
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			  new LongOperation(show,imei,cabID,mobileno,cabno,gcmid,isActive).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
 
			
			new LongOperation(show,imei,cabID,mobileno,cabno,gcmid,isActive).execute(new String[] { "" });
		}
	}
class LongOperation extends AsyncTask<String, Void, String> {
	ProgressDialog pbarDialog;
	SharedPreferences prefs;
	int checkeditemposition;
	int _dyn;
	int i;
	int _photoid;
	String imei,cabID,mobileno,cabno,gcmid,isActive;
	SharedPreferences.Editor editor;
	Context mContext;
	public LongOperation(Context show, String IMEI, String CABIDCODE, String MOBILENO, String CAbNO, String GCMID,
			String APPtype) {
		imei=IMEI;
		cabID=CABIDCODE;
		mobileno=MOBILENO;
		cabno=CAbNO;
		mContext = show;
		gcmid=GCMID;
		isActive=APPtype;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = prefs.edit();
	}	
	@Override
	protected String doInBackground(String... params) {
		ProcessXML();
		return null;
	} 
	 private void ProcessXML() {
		try {  
			String URL = mContext.getString(R.string.weburl);
			SoapObject request = new SoapObject("http://tempuri.org/",
					"AddUserDevice");
			request.addProperty("mobileNo_", mobileno);
			request.addProperty("deviceNo_", imei);
			request.addProperty("GCM_", gcmid);
			// appType_ is always sent as "1".
			request.addProperty("appType_", "1");
		
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
		 
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// 9000 ms transport timeout.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					URL,9000);
			androidHttpTransport.call(
					"http://tempuri.org/IDrivers/AddUserDevice", envelope);
			String resultData = envelope.getResponse().toString();
		
			Document doc = parseXmlFile(resultData);
			NodeList nodeLst = doc.getElementsByTagName("Result");
			System.out.println("list length:" + nodeLst.getLength());
			// Node texts are joined with "&"; the leading "null" is stripped below
			String str = null;
			for (int p = 0; p < nodeLst.getLength(); p++) {
				str += nodeLst.item(p).getTextContent();
				str += "&";
			}
			// The initial null is concatenated as "null" and removed here. With zero Result nodes
			// str stays null, this throws, and items keeps its prior value.
			str = str.replace("null", "");
			items = str.split("&");
		
		} catch (Exception e) {
		    System.out.print(e.toString());
		}
	}
	private Document parseXmlFile(String in) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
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
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			// A null dialog from a failed onPreExecute throws here, and the rest is skipped
			// silently.
			if (pbarDialog.isShowing())
				pbarDialog.cancel();
		
					// A single empty Result gives "null&", then "&", which splits to an empty
					// array, so this counts as failure just like a missing reply.
					if(items!=null && items.length>0 && items[0].length()>0){
					
				AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
				
				alertdialog.messageBoxShown("Smart24x7", "Cab Registered Successfully.", mContext,"");
				
				Intent intent = new Intent(mContext, LoginList.class);
				mContext.startActivity(intent);
				// The mobile number is stored under the "cabno" key, and firstdetailssent records
				// that registration succeeded.
				editor.putString("cabno", mobileno);
				editor.putBoolean("firstdetailssent", true);
				editor.commit();
				((Activity) mContext).finish();
				
				} else {
					
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					
					alertdialog.messageBoxShown("Smart24x7", "Something went wrong please try again.", mContext,"");
				}
			}
			 
		
			
		catch (Exception illegalstate) {

		}
		} 
	 
	@Override
	protected void onPreExecute() {
		// Shows a non-cancelable spinner before the call. Failures are swallowed, leaving
		// pbarDialog possibly null.
		try
		{
		pbarDialog = new ProgressDialog(mContext);
		pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pbarDialog.setMessage(mContext.getString(R.string.wait));
		pbarDialog.setCancelable(false);
		pbarDialog.show();
		}
		catch(Exception illegal)
		{
			
		}
		super.onPreExecute();
	} 


}
}
