/*
 * Starts an AddEscalationTask with the given context, cab id, device id and escalation type, using
 * the thread pool executor from Honeycomb on so it runs alongside other tasks.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class AddEscalationService {
	 
	public void onCreate(Context context,int cabId,long DeviceId,short escalationType
			) { 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new AddEscalationTask(context,cabId,DeviceId,escalationType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			
			new AddEscalationTask(context,cabId,DeviceId,escalationType).execute();
		}
	}
	
	
}
