package com.garravan.irt.common.util;

import org.apache.commons.lang3.StringUtils;

public class ErrorMessageCollector {

    /**
     * Group 1 keeps the first controller frame. The lazy tail then swallows every following line
     * up to the next "Caused by:" or the end of input.
     */
    private static final String STACKTRACE_REST_FILTERING_REGEX =
            "(?m)(^\\s*at com\\.garravan\\.irt.*?\\.rest\\.[^.]*Controller.*\\R)[\\s\\S]*?(?=^\\s*Caused by:|\\Z)";

    /**
     * The trailing + makes a whole run of adjacent matching frames one match, so the run becomes a
     * single "..." line.
     */
    private static final String COLLAPSE_GARBAGE_FRAMES =
            "(?m)^(?:\\s*at (?:java\\.base/(?:jdk\\.internal\\.reflect\\.|java\\.lang\\.reflect\\.)|"
                    + "org\\.springframework\\.(?:aop\\.|transaction\\.)|"
                    + "[^\\r\\n]*\\$\\$SpringCGLIB\\$\\$[^\\r\\n]*).*\\R)+";


    /**
     * Joins the messages along the cause chain with "\nCaused by: ". It stops at the first cause
     * whose message is contained in its parent's message, because wrappers often repeat it. For
     * example, "Load failed: disk full" caused by "disk full" yields only the first message. A
     * null message is appended as "null" and does not stop the walk.
     */
    public static String collectAndConsolidateErrorMessages(Throwable ex) {
        StringBuilder errorMessage = new StringBuilder();
        boolean first = true;
        Throwable parentEx = null;
        while (ex != null) {
            if (parentEx != null && StringUtils.contains(parentEx.getMessage(), ex.getMessage())) {
                return errorMessage.toString();
            }
            if (!first) {
                errorMessage.append("\nCaused by: ");
            } else {
                first = false;
            }
            errorMessage.append(ex.getMessage());
            parentEx = ex;
            ex = ex.getCause();
        }
        return errorMessage.toString();
    }

    /**
     * Shortens a stacktrace given as text.
     * <p>
     * Processing rules:
     * <p>
     * 1) In each exception block, the frames following the first line "at com.garravan.irt...rest...Controller..."
     * up to the next "Caused by:" are replaced with a single tab-indented "..." line.
     * <p>
     * 2) Consecutive reflection, Spring AOP/transaction and SpringCGLIB proxy frames are collapsed into a single
     * tab-indented "..." line.
     *
     * @param stacktrace stacktrace as text
     * @return the shortened stacktrace
     */
    public static String filterFramesBeforeRestController(String stacktrace) {
        // "%n".formatted() produces the platform line separator. \R in both patterns accepts any
        // line break, so text with other line endings still matches.
        return stacktrace
                .replaceAll(
                        STACKTRACE_REST_FILTERING_REGEX,
                        "$1\t...%n".formatted()
                )
                .replaceAll(
                        COLLAPSE_GARBAGE_FRAMES,
                        "\t...%n".formatted()
                );
    }

}
