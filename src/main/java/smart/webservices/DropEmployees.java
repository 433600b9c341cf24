/*
 * Reports an employee's drop status for a route to the server through SOAP, and queues the same
 * request for later upload when no reply arrives. onCreate passes a LongOperation to
 * executeAsyncTask. onPreExecute shows a spinner. doInBackground builds the request from the first
 * map of eventsList plus the given values and stores resultData and items. onPostExecute dismisses
 * the spinner. If resultData is still empty, it passes the method name, the parameter names and
 * the values to AlertDialogBoxShown.createxmlonInternetconnectionLoss. The names and values there
 * must stay in the same order as the properties in ProcessXML.
 */
package smart.webservices;

import android.annotation.SuppressLint;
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

public class DropEmployees {
	Context mContext;
	public String[] items=null;
	public String[] rwarray;
	Boolean isListnerOnCreateXml=false;
 DocumentBuilderFactory documentBuilderFactory;
 DocumentBuilder documentBuilder;
 Document document;
 Element rootElement ;
 CheckInternetConnection checkInternetConnection;
	public void onCreate(Context mcontext,String rdidd,String Status,ArrayList<HashMap<String, String>> eventsList,String position,String Latitude,String Longitude,String DateTime )
	{
		executeAsyncTask(new LongOperation(mcontext,rdidd,Status,eventsList,position,Latitude,Longitude,DateTime), "");
	}
	/**
	 * Runs the task on the thread pool where executeOnExecutor exists, so it does not wait behind
	 * other AsyncTasks, and falls back to execute() otherwise.
	 */
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    else
	        asyncTask.execute(params);
	}
	class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pbarDialog;
		int i;
		/**
		 * Only index 0 is read, and it must hold OID, RID, SID, Y, M, D and RNo; an empty list
		 * makes both the request and the offline copy throw, and both exceptions are swallowed.
		 */
		ArrayList<HashMap<String, String>> arraylist;
		Context mContext;
		int checkeditemposition;
		int _dyn;
		int _photoid;
		String routeno;
		String outputString="";
		/**
		 * The empty check in onPostExecute depends on this starting value: it stays "" only if the
		 * call fails before a reply arrives.
		 */
		String resultData="";
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
boolean posflag=false;
		String RDID,lat,lng,action,dtime;
		SimpleDateFormat sdf;
		Calendar c;
		@SuppressLint("SimpleDateFormat")
		public LongOperation(Context show,String rdidd,String Status,ArrayList<HashMap<String, String>> eventsList,String position,String Latitude,String Longitude,String DateTime ) {
			dtime=DateTime;
			RDID=rdidd;
			lat=Latitude;
			lng=Longitude;
			arraylist=eventsList;
			mContext=show;
			action=Status;
			 prefs = PreferenceManager
					.getDefaultSharedPreferences(show);
			 editor=prefs.edit();
			 sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
		    c = Calendar.getInstance();	
		}

		@Override
		protected String doInBackground(String... params) {

			ProcessXML();


			return null;
		}


		private void ProcessXML() {
			
			try{

				final String URL=mContext.getString(R.string.weburl);
				final String NAMESPACE = "http://tempuri.org/";
				final String METHOD_NAME = "EmpDropStatus_devTag";

				String SOAP_ACTION = "http://tempuri.org/IDrivers/"+METHOD_NAME;
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);




				request.addProperty("OID_",arraylist.get(0).get("OID"));
				request.addProperty("RID_",arraylist.get(0).get("RID"));
				request.addProperty("RDID_",RDID);
				request.addProperty("SID_",arraylist.get(0).get("SID"));
				request.addProperty("year_",arraylist.get(0).get("Y"));
				request.addProperty("month_",arraylist.get(0).get("M"));
				request.addProperty("day_",arraylist.get(0).get("D"));
				request.addProperty("status_",action);
				// A coordinate that is the text "null" is sent as "0.0", for example "null"
				// becomes "0.0", while the queued copy in onPostExecute uses lat and lng
				// unchanged.
				request.addProperty("lat_",lat.replaceAll("null","0.0"));
				request.addProperty("lng_",lng.replaceAll("null","0.0"));
				request.addProperty("RNo_",arraylist.get(0).get("RNo"));
				// Sent empty; the queued copy likewise has an empty value between RNo and the
				// date-time.
				request.addProperty("Jumper_","");
				request.addProperty("dateTime_",dtime);

				

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);           

				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE transport=new HttpTransportSE(URL,9000);      
				transport.call(SOAP_ACTION,envelope);    


				resultData=(envelope.getResponse()).toString();

				Document doc=null;

				doc=parseXmlFile(resultData); 

				NodeList nodeLst = doc.getElementsByTagName("Result");
				System.out.println("list length:"+nodeLst.getLength());
				// txt starts as null, so the first concatenation yields a "null" prefix that the
				// replace below strips; one Result of "1" gives "null1&", then "1&", then items
				// {"1"}. With no Result elements txt stays null and the replace throws, which the
				// catch prints.
				String txt = null;

				for (int s = 0; s < nodeLst.getLength(); s++) {


					txt = txt + nodeLst.item(s).getTextContent();

					txt = txt + "&";

				}

				 txt= txt.replace("null", "");
				items=txt.split("&");
			}catch(Exception ex)
			{
				// Failures are only printed; if the call succeeded but parsing failed, resultData
				// is already non-empty, so no offline copy is queued.
				System.out.print(ex.toString());	
			}

		}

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

				// The spinner is cancelled first, and the queueing check below runs whether or not
				// it was showing.
				if(pbarDialog.isShowing())
				{
					pbarDialog.cancel();
				}

				// no response: keep the request to upload it later
				if(resultData.equals("")){
					 AlertDialogBoxShown alertdialog=new AlertDialogBoxShown();
				
					
						// Thirteen comma-separated values match the thirteen comma-separated names
						// in order; the double comma after RNo is the empty Jumper_ slot, for
						// example "...,R5,,<dtime>".
						alertdialog.createxmlonInternetconnectionLoss("dropall","EmpDropStatus_devTag","OID_,RID_,RDID_,SID_,year_,month_,day_,status_,lat_,lng_,RNo_,Jumper_,dateTime_"
								,arraylist.get(0).get("OID").toString()+","+arraylist.get(0).get("RID").toString()+","+RDID+","
										+arraylist.get(0).get("SID").toString()+","+arraylist.get(0).get("Y").toString()+","
										+arraylist.get(0).get("M").toString()+","+arraylist.get(0).get("D").toString()+","
										+action+","
										+lat+","
										+lng+","
										+arraylist.get(0).get("RNo").toString()+","
										+","
										+dtime
										
										,"",mContext);
					
				
				}
				
			}catch(Exception ex){

			}

		}

		@Override
		protected void onPreExecute() {
			try{
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage(mContext.getString(R.string.wait));
				// Not cancelable, so the spinner stays until onPostExecute removes it.
				pbarDialog.setCancelable(false);
				pbarDialog.show();
			}catch(Exception ex){}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}



}
