/*
 * Plain holder for one phone-book entry: a name, two phone numbers, a detail text and a url, each
 * with its own getter and setter. No value is checked or formatted.
 */
package com.galvonex.keelungtruck;

/**
 * Holds one phone-book entry as text. Every field starts as "".
 */
public class phonecall {
    private String name = "";
    private String phone1 = "";
    private String phone2 = "";
    private String detail = "";
    private String url = "";

    public String getname() { return name; }
    public void setname(String value) { this.name = value; }
    public String getphone1() { return phone1; }
    public void setphone1(String value) { this.phone1 = value; }
    public String getphone2() { return phone2; }
    public void setphone2(String value) { this.phone2 = value; }
    public String getdetail() { return detail; }
    public void setdetail(String value) { this.detail = value; }
    public String geturl() { return url; }
    public void seturl(String value) { this.url = value; }
}
