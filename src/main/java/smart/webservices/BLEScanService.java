/*
 * Service that runs an LE scan for its whole life, with LEScanCallback filling the static map and
 * batterymap. A handler on the main thread reposts itself every 5000 ms; each tick sends the
 * snapshot and empties the list of addresses seen. onDestroy removes the pending tick before
 * stopping the scan, so no broadcast follows it.
 */
package smart.webservices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import smart.busprovider.LEScanCallback;
import smart.busprovider.ScanTags;

/**
 * Scans for tags and every 5 s sends the local broadcast "smart.smartscan" with copies of the
 * sightings map (scanmap) and the battery map (batterystatus).
 */
public class BLEScanService extends Service {

	/**
	 * Public and static so the broadcast receiver can clear it after reading; both maps outlive
	 * any one service instance.
	 */
	public static HashMap<String, String> map = new HashMap<String, String>();
	public static HashMap<String, String> batterymap = new HashMap<String, String>();
	ArrayList<String> listDevices = new ArrayList<String>();
	ScanTags scanTags;
	Handler handler;
	Runnable runnable;

	@Override
	public void onCreate() {
		super.onCreate();
		scanTags = new ScanTags(new LEScanCallback(listDevices, this, null, map, batterymap));
		scanTags.scan(true);
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Copies, because the receiver clears map after taking the extra.
					Intent intent = new Intent("smart.smartscan");
					intent.putExtra("scanmap", new HashMap<String, String>(map));
					intent.putExtra("batterystatus", new HashMap<String, String>(batterymap));
					// listDevices is emptied every tick, after the map copies for this tick have
					// been taken.
					listDevices.clear();
					LocalBroadcastManager.getInstance(BLEScanService.this).sendBroadcast(intent);
				} catch (Exception e) {
				}
				// The repost sits outside the try, so a failed send still keeps the 5 s cycle
				// going.
				handler.postDelayed(this, 5000);
			}
		};
		handler.postDelayed(runnable, 5000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(runnable);
		scanTags.scan(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
