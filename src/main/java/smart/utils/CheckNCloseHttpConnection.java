/*
 * Static helpers for an HttpURLConnection. One closes a reader pair and disconnects. One reports
 * whether the response code signals an error. One applies connect and read timeouts.
 */
package smart.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class CheckNCloseHttpConnection {
	public static void closeHttpConnection(BufferedReader buffrRdr,InputStreamReader isr,HttpURLConnection httpConn){
		if(isr!=null){
			 try {
	  				isr.close();
	  				// buffrRdr is closed only when isr is non-null. An IOException from
	  				// isr.close() skips closing buffrRdr.
	  				buffrRdr.close();
	  				} catch (IOException e) {
	  				}
		}
	  			if(httpConn!=null)
	  			httpConn.disconnect();
	}
	
	public static boolean checkHttpConnection(HttpURLConnection httpConn){
		boolean _mConnectionCheck=false;
		try {
			// Codes of 400 and above mean client or server errors, so they return true. Failing to
			// read the code returns false.
			if (httpConn.getResponseCode()>=400) {
				_mConnectionCheck=true;
			} else {
				
				_mConnectionCheck=false;
			}
		} catch (IOException e1) { 
			_mConnectionCheck=false;
			e1.printStackTrace();				
		} 
		return _mConnectionCheck;
	}
	
	public static boolean checkSocketTimeOut(HttpURLConnection urlConnection,Context mContext){
		// Timeouts are 5 s to connect and 10 s to read; the method then always returns false.
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(10000);
 		return false;
	    

}
}
