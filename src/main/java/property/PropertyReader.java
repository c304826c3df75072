package property;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the device's Android system properties (bst.*), which the emulator sets. An unset or
 * unreadable property gives the default.
 */
public class PropertyReader {

    public static String getString(Context context, String key, String defaultValue) {
        return (String) read("get", String.class, key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return (Integer) read("getInt", int.class, key, defaultValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return (Boolean) read("getBoolean", boolean.class, key, defaultValue);
    }

    // android.os.SystemProperties is hidden from apps, so it is reached by reflection.
    private static Object read(String getter, Class<?> type, String key, Object defaultValue) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod(getter, String.class, type);
            return method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
