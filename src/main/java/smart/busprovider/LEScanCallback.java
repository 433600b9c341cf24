package smart.busprovider;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scan callback with two modes chosen by whether arAdap is null; mContext must be an Activity when
 * arAdap is given.
 */
public class LEScanCallback implements BluetoothAdapter.LeScanCallback {
	ArrayList<HashMap<String, String>> dList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> map;
	HashMap<String, String> batterymap;
	private ArrayList<String> listDevices;
	private Context mContext;
	private ArrayAdapter<String> arAdap;

	public LEScanCallback(ArrayList<String> listDevices, Context mContext,
			ArrayAdapter<String> arAdap, HashMap<String, String> map,
			HashMap<String, String> batterymap) {
		this.listDevices = listDevices;
		this.mContext = mContext;
		this.arAdap = arAdap;
		this.map = map;
		this.batterymap = batterymap;
	}

	/* Adding Bluetooth Device in ArrayList and Display on ListView */
	public void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		//Check adapter is null or not when call from connect button 
		if (arAdap == null) {
			// The first sighting of an address adds it, sets its count to "1" and reads the
			// battery from that record only; later sightings only raise the count.
			if (!map.containsKey(device.getAddress())) {
				listDevices.add(device.getAddress());
				map.put(device.getAddress(), "1");
				StringBuilder hex = new StringBuilder();
				if (scanRecord != null && scanRecord.length > 0) {
					hex = new StringBuilder(scanRecord.length);
					for (byte byteChar : scanRecord)
						hex.append(String.format("%02X ", byteChar));
				}
				if (hex != null && !hex.equals("")) {

					if (hex.toString().contains("F0 FF")
							&& hex.toString().contains("4B")) {
						// Hex digits between the first "F0 FF" and the next "4B", with "00" pairs
						// and spaces removed, parsed base 16. For example, " 00 5A " gives "5A",
						// stored as "90". A result that is no number (empty, or too long without
						// a "4B" after the header) is stored as "No Data".
						try {
							String battry = String.valueOf((int) Long.parseLong(hex
									.toString().split("F0 FF")[1].split("4B")[0]
									.replace("00", "").replace(" ", ""), 16));
							batterymap.put(device.getAddress(), battry);
						} catch (NumberFormatException e) {
							batterymap.put(device.getAddress(), "No Data");
						}
					} else {
						batterymap.put(device.getAddress(), "No Data");
					}
				} else {
					batterymap.put(device.getAddress(), "No Data");
				}

			} else {
				map.put(device.getAddress(),
						Integer.toString(Integer.parseInt(map.get(device.getAddress())) + 1));
			}
		} else {
			
			// Following function run when call frome Scan button
			((Activity) mContext).runOnUiThread(new Runnable() {

				// The list and the adapter change together on the UI thread, and each address is
				// added only once.
				public void run() {
					if (!listDevices.contains(device.getAddress())) {
						listDevices.add(device.getAddress());
						if (arAdap != null)
							arAdap.notifyDataSetChanged();
					}
				}

			});
		}

	}

}
