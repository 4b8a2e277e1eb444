/*
 * Parses a stop listing into one mixed List<Stop>. Stop elements become stop records, Car elements
 * become vehicle records, and the two are told apart by type "s" or "c". Each record is built
 * entirely from attributes at its start tag and appended at the matching end tag, so the list
 * follows document order. Fields that do not apply to a kind are set to "" explicitly.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StopXMLHandler extends DefaultHandler {		
	private List<Stop> busList;
	/**
	 * The field shares its type's name. In new Stop() the name resolves to the class, while
	 * this.Stop refers to the field.
	 */
	private Stop Stop;
	private boolean inItem = false;
	private StringBuffer buf = new StringBuffer();
	
	public List<Stop> getParsedData() {
		return this.busList;
	}
	
	@Override
	public void startDocument() throws SAXException {		
		this.busList = new ArrayList<Stop>();		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("Stop")){
			this.inItem=true;						
			this.Stop=new Stop();	
			this.Stop.setstopId(attributes.getValue("stop_id"));
			this.Stop.setstopName(attributes.getValue("name"));
			this.Stop.setstopLon(attributes.getValue("lon"));
			this.Stop.setstopLat(attributes.getValue("lat"));
			this.Stop.setstoptime1(attributes.getValue("time1"));
			this.Stop.setrunID(attributes.getValue("run_id"));
			// The XML attribute recycle_day feeds setcycle_day, and color feeds setlinecolor. The
			// attribute names and the setter names differ.
			this.Stop.setcycle_day(attributes.getValue("recycle_day"));
			this.Stop.setpush(attributes.getValue("push"));
			this.Stop.setlinecolor(attributes.getValue("color"));
			
			// The car-only fields are blanked so that a stop record carries empty values for them,
			// never leftovers.
			this.Stop.setdirection("");			
			this.Stop.setcar_no("");
			this.Stop.setroute_name("");
			this.Stop.setcar_status("");
			this.Stop.settype("s");    //stop
		}
		else
		{			
			if(localName.equals("Car")) {
				this.inItem=true;					
				this.Stop=new Stop();					
				this.Stop.setcar_no(attributes.getValue("car_no"));
				this.Stop.setroute_name(attributes.getValue("name"));
				this.Stop.setcar_status(attributes.getValue("car_status"));
				// Cars reuse the stop longitude and latitude setters, so both kinds keep their
				// position in the same fields.
				this.Stop.setstopLon(attributes.getValue("lon"));
				this.Stop.setstopLat(attributes.getValue("lat"));
				// The stop-only fields are blanked, mirroring the stop branch, so a "c" record has
				// "" wherever a stop value would be.
				this.Stop.setstopId("");
				this.Stop.setstopName("");
				this.Stop.setstoptime1("");
				this.Stop.setrunID("");
				this.Stop.setcycle_day("");
				this.Stop.setpush("");
				this.Stop.setlinecolor("");	
				this.Stop.setdirection(attributes.getValue("direction"));
				this.Stop.settype("c");
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Appending at the closing tag gives exactly one record per Stop or Car element. Other
		// closing tags leave the list untouched.
		if (localName.equals("Stop")){
			this.inItem = false;			
			this.busList.add(this.Stop);			
		}
		else 
			if(localName.equals("Car"))
			{
				this.inItem = false;			
				this.busList.add(this.Stop);					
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
