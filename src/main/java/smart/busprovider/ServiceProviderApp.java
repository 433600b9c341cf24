/*
 * Application object that publishes itself as a static context for code that has no context of its
 * own. It creates the DataManager on first request and returns that same instance afterwards.
 */
package smart.busprovider;

import android.app.Application;
import android.content.Context;

import smart.dblayer.DataManager;
import smart.dblayer.DataMangerImpl;

public class ServiceProviderApp extends Application {
	static Context appContext;
	private DataManager dataManager;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
	}

	public DataManager getDataManager() {
		// The manager is created on first use and cached for the life of the process.
		if (dataManager == null)
			dataManager = new DataMangerImpl(this);
		return dataManager;
	}
}
