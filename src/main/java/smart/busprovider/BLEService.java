/*
 * Android service that holds one GATT connection per saved tag address in the gatts map;
 * connections open when the service starts and connect reuses them. Each connect, disconnect and
 * connection-state callback records the status twice: in ManageDevices for that address, and in a
 * single LastConnectedDeviceStatus preference. That preference therefore shows only the latest
 * change across all tags. Other classes reach the running instance through the static
 * serviceObject, which onCreate sets and onDestroy clears. Commands go out through LostWriteData
 * once service discovery has run after a connect.
 */
package smart.busprovider;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a GATT connection to every saved tag, records each tag's status and writes commands to
 * the tags.
 */
public class BLEService extends Service {

	static final UUID TAG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * This is null until onCreate runs and again after onDestroy, so callers such as ScanActivity
	 * check it and start the service instead.
	 */
	private static BLEService serviceObject;
	/**
	 * The map is concurrent because both the GATT callback thread and the main thread reach it; it
	 * is keyed by the tag's Bluetooth address.
	 */
	ConcurrentHashMap<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();

	public static BLEService getServiceObject() {
		return serviceObject;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceObject = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system restart the service after it is killed, and each start
		// reconnects every saved tag.
		HashMap<String, String> devices = ManageDevices.getValidDeviceList(this);
		for (String address : devices.keySet())
			connect(address);
		return START_STICKY;
	}

	public void connect(String address) {
		ManageDevices.setStatusToConnecting(address, this);
		saveLastStatus(ManageDevices.CONNECTING);
		BluetoothGatt gatt = gatts.get(address);
		// An existing GATT object is reconnected rather than replaced, so one address never has
		// two connections in the map.
		if (gatt != null)
			gatt.connect();
		else
			gatts.put(address, BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(address).connectGatt(this, true, callback));
	}

	public void disconnect(String address) {
		// The entry is removed before closing, so a later connect builds a fresh GATT object
		// instead of reusing a closed one.
		BluetoothGatt gatt = gatts.remove(address);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		saveLastStatus(ManageDevices.DISCONNECTED);
	}

	// Writes to the first writable characteristic of the tag's 0xFFF0 service; nothing is written
	// before its services are discovered.
	public void LostWriteData(byte[] data, String address) {
		BluetoothGatt gatt = gatts.get(address);
		BluetoothGattService service = gatt == null ? null : gatt.getService(TAG_SERVICE);
		if (service == null)
			return;
		// Only the first characteristic with either write flag gets the data; the rest are
		// skipped.
		for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
			if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
				c.setValue(data);
				gatt.writeCharacteristic(c);
				return;
			}
		}
	}

	private void saveLastStatus(String status) {
		getSharedPreferences("devices", Context.MODE_PRIVATE).edit()
				.putString("LastConnectedDeviceStatus", status).commit();
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// A removed tag is not re-added by a late state change.
			if (!ManageDevices.isValidDevice(address, BLEService.this))
				return;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				ManageDevices.setStatusToConnected(address, BLEService.this);
				saveLastStatus(ManageDevices.CONNECTED);
				// Discovery starts on every connect, including reconnects made by autoConnect, so
				// the service list is refreshed each time.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				ManageDevices.setStatusToDisconnected(address, BLEService.this);
				saveLastStatus(ManageDevices.DISCONNECTED);
			}
		}
	};

	@Override
	public void onDestroy() {
		// disconnect removes entries while this loop walks keySet. The ConcurrentHashMap iterator
		// is weakly consistent, so this throws no ConcurrentModificationException.
		for (String address : gatts.keySet())
			disconnect(address);
		serviceObject = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
