/*
 * Keeps a lasting map from each tracker IMEI to a two-entry list [status, tag or student id],
 * serialized into one string in the "ManageDevices" preferences file. Each public method loads the
 * whole map with getValidDeviceList. Methods that change it edit one entry and write the whole map
 * back with setValidDevices, so when calls overlap the last writer wins.
 */
package smart.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import smart.busprovider.ObjectSerializer;

public class ManageDevices {

	public static final String CONNECTED = "Connected";
	public static final String DISCONNECTED = "Disconnected";
	public static final String CONNECTING = "Connecting";
	
	/***
	 * The stored list maps a device address to
	 * 	<status, student id>
	 */
	
	public static void addNewDevice(String imeiOfTracker, Context mContext, String tagId){
		// Adds the entry or replaces an existing one, and always starts it in the Connecting
		// state.
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		ArrayList<String> stateAndStudentId = new ArrayList<String>();
		stateAndStudentId.add(CONNECTING);
		stateAndStudentId.add(tagId);
		temp.put(imeiOfTracker, stateAndStudentId);
		setValidDevices(mContext,temp);
	}

	public static void removeDevice(String imeiOfTracker, Context mContext){
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		temp.remove(imeiOfTracker);
		setValidDevices(mContext,temp);
	}
	
	public static void setStatusToConnected(String imeiOfTracker, Context mContext){
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		ArrayList<String> stateAndStudentId = new ArrayList<String>();
		stateAndStudentId.add(CONNECTED);
		// Keeps index 1, the id, and replaces only the status. The IMEI must already be stored, or
		// get returns null and this line throws NullPointerException; the same holds for the two
		// methods below.
		stateAndStudentId.add(temp.get(imeiOfTracker).get(1));
		temp.put(imeiOfTracker, stateAndStudentId);
		setValidDevices(mContext,temp);
	}

	public static void setStatusToDisconnected(String imeiOfTracker, Context mContext){
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		ArrayList<String> stateAndStudentId = new ArrayList<String>();
		stateAndStudentId.add(DISCONNECTED);
		stateAndStudentId.add(temp.get(imeiOfTracker).get(1));//studentId
		temp.put(imeiOfTracker, stateAndStudentId);
		setValidDevices(mContext,temp);
	}
	
	public static void setStatusToConnecting(String imeiOfTracker, Context mContext){
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		ArrayList<String> stateAndStudentId = new ArrayList<String>();
		stateAndStudentId.add(CONNECTING);
		stateAndStudentId.add(temp.get(imeiOfTracker).get(1));//studentId
		temp.put(imeiOfTracker, stateAndStudentId);
		setValidDevices(mContext,temp);
	}

	public static boolean isValidDevice(String imeiOfTracker, Context mContext){
		HashMap<String, ArrayList<String>> temp = getValidDeviceList(mContext);
		// Checks membership only, not the stored status, so a Disconnected device still counts as
		// valid.
		return temp.containsKey(imeiOfTracker);
	}
	
	/**
	 * Writes a different map under the "studentId" key of the same preferences file;
	 * getValidDeviceList never reads that key.
	 */
	private static void saveStudentIdAndTags(Context mContext, HashMap<String, String> studentIdTagID){
		SharedPreferences spref;
		SharedPreferences.Editor editor;
		try {
			spref = mContext.getSharedPreferences("ManageDevices",Context.MODE_PRIVATE);
			editor = spref.edit();
			editor.putString("studentId", ObjectSerializer.serialize(studentIdTagID));
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void setValidDevices(Context mContext, HashMap<String, ArrayList<String>> studentID_TagID){
		SharedPreferences spref;
		SharedPreferences.Editor editor;
		try {
			spref = mContext.getSharedPreferences("ManageDevices",Context.MODE_PRIVATE);
			editor = spref.edit();
			// commit writes synchronously, so a following getValidDeviceList sees the new map.
			editor.putString("ValidDeviceData", ObjectSerializer.serialize(studentID_TagID));
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static HashMap<String, ArrayList<String>> getValidDeviceList(Context mContext)	{
		// This empty map is returned when nothing is stored or when deserializing throws.
		HashMap<String, ArrayList<String>> allTags = new HashMap<String, ArrayList<String>>();
		try {
			SharedPreferences sharedPreferences=mContext.getSharedPreferences("ManageDevices",Context.MODE_PRIVATE);
			try{
				String temp = sharedPreferences.getString("ValidDeviceData", "");
				if(temp!="")
					allTags = (HashMap<String, ArrayList<String>>) ObjectSerializer.deserialize(temp);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		return allTags;
	}
}
