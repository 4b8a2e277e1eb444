/*
 * Turns an XML reply into a list of PoiSearchList records, one for each POI element, with the stop
 * name, longitude and latitude taken from that element's name, lon and lat attributes.
 * startDocument creates the list, startElement fills a new record and endElement appends it, so
 * getParsedData returns null until a parse has begun.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PoiXMLHandler extends DefaultHandler {
	 private List<PoiSearchList> poisearchList;
	 private PoiSearchList arrivallist;
    private StringBuffer buf = new StringBuffer();
    private boolean inItem = false;

    public List<PoiSearchList> getParsedData() {
        return poisearchList;
    }

    //文件開始
    public void startDocument() throws SAXException {
    	poisearchList = new ArrayList<PoiSearchList>();
    }

    //文件結束
    public void endDocument() throws SAXException {
    }

    //文件節點開始
    public void startElement(String namespaceUti, String localName,
            String name, Attributes attrs) throws SAXException {

        // Comparing with the literal first means a null localName gives false instead of throwing.
        if ("POI".equals(localName)) {
            inItem = true;

            arrivallist = new PoiSearchList();

            // Values stay as strings here; Attributes.getValue gives null for an absent attribute.
            arrivallist.setstopName(attrs.getValue("name"));
            arrivallist.setlon(attrs.getValue("lon"));
            arrivallist.setlat(attrs.getValue("lat"));

	        // The buffer is cleared at the start of each POI so no text from earlier elements
	        // carries over.
	        buf.setLength(0);
        }
    }

    //文件節點結束
    public void endElement(String namespaceUri, String localName, String name)
            throws SAXException {

        if ("POI".equals(localName)) {
            inItem = false;
            // Appended only when the closing tag is reached, so an unclosed POI is left out of the
            // list.
            poisearchList.add(arrivallist);
        } else if (inItem) {
            buf.setLength(0);

        }

    }

    //指定標記內容
    public void characters(char[] ch, int start, int length) {

        if (inItem) {
            buf.append(ch, start, length);
        }

    }
};
