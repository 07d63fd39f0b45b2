/*
 * Holds one boxed latitude and longitude point of a route shape. DataBaseHelper fills one per row
 * in sequence order, and fields stay null until set.
 */
package com.obmetia.utapro;

public class RouteData {
	private Float latitude;
	private Float longitude;
	
	public Float getLongitude() {
		return longitude;
	}
	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}
	public Float getLatitude() {
		return latitude;
	}
	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}


}
