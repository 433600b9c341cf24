// Stand-in for Google Play services' LocationClient: forwards android.location.LocationManager GPS fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private android.location.LocationListener forwarder;
	private boolean connected;

	/**
	 * failedListener is dropped, so onConnectionFailed is never called here; the library reports
	 * connection failures through it.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	/**
	 * True as soon as connect() returns, before onConnected runs; the library reports true only
	 * once the connection is made.
	 */
	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		if (forwarder != null)
			manager().removeUpdates(forwarder);
		forwarder = null;
	}

	// Every GPS fix is passed on; the request's interval is not enforced.
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (forwarder != null)
			manager().removeUpdates(forwarder);
		forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, forwarder, Looper.getMainLooper());
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
