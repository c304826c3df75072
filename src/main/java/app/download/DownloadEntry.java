/*
 * Holds one download's details. The fields are package-private so same-package code reads them
 * directly, and the private paused, progress and speed fields are serialized with the rest.
 */
package app.download;

import com.mirino.gamecenter.AppCenterActivity;

/**
 * One download's record. AppCenterParams keeps maps of these and persists them with Gson
 * under "download_data".
 */
public class DownloadEntry {
    String name;
    String url;
    /**
     * Boxed, so a size can be absent (null), unlike the primitive long in DownloadInfo.
     */
    Long size;
    String path;
    AppCenterActivity.InstallType state;
    /**
     * Entries start unpaused with zero progress and speed; only paused has a setter here.
     */
    private boolean paused = false;
    private double progress = 0;
    private double speed = 0;
    int retryCount;

    public DownloadEntry(String name, String url, Long size, String path, AppCenterActivity.InstallType action, int retryCount) {
        this.name = name;
        this.url = url;
        this.size = size;
        this.path = path;
        this.state = action;
        this.retryCount = retryCount;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public AppCenterActivity.InstallType getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
