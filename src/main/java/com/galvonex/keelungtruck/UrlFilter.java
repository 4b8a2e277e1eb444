/*
 * Decides whether a URL's text contains the single string held in arry_url.
 */
package com.galvonex.keelungtruck;

import java.net.URL;

public class UrlFilter {
	static String[] arry_url={"https://www.taiwanbus.tw/eBusPage/json"};	
    public static   boolean    arrayFilter  (URL url)
     {
        // indexOf returns -1 when the string is absent. So i>=0 means it occurs anywhere in the
        // URL, not only at the start.
        int i=url.toString().indexOf(arry_url[0]);
        if(i>=0)
            return  true;
        else
        	return  false;
    }  	
}
