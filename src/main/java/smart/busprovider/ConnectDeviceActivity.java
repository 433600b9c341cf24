/*
 * Lists the saved tags through TagConnectAdapter, one row per address with its stored status, and
 * shows a single placeholder row when no tag is saved.
 */
package smart.busprovider;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConnectDeviceActivity extends Activity {
	ListView deviceList;
	TagConnectAdapter adapter;
	ArrayList<HashMap<String, String>> devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_device_activity);

		deviceList = (ListView) findViewById(R.id.deviceList);
		devices = new ArrayList<HashMap<String, String>>();
		for (Map.Entry<String, String> entry : ManageDevices.getValidDeviceList(this).entrySet()) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The BTID and status keys pair by position with macId_text and status_text in the
			// adapter below.
			map.put("BTID", entry.getKey());
			map.put("status", entry.getValue());
			devices.add(map);
		}
		// Each row carries the Connect button, so with no saved tag one empty row offers it.
		if (devices.isEmpty()) {
			HashMap<String, String> map = new HashMap<String, String>();
			// The empty BTID marks the placeholder row, which is shown as disconnected.
			map.put("BTID", "");
			map.put("status", ManageDevices.DISCONNECTED);
			devices.add(map);
		}
		adapter = new TagConnectAdapter(this, devices, R.layout.my_devices, new String[] { "BTID", "status" },
				new int[] { R.id.macId_text, R.id.status_text });
		deviceList.setAdapter(adapter);
	}

}
