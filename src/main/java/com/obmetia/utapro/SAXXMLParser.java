package com.obmetia.utapro;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import android.util.Log;

/**
 * Reads the vehicles out of a SIRI VehicleMonitor answer:
 * Siri > VehicleMonitoringDelivery > VehicleActivity > MonitoredVehicleJourney > VehicleRef,
 * VehicleLocation > (Longitude, Latitude) and Extensions > (Bearing, Speed).
 */
public class SAXXMLParser {

	/**
	 * Gives one Vehicle per complete VehicleActivity, named "UTA_" and its VehicleRef. Throws
	 * nothing: an answer that can't be read gives an empty list.
	 */
	public static List<Vehicle> parse(String xml) {
		final List<Vehicle> vehicles = new ArrayList<Vehicle>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				private final StringBuilder text = new StringBuilder();
				// element names from MonitoredVehicleJourney down, e.g. "/VehicleLocation/Latitude"
				private String path = null;
				private Vehicle vehicle = null;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					text.setLength(0);
					if (localName.equals("VehicleActivity")) {
						vehicle = new Vehicle();
					} else if (vehicle != null && localName.equals("MonitoredVehicleJourney")) {
						path = "";
					} else if (path != null) {
						path += "/" + localName;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					String value = text.toString().trim();
					text.setLength(0);
					if (localName.equals("VehicleActivity")) {
						// a vehicle that lacks a field can't be drawn
						if (vehicle != null && vehicle.getVehicleName() != null && vehicle.getLatitude() != null
								&& vehicle.getLongitude() != null && vehicle.getSpeed() != null
								&& vehicle.getBearing() != null) {
							vehicles.add(vehicle);
						}
						vehicle = null;
					} else if (path != null && localName.equals("MonitoredVehicleJourney")) {
						path = null;
					} else if (path != null) {
						if (path.equals("/VehicleRef")) {
							vehicle.setVehicleName("UTA_" + value);
						} else if (path.equals("/VehicleLocation/Latitude")) {
							vehicle.setLatitude(Float.parseFloat(value));
						} else if (path.equals("/VehicleLocation/Longitude")) {
							vehicle.setLongitude(Float.parseFloat(value));
						} else if (path.equals("/Extensions/Bearing")) {
							vehicle.setBearing(Float.parseFloat(value));
						} else if (path.equals("/Extensions/Speed")) {
							vehicle.setSpeed(Float.parseFloat(value));
						}
						path = path.substring(0, path.lastIndexOf('/'));
					}
				}
			});
		} catch (Exception e) {
			Log.d("Progress:", "Unreadable vehicle data: " + e);
			vehicles.clear();
		}
		return vehicles;
	}
}
