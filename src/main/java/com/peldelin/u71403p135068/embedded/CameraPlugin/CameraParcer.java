/*
 * Holds the camera plugin's XML configuration. When parse() is called, it runs the XML through
 * CameraHandler with Android's SAX-based Xml.parse and copies out the button type, button label
 * and e-mail address. Until parse() runs, the getters return empty strings.
 */
package com.peldelin.u71403p135068.embedded.CameraPlugin;

import android.util.Log;
import android.util.Xml;

public class CameraParcer {

    private String xmlData;
    private String buttonType;
    private String buttonLabel;
    private String eMail;

    public CameraParcer(String xmlData) {
        buttonType = "";
        buttonLabel = "";
        eMail = "";
        this.xmlData = xmlData;
    }

    public void parse() {
        CameraHandler xmlHandler = new CameraHandler();
        try {
            Xml.parse(xmlData, xmlHandler);
        } catch (Exception e) {
            // A parse failure is only logged; the handler's values are still copied below.
            Log.w(e.toString(), e.getMessage());
        }

        buttonType = xmlHandler.getType();
        buttonLabel = xmlHandler.getLabel();
        eMail       = xmlHandler.geteMail();
    }

    public String getButtonType() {
        return buttonType;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }
    
    public String getEmail() {
        return eMail;
    }
}
