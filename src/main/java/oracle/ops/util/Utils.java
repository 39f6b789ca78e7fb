/*
 * Joins string arrays into one string.
 */
package oracle.ops.util;

/**
 * String utilities
 */
public class Utils {
    /**
     * Joins the parts with the separator.
     *
     * @param parts strings to join
     * @param separator put between two parts
     * @return the joined string, "" for null
     */
    public static String getString(String[] parts, String separator) {
        // A null array gives "", and null elements are written as "null".
        return (parts == null) ? "" : String.join(separator, parts);
    }
}
