/*
 * Holds one reply message as ntime, title, newsdata and isnew Strings, each "" until set. It has
 * the same shape as news without idx.
 */
package com.galvonex.keelungtruck;

public class replyrecord {
	private String ntime = "";
	private String title = "";	
	private String newsdata = "";	
	private String isnew = "";
	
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
	
}
