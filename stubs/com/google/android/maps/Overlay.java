// Stand-in for the old Google Maps API's Overlay: the type only.
package com.google.android.maps;

public abstract class Overlay {
}
