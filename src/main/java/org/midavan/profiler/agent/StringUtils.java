/*
 * Renders a throwable's printed stack trace, message and causes included, into a buffer that hooks
 * record as event values.
 */
package org.midavan.profiler.agent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {
    public static StringBuffer throwableToString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.getBuffer();
    }
}
