/*
 * Holds one route's fields as strings, each starting as "" so an unset field reads as an empty
 * string rather than null; RouteMain copies them into row maps through the getters.
 */
package com.galvonex.keelungtruck;

public class Routes {
	
	private String routeNo = "";
	private String routeBranch = "";
	private String routeName = "";
	private String routecnt = "";
	private String customer = "";
	/**
	 * Passed to StopTimeSearch as runId when the route is tapped, together with push and color.
	 */
	private String run_id = "";
	private String recycle_day = "";
	private String trash_day = "";
	private String car_status = "";
	/**
	 * RouteMain shows a status badge only for the ids "0", "2", "23" and "245".
	 */
	private String status_id = "";
	private String group_id = "";
	private String push= "";
	/**
	 * Shown in parentheses after the route name when it is not empty.
	 */
	private String car_no = "";
	private String color = "";
	/**
	 * The key RouteMain sorts and groups routes by; a null value set here makes that sort throw.
	 */
	private String class_id = "";

	public String getrouteNo() {
		return this.routeNo;
	}

	public void setrouteNo(String no) {
		this.routeNo = no;
	}

	public String getrouteBranch() {
		return this.routeBranch;
	}

	public void setrouteBranch(String branch) {
		this.routeBranch = branch;
	}

	public String getrouteName() {
		return this.routeName;
	}

	public void setrouteName(String name) {
		this.routeName = name;
	}
	
	public String getrouteCnt() {
		return this.routecnt;
	}

	public void setrouteCnt(String cnt) {
		this.routecnt = cnt;
	}
	
	public String getcustomer() {
		return this.customer;
	}

	public void setcustomer(String customer) {
		this.customer = customer;
	}
	
	
	public String getrecycle_day() {
		return this.recycle_day;
	}

	public void setrecycle_day(String recycle) {
		this.recycle_day = recycle;
	}
	
	public String gettrash_day() {
		return this.trash_day;
	}

	public void settrash_day(String trash) {
		this.trash_day = trash;
	}
	
	public String getcar_status() {
		return this.car_status;
	}

	public void setcar_status(String status) {
		this.car_status = status;
	}
	
	public String getstatus_id() {
		return this.status_id;
	}

	public void setstatus_id(String id) {
		this.status_id = id;
	}
	
	public String getrun_id() {
		return this.run_id;
	}

	public void setrun_id(String id) {
		this.run_id = id;
	}

	public String getgroup_id() {
		return this.group_id;
	}

	public void setgroup_id(String group) {
		this.group_id = group;
	}

	public String getpush() {
		return this.push;
	}

	public void setpush(String push) {
		this.push = push;
	}

	public String getcar_no() {
		return this.car_no;
	}

	public void setcar_no(String car_no) {
		this.car_no = car_no;
	}


	public String getcolor() {
		return this.color;
	}

	public void setcolor(String color) {
		this.color = color;
	}

	public String getclass_id() {
		return this.class_id;
	}

	public void setclass_id(String class_id) {
		this.class_id = class_id;
	}
	
	
}
