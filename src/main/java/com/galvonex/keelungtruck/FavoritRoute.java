/*
 * Holds one favorite-route entry as strings: route id, stop id, status, estimated arrival label,
 * run name and recycle value. FavoriteRouteXMLHandler fills it from the attributes of a Run
 * element.
 */
package com.galvonex.keelungtruck;

public class FavoritRoute {
    //路線
    private String runId = "";
    //站點
    private String stopId = "";
    //狀態
    private String status = "";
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
        // Setters accept null. The XML handler passes null for absent attributes, so a getter can
        // return null even though every field starts as an empty string.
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

    //預估抵達時間
    public String getestimate_time() {
        // Holds the element's "label" attribute text as received, not a parsed time.
        return estimate_time;
    }
    public void setestimate_time(String estimate_time) {
        this.estimate_time = estimate_time;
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
        // Taken from the run_recycle attribute, unchanged.
        return run_recycle;
    }
    public void setrun_recycle(String run_recycle) {
        this.run_recycle = run_recycle;
    }

}
