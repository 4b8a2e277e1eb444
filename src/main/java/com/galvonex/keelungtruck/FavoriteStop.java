/*
 * Holds one favorite stop as strings, all starting empty: route and stop ids, status, longitude
 * and latitude, scheduled and estimated arrival text, run name and recycle value.
 * FavoriteStopXMLHandler fills it from the attributes of a Stop element and passes null for any
 * attribute that is absent.
 */
package com.galvonex.keelungtruck;

public class FavoriteStop {
    //路線
    private String runId = "";
    //站點
    private String stopId = "";
    //狀態
    private String status = "";
    //經度
    private String lon = "";
    //緯度
    private String lat = "";
    //預定抵達時間
    private String schedule_time = "";
    //預估抵達時間
    private String estimate_time = "";
    //站點名稱
    private String run_name = "";
    //載具回收
    private String run_recycle = "";

    //路線
    public String getrunId() {
        return runId;
    }
    public void setrunId(String RunId) {
        this.runId = RunId;
    }

    //站點
    public String getstopId() {
        return stopId;
    }
    public void setstopId(String StopId) {
        this.stopId = StopId;
    }

    //狀態
    public String getstatus() {
        return status;
    }
    public void setstatus(String Status) {
        this.status = Status;
    }

    //經度
    public String getlon() {
        // Longitude is kept as the text received. Callers must parse it to a number, and it may be
        // null or empty.
        return lon;
    }
    public void setlon(String lon) {
        this.lon = lon;
    }

    //緯度
    public String getlat() {
        // Latitude follows the same rules as longitude: raw text that may be null or empty.
        return lat;
    }
    public void setlat(String lat) {
        this.lat = lat;
    }

    //預估抵達時間
    public String getestimate_time() {
        // Filled from the element's "label" attribute.
        return estimate_time;
    }
    public void setestimate_time(String estimate_time) {
        this.estimate_time = estimate_time;
    }

    //預定抵達時間
    public String getschedule_time() {
        // Filled from the "scheduletime" attribute, which is kept apart from the estimated label.
        return schedule_time;
    }
    public void setschedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    //站點名稱
    public String getrun_name() {
        return run_name;
    }
    public void setrun_name(String run_name) {
        this.run_name = run_name;
    }

    //載具回收
    public String getrun_recycle() {
        // Raw run_recycle attribute text, which may be null when the attribute is absent.
        return run_recycle;
    }
    public void setrun_recycle(String run_recycle) {
        this.run_recycle = run_recycle;
    }
}
