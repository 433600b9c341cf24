/*
 * Asks the SOAP web service's DriverForgetPassword operation to send a driver's password, then
 * tells the user the outcome in a dialog. onCreate starts a LongOperation task. Its onPreExecute
 * shows a spinner the user cannot dismiss. doInBackground sends the mobile number, the device
 * number and user type "1", and turns the text of every Result element in the XML reply into the
 * outer items array. onPostExecute closes the spinner and picks a message from items: a positive
 * first value means the password was sent, zero or less means the driver is not registered, and a
 * null array gives a generic error.
 */
package smart.webservices;

import android.app.ProgressDialog;
import android.content.Context;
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
import smart.busprovider.R;

public class ForgetPasswordService {

	
	public String[] items = null;
	public String[] rwarray;
	
	/**
	 * On Honeycomb and later the task goes to the thread pool, so it runs alongside other
	 * AsyncTasks instead of waiting in the default serial queue; older releases use plain execute.
	 */
	public void onCreate(String imei,String mobileno,Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new LongOperation(imei,mobileno,context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LongOperation(imei,mobileno,context).execute("");

	}

	/**
	 * The only state this task shares with the outer class is items, which is written in the
	 * background and read in onPostExecute.
	 */
	class LongOperation extends AsyncTask<String, Void, String> {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		Context mContext;

		int _dyn;
		int _photoid;
		int i;
		int checkeditemposition;

		String imei;
		String mobileno;
		String flag;
		ProgressDialog pbarDialog;

		public LongOperation(String imei,String mobileno, Context context) {
			this.imei=imei;
			this.mobileno=mobileno;
			this.mContext=context;
			
			
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}

		@Override
		protected String doInBackground(String... params) {
			ProcessXML(mobileno,imei);
			return null;
		}

		private void ProcessXML(String City,String State) {
			try {

				String NAMESPACE = "http://tempuri.org/"; 
				String URL = mContext.getString(R.string.weburl);

				String METHOD_NAME = "DriverForgetPassword"; 
				String SOAP_ACTION = "http://tempuri.org/IDrivers/DriverForgetPassword";
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				// The server's mobile number field takes mobileno and the device field takes imei, in
				// the order the constructor received them.
				request.addProperty("mobileNo_",mobileno);
				request.addProperty("deviceNo_",imei);
				request.addProperty("userType_","1");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;

				envelope.setOutputSoapObject(request);

				// The second argument is the timeout in milliseconds, so the call gives up after 9
				// seconds.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);

				androidHttpTransport.call(SOAP_ACTION, envelope);

				// Get the response
				String resultData = envelope.getResponse().toString();
				
				Document doc = parseXmlFile(resultData);
				NodeList nodeLst = doc.getElementsByTagName("Result");
				System.out.println("list length:"+nodeLst.getLength());
				// output starts as null, so the first concatenation gives text like "null5&"; the
				// replace below strips "null", and for a single Result of 5 the split gives items
				// = {"5"}. With no Result elements output is still null at the replace, which
				// throws, and the catch leaves items as it was.
				String output=null;

				for(int i=0;i<nodeLst.getLength();i++)
				{
					output +=nodeLst.item(i).getTextContent();
					output +="&";
				}
				output=output.replace("null", "");
				items = output.split("&");

			} catch (Exception e) {
				System.out.print(e.toString());
			}

		}
		
		/**
		 * Builds a DOM from the reply string; checked parser exceptions are rethrown unchecked, so
		 * ProcessXML's single catch handles every parse failure.
		 */
		private Document parseXmlFile(String in) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DTDs so the response cannot pull in external entities
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					dbf.setExpandEntityReferences(false);
				}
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try
			{
				if(pbarDialog.isShowing()){
					pbarDialog.cancel();
				}
				// items is the outer field filled by ProcessXML. A first value that is not an
				// integer makes parseInt throw, and the empty catch below then shows no dialog at
				// all.
				if (items!=null){
					if(Integer.parseInt(items[0])>0){
						AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
						alertdialog.messageBoxShown("Smart24x7","Password has been sent to your mobile no.", mContext,"");
					}else{
						AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
						alertdialog.messageBoxShown("Smart24x7","You are not registered with us please register new Driver.", mContext,"");
					}
				}else{
					AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
					alertdialog.messageBoxShown("Smart24x7","Something went wrong. Please try again later.", mContext,"");
				}

			}
			catch(Exception ex){

			}
		}

		
		@Override
		protected void onPreExecute() {
			try {
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Please wait.");
				pbarDialog.setCancelable(false);
				pbarDialog.show();
			} catch (Exception ex) {
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

}
