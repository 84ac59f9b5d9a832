package com.peldelin.u71403p135068.embedded.MediaPlugin;

interface BackGroundMusicAIDL {
    void play();
    void stop();
    void next();
    void prev();
    void setItem(String title, String url, String description, String coverPath, String coverUrl);
    int getStatus();
    void pause();
    void setCachePath(String cachePath);
}
