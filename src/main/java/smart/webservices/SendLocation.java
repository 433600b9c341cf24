package smart.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import smart.busprovider.ServiceProviderApp;

/**
 * The multipart upload of HttpUpload for the offline location file, without dialogs. On HTTP 200
 * the stored lines are cleared through the given editor.
 */
public class SendLocation {

	public void onCreate(ServiceProviderApp app, String urlServer, String vTitle, String vDesc, Context mContext,
			FileInputStream fStream, SharedPreferences.Editor edit) {
		if (Build.VERSION.SDK_INT >= 11) {
			new LongOperation(urlServer, vTitle, vDesc, fStream, edit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LongOperation(urlServer, vTitle, vDesc, fStream, edit).execute("");
		}
	}

	class LongOperation extends AsyncTask<String, Void, String> {
		String urlString, Title, Description;
		FileInputStream fileInputStream;
		SharedPreferences.Editor edit;
		String responsefrmserver = "";

		public LongOperation(String urlString, String vTitle, String vDesc, FileInputStream fStream,
				SharedPreferences.Editor edit) {
			this.urlString = urlString;
			this.Title = vTitle;
			this.Description = vDesc;
			this.fileInputStream = fStream;
			this.edit = edit;
		}

		@Override
		protected String doInBackground(String... params) {
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"title\"" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(Title);
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"description\"" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(Description);
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"ovicam_temp_vid.mp4\"" + lineEnd);
				dos.writeBytes(lineEnd);
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fileInputStream.read(buffer)) > 0)
					dos.write(buffer, 0, bytesRead);
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				fileInputStream.close();
				dos.flush();
				responsefrmserver = String.valueOf(conn.getResponseCode());
				conn.disconnect();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (responsefrmserver.equals("200")) {
				edit.putString("offlinelocdata", "");
				edit.commit();
			}
		}
	}
}
