/*
 * SAX handler that keeps the trimmed text of the type, label and email elements, matched by local
 * name ignoring case, and exposes each through a getter.
 */
package com.peldelin.u71403p135068.embedded.CameraPlugin;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the camera plugin XML:
 * &lt;data&gt;&lt;type/&gt;&lt;label/&gt;&lt;email/&gt;&lt;/data&gt;
 */
public class CameraHandler extends DefaultHandler {

    private StringBuilder text = new StringBuilder();
    private String type = "";
    private String label = "";
    private String eMail = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Resetting at every start tag means each end tag sees only the characters since the
        // latest start; characters may arrive in several calls, hence the appending.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Other elements such as data are ignored, a repeated element keeps its last value, and a
        // missing one stays empty.
        if (localName.equalsIgnoreCase("type"))
            type = text.toString().trim();
        else if (localName.equalsIgnoreCase("label"))
            label = text.toString().trim();
        else if (localName.equalsIgnoreCase("email"))
            eMail = text.toString().trim();
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String geteMail() {
        return eMail;
    }
}
