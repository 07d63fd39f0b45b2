/*
 * Feeds location fixes from the platform LocationManager into a maps LocationSource listener.
 * activate stores the listener and registers this object with whichever of the GPS and network
 * providers the device has. Each fix reaches onLocationChanged and is passed on. deactivate
 * unregisters both providers.
 */
package com.obmetia.utapro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.LocationSource;

public class CurrentLocationProvider implements LocationSource, LocationListener, android.location.LocationListener{
	private LocationManager locationManager;
	/**
	 * Set by activate; null until then.
	 */
	private OnLocationChangedListener listener;
	 
	public CurrentLocationProvider(Context context) {
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}
	 
	@Override
	public void activate(OnLocationChangedListener listener) {
		this.listener = listener;
		String locationProvider = LocationManager.GPS_PROVIDER;
		LocationProvider provider = this.locationManager
				.getProvider(locationProvider);
		// getProvider returns null when the device lacks that provider, so registration is skipped
		// rather than failing.
		if(provider != null){
			// GPS: no minimum interval, but only after 10 metres of movement.
			this.locationManager.requestLocationUpdates(provider.getName(), 0L, 10f,
					this);
		}
		locationProvider = LocationManager.NETWORK_PROVIDER;
		provider = this.locationManager.getProvider(locationProvider);
		if(provider != null){
			// Network: at most one update per 300000 ms, which is 5 minutes, whatever the distance
			// moved.
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000L, 0f,
					this);
		}
	}
	 
	@Override
	public void deactivate() {
		// This removes the GPS and the network requests together.
		this.locationManager.removeUpdates(this);
	}
	 
	@Override
	public void onLocationChanged(Location location) {
		// A fix that arrives before activate has no listener to receive it and is dropped.
		if(this.listener != null){
			this.listener.onLocationChanged(location);
		}
	}
	 
	/**
	 * Provider enable, disable and status events are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {}
	 
	@Override
	public void onProviderEnabled(String provider) {}
	 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

}
