/*
 * Immutable value holder for one map marker: a name, an address, a text saying how long ago the
 * location was seen, and boxed coordinates. GetUserLocationUpdates unboxes the coordinates when it
 * places the marker.
 */
package smart.busprovider;

public class MyMarker {
	private String mName;
	private String mAddress;
	private String mLastLocation;
	/**
	 * The coordinates are boxed Doubles, so a null here would throw when unboxed into a LatLng.
	 */
	private Double mLatitude;
	private Double mLongitude;

	public MyMarker(String name, String address, String lastLocation, Double latitude, Double longitude) {
		mName = name;
		mAddress = address;
		mLastLocation = lastLocation;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public String getmName() { return mName; }
	public String getmAddress() { return mAddress; }
	public String getmLastLocation() { return mLastLocation; }
	public Double getmLatitude() { return mLatitude; }
	public Double getmLongitude() { return mLongitude; }
}
