/*
 * Stores a map of device ID to status string, serialized with ObjectSerializer into the
 * "ValidDeviceData" key of the private "ManageDevices" preferences file. Every mutator loads the
 * whole map, changes one entry and writes the whole map back with commit. A device counts as valid
 * while its ID is a key, whatever its status.
 */
package smart.busprovider;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;

public class ManageDevices {

	public static final String CONNECTED = "connected";
	public static final String CONNECTING = "connecting";
	public static final String DISCONNECTED = "disconnected";

	/*
	 * Add new Device to sharedpreferences
	 */

	public static void addNewDevice(String deviceID, Context mContext) {

		HashMap<String, String> map = getValidDeviceList(mContext);
		// Adding resets the status to connecting even if the ID was already present.
		map.put(deviceID, ManageDevices.CONNECTING);
		setValidDevices(mContext, map);

	}

	/*
	 * Remove existing device from shared preferences
	 */

	public static void removeDevice(String deviceID, Context mContext) {

		HashMap<String, String> map = getValidDeviceList(mContext);
		// Removing an absent ID leaves the map unchanged but still rewrites it.
		map.remove(deviceID);
		setValidDevices(mContext, map);

	}

	/*
	 * Change status of device to "Connected"
	 */

	public static void setStatusToConnected(String deviceID, Context mContext) {

		HashMap<String, String> map = getValidDeviceList(mContext);
		// The status setters also add an unknown ID, which makes it valid.
		map.put(deviceID, ManageDevices.CONNECTED);
		setValidDevices(mContext, map);
	}

	/*
	 * Change status of device to "Disconnected"
	 */
	public static void setStatusToDisconnected(String deviceID, Context mContext) {

		HashMap<String, String> map = getValidDeviceList(mContext);
		map.put(deviceID, ManageDevices.DISCONNECTED);
		setValidDevices(mContext, map);
	}

	/*
	 * Set status of device to "Connecting"
	 */
	public static void setStatusToConnecting(String deviceID, Context mContext) {

		HashMap<String, String> map = getValidDeviceList(mContext);
		map.put(deviceID, ManageDevices.CONNECTING);
		setValidDevices(mContext, map);
	}
	
	public static boolean isValidDevice(String address,Context mContext)
	{
		HashMap<String, String> list=getValidDeviceList(mContext);
		
		// True for any stored status, including disconnected.
		if(list.containsKey(address))
		{
			return true;
		}
		else 
			return false;
		
	}

	/*
	 * Write device list to shared preferences
	 */
	private static void setValidDevices(Context mContext,
			HashMap<String, String> validDeviceID) {

		try {
			SharedPreferences sPreferences = mContext.getSharedPreferences(
					"ManageDevices", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sPreferences.edit();

			// A serialization failure is only printed, so the previously stored list stays as it
			// was.
			editor.putString("ValidDeviceData",
					ObjectSerializer.serialize(validDeviceID));
			editor.commit();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/*
	 * @param Context mContext Get list of valid Devices from Shared prefrences
	 * 
	 * @return HashMap<String,String>
	 */
	public static HashMap<String, String> getValidDeviceList(Context mContext) {

		// Any read or deserialization failure is swallowed and this empty map is returned, as it
		// is when nothing has been stored yet.
		HashMap<String, String> allData = new HashMap<String, String>();
		try {
			try {
				SharedPreferences getData = mContext.getSharedPreferences(
						"ManageDevices", Context.MODE_PRIVATE);

				String fallData = getData.getString("ValidDeviceData", "");

				if (fallData != "") {

					allData = (HashMap<String, String>) ObjectSerializer
							.deserialize(fallData);

				}

			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}

		return allData;

	}

}
