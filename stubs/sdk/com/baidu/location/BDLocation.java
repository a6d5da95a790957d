// Stand-in for the Baidu location SDK, which can't be had here: a location fix holding only
// the longitude and latitude the app reads; LocationClient fills it from Android's LocationManager.
package com.baidu.location;

public class BDLocation {
	private double longitude;
	private double latitude;

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
