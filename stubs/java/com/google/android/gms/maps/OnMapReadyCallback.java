// Stand-in for the Google Maps SDK's OnMapReadyCallback, which needs the Play services app, not on
// this host.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
