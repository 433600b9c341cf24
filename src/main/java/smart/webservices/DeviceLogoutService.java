/*
 * Logs the current driver out with a SOAP call made on a background thread, then on success clears
 * the stored login and opens the login list. onCreate starts a LongOperation. Its onPreExecute
 * shows a blocking spinner. doInBackground sends the stored driver id and last coordinates, then
 * splits the reply into items. onPostExecute reads items on the UI thread. The outer fields items
 * and exception are the only link between the background call and the result handling. The Context
 * passed in is later cast to Activity, so it must be one.
 */
package smart.webservices;

import android.annotation.SuppressLint;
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

public class DeviceLogoutService {
	/**
	 * Stays null until a reply is parsed, so any failure in the call leaves it null and
	 * onPostExecute shows the error message.
	 */
	public String[] items=null;
	public String[] languagearray;

	public String[] namearray;
	public String[] rwarray;
	public String[] loginarray;
	/**
	 * Replaced by the toString of whatever ProcessXML caught; otherwise it keeps this starting
	 * text.
	 */
	String exception="Printing Exception.";
	public void onCreate(Context mcontext)
	{
		// On newer platform levels execute() runs tasks one at a time, so the thread pool executor
		// lets this logout run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(mcontext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) ;
		} else {
			new LongOperation(mcontext).execute("");
		}
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pbarDialog;
		int i;
		Context show;
		int checkeditemposition;
		int _dyn;
		int _photoid;
		SharedPreferences prefs; 
		SharedPreferences.Editor editor;
		/**
		 * The editor is created here but committed only later in onPostExecute, which is why the
		 * lint warning is suppressed.
		 */
		@SuppressLint("CommitPrefEdits")
		public LongOperation(Context mContext) {
			show=mContext;
			prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();

		}

		@Override
		protected String doInBackground(String... params) {
	ProcessXML();
			return null;
		}


		private void ProcessXML() {

			try{
			
				final String URL=show.getString(R.string.weburl);
				final String NAMESPACE = "http://tempuri.org/";
				final String METHOD_NAME = "DriverLogout";

				String SOAP_ACTION = "http://tempuri.org/IDrivers/"+METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


				// Missing preferences fall back to "0"; after a successful logout the driver key
				// holds "", so a repeated logout sends "" rather than "0".
				request.addProperty("UID_",prefs.getString("Drivercurrentlylogin","0"));
				request.addProperty("lat_",prefs.getString("lastlat","0"));
				request.addProperty("lng_",prefs.getString("lastlng","0"));
				request.addProperty("createdOn_","");

				// creating SoapSerializationEnvelope object

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);           

				// ksoap2's dotNet flag encodes the request the way .NET SOAP services expect.
				envelope.dotNet = true;

				// assigning the request object to the envelope's bodyOutgoing property

				envelope.setOutputSoapObject(request);

				// creating an HttpTransportSE class object

				HttpTransportSE transport=new HttpTransportSE(URL,9000);      

				// invoking the web service


				transport.call(SOAP_ACTION,envelope);    
				// The response body is itself an XML string, so it is parsed again below.
				String resultData=(envelope.getResponse()).toString();

				Document doc=null;

				doc=parseXmlFile(resultData); 




				// Each element named after the method adds its text plus "&"; for example texts
				// "1" and "x" give "1&x&" and items {"1","x"}, since split drops the trailing
				// empty piece. With no such element txt is "", items becomes {""} and the failure
				// message shows.
				NodeList nodeLst = doc.getElementsByTagName(METHOD_NAME);
				System.out.println("list length:"+nodeLst.getLength());
				String txt = "";

				for (int s = 0; s < nodeLst.getLength(); s++) {


					txt = txt + nodeLst.item(s).getTextContent();
					txt = txt + "&";



				}

				items=txt.split("&");
			}catch(Exception ex)
			{
				exception=ex.toString();
			}

		}

		/**
		 * Turns the checked parser exceptions into RuntimeException so a bad reply lands in
		 * ProcessXML's catch and leaves items unset.
		 */
		private Document parseXmlFile(String in){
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{

				// The result is handled only while the spinner is still up; if the dialog was
				// never created, the exception here is swallowed by the catch below and nothing is
				// shown.
				if(pbarDialog.isShowing())
				{
					pbarDialog.cancel();

					if(items!=null)
					{
						// A first value of "1" is the only reply treated as a successful logout.
						if(items[0].equals("1"))
						{
							Intent mIntent = new Intent(show, LoginList.class);


							// Empty values mark that no driver and no cab are logged in; commit
							// writes them synchronously before the screen changes.
							editor.putString("Drivercurrentlylogin","");
							editor.putString("cabnod", "");
							editor.commit();
							// After starting the login list, show is cast to Activity and finished
							// so the back button does not return to the logged-in screen.
							show.startActivity(mIntent);
							((Activity) show).finish();
						}
						else
						{
							// Any first value other than "1" gets the same generic message as a
							// missing reply.
							AlertDialogBoxShown al = new AlertDialogBoxShown(); 
							al.messageBoxShown(show.getString(R.string.smart), show.getString(R.string.somethinwentwrong), show,"");
						}
					}	else
					{
						AlertDialogBoxShown al = new AlertDialogBoxShown(); 
						al.messageBoxShown(show.getString(R.string.smart), show.getString(R.string.somethinwentwrong), show,"");
					}

				}
			}catch(Exception ex){}

		}

		@Override
		protected void onPreExecute() {
			try{
				pbarDialog = new ProgressDialog(show);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage(show.getString(R.string.wait));
				// Not cancelable, so the user cannot dismiss the spinner while the request is in
				// flight.
				pbarDialog.setCancelable(false);

				pbarDialog.show();
			}catch(Exception ex)
			{

			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

}
