/*
 * Sends a mobile number to a SOAP web service and, depending on the reply, either moves to another
 * screen or shows the controls for entering a verification code. onCreate starts a new
 * LongOperation. onPreExecute shows a blocking spinner. doInBackground calls the service and
 * parses the returned XML into the outer items and isexistsarray arrays. onPostExecute then reads
 * the first entry of each array on the UI thread. These two outer arrays are the only link between
 * the background step and the UI step. The task also stores the returned UID in default shared
 * preferences, under "CabID" followed by the number.
 */
package smart.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import smart.busprovider.Addattendent;
import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.LoginScreen;
import smart.busprovider.R;

public class SendMobileNumber {
	/**
	 * UID values from the latest reply, in document order. The array stays null until a reply has
	 * been parsed, and onPostExecute treats null as a failed request.
	 */
	public String items[] = null;
	/**
	 * Exists flag for each entry of items at the same index. Only the first value is read, and it
	 * picks the branch in onPostExecute.
	 */
	public String isexistsarray[];
	public void onCreate(String imei,TextView mobilenoText,Context show,Button verifybutton,EditText verificationcode,TextView lableText,Button cancel,Button sendverificationcode) {
		
	
		 // From Honeycomb on, execute runs tasks one after another, so the thread-pool executor is
		 // used to let this request run alongside other tasks.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 
             new LongOperation(imei,mobilenoText,show,verifybutton,verificationcode,lableText,cancel,sendverificationcode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
       } else {
    	   new LongOperation(imei,mobilenoText,show,verifybutton,verificationcode,lableText,cancel,sendverificationcode).execute("");
       }
		 
		
	}
	/**
	 * An AsyncTask can run only once, so every onCreate call builds a fresh instance that holds
	 * the views it will update.
	 */
	class LongOperation extends AsyncTask<String, Void, String> {
		 Context mContext;
		 SharedPreferences.Editor editor;
		 SharedPreferences prefs;
		 int checkeditemposition;
		 int _photoid,i,_dyn;
		 ProgressDialog pbarDialog;
		 TextView mobilenoText;
		 String imei;
		 EditText verificationcode;
		 Button verifybutton;
		 Button cancel,sendverificationcode;
		 String flag;
		 TextView lableText;
		 public LongOperation(String imei,TextView mobilenoText,Context show,Button verifybutton,EditText verificationcode,TextView lableText, Button cancel,Button sendverificationcode) {
			this.imei=imei;
			this.mobilenoText=mobilenoText;
			this.mContext=show;
			this.verificationcode=verificationcode;
			this.verifybutton=verifybutton;
			this.lableText=lableText;
			this.cancel=cancel;
			this.sendverificationcode=sendverificationcode;
			// The editor writes to the default shared preferences, and its changes become visible
			// only when onPostExecute calls commit.
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			editor = prefs.edit();
		}
	
		@Override
		protected String doInBackground(String... params) {
			ProcessXML(mobilenoText,imei);
			return null;
		}
		
		/**
		 * The City and State parameters are not read. The number comes from the mobilenoText
		 * field, which is read on the background thread.
		 */
		private void ProcessXML(TextView City,String State)
		{
			try {
				String URL = mContext.getString(R.string.weburl);
				SoapObject request = new SoapObject("http://tempuri.org/","AddCabDriverInitial");
				request.addProperty("DM_",mobilenoText.getText().toString());
				request.addProperty("userType_","1");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				// Timeout of 9000 ms.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,9000);
				androidHttpTransport.call("http://tempuri.org/IDrivers/AddCabDriverInitial", envelope);
				// The response body is itself an XML string, so it is parsed a second time below.
				String resultData =  envelope.getResponse().toString();
				
				Document doc = parseXmlFile(resultData);
 				NodeList nodeLst = doc.getElementsByTagName("UID");
 				NodeList nodeLst1= doc.getElementsByTagName("Exists");
 				System.out.println("list length:" + nodeLst.getLength());
 				String text = "";
           String text1 = "";
 				// Joins the values with '&' and then splits them. For example, UIDs 57 and 58 with
 				// Exists 0 and 1 give "57&58&", then items {"57","58"} and isexistsarray
 				// {"0","1"}; split drops the trailing empty string. The loop indexes nodeLst1 by
 				// the UID count, so having fewer Exists elements throws, and the catch below then
 				// leaves both arrays as they were.
 				for (int s = 0; s < nodeLst.getLength(); s++) {
		        	 text = text + nodeLst.item(s).getTextContent();
		        	 text = text + "&";
		        	 text1 = text1 + nodeLst1.item(s).getTextContent();
		        	 text1 = text1 + "&";
		        
		         }
				 // With no UID elements, text is "" and split gives {""}. items is then non-null,
				 // but parsing its first entry throws in onPostExecute and no dialog is shown.
				 items = text.split("&");
				 isexistsarray =text1.split("&"); 
		
			}
			catch(Exception ex)
			{
				// Any network, SOAP or parse failure ends here without assigning the arrays.
				System.out.print(ex.toString());
			}
		}
		
