package com.galvonex.keelungtruck;

import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The push-records tab of ShowMessage: the arrival alerts sent to this device, shown like the
 * news list (message, send time, new badge; a tap shows the comment and message).
 */
public class PushFragment extends NewsFragment {

	@Override
	protected List<String[]> loadRows() {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			URL url = new URL(website_name + "/xml/AppPushRecord.ashx?device="
					+ URLEncoder.encode(deviceID, "UTF-8") + "&key=1");
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// 不載入外部實體
			xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			replyXMLHandler handler = new replyXMLHandler();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(url.openStream()));
			for (replyrecord r : handler.getParsedData()) {
				rows.add(new String[] {r.getnewsdata(), r.getntime(), r.getisnew(),
						r.gettitle() + "\n" + r.getnewsdata()});
			}
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return rows;
	}
}
