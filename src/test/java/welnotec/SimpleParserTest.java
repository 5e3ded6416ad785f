/*
 * Parses one attribute-only element with the JDK's SAX parser, with SimpleParser writing into the
 * given map.
 */
package welnotec;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class SimpleParserTest {

    @Test
    public void packetAttributesButXmlnsFillTheMap() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        String packet = "<map ipv4=\"203.0.113.199\" name=\"Spam\" asn=\"64496\" xmlns=\"\" />";
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new InputSource(new StringReader(packet)), new SimpleParser(map));

        HashMap<String, String> expected = new HashMap<String, String>();
        expected.put("ipv4", "203.0.113.199");
        expected.put("name", "Spam");
        expected.put("asn", "64496");
        // Every attribute except xmlns should appear in the map under its own name, with its value
        // unchanged.
        assertEquals(expected, map);
    }
}
