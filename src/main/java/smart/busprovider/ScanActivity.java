/*
 * Scan screen with two lists: the tags heard by the running LE scan, and the saved tags with their
 * status. The scan runs only while the screen is resumed. Tapping a heard tag saves it with
 * ManageDevices. It then either starts BLEService, whose start connects all saved tags, or asks
 * the running service to connect that one address. The tag's saved row is then replaced by one
 * marked connecting.
 */
package smart.busprovider;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScanActivity extends Activity {
	ListView deviceList, listConnected;
	/**
	 * The scan callback and both adapters share this list by reference; the callback fills it and
	 * arAdap shows it.
	 */
	ArrayList<String> listDevices;
	ArrayAdapter<String> arAdap;
	ArrayList<HashMap<String, String>> savedDevices;
	BleListAdapter bleListAdapter;
	ScanTags scanTags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);

		deviceList = (ListView) findViewById(R.id.deviceList);
		listConnected = (ListView) findViewById(R.id.listConnected);

		listDevices = new ArrayList<String>();
		arAdap = new ArrayAdapter<String>(this, R.layout.simple_rw, listDevices);
		deviceList.setAdapter(arAdap);
		// The callback gets the list and arAdap so that it can add heard addresses and refresh the
		// view itself.
		scanTags = new ScanTags(new LEScanCallbackConnect(listDevices, this, arAdap));

		savedDevices = new ArrayList<HashMap<String, String>>();
		for (Map.Entry<String, String> entry : ManageDevices.getValidDeviceList(this).entrySet())
			addSavedRow(entry.getKey(), entry.getValue());
		bleListAdapter = new BleListAdapter(this, savedDevices, listDevices, R.layout.row_devices,
				new String[] { "mac", "status" }, new int[] { R.id.macId_text, R.id.status_text });
		listConnected.setAdapter(bleListAdapter);

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String address = listDevices.get(position);
				ManageDevices.addNewDevice(address, ScanActivity.this);
				if (BLEService.getServiceObject() == null)
					startService(new Intent(getApplicationContext(), BLEService.class));
				else
					BLEService.getServiceObject().connect(address);
				// The loop breaks right after the removal, so the list does not change under its
				// iterator. It removes at most one row, which is enough because each address has
				// only one row.
				for (HashMap<String, String> row : savedDevices)
					if (row.get("mac").equals(address)) {
						savedDevices.remove(row);
						break;
					}
				addSavedRow(address, ManageDevices.CONNECTING);
				bleListAdapter.notifyDataSetChanged();
			}
		});
	}

	private void addSavedRow(String address, String status) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mac", address);
		map.put("status", status);
		savedDevices.add(map);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With Bluetooth off, no scan starts and the enableBt message is shown instead; each
		// resume checks again.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			scanTags.scan(true);
		else
			new AlertDialogBoxShown().messageBoxShown(getString(R.string.smart), getString(R.string.enableBt), this, "");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping passes the same callback object the scan started with, which stopLeScan needs
		// to find the scan.
		scanTags.scan(false);
	}

}
