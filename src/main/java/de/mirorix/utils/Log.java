/*
 * Wraps the Android log so that output depends on the boolean resource write_log, which init
 * reads; until init runs, every call writes nothing. Each tag is the fixed prefix followed by the
 * caller's simple class name.
 */
package de.mirorix.utils;

import android.content.Context;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Nur zugeschnitten auf ein Projekt benutzbar mit einem im Projekt gleich
 * benannten Resourcenbezeichner ("write_log")
 */

public class Log {

    private static final String TAG = "Debug-";
    private static boolean enabled = false;

    /**
     * Must run before logging is wanted; calling it again re-reads the flag.
     */
    public static void init(Context context) {
        enabled = context.getResources().getBoolean(R.bool.write_log);
    }

    public static void v(Class<?> clazz, String text) {
        if (enabled) {
            // Example: a call made with Foo.class logs under the tag "Debug-Foo".
            String className = clazz.getSimpleName();
            android.util.Log.v(TAG + className, text);
        }
    }

    public static void e(Class<?> clazz, String text) {
        if (enabled) {
            String className = clazz.getSimpleName();
            android.util.Log.e(TAG + className, text);
        }
    }

    public static void d(Class<?> clazz, String text) {
        if (enabled) {
            String className = clazz.getSimpleName();
            android.util.Log.d(TAG + className, text);
        }
    }

    public static void i(Class<?> clazz, String text) {
        if (enabled) {
            String className = clazz.getSimpleName();
            android.util.Log.i(TAG + className, text);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
