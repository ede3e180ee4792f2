/*
 * Parses an XML string with a SAX reader and records each app element's text and id attribute in
 * results, counting the app elements as they close. Parse drives one pass: it resets count, sets
 * up the reader, and the inner handler's callbacks fill results and count while the parse runs.
 * The returned string summarises the count and, when there are enough records, the second stored
 * record. Parse does not clear results, so records from earlier calls stay in the list and shift
 * which record the summary shows.
 */
package com.welnofen.rokujuice;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParse {

    public XMLParseResults results = new XMLParseResults();
    public int count;
    FileUtil futil = new FileUtil();

    public String Parse(String xml) {

        count = 0;
        
        // A null input returns at once, before any parsing, with count already reset to 0.
        if (xml == null) {
            return ("Null string");
        }
        

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // localName, which the handler matches, is only filled in by a namespace-aware parser.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Parser does not support these features; parse anyway
            }

            // getBytes with no argument encodes using the platform default charset.
            byte[] xmlByteArray = xml.getBytes();
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlByteArray);

            MyXMLHandler myXMLHandler = new MyXMLHandler();
            xr.setContentHandler(myXMLHandler);
            xr.parse(new InputSource(xmlStream));

        } catch (Exception e) {
            // Failures are logged and swallowed, so the summary below still reports any app
            // elements counted before the error.
            System.out.println("XML Pasing Excpetion = " + e);
            writeError(e.toString() + ", " + xml);

        }
        // GetField indexes from zero, so record 1 is the second record and exists only once two
        // are stored; with count 3 on an empty list, it shows the second app's name and id.
        if (count >= 2) {
            return ("Count = " + String.valueOf(count) + ", value="
                    + results.GetField(1, results.APP_NAME) + ", id ="
                    + results.GetField(1, results.APP_ID));
        } else {
            return ("Count = " + String.valueOf(count));
        }

    }
    
    private void writeError(String s) {
        if (futil != null) {
            futil.WriteToLogFile("XML Parser error: " + s);
        }
        
    }

    public class MyXMLHandler extends DefaultHandler {

        /**
         * The three fields are reset at every start tag, so a collected value belongs to the
         * element opened most recently.
         */
        Boolean currentElement = false;
        String currentValue = null;
        String currentAttribute = null;

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {
            currentElement = true;
            currentAttribute = null;
            currentValue = null;
            if (localName.equals("app")) {
                //Extract an Attribute
                currentAttribute = attributes.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName,
                String qName) throws SAXException {
            currentElement = false;
            if (localName.equalsIgnoreCase("app")) {
                // Closing an app element stores one record and counts it, whatever text or id it
                // collected, including null.
                count++;
                results.AddRecord(currentValue, currentAttribute);
            }

        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (currentElement) {
                // The text may come in several chunks (an entity such as &amp; splits it), so they
                // are joined until the element ends.
                currentValue = (currentValue == null ? "" : currentValue) + new String(ch, start, length);
            }
        }
    }
}
