/*
 * SAX handler that turns each RunData or StopData element into a RunList entry. Each entry is
 * filled from the element's attributes when the element opens and appended to the result list when
 * it closes. RunData copies its attr, lon and lat attributes; StopData gets the attr "s" and also
 * takes name, stop id, colour and time. Other elements are ignored.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RunXMLHandler extends DefaultHandler {

	private List<RunList> arrivalList;
	private RunList arrivallist;
	private StringBuffer buf = new StringBuffer();
	private boolean inItem = false;

	/**
	 * Null until startDocument runs; each parse starts a new list.
	 */
	public List<RunList> getParsedData() {
		return arrivalList;
	}

	@Override
	public void startDocument() throws SAXException {
		arrivalList = new ArrayList<RunList>();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if ("RunData".equals(localName)) {
			inItem = true;
			arrivallist = new RunList();
			arrivallist.setattr(atts.getValue("attr"));
			arrivallist.setlon(atts.getValue("lon"));
			arrivallist.setlat(atts.getValue("lat"));
			buf.setLength(0);
		} else if ("StopData".equals(localName)) {
			inItem = true;
			arrivallist = new RunList();

			arrivallist.setattr("s");
			arrivallist.setlon(atts.getValue("lon"));
			arrivallist.setlat(atts.getValue("lat"));
			arrivallist.setname(atts.getValue("name"));
			arrivallist.setstopid(atts.getValue("stop_id"));
			arrivallist.setstopcolor(atts.getValue("color"));
			arrivallist.settime(atts.getValue("time"));
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if ("RunData".equals(localName)) {
			inItem = false;
			arrivalList.add(arrivallist);
		} else if ("StopData".equals(localName)) {
			inItem = false;
			arrivalList.add(arrivallist);
		}

	}

	public void characters(char ch[], int start, int length) {
		if (this.inItem) {
			// Character data inside an item is collected into buf, which is cleared only when a
			// RunData element opens.
			buf.append(ch, start, length);
		}
	}
}
