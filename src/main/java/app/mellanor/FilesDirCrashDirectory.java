/*
 * Places crash data in a fixed subdirectory of the app's private files directory. getPath only
 * builds the path string, while getDirectory also creates the directory through ensureDirectory.
 */
package app.mellanor;

import android.content.Context;

import java.io.File;

import l1.b_2;

public class FilesDirCrashDirectory implements CrashDirectory {

    private final Context context;

    public FilesDirCrashDirectory(Context context) {
        this.context = context;
    }

    @Override
    public String getPath() {
        return new File(context.getFilesDir(), ".com.google.firebase.crashlytics").getPath();
    }

    @Override
    public File getDirectory() {
        File crashlyticsFilesDir = new File(context.getFilesDir(), ".com.google.firebase.crashlytics");

        return ensureDirectory(crashlyticsFilesDir);
    }

    /**
     * Returns the file when it already exists or mkdirs (parents included) creates it. Otherwise
     * it passes a message to b_2.f().k and returns null, so callers of getDirectory must handle
     * null.
     */
    File ensureDirectory(File file) {
        if (file != null) {
            if (file.exists() || file.mkdirs()) {
                return file;
            }
            b_2.f().k("Couldn't create file");
            return null;
        }
        b_2.f().k("Null File");
        return null;
    }
}
