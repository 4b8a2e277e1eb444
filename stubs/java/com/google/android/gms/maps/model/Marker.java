// Stand-in for the Google Maps SDK's Marker, which needs the Play services app, not on this host: a
// marker kept by the stand-in GoogleMap; its info window is the view the map's InfoWindowAdapter
// supplies.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private boolean removed;

    /** Made by GoogleMap.addMarker; the app does not call this itself. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    /** "m0", "m1", ... in the order markers were added to the map. */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Asks the map's InfoWindowAdapter for this marker's window (getInfoWindow, then
     * getInfoContents when that gives null) and keeps it as the map's shown window. Does nothing
     * once the marker has left the map (GoogleMap.clear()).
     */
    public void showInfoWindow() {
        if (!removed) {
            map.showInfoWindowOf(this);
        }
    }

    /** True once GoogleMap.clear() has taken this marker off the map. */
    public boolean isRemoved() {
        return removed;
    }

    /** Called by GoogleMap.clear(). */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public String toString() {
        return "Marker " + id + " " + position + " title=" + title + " snippet=" + snippet;
    }
}
