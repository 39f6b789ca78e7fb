package oracle.cluster.common;

/**
 * Receives the output of commands run on a remote node
 */
public interface RemoteListener {
    /**
     * @param line one output line, as it is read
     */
    void write(String line);
}
