/*
 * Gathers the address of each BLE device a scan reports into a shared list, adding each address
 * once, and tells the given adapter to redraw its list view.
 */
package smart.busprovider;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class LEScanCallbackConnect implements BluetoothAdapter.LeScanCallback {
	private ArrayList<String> listDevices;
	private Context mContext;
	private ArrayAdapter<String> arAdap;

	public LEScanCallbackConnect(ArrayList<String> listDevices, Context mContext, ArrayAdapter<String> arAdap) {
		this.listDevices = listDevices;
		this.mContext = mContext;
		this.arAdap = arAdap;
	}
	/**
	 * The update is posted to the UI thread so the list and adapter change only where the view is
	 * drawn; mContext must be an Activity, or the cast throws.
	 */
	public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {	
				if (!listDevices.contains(device.getAddress())) {
					listDevices.add(device.getAddress());
					arAdap.notifyDataSetChanged();
				}									
			} 
		});
	}
	
}
