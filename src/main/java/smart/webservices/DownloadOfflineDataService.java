/*
 * Service whose creation triggers two jobs: it uploads request XML saved while offline, and, when
 * a preference flag is set, starts a full offline roster download for the last driver. Both run
 * from onCreate, so they happen once each time the service is created. onBind returns null, so the
 * service can be started but not bound.
 */
package smart.webservices;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import smart.utils.CheckInternetConnection;

public class DownloadOfflineDataService extends Service {
	Bundle bundle;
   CheckInternetConnection checkInternetConnection;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		checkInternetConnection=new CheckInternetConnection();
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext().getApplicationContext());
		SharedPreferences.Editor edit = mPrefs.edit(); 
		String xmltoBeUpload=mPrefs.getString("xmlinsharedPreference", "");	
		// Upload is attempted only when a connection is present and saved XML exists.
		if(checkInternetConnection.checkNow(getBaseContext())&&!xmltoBeUpload.equals(""))
		{
			// Angle brackets are escaped so the saved XML is sent as text rather than as markup.
			xmltoBeUpload=xmltoBeUpload.replace("<", "&lt;");
			xmltoBeUpload= xmltoBeUpload.replace(">", "&gt;");
			OfflineUpload ol=new OfflineUpload();
			ol.onCreate(this, xmltoBeUpload);
		}
	    if(mPrefs.getBoolean("downloadoffline", false))
		{
			GetAllRostersOfflineServce GAROS=new GetAllRostersOfflineServce();
			GAROS.onCreate(getBaseContext(), mPrefs.getString("LastDriver", "0000000000"));
			// The flag is cleared right after the download starts, so the next creation does not
			// start it again even if this download fails.
			edit.putBoolean("downloadoffline", false);
			edit.commit();
		}
		super.onCreate();
	}
}
