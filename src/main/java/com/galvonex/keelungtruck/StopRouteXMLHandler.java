/*
 * Parses a route listing into one flat list in document order, where each Info element becomes a
 * stop entry and each Car element becomes a vehicle entry, and both are StopRouteList objects.
 * startDocument creates the list, startElement builds an entry from the element's attributes, and
 * endElement appends it. getParsedData returns the result once the parse is over.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopRouteXMLHandler extends DefaultHandler{
	private List<StopRouteList> stoprouteList;
	private StopRouteList stoplist;
	private boolean inItem = false;
	private StringBuffer buf = new StringBuffer();
	
	/**
	 * Returns null until startDocument has run, and each new parse replaces the list with a fresh
	 * one.
	 */
	public List<StopRouteList> getParsedData() {
		return this.stoprouteList;
	}
	
	@Override
	public void startDocument() throws SAXException {		
		// The list is created here rather than in a field initializer, so parsing a second
		// document with the same handler starts from an empty list.
		this.stoprouteList = new ArrayList<StopRouteList>();		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("Info".equals(localName)){
			this.inItem=true;						
			this.stoplist=new StopRouteList();	
			// Only attributes feed the entry. The car-only fields are set to "" so that a stop
			// entry holds explicit empty values for them.
			this.stoplist.setRouteName(attributes.getValue("run"));
			this.stoplist.setRoutetime(attributes.getValue("time"));
			this.stoplist.setlon("");
			this.stoplist.setlat("");
			this.stoplist.setcarno("");
			this.stoplist.setdirection("");
			
			// "s" marks a stop entry and "c" marks a car entry, since both kinds share one list.
			this.stoplist.settype("s");
		}
		else
		{			
			if(localName.equals("Car")) {
				this.inItem=true;					
				this.stoplist=new StopRouteList();					
				this.stoplist.setcarno(attributes.getValue("car_no"));
				this.stoplist.setRouteName(attributes.getValue("name"));
				// car_status goes into the route-time slot, so for "c" entries that field holds a
				// status, not a time.
				this.stoplist.setRoutetime(attributes.getValue("car_status"));
				this.stoplist.setlon(attributes.getValue("lon"));
				this.stoplist.setlat(attributes.getValue("lat"));
				this.stoplist.setdirection(attributes.getValue("direction"));
				this.stoplist.settype("c");
			}
		}
	}	

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The entry is appended at the closing tag, so each Info or Car element gives exactly one
		// entry. Other elements neither add to the list nor replace the entry under construction.
		if ("Info".equals(localName)){
			this.inItem = false;			
			this.stoprouteList.add(this.stoplist);			
		}
		else 
			if(localName.equals("Car"))
			{
				this.inItem = false;			
				this.stoprouteList.add(this.stoplist);					
			}
	}	

	@Override
	public void characters(char[] ch, int start, int length) {
		if (this.inItem){
  			this.buf.append(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {}
}
