/*
 * Starts HttpUpload's LongOperation for the offline location file on the thread pool, with an
 * empty onPreExecute so no dialog is shown. The caller's editor is cleared only when
 * responsefrmserver is "200". Any other response leaves the queued lines for a later upload. The
 * editor must belong to the preferences that hold offlinelocdata.
 */
package smart.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.FileInputStream;

import smart.busprovider.ServiceProviderApp;

/**
 * HttpUpload's multipart upload for the offline location file, without its dialogs. On HTTP 200
 * the stored lines are cleared through the given editor.
 */
public class SendLocation extends HttpUpload {

	public void onCreate(ServiceProviderApp app, String urlServer, String vTitle, String vDesc, Context mContext,
			FileInputStream fStream, final SharedPreferences.Editor edit) {
		new LongOperation(app, urlServer, vTitle, vDesc, mContext, fStream) {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(String result) {
				// The code is compared as the string "200", so other 2xx codes also keep the
				// queue.
				if (responsefrmserver.equals("200")) {
					edit.putString("offlinelocdata", "");
					edit.commit();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
