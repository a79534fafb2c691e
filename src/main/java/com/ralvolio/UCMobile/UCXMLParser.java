/*
 * Pulls text values for a fixed set of tag names out of an XML string, using a pull parser without
 * namespace support. create walks every event, tracks the current start tag and stores the first
 * text event inside a wanted tag; a later element with the same name overwrites it. For
 * "<Token>abc</Token>" and keys {"Token"}, values holds Token=abc. Any exception leaves success
 * false, with values empty, or null if the key array itself is null.
 */
package com.ralvolio.UCMobile;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UCXMLParser
{
	private UCXMLParser() {}
	
	public boolean success = false;
	public Hashtable<String, String> values = null;
	
	public static UCXMLParser create(String xml, String[] ignoreCaseKeys)
	{
		UCXMLParser xmlPack = new UCXMLParser();
		try {
			xmlPack.values = new Hashtable<String, String>(ignoreCaseKeys.length);
			
			HashMap<String, String> local = new HashMap<String, String>(ignoreCaseKeys.length);
			for (int i = 0; i < ignoreCaseKeys.length; i++) local.put(ignoreCaseKeys[i], null);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput( new StringReader(xml) );
			int eventType = xpp.getEventType();
			String currentTag = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
			 if(eventType == XmlPullParser.START_DOCUMENT) {
			     System.out.println("Start document");
			 } else if(eventType == XmlPullParser.START_TAG) {
			     System.out.println("Start tag "+xpp.getName());
			     currentTag = xpp.getName();
			 } else if(eventType == XmlPullParser.END_TAG) {
			     System.out.println("End tag "+xpp.getName());
			     currentTag = null;
			 } else if(eventType == XmlPullParser.TEXT) {
			     System.out.println("Text "+xpp.getText());
			     if (local.containsKey(currentTag)) {
			         local.put(currentTag, xpp.getText());
			         // Clearing the tag keeps only the first text chunk after a start tag.
			         currentTag = null;
			     }
			 }
			 eventType = xpp.next();
			}
			
			for (int i = 0; i < ignoreCaseKeys.length; i++)
			{
				String key = ignoreCaseKeys[i];
				String value = local.get(key);
				// Keys that never received text are skipped, since Hashtable rejects null values.
				if (value != null) xmlPack.values.put(key, value);
			}
			
			xmlPack.success = true;
		}
		catch (Exception ex) {
		}
		
		return xmlPack;
	}
}
