// Stand-in for the Google Maps SDK's CameraUpdateFactory, which needs the Play services app, not on
// this host: makes the one kind of camera move the app uses (a target with a zoom level).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
