package com.obmetia.utapro;

/**
 * Plain holder for one departure at a stop: its direction ("0" or "1"), its time as "HH:mm:ss",
 * the trip's headsign and the route it was asked for.
 */
public class DepartureTimeData {
	private String direction;
	private String theTime;
	private String headsign;
	private String route;

	public String getDirection() {
		return direction;
	}
	public void setDirection(String theDirection) {
		this.direction = theDirection;
	}

	public String getTheTime() {
		return theTime;
	}
	public void setTheTime(String theTime) {
		this.theTime = theTime;
	}

	public String getHeadsign() {
		return headsign;
	}
	public void setHeadsign(String theHeadsign) {
		this.headsign = theHeadsign;
	}

	public String getRoute() {
		return route;
	}
	public void setRoute(String theRoute) {
		this.route = theRoute;
	}
}
