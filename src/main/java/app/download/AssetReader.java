/*
 * Reads a whole text asset into one string, line by line.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {

    public static String readAsset(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        StringBuilder stringBuilder = new StringBuilder();

        try (InputStream inputStream = assetManager.open(fileName);
             BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            // readLine strips line endings, so each line is re-terminated with \n, giving a
            // trailing newline even when the file has none.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        } catch (IOException e) {
            // On a missing or unreadable asset, the error is printed and whatever was read so far
            // is returned, which is empty if the open failed.
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
