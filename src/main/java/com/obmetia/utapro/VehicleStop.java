/*
 * Holds one stop's id, title, description, map marker id and coordinates through plain getters and
 * setters that do no checks.
 */
package com.obmetia.utapro;

public class VehicleStop {
	private String stopid;
	private String title, desc;
	/**
	 * Coordinates are boxed Floats, so each reads as null until its setter is called, unlike a
	 * primitive, which would default to zero.
	 */
	private Float latitude;
	private Float longitude;
	private String stopMarkerId;
	
	public String getStopMarkerId() {
		return stopMarkerId;
	}
	public void setStopMarkerId(String theStopMarkerId) {
		this.stopMarkerId = theStopMarkerId;
	}

	public String getStopId() {
		return stopid;
	}
	public void setStopId(String theStopId) {
		this.stopid = theStopId;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String theDesc) {
		this.desc = theDesc;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String theTitle) {
		this.title = theTitle;
	}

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
