// Stand-in for the Google Maps SDK's BitmapDescriptor, which needs the Play services app, not on
// this host: remembers the drawable resource id or the bitmap a marker icon was made from, so it
// can be read back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id, or 0 when the icon was made from a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null when the icon was made from a resource id. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
