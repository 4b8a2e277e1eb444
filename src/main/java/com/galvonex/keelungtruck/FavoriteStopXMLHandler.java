/*
 * A SAX handler that turns each Stop element into a FavoriteStop, in document order. At the start
 * tag it reads the ids, status, coordinates, times, name and recycle value from attributes, and at
 * the end tag it appends the stop. The list is created anew in startDocument, so getParsedData
 * returns the results of the latest parse.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoriteStopXMLHandler
        extends DefaultHandler {

    private FavoriteStop favoriteStop;
    private boolean inItem = false;
    private List<FavoriteStop> FavoriteList;
    private StringBuffer buf = new StringBuffer();

    public List<FavoriteStop> getParsedData() {
        // Null until a document has started, then holds the stops of the most recent parse.
        return FavoriteList;
    }

    @Override
    public void startDocument() throws SAXException {
        FavoriteList = new ArrayList<FavoriteStop>();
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

        // A null localName does not throw here. An empty one, which a parser not handling
        // namespaces gives, never matches "Stop".
        if ("Stop".equals(localName)){
            inItem = true;
            favoriteStop = new FavoriteStop();
            favoriteStop.setrunId(atts.getValue("run_id"));
            favoriteStop.setstopId(atts.getValue("stop_id"));
            favoriteStop.setstatus(atts.getValue("status"));
            // The "label" attribute is stored as the estimated-time text.
            favoriteStop.setestimate_time(atts.getValue("label"));
            favoriteStop.setlon(atts.getValue("lon"));
            favoriteStop.setlat(atts.getValue("lat"));
            // The attribute name is "scheduletime", with no separator.
            favoriteStop.setschedule_time(atts.getValue("scheduletime"));
            favoriteStop.setrun_name(atts.getValue("run_name"));
            favoriteStop.setrun_recycle(atts.getValue("run_recycle"));
            // Clears any text left over from before this Stop.
            buf.setLength(0);

        }
    }

    /**
     * 遇到結束標記
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if ("Stop".equals(localName)) {
            inItem = false;
            // One entry per closing Stop tag, so a Stop left unclosed is never added.
            FavoriteList.add(favoriteStop);
        }else if (inItem) {
            buf.setLength(0);
        }
    }

    /**
     * XML Reader會將整個文件所遇到所有的字元通知應用程式。
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (inItem) {
            buf.append(ch, start, length);
        }
    }
}
