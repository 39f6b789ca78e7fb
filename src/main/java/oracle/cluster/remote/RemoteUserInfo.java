/*
 * Holds the user name CmdToolUtil logs in as over ssh when a call names no user.
 */
package oracle.cluster.remote;

/**
 * Who to log in as on a remote node
 */
public class RemoteUserInfo {
    /** login user */
    private String m_user;

    /**
     * @param user login user
     */
    public RemoteUserInfo(String user) {
        m_user = user;
    }

    /**
     * @return the login user
     */
    public String getUser() {
        return m_user;
    }
}
