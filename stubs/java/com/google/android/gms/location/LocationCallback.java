// Stand-in for Google Play services' LocationCallback, which no registry here serves: receives
// the LocationResults a FusedLocationProviderClient delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
