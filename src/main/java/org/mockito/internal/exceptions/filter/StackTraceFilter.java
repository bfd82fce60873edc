/*
 * Filters an array of stack trace elements, keeping only those the plugin-supplied cleaner accepts
 * through isIn. The kept elements come back as a new array in their original order, so an empty
 * input yields an empty array.
 */
package org.mockito.internal.exceptions.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.mockito.exceptions.stacktrace.StackTraceCleaner;
import org.mockito.internal.configuration.plugins.Plugins;

public class StackTraceFilter implements Serializable {

    static final long serialVersionUID = -5499819791513105700L;

    /**
     * Resolved once when the class loads and shared by every instance; the provider is handed a
     * new DefaultElementFilter when building it.
     */
    private static final StackTraceCleaner elementFilter = Plugins.getStackTraceCleanerProvider().getStackTraceCleaner(new DefaultElementFilter());

    public StackTraceElement[] filter(StackTraceElement[] target, boolean keepTop) {
        List<StackTraceElement> cleanTrace = new ArrayList<StackTraceElement>();

        for (StackTraceElement element : target) {
            if (elementFilter.isIn(element)) {
                cleanTrace.add(element);
            }
        }

        return cleanTrace.toArray(new StackTraceElement[cleanTrace.size()]);
    }
}
