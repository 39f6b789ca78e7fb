/*
 * Message patterns filled by CmdToolUtilException through MessageFormat, each {n} replaced by the
 * n-th constructor argument.
 */
package oracle.cluster.resources;

/**
 * Messages of the cluster command tools, each a java.text.MessageFormat pattern
 */
public enum PrCtMsgID {
    INVALID_HOME_NO_SQLPLUS("Oracle home {0} does not contain {1}"),
    SQLPLUS_VERSION_FAILED("Failed to get the version of {0}: {1}"),
    /**
     * In the _NODE variants the node comes first: {0} is the node, {1} the tool and {2} the
     * detail.
     */
    SQLPLUS_VERSION_FAILED_NODE("Failed to get the version of {1} on node {0}: {2}"),
    SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL("Failed to find the version in the output of {0}: {1}"),
    SQLPLUS_GET_VERSION_PARSE_OUTPUT_FAIL_NODE("Failed to find the version in the output of {1} on node {0}: {2}"),
    INVALID_DIRECTORY("{0} is not an existing directory"),
    DIRECTORY_NOT_WRITABLE("Directory {0} is not writable"),
    INVALID_NODE_NAME("Node name is null or empty"),
    TOOL_FILE_MISSING("File {0} needed to run {1} is missing"),
    /**
     * CmdToolUtil passes the tool path, the node and the output joined by line separators, in that
     * order.
     */
    COMMAND_FAILED("Command {0} failed on node {1}: {2}"),
    /**
     * The detail {2} is the message of the IOException or InterruptedException.
     */
    COMMAND_START_FAILED("Could not run {0} on node {1}: {2}");

    /** the message pattern */
    private String m_pattern;

    PrCtMsgID(String pattern) {
        m_pattern = pattern;
    }

    /**
     * @return the message pattern
     */
    public String getPattern() {
        return m_pattern;
    }
}
