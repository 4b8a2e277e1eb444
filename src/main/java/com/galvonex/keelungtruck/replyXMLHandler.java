/*
 * Collects each Msg element into a replyrecord, in document order. The send_time, comment, msg and
 * isnew attributes fill ntime, title, newsdata and isnew, and the record is appended when Msg
 * closes. The list is created fresh at every startDocument.
 */
package com.galvonex.keelungtruck;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class replyXMLHandler extends DefaultHandler {
	private List<replyrecord> nList;    // 回復訊息       
	/**
	 * This holds the replyrecord under construction. It is replaced at each Msg start tag and
	 * added to nList at the matching end tag.
	 */
	private replyrecord news;
	
	private boolean inItem = false;
	private StringBuffer buf = new StringBuffer();
	
	/**
	 * Returns null before any parse has started.
	 */
	public List<replyrecord> getParsedData() {
		return this.nList;
	}
	
	@Override
	public void startDocument() throws SAXException {			
		this.nList = new ArrayList<replyrecord>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(localName.equals("Msg")) {
			this.inItem=true;					
			this.news=new replyrecord();					
			// Each value comes straight from Attributes.getValue, so an absent attribute stores
			// null in place of the "" default.
			this.news.setntime(attributes.getValue("send_time"));
			this.news.settitle(attributes.getValue("comment"));
			this.news.setnewsdata(attributes.getValue("msg"));
			this.news.setisnew(attributes.getValue("isnew"));
		}		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
			
		if(localName.equals("Msg")) {				
			this.inItem = false;
			this.nList.add(this.news);			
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
