/*
 * Holds one stop detail entry as strings: route name, time text, coordinates, car number, type and
 * direction. UdnRssTask treats type "s" as a time row for the stop and any other type as a
 * vehicle, parsing its lat, lon and direction as numbers. Every field starts as "", so a getter
 * returns null only after null was set.
 */
package com.galvonex.keelungtruck;

public class StopRouteList {
    private String RouteName = "";
    private String Routetime = "";
    private String lon = "";
    private String lat = "";
    private String carno = "";
    private String type="";
    private String direction="";


    public String getRouteName(){
        return RouteName;
    }
    public void setRouteName(String s){
        this.RouteName=s;
    }
    public String getRoutetime(){
        return Routetime;
    }
    public void setRoutetime(String s){
        this.Routetime=s;
    }
    public String getlon(){return lon;}
    public void setlon(String s){
        this.lon=s;
    }
    public String getlat(){return lat;}
    public void setlat(String s){
        this.lat=s;
    }
    public String getcarno(){return carno;}
    public void setcarno(String s){this.carno=s;}
    public String gettype(){return type;}
    public void settype(String s){this.type=s;}

    public String getdirection(){return direction;}
    public void setdirection(String s){this.direction=s;}


}
