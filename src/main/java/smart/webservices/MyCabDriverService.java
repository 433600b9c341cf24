/*
 * Starts a RosterReceivedTask with the given ids and date parts. It runs on the thread pool from
 * Honeycomb on, and on the default executor before that.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class MyCabDriverService {
	public void onCreate(Context context, String oid, String rid, String sid, String year, String month, String day){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RosterReceivedTask(context,oid,rid,sid,year,month,day).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else{
			new RosterReceivedTask(context,oid,rid,sid,year,month,day).execute();
		}
	}
}
