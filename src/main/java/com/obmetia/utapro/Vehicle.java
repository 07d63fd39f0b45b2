package com.obmetia.utapro;

/**
 * Plain holder for one vehicle of the live feed: its name ("UTA_" and its vehicle number), its
 * position, its speed in mph and its bearing in degrees. The boxed Floats stay null until set.
 */
public class Vehicle {
	private String vehicleName;
	private Float latitude;
	private Float longitude;
	private Float speed;
	private Float bearing;

	public String getVehicleName() {
		return vehicleName;
	}
	public void setVehicleName(String theVehicleName) {
		this.vehicleName = theVehicleName;
	}

	public Float getLatitude() {
		return latitude;
	}
	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public Float getLongitude() {
		return longitude;
	}
	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public Float getSpeed() {
		return speed;
	}
	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public Float getBearing() {
		return bearing;
	}
	public void setBearing(Float bearing) {
		this.bearing = bearing;
	}
}
