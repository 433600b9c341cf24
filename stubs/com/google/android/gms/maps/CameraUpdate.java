// Stand-in for the Google Maps Android API's CameraUpdate: a new camera position, or a new target at the same zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	private final CameraPosition position;
	private final LatLng target;

	CameraUpdate(CameraPosition position, LatLng target) {
		this.position = position;
		this.target = target;
	}

	CameraPosition apply(CameraPosition current) {
		return position != null ? position : new CameraPosition(target, current.zoom, current.tilt);
	}
}
