/*
 * Plain data holder for one stop record: names, coordinates, times, the run, the vehicle, the
 * route and display settings. Every field is a String that starts as "", so a getter returns ""
 * until its setter is called. Setters store the value exactly as given, with no parsing or checks.
 */
package com.galvonex.keelungtruck;

public class Stop {
    private String stopId = "";
    private String stopName = "";
    /**
     * Longitude and latitude are kept as text, so a caller that needs numbers must parse them
     * itself.
     */
    private String stopLon = "";
    private String stopLat = "";
    private String stoptime1 = "";
    private String runID = "";
    private String type = "";
    private String car_no = "";
    private String route_name = "";
    private String car_status = "";
    private String cycle_day = "";
    private String push = "";
    private String direction = "";
    private String linecolor = "";

    /**
     * Accessors follow a get/set name plus the exact field name, keeping the field's own casing
     * and underscores.
     */
    public String getstopId() {return stopId; }
    public void setstopId(String value) { this.stopId = value; }
    public String getstopName() { return stopName; }
    public void setstopName(String value) {
        this.stopName = value;
    }
    public String getstopLon() {
        return stopLon;
    }
    public void setstopLon(String value) { this.stopLon = value; }
    public String getstopLat() {
        return stopLat;
    }
    public void setstopLat(String value) {this.stopLat = value;}
    public String getstoptime1() { return stoptime1; }
    public void setstoptime1(String value) { this.stoptime1 = value; }
    public String gettype() {
        return type;
    }
    public void settype(String value) { this.type = value; }
    public String getcar_no() {
        return car_no;
    }
    public void setcar_no(String value) { this.car_no = value; }
    public String getroute_name() { return route_name; }
    public void setroute_name(String value) { this.route_name = value; }
    public String getcar_status() {
        return car_status;
    }
    public void setcar_status(String value) { this.car_status = value; }
    public String getrunID() { return runID; }
    public void setrunID(String value) { this.runID = value; }
    public String getcycle_day() { return cycle_day; }
    public void setcycle_day(String value) {
        this.cycle_day = value;
    }
    public String getpush() { return push; }
    public void setpush(String value) {
        this.push = value;
    }
    public String getdirection() { return direction; }
    public void setdirection(String value) { this.direction = value; }
    public String getlinecolor() { return linecolor; }
    public void setlinecolor(String value) { this.linecolor = value; }
}
