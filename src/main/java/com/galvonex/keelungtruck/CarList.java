/*
 * Plain holder for one car's data as text fields, each reached through its own getter and setter.
 * The exceptions are runid, which has a setter but no getter, and type, which has a getter but no
 * setter. Position is kept as separate lon and lat strings, not as numbers, so any parsing is left
 * to the code that reads them.
 */
package com.galvonex.keelungtruck;

/**
 * Holds one car near the map's point. Every field starts as ""; type is read but never set.
 */
public class CarList {
    private String car = "";
    private String lon = "";
    private String lat = "";
    private String runid = "";
    private String name = "";
    private String time = "";
    private String dir = "";
    private String type = "";

    public String getcar() { return car; }
    public void setcar(String value) { this.car = value; }
    public String getlon() { return lon; }
    public void setlon(String value) { this.lon = value; }
    public String getlat() { return lat; }
    public void setlat(String value) { this.lat = value; }
    public void setrunid(String value) { this.runid = value; }
    public String getname() { return name; }
    public void setname(String value) { this.name = value; }
    public String gettime() { return time; }
    public void settime(String value) { this.time = value; }
    public String getdir() { return dir; }
    public void setdir(String value) { this.dir = value; }
    public String gettype() { return type; }
}
