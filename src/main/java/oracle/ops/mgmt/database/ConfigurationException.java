/*
 * Checked exception for a configuration value, such as a version string, that cannot be
 * understood.
 */
package oracle.ops.mgmt.database;

/**
 * Thrown when a configuration value cannot be understood
 */
public class ConfigurationException extends Exception {
    /**
     * @param msg what is wrong
     */
    public ConfigurationException(String msg) {
        super(msg);
    }
}
