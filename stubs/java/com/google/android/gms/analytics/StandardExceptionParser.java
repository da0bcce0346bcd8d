package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the Google Analytics v4 exception parser, which no registry serves. It gives a
 * short description of a throwable: the root cause's class, its top stack frame and the thread
 * name, e.g. "NullPointerException (@MainActivity:onResume:120) {main}".
 */
public class StandardExceptionParser {

    /**
     * Both arguments are ignored; the real parser picks the reported frame from these packages,
     * while this one always takes the top frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] elements = cause.getStackTrace();
        if (elements.length > 0) {
            String className = elements[0].getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            description.append(String.format(" (@%s:%s:%s)", className, elements[0].getMethodName(),
                    elements[0].getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }
}
