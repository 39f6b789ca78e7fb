/*
 * Static argument checks that throw InvalidArgsException with the argument name in the message.
 */
package oracle.cluster.impl.util;

import oracle.cluster.common.InvalidArgsException;

/**
 * Argument checks
 */
public class Utils {
    /**
     * @param value value to check
     * @param name name of the argument, given in the exception
     * @throws InvalidArgsException when value is null or empty
     */
    public static void assertInput(String value, String name) throws InvalidArgsException {
        // An empty string fails as well as null. For example, an empty value for an argument named
        // sid gives "Argument sid is null or empty"; the tests expect an empty sid to be rejected
        // this way.
        if (value == null || value.isEmpty())
            throw new InvalidArgsException("Argument " + name + " is null or empty");
    }

    /**
     * @param value value to check
     * @param name name of the argument, given in the exception
     * @throws InvalidArgsException when value is null
     */
    public static void assertInputNotNull(Object value, String name) throws InvalidArgsException {
        // Only null fails; any other value passes, empty ones included.
        if (value == null)
            throw new InvalidArgsException("Argument " + name + " is null");
    }
}
