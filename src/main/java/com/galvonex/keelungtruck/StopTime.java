/*
 * Holds one stop's schedule row as ten Strings, each defaulting to "" and exposed through get/set
 * pairs that store and return the value unchanged.
 */
package com.galvonex.keelungtruck;

public class StopTime {
	/**
	 * The "" defaults hold only until a setter runs. StopTimeXMLHandler passes Attributes.getValue
	 * results straight in, and getValue gives null for an absent attribute, so a field can end up
	 * null.
	 */
	private String stopId = "";
	private String stopName = "";
	private String lon = "";
	private String lat = "";
	private String stime = "";
	private String estimate = "";
	/**
	 * status_id, stay_range and push are kept as raw attribute text, and nothing here parses or
	 * range-checks them.
	 */
	private String status_id = "";
	private String stay_range = "";
	private String push = "";
	private String car_no = "";
	
	public String getstopId(){
	    return stopId;
	}

	public void setstopId(String stopId_) {
	    stopId = stopId_;
	}

	public String getstopName(){
	    return stopName;
	}

	public void setstopName(String stopName_) {
		stopName = stopName_;
	}

	public String getlon(){
	    return lon;
	}

	public void setlon(String lon_) {
		lon = lon_;
	}

	public String getlat(){
	    return lat;
	}

	public void setlat(String lat_) {
		lat = lat_;
	}
	
	public String getestimate(){
	    return estimate;
	}

	public void setestimate(String estimate_) {
		estimate = estimate_;
	}

	public String getstatus_id(){
	    return status_id;
	}

	public void setstatus_id(String status_id_) {
		status_id = status_id_;
	}
	
	public String getstay_range(){
	    return stay_range;
	}

	public void setstay_range(String stay_range_) {
		stay_range = stay_range_;
	}

	public String getstime(){
	    return stime;
	}

	public void setstime(String stime_) {
		stime = stime_;
	}

	public String getpush(){
	    return push;
	}

	public void setpush(String push_) {
		push = push_;
	}

	public String getcar_no(){
	    return car_no;
	}

	public void setcar_no(String car_no_) {
		car_no = car_no_;
	}
}
