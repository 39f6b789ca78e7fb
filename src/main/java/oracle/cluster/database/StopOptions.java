/*
 * Shutdown modes; the tests expect, for example, "shutdown ABORT;".
 */
package oracle.cluster.database;

/**
 * How a database instance is shut down; the name is the word after shutdown
 */
public enum StopOptions {
    NORMAL, IMMEDIATE, TRANSACTIONAL, ABORT
}
