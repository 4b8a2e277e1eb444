/*
 * Plain holder for one row of a run, every field kept as text. Line rows use attr, lon and lat.
 * Stop rows add name, stopid, stopcolor and time. The run-wide fields are Route_no, Run_name,
 * Run_id and Linecolor.
 */
package com.galvonex.keelungtruck;

/**
 * Holds one row of a run: a line point (attr "0" starts a segment, "1" continues it) or a stop
 * (attr "s"). Every field starts as "".
 */
public class RunList {
    private String attr = "";
    private String lon = "";
    private String lat = "";
    private String name = "";
    private String stopid = "";
    private String stopcolor = "";
    private String time = "";
    /**
     * Write-only: it has a setter but no getter.
     */
    private String Route_no = "";
    private String Run_name = "";
    private String Run_id = "";
    /**
     * Kept as a string; converting it to a drawing colour is left to the reader.
     */
    private String Linecolor = "";

    public String getattr() { return attr; }
    public void setattr(String value) { this.attr = value; }
    public String getlon() { return lon; }
    public void setlon(String value) { this.lon = value; }
    public String getlat() { return lat; }
    public void setlat(String value) { this.lat = value; }
    public String getname() { return name; }
    public void setname(String value) { this.name = value; }
    public String getstopid() { return stopid; }
    public void setstopid(String value) { this.stopid = value; }
    public String getstopcolor() { return stopcolor; }
    public void setstopcolor(String value) { this.stopcolor = value; }
    public String gettime() { return time; }
    public void settime(String value) { this.time = value; }
    public void setRoute_no(String value) { this.Route_no = value; }
    public String getRun_name() { return Run_name; }
    public void setRun_name(String value) { this.Run_name = value; }
    public String getRun_id() { return Run_id; }
    public void setRun_id(String value) { this.Run_id = value; }
    public String getLinecolor() { return Linecolor; }
    public void setLinecolor(String value) { this.Linecolor = value; }
}
