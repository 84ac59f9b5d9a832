/*
 * Serializable carrier the launcher places in the Widget intent extra, holding the module's order,
 * its plugin XML and its cache folder, all set by the constructor.
 */
package com.peldelin.u71403p135068;

import java.io.Serializable;

/**
 * What the application hands a module in the intent extra "Widget".
 */
public class Widget implements Serializable {

    private static final long serialVersionUID = 1L;

    private int order = 0;
    private String pluginXmlData = "";
    private String cachePath = "";

    public Widget(int order, String pluginXmlData, String cachePath) {
        this.order = order;
        this.pluginXmlData = pluginXmlData;
        this.cachePath = cachePath;
    }

    public int getOrder() {
        return order;
    }

    public String getPluginXmlData() {
        return pluginXmlData;
    }

    public String getCachePath() {
        return cachePath;
    }
}
