/*
 * Tracing to standard error, switched on by running with -Dtrace=true.
 */
package oracle.ops.mgmt.trace;

/**
 * Writes trace lines to standard error when the system property "trace" is true
 */
public class Trace {
    /**
     * Traces one line.
     *
     * @param fmt the message, a String.format pattern when args are given
     * @param args the pattern's arguments
     */
    public static void out(String fmt, Object... args) {
        // Boolean.getBoolean is true only when the property equals "true", case ignored. A call
        // with no args prints fmt unformatted, so a % in it stays as it is.
        if (Boolean.getBoolean("trace"))
            System.err.println((args.length > 0) ? String.format(fmt, args) : fmt);
    }
}
