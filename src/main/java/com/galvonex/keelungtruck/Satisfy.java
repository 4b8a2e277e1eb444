/*
 * Mutable holder for one fill string, empty until it is set.
 */
package com.galvonex.keelungtruck;

public class Satisfy {
    private String fill = "";

    public String getfill() {
        return fill;
    }

    public void setfill(String fill) {
        this.fill = fill;
    }
}
