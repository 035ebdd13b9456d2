/*
 * Parses an XML string with a new instance of the given SAX handler class and returns that
 * handler, so callers read the state it collected; any failure yields null.
 */
package com.sellenia.wamp.util;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserUtil {
    public static <T extends DefaultHandler> T parse(String xml, Class<T> clazz) {
        T handler = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // feature not supported by this parser
            }
            SAXParser parser = factory.newSAXParser();
            // Needs an accessible no-argument constructor; otherwise the exception is caught and
            // null is returned.
            handler = clazz.newInstance();

            // parse xml and use handler
            InputSource inputSource = new InputSource(new StringReader(xml));
            parser.parse(inputSource, handler);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so that a handler left half-filled by a parse error is never returned.
            handler = null;
        }

        return handler;
    }
}
