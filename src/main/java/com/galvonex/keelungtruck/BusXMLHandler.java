/*
 * A SAX handler that builds a list of Routes, one for each Item element in document order. Every
 * route field comes from that element's attributes. startDocument creates the list, startElement
 * fills in a new Routes and endElement appends it. Call getParsedData after the parser has
 * finished.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusXMLHandler
        extends DefaultHandler {

    private Routes routes;
    private boolean inItem = false;
    private List<Routes> busList;
    private StringBuffer buf = new StringBuffer();

    /**
     * Returns the list from the most recent parse. It is null until a document has started,
     * because the list is only created in startDocument.
     */
    public List<Routes> getParsedData() {
        return busList;
    }

    @Override
    public void startDocument() throws SAXException {
        // A new list for each document, so a handler reused for a second parse does not mix the
        // old results with the new.
        busList = new ArrayList<Routes>();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /**
     * 遇到開始標記
     */
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        // Matching uses localName. SAX fills this only when the parser handles namespaces, and
        // otherwise passes an empty string, in which case no Item is ever recognised.
        if (localName.equals("Item")) {
            inItem = true;
            routes = new Routes();
            // Attributes.getValue returns null for an attribute the element lacks, so that Routes
            // field is set to null.
            routes.setrouteNo(atts.getValue("route_no"));
            routes.setrouteBranch(atts.getValue("route_branch"));
            routes.setrouteName(atts.getValue("name"));
            routes.setrouteCnt(atts.getValue("count"));
            routes.setrecycle_day(atts.getValue("recycle_day"));
            routes.settrash_day(atts.getValue("trash_day"));
            routes.setcar_status(atts.getValue("car_status"));
            routes.setstatus_id(atts.getValue("status_id"));
            routes.setcustomer(atts.getValue("customer_name"));
            routes.setgroup_id(atts.getValue("group_id"));
            routes.setrun_id(atts.getValue("run_id"));
            routes.setpush(atts.getValue("push"));
            routes.setcar_no(atts.getValue("car_no"));
            routes.setcolor(atts.getValue("color"));
            routes.setclass_id(atts.getValue("class_id"));
            // Clears any text left over from before this Item.
            buf.setLength(0);

        }
    }

    /**
     * 遇到結束標記
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("Item")) {
            inItem = false;
            // The finished route is added at its closing tag, so an Item left open by a truncated
            // document is never added.
            busList.add(routes);
        } else if (inItem) {
            buf.setLength(0);
        }
    }

    /**
     * XML Reader會將整個文件所遇到所有的字元通知應用程式。
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text is gathered only between an Item's start and end tags.
        if (inItem) {
            buf.append(ch, start, length);
        }
    }
}
