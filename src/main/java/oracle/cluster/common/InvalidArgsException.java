/*
 * Checked exception carrying a plain message, thrown by the argument checks.
 */
package oracle.cluster.common;

/**
 * Thrown when an argument is invalid
 */
public class InvalidArgsException extends Exception {
    /**
     * @param msg what is invalid
     */
    public InvalidArgsException(String msg) {
        super(msg);
    }
}
