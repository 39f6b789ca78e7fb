/*
 * Exception whose message is the PrCtMsgID pattern filled in by MessageFormat. For example,
 * INVALID_DIRECTORY with "/x" reads "/x is not an existing directory".
 */
package oracle.cluster.cmdtools;

import java.text.MessageFormat;

import oracle.cluster.resources.PrCtMsgID;

/**
 * Thrown when a command tool cannot be run or fails
 */
public class CmdToolUtilException extends Exception {
    /**
     * @param id the message
     * @param args the message's arguments
     */
    public CmdToolUtilException(PrCtMsgID id, Object... args) {
        super(MessageFormat.format(id.getPattern(), args));
    }
}
