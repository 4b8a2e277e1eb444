// Stand-in for Google Play services' LocationCallback, which needs the Play services app, not on
// this host: receives the LocationResults a FusedLocationProviderClient delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
