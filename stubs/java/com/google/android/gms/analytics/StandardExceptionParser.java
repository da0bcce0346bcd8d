package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Google Analytics v4 exception parser, which no registry serves. It gives a
 * short description of a throwable: the root cause's class, the most telling stack frame (the
 * first one in the app's own packages, else the first one) and the thread name, e.g.
 * "NullPointerException (@MainActivity:onResume:120) {main}".
 */
public class StandardExceptionParser {
    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            packages.add(context.getApplicationContext().getPackageName());
        }
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement element = getBestStackTraceElement(cause);
        if (element != null) {
            String className = element.getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            description.append(String.format(" (@%s:%s:%s)", className, element.getMethodName(),
                    element.getLineNumber()));
        }
        if (threadName != null) {
            description.append(String.format(" {%s}", threadName));
        }
        return description.toString();
    }

    private StackTraceElement getBestStackTraceElement(Throwable t) {
        StackTraceElement[] elements = t.getStackTrace();
        if (elements == null || elements.length == 0) {
            return null;
        }
        for (StackTraceElement element : elements) {
            for (String p : packages) {
                if (element.getClassName().startsWith(p)) {
                    return element;
                }
            }
        }
        return elements[0];
    }
}
