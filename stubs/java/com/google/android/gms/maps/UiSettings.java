// Stand-in for the Google Maps SDK's UiSettings, which needs the Play services app, not on this
// host: takes the map control switches the app sets; shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
