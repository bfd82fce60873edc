/*
 * Builds a DebugLogger around the java.util.logging Logger for the given tag.
 */
package net.sydalor.sdk;

import java.util.logging.Logger;

public class LoggerFactory {
    public static DebugLogger createLogger(String tag){
        return new DebugLogger(Logger.getLogger(tag));
    }
}
