/*
 * Starts an OfflineUploadTask for the given XML string. It uses the parallel thread pool from
 * Honeycomb on, and the default executor otherwise.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class OfflineUpload {
	public void onCreate(Context context, String xmlToUpload){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new OfflineUploadTask(context,xmlToUpload).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new OfflineUploadTask(context,xmlToUpload).execute();
		}
	}
}
