/*
 * Shares one list of string maps through a static field; the setter replaces the reference and the
 * getter returns it as stored.
 */
package smart.models;

import java.util.ArrayList;
import java.util.HashMap;

public class GetArrayListParceble {
    public static ArrayList<HashMap<String, String>> songsList;
    public static ArrayList<HashMap<String, String>> getSongsList() {
		return GetArrayListParceble.songsList;
	}
	public static void setSongsList(ArrayList<HashMap<String, String>> songsList) {
		GetArrayListParceble.songsList = songsList;
	}
    
    
}