		 /**
		  * Checked parser exceptions are wrapped in RuntimeException so they reach the catch in
		  * ProcessXML.
		  */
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try
			{
				    // If onPreExecute failed, pbarDialog is null. The NullPointerException then
				    // skips the rest of this method through the empty catch.
				    if (pbarDialog.isShowing()) 
				        pbarDialog.cancel();
				    if(items!=null)
				    {
				    // A UID of -1 leads to the generic error message. Any other value goes on to
				    // the Exists flag.
				    if(Integer.parseInt(items[0])!=-1)
				    {
				    // Flag 2 marks the number as verified, stores the UID and opens Addattendent
				    // with the number under "mobileno". Flags other than 0, 1 and 2 only dismiss
				    // the spinner. The cast needs mContext to be an Activity.
				    if(Integer.parseInt(isexistsarray[0])==2)
				    {
				    	
				    	editor.putBoolean(mobilenoText.getText().toString(), true);
				    	editor.putBoolean("mverified", true);
				    	editor.putString("CabID"+mobilenoText.getText().toString(), items[0]);
				    	// Committed before the next screen starts, so that screen can read the
				    	// verified flags.
				    	editor.commit();
				    	
      				Bundle _bundle = new Bundle();
    				_bundle.putString("mobileno",mobilenoText.getText().toString() );
   					 Intent intent=new Intent(mContext, Addattendent.class);
   					 intent.putExtras(_bundle);
   					((Activity) mContext).startActivity(intent);
   					((Activity) mContext).finish();
				    }
				    else if(Integer.parseInt(isexistsarray[0])==0)
				    {
				    	
				    	// Flag 0 means a code was sent. The verify controls appear, the send
				    	// button hides, and the number field is locked so the UID saved below
				    	// matches it.
				    	verifybutton.setVisibility(View.VISIBLE);
				    	verificationcode.setVisibility(View.VISIBLE);
				    	lableText.setVisibility(View.VISIBLE);
				    	cancel.setVisibility(View.VISIBLE);
				    	sendverificationcode.setVisibility(View.GONE);
				    	mobilenoText.setEnabled(false);
				    	AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
				    	 alertdialog.messageBoxShown("Fleetwise", "Verifcation code has been sent to your mobile number.", mContext, "");
				    	
				    	 editor.putString("CabID"+mobilenoText.getText().toString(), items[0]);
				    	 editor.commit();
				    	 
				    }
				    else if(Integer.parseInt(isexistsarray[0])==1)
				    {
				    	// Flag 1 opens LoginScreen and passes the number under the key
				    	// "mobilenumber", not "mobileno".
				    	Intent intent = new Intent(mContext, LoginScreen.class);
				    	Bundle _bundle = new Bundle();
				    	_bundle.putString("mobilenumber",mobilenoText.getText().toString() );
				    	 editor.putString("CabID"+mobilenoText.getText().toString(), items[0]);
				    	 editor.commit();
   					 intent.putExtras(_bundle);
   					((Activity) mContext).startActivity(intent);
   					((Activity) mContext).finish();
				    }
				     
				   
				    	
				    
				    }
				    else
				    {
				    	 // Reached when the first UID is -1.
				    	 AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
					   	 alertdialog.messageBoxShown("Fleetwise", "Something wrong happened please try again later.", mContext, "");
					    
				    }
					   
				    	
				    }
				    else
				    {
				    	 // Reached when items is still null, meaning the request or parse failed.
				    	 AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
					   	 alertdialog.messageBoxShown("Fleetwise", "Something wrong happened please try again later.", mContext, "");
					    
				    }
				    
				    
			} 
			catch (Exception e) 
			{
		    
			}
		}

		@Override
		protected void onPreExecute() 
		{
			try
			{
			  // The spinner cannot be cancelled, so it blocks input until onPostExecute dismisses
			  // it.
			  pbarDialog = new ProgressDialog(this.mContext);
			  pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	          pbarDialog.setMessage("Please wait.");
	          pbarDialog.setCancelable(false);
	          pbarDialog.show();
			}
			catch (Exception e) 
			{
				
			}
		
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

	}

}
