package com.galvonex.keelungtruck;

/**
 * Holds one place found by name search. Every field starts as "".
 */
public class PoiSearchList {
    private String stopName = "";
    private String lon = "";
    private String lat = "";

    public String getstopName() { return stopName; }
    public void setstopName(String value) { this.stopName = value; }
    public String getlon() { return lon; }
    public void setlon(String value) { this.lon = value; }
    public String getlat() { return lat; }
    public void setlat(String value) { this.lat = value; }
}
