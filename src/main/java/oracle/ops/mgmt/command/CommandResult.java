/*
 * Pairs a command's success flag with its output lines, as run in CmdToolUtil builds them.
 */
package oracle.ops.mgmt.command;

/**
 * Outcome of one command: whether it succeeded and its output lines
 */
public class CommandResult {
    /** true when the command exited 0 */
    private boolean m_result;
    /** output lines in order */
    private String[] m_resultString;

    /**
     * @param result true when the command exited 0
     * @param resultString output lines in order
     */
    public CommandResult(boolean result, String[] resultString) {
        m_result = result;
        // The array is kept as given, so the caller and this result share it.
        m_resultString = resultString;
    }

    /**
     * @return true when the command exited 0
     */
    public boolean getBooleanResult() {
        return m_result;
    }

    /**
     * @return the output lines in order
     */
    public String[] getResultString() {
        return m_resultString;
    }
}
