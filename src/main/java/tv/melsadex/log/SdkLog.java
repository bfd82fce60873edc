/*
 * Wraps android.util.Log behind a process-wide verbosity level and prefixes every tag with a fixed
 * marker. Debug, info and verbose output need the debug level, while warnings and errors need
 * error or higher; the none level silences everything.
 */
package tv.melsadex.log;

import android.util.Log;

public class SdkLog {

    public enum LogLevel {
        none(0),
        error(1),
        debug(2);

        private int level;

        LogLevel(int level) {
            this.level = level;
        }

        ;

        public int getLevel() {
            return level;
        }
    }

    /**
     * Defaults to error, so only warn, logError and error2 produce output until setLevel raises
     * the level.
     */
    private static LogLevel level = LogLevel.error;

    private static String withPrefix(String str) {
        // A null tag still yields the bare prefix rather than failing.
        return str != null ? "adsdk#" + str : "adsdk#";
    }

    public static void debug2(String tag, String message) {
        if (level.getLevel() >= LogLevel.debug.getLevel()) {
            Log.d(withPrefix(tag), message);
        }
    }

    public static void info(String tag, String message) {
        if (level.getLevel() >= LogLevel.debug.getLevel()) {
            Log.i(withPrefix(tag), message);
        }
    }

    public static void warn(String tag, String message) {
        if (level.getLevel() >= LogLevel.error.getLevel()) {
            Log.w(withPrefix(tag), message);
        }
    }

    public static void verbose(String tag, String message) {
        if (level.getLevel() >= LogLevel.debug.getLevel()) {
            Log.v(withPrefix(tag), message);
        }
    }

    public static void logError(String tag, String message) throws NullPointerException {
        error2(tag, message, null);
    }

    public static void error2(String tag, String message, Throwable exception) {
        if (level.getLevel() >= LogLevel.error.getLevel()) {
            if (exception == null) {
                Log.e(withPrefix(tag), message);
            } else {
                Log.e(withPrefix(tag), message, exception);
            }
        }
    }

    /**
     * Log a long string broken into chunks
     */
    public static void debugChunked(String tag, String message) {
        int chunkSize = 2000;
        String nextChunk;
        int start = 0;
        int i = 0;
        // For 4500 characters this emits 0–2000, 2000–4000 and 4000–4500, stopping once i exceeds
        // 4500/2000 = 2. An exact multiple such as 4000 also emits a trailing empty chunk, and a
        // null message throws. The level check happens per chunk inside debug2.
        do {
            start = i * chunkSize;
            i += 1;
            int end = (i) * chunkSize;
            if (end > message.length()) {
                end = message.length();
            }
            nextChunk = message.substring(start, end);
            debug2(tag, nextChunk);
        } while (i <= message.length() / chunkSize);
    }

    public static void setLevel(LogLevel newLevel) {
        level = newLevel;
    }

}
