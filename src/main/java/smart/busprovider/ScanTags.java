/*
 * ScanActivity and BLEScanService each build one with their own callback; scan(false) stops only
 * the scan that was started with that same callback.
 */
package smart.busprovider;

import android.bluetooth.BluetoothAdapter;

/**
 * Starts and stops an LE scan on the default adapter with one callback.
 */
public class ScanTags {

	private BluetoothAdapter.LeScanCallback callback;

	public ScanTags(BluetoothAdapter.LeScanCallback callback) {
		this.callback = callback;
	}

	public void scan(boolean start) {
		// getDefaultAdapter returns null on a device without Bluetooth, and the calls below would
		// then throw.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (start)
			mBluetoothAdapter.startLeScan(callback);
		else
			mBluetoothAdapter.stopLeScan(callback);
	}
}
