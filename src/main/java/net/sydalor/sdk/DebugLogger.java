/*
 * Wraps a java.util.logging Logger so that each message is dropped unless AdConfig reports debug
 * mode. Info and warning text goes through the Logger, while debug and error text goes to
 * Android's Log, tagged with the Logger's name.
 */
package net.sydalor.sdk;

import android.util.Log;

import java.util.Date;
import java.util.logging.Logger;

public class DebugLogger {
    private Logger logger;

    public DebugLogger(Logger log){
        this.logger = log;
    }

    public void info(String infoText){
        if(AdConfig.getInstance().isDebug())
            logger.info(infoText);
    }

    public void debug(String debugText){
        if(AdConfig.getInstance().isDebug())
            Log.d(logger.getName(), debugText);
    }

    public void warn(String warnText){
        if(AdConfig.getInstance().isDebug())
            logger.warning(warnText);
    }

    /**
     * The key and the value become two separate warning records, not one joined line.
     */
    public void warnPair(String warnKey, String warnValue){
        if(AdConfig.getInstance().isDebug()) {
            logger.warning(warnKey);
            logger.warning(warnValue);
        }
    }

    /**
     * warnDate must be non-null whenever debug mode is on, because toString is called on it.
     */
    public void warnWithDate(String warnText, Date warnDate, String warnEpic){
        if(AdConfig.getInstance().isDebug())
            logger.warning(warnText + ", " + warnDate.toString() + ", " + warnEpic);
    }

    public void error(String errorText){
        if(AdConfig.getInstance().isDebug())
            Log.e(logger.getName(), errorText);
    }

    public void error(String errorText, Throwable throwable){
        if(AdConfig.getInstance().isDebug())
            Log.e(logger.getName(), errorText, throwable);
    }
}
