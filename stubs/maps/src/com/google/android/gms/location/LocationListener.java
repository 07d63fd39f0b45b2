/*
 * Stand-in for Google Play services' location listener (the real library is not served): only
 * the member the app implements.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
