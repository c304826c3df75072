/*
 * Carries one download's package, source URL, file name, title, install state, size and path.
 * Everything is set in the constructor and there are no setters, so an instance does not change
 * after creation.
 */
package app.download;

import com.mirino.gamecenter.AppCenterActivity;

public class DownloadInfo {
    private String packageName;
    private String url;
    private String fileName;
    private String title;
    private AppCenterActivity.InstallType state;
    /**
     * A primitive long, so it cannot be null, unlike the nullable Long size in DownloadEntry.
     */
    private long size;
    private String path;

    public DownloadInfo(String packageName, String url, String fileName, String title, AppCenterActivity.InstallType action, long size, String path) {
        this.packageName = packageName;
        this.url = url;
        this.fileName = fileName;
        this.title = title;
        this.state = action;
        this.size = size;
        this.path = path;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public AppCenterActivity.InstallType getState() {
        return state;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
