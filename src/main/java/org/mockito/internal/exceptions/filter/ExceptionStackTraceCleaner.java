/*
 * Strips stack frames from a throwable in place, but only when the global configuration enables
 * stack trace cleaning. Which frames stay is decided by the StackTraceFilter held alongside that
 * configuration.
 */
package org.mockito.internal.exceptions.filter;

import java.io.Serializable;

import org.mockito.configuration.IMockitoConfiguration;
import org.mockito.internal.configuration.GlobalConfiguration;

public class ExceptionStackTraceCleaner implements Serializable {
    private static final long serialVersionUID = -8085849703510292641L;
    private final IMockitoConfiguration featureSwitch = new GlobalConfiguration();
    private final StackTraceFilter stackTraceFilter = new StackTraceFilter();

    public void clean(Throwable throwable) {
        // When cleaning is switched off, the throwable keeps its original trace untouched.
        if (!featureSwitch.cleansStackTrace()) return;

        StackTraceElement[] originalStackTrace = throwable.getStackTrace();
        StackTraceElement[] filteredStackTrace = stackTraceFilter.filter(originalStackTrace, true);

        throwable.setStackTrace(filteredStackTrace);
    }
}
