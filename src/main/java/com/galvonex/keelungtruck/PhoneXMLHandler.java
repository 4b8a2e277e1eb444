/*
 * Turns an XML reply into a list of phonecall records, one for each Item element, with the name,
 * both phones, detail and url taken from that element's attributes. startDocument creates the
 * list, startElement fills a new record and endElement appends it, so getParsedData returns null
 * until a parse has begun.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhoneXMLHandler extends DefaultHandler {
	 private List<phonecall> nList;
	 private phonecall news;
    private StringBuffer buf = new StringBuffer();
    private boolean inItem = false;

    public List<phonecall> getParsedData() {
        return nList;
    }

    //文件開始
    public void startDocument() throws SAXException {
        nList = new ArrayList<phonecall>();
    }

    //文件結束
    public void endDocument() throws SAXException {
    }

    //文件節點開始
    public void startElement(String namespaceUti, String localName,
            String name, Attributes attrs) throws SAXException {

        // Matches on localName; text content is buffered while inside an Item but the fields come
        // only from attributes.
        if (localName.equals("Item")) {
            inItem = true;

            news = new phonecall();

            // Attributes.getValue returns null for a missing attribute, so the matching field is
            // null.
            news.setname(attrs.getValue("name"));
            news.setphone1(attrs.getValue("phone1"));
            news.setphone2(attrs.getValue("phone2"));
            news.setdetail(attrs.getValue("detail"));
            news.seturl(attrs.getValue("url"));
        }
    }

    //文件節點結束
    public void endElement(String namespaceUri, String localName, String name)
            throws SAXException {

        if (localName.equals("Item")) {
            inItem = false;
            // Appended only when the closing tag is reached, so a document cut off mid-Item leaves
            // that record out.
            nList.add(news);
        } else if (inItem) {
            // The buffer is cleared when each child element inside an Item closes.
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
