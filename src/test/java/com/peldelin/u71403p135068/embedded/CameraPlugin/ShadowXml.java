package com.peldelin.u71403p135068.embedded.CameraPlugin;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part: Android's native XML parser is not there under Robolectric,
 * so Xml.parse runs on the JDK's namespace-aware SAX parser, as Android's is.
 */
@Implements(Xml.class)
public class ShadowXml {

    /**
     * Replaces Xml.parse(String, ContentHandler) for tests that list this shadow.
     */
    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName, which CameraHandler compares. Without it
            // localName stays empty and nothing matches.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            // Wrapped so callers only see SAXException, as in Xml.parse's own signature.
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
