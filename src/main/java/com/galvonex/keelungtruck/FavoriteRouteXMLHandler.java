/*
 * A SAX handler that turns each Run element into a FavoritRoute, in document order. All values are
 * read from attributes at the start tag, and the route is appended at the end tag. getParsedData
 * gives the list once parsing has run, and it is null before any document has started.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoriteRouteXMLHandler
        extends DefaultHandler {

    private FavoritRoute favoriteroute;
    private boolean inItem = false;
    private List<FavoritRoute> FavoriteList;
    private StringBuffer buf = new StringBuffer();

    public List<FavoritRoute> getParsedData() {
        // Valid only after a parse. The list is replaced each time a new document starts.
        return FavoriteList;
    }

    @Override
    public void startDocument() throws SAXException {
        // A fresh list for each parse, so results from earlier documents are not kept.
        FavoriteList = new ArrayList<FavoritRoute>();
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

        // Putting the literal first means a null localName just fails to match instead of
        // throwing. An empty localName from a parser that does not handle namespaces also never
        // matches.
        if ("Run".equals(localName)) {
            inItem = true;
            favoriteroute = new FavoritRoute();
            favoriteroute.setrunId(atts.getValue("run_id"));
            favoriteroute.setstopId(atts.getValue("stop_id"));
            // The "label" attribute becomes the estimated-time text.
            favoriteroute.setestimate_time(atts.getValue("label"));
            favoriteroute.setstatus(atts.getValue("status"));
            favoriteroute.setrun_name(atts.getValue("run_name"));
            favoriteroute.setrun_recycle(atts.getValue("run_recycle"));
        }
    }

    /**
     * 遇到結束標記
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if ("Run".equals(localName)) {
            inItem = false;
            // One entry per closing Run tag.
            FavoriteList.add(favoriteroute);
        } else if (inItem) {
            buf.setLength(0);
        }
    }

    /**
     * XML Reader會將整個文件所遇到所有的字元通知應用程式。
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (inItem) {
            // Text is collected only while inside a Run element.
            buf.append(ch, start, length);
        }
    }
}
