/*
 * Abstracts where crash data is kept, as a directory and its path.
 */
package app.mellanor;

import java.io.File;

public interface CrashDirectory {
    File getDirectory();

    String getPath();
}
