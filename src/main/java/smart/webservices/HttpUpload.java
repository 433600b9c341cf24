/*
 * Uploads a file stream as an HTTP multipart POST on a background task and reports the result in a
 * dialog. onCreate builds LongOperation, whose constructor stores the URL, title and description
 * on the outer HttpUpload fields and keeps the context and stream. onPreExecute shows a spinner,
 * Sending writes the form and records the response code, and onPostExecute turns that code into a
 * message. These fields live on the outer instance, so a second task built on the same HttpUpload
 * overwrites them.
 */
package smart.webservices;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import smart.busprovider.AlertDialogBoxShown;
import smart.busprovider.R;
import smart.busprovider.ServiceProviderApp;

public class HttpUpload {

	HttpURLConnection conn ;
	DataOutputStream dos ;
	byte[] dataToServer;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	String Tag;
	String responseString;
	URL connectURL;
	String Title;
	String Description;

	public void onCreate(ServiceProviderApp app, String urlServer, String vTitle, String vDesc, Context mContext, FileInputStream fStream){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LongOperation(app,urlServer,vTitle,vDesc,mContext,fStream).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new LongOperation(app,urlServer,vTitle,vDesc,mContext,fStream).execute("");
		}

	}
	class LongOperation extends AsyncTask<String, Void, String> {
		ProgressDialog pbarDialog;
		Context mContext;
		ServiceProviderApp app;
		FileInputStream fileInputStream=null;
		/**
		 * Stays empty if Sending throws before reading the response code, and an empty value takes
		 * the failure branch.
		 */
		String responsefrmserver="";

		public LongOperation(ServiceProviderApp app,String urlString,String vTitle,String vDesc,Context mContext, FileInputStream fStream){
			try {
				// If the URL is malformed, the catch skips every later assignment, so the title,
				// description, context and stream stay unset.
				connectURL = new URL(urlString);
				Title=vTitle;
				Description=vDesc;
				this.mContext=mContext;
				this.app=app;
				this.fileInputStream=fStream;
				prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				editor = prefs.edit();
				Log.d("filepic","1"+vTitle);

			}
			catch (Exception ex){
				Log.i("HttpFileUpload","URL Malformatted");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Sending();
			return null;
		}
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		void Sending()
		{
			String iFileName = "ovicam_temp_vid.mp4";
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Every part starts with "--" plus this boundary, and the body ends with "--*****--".
			// It must match the value given in the Content-Type header.
			String boundary =  "*****";
			Tag="fSnd";

			try
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

				StrictMode.setThreadPolicy(policy);
				Log.e(Tag,"Starting Http File Sending to URL");

				// Open a HTTP connection to the URL
				conn = (HttpURLConnection) connectURL.openConnection();

				// Allow Inputs
				conn.setDoInput(true);

				// Allow Outputs
				conn.setDoOutput(true);

				// Don't use a cached copy.
				conn.setUseCaches(false);

				// Use a post method.
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Connection", "Keep-Alive");

				conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);


				// Opening the output stream sends the request headers, so every setRequestProperty
				// call must come before it.
				dos = new DataOutputStream( conn.getOutputStream() );

				// Parts are written in order: title, then description, then the file part named
				// uploadedfile with a fixed filename.
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"title\"" +lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(Title);
				dos.writeBytes(lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"description\"" +lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(Description);
				dos.writeBytes(lineEnd);

				dos.writeBytes(twoHyphens + boundary + lineEnd); 
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
						+ iFileName +"\"" + lineEnd);

				dos.writeBytes(lineEnd);


				Log.e(Tag,"Headers are written");

				// create a buffer of maximum size
				int bytesAvailable = fileInputStream.available();

				int maxBufferSize = 1024;
				// Chunks are capped at 1024 bytes and sized by available(). For 2500 bytes the
				// loop writes 1024, 1024 and 452; then available() is 0, read returns 0 and the
				// loop stops.
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

				// The loop stops on 0 as well as on -1, so a stream that reports nothing available
				// ends the copy.
				while (bytesRead > 0)
				{
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0,bufferSize);   
				}

				// send multipart form data necesssary after file data...
				dos.writeBytes(lineEnd);
				// The trailing hyphens after the boundary mark the end of the multipart body.
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);


				// close the file stream
				fileInputStream.close();

				dos.flush();

				// Reading the code completes the request. The code is kept as text for the "200"
				// comparison.
				responsefrmserver=String.valueOf(conn.getResponseCode());
				Log.e(Tag,"File Sent, Response: "+ responsefrmserver);

			}
			catch (Exception e)
			{
				e.toString();
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result dialog appears only while the spinner is still up; if the user cancelled
			// the spinner, no message is shown.
			if (pbarDialog.isShowing()) {
				pbarDialog.cancel();
				if (responsefrmserver.equals("200"))
				{
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), mContext.getString(R.string.imageouploded), mContext, "");
				}
				else{
					AlertDialogBoxShown alertdialog = new AlertDialogBoxShown();
					alertdialog.messageBoxShown(mContext.getString(R.string.smart), "Something wroong happened please try again later "+responsefrmserver, mContext, "");
				}
			}

		}
		@Override
		protected void onPreExecute() {
			try {
				pbarDialog = new ProgressDialog(mContext);
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pbarDialog.setMessage("Please wait.");
				// Cancelable, so the user can dismiss the spinner during the upload.
				pbarDialog.setCancelable(true);
				pbarDialog.show();
			}
			catch(Exception e){
			}
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
