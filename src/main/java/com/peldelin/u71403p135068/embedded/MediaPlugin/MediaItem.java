/*
 * Serializable bean for one track in the player's list; the launcher sets title, URL and an empty
 * cover path, and the whole list travels in an intent extra.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import java.io.Serializable;

/**
 * One audio item of the player's list
 */
public class MediaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * STOP is the only value, and it is also the default.
     */
    public static enum states { STOP }

    /**
     * Every string field starts empty rather than null, so an unset field reads as an empty
     * string.
     */
    private String title = "";
    private String url = "";
    private String description = "";
    private String coverPath = "";
    private String coverUrl = "";
    private states state = states.STOP;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setState(states state) {
        this.state = state;
    }
}
