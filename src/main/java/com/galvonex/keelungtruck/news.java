/*
 * Holds one news item as five Strings, ntime, title, newsdata, isnew and idx. Each defaults to ""
 * and is reached through a get/set pair that stores the value as given.
 */
package com.galvonex.keelungtruck;

public class news {
	private String ntime = "";
	private String title = "";	
	private String newsdata = "";
	/**
	 * isnew is kept as text, and no conversion to boolean happens here.
	 */
	private String isnew = "";
	private String idx = "";
	
	public String getntime(){
	    return ntime;
	}

	public void setntime(String ntime_) {
		ntime = ntime_;
	}

	public String gettitle(){
	    return title;
	}

	public void settitle(String title_) {
		title = title_;
	}

	public String getnewsdata(){
	    return newsdata;
	}

	public void setnewsdata(String newsdata_) {
		newsdata = newsdata_;
	}

	public String getisnew(){
	    return isnew;
	}

	public void setisnew(String isnew_) {
		isnew = isnew_;
	}
	
	public String getidx(){
	    return idx;
	}

	public void setidx(String idx_) {
		idx = idx_;
	}
}
