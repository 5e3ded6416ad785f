/*
 * A SAX handler that turns XML attributes into entries of a caller-supplied map, which
 * IssueListener reads as record fields; main parses a sample element to exercise it.
 */
package welnotec;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser based on the SAX API. Puts the attributes of each parsed
 * element, except xmlns, into the given map.
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class SimpleParser extends DefaultHandler
{
    /**
     * Owned by the caller; a repeated attribute name, even on another element, overwrites the
     * earlier value.
     */
    private HashMap IssueMap;
    
    public SimpleParser(HashMap IssueMap) {
	this.IssueMap = IssueMap;
    }

    public void startElement(String namespaceURI,
			     String sName,
			     String qName,
			     Attributes attrs)
	throws SAXException
    {
	if (attrs != null) {
	    for (int i = 0; i < attrs.getLength(); i++) {
		String name = attrs.getQName(i);
		String value = attrs.getValue(i);
		// The check is case-insensitive on the full qualified name, so a prefixed declaration such
		// as xmlns:x is still stored.
		if (!name.equalsIgnoreCase("xmlns")) {
		    IssueMap.put(name, value);
		}
	    } 
	}
	
    }

    public void endElement(String uri, String localName, String qName)
	throws SAXException
    {
    }

    /**
     * Non-blank text content is printed, never stored.
     */
    public void characters(char[] buf, int offset, int len)
	throws SAXException
    {
	String s = new String(buf, offset, len);
	s = s.trim();
	if(!s.equals("")) {
	    System.out.println("Value: " + s);
	}
    }

    public final void startDocument() throws SAXException
    {}

    public final void endDocument() throws SAXException
    {
    }

    public static void main(String[] args) {

	HashMap<String, String> hm = new HashMap<String, String>();
	// After parsing, hm holds each attribute except xmlns; nothing prints because the element has
	// no text.
	String test = "<map asn=\"3356\" longitude=\"-118.2988\" asname=\"Level 3 Communications, LLC\" latitude=\"34.0416\" timestamp=\"2006-02-11 23:28:20.0\" source=\"cbl\" name=\"Spam\" ipv4=\"203.0.113.199\" id=\"31865838\" xmlns=\"\" />";

	DefaultHandler h = new SimpleParser(hm);
	SAXParserFactory factory = SAXParserFactory.newInstance();
	try {
	    SAXParser sp = factory.newSAXParser();
	    sp.parse(new InputSource(new StringReader(test)), h);
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

}//SimpleParser
