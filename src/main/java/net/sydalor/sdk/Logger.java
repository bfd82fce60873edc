/*
 * Thin logging facade that checks LogConfig.getInstance().isLoggingEnabled() on every call, so
 * toggling the flag takes effect at once. info and warn write to the wrapped java.util.logging
 * logger. debug and error write to Android's Log, using the delegate's name as the tag.
 */
package net.sydalor.sdk;

import android.util.Log;

import java.util.Date;

public class Logger {
    private java.util.logging.Logger delegate;

    public Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void info(String string) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            delegate.info(string);
        }
    }

    public void debug(String string) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            Log.d(delegate.getName(), string);
        }
    }

    /**
     * The stack trace goes to standard error through printStackTrace, not through the delegate.
     */
    public void warn(String string, Exception exception) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            delegate.warning(string);
            exception.printStackTrace();
        }
    }

    public void warn(String string) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            delegate.warning(string);
        }
    }

    /**
     * Writes two separate warning records rather than one joined message.
     */
    public void warn(String string, String string2) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            delegate.warning(string);
            delegate.warning(string2);
        }
    }

    /**
     * Joins the three parts with ", ". A null date throws NullPointerException from
     * date.toString().
     */
    public void warn(String url, Date date, String message) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            delegate.warning(url + ", " + date.toString() + ", " + message);
        }
    }

    public void error(String message) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            Log.e(delegate.getName(), message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (LogConfig.getInstance().isLoggingEnabled()) {
            Log.e(delegate.getName(), message, throwable);
        }
    }


}
