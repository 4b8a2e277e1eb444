/*
 * Collects one StopTime per ScheduleTime element, in document order. The whole object is filled
 * from the element's attributes at the start tag and appended to the list at the matching end tag.
 * startDocument must run first, which the parser does, so that the list exists.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopTimeXMLHandler extends DefaultHandler {		
		private List<StopTime> busList;
		private StopTime Stop;
		private boolean inItem = false;
		private StringBuffer buf = new StringBuffer();
		
		/**
		 * Returns null before any parse, and otherwise returns the list from the most recent
		 * document.
		 */
		public List<StopTime> getParsedData() {
			return this.busList;
		}
		
		@Override
		public void startDocument() throws SAXException {		
			this.busList = new ArrayList<StopTime>();		
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// All ten values come from attributes. A missing attribute yields null and overwrites
			// that field's "" default.
			if(localName.equals("ScheduleTime")) {
				this.inItem=true;					
				this.Stop=new StopTime();					
				this.Stop.setstopId(attributes.getValue("stop_id"));
				this.Stop.setstopName(attributes.getValue("name"));
				this.Stop.setlon(attributes.getValue("lon"));
				this.Stop.setlat(attributes.getValue("lat"));
				this.Stop.setstime(attributes.getValue("stime"));
				this.Stop.setestimate(attributes.getValue("estimate"));
				this.Stop.setstatus_id(attributes.getValue("status_id"));
				this.Stop.setstay_range(attributes.getValue("stay_range"));
				this.Stop.setpush(attributes.getValue("push"));
				this.Stop.setcar_no(attributes.getValue("car_no"));
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// A new StopTime is created at every start tag, so each list element is a distinct
			// object even when two rows carry identical attributes.
			if(localName.equals("ScheduleTime")) {				
				this.inItem = false;
				this.busList.add(this.Stop);
			}
			else if (this.inItem){
				this.buf.setLength(0);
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
