// Stand-in for the Google Maps SDK's MapsInitializer, which needs the Play services app, not on
// this host: there is nothing to set up, so initialize does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
