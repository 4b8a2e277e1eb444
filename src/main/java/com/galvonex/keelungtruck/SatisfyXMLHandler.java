/*
 * Collects a Satisfy for each FillMsg element in a SAX stream, taking its value from the fill
 * attribute. startDocument must run first to create the list that endElement appends to, and
 * getParsedData returns that list afterwards.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SatisfyXMLHandler extends DefaultHandler {
    private List<Satisfy> nList;
    private Satisfy news;

    private boolean inItem = false;
    private StringBuffer buf = new StringBuffer();

    public List<Satisfy> getParsedData() {
        return nList;
    }

    @Override
    public void startDocument() throws SAXException {
        nList = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // A missing fill attribute makes getValue return null, which replaces the empty default.
        if (localName.equals("FillMsg")) {
            inItem = true;

            news = new Satisfy();
            news.setfill(atts.getValue("fill"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("FillMsg")) {
            inItem = false;

            nList.add(news);
        } else {
            // Text is gathered only between a FillMsg's start and end, and closing any nested
            // element inside it empties the buffer.
            if (inItem) {
                buf.setLength(0);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inItem) {
            buf.append(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }
}
