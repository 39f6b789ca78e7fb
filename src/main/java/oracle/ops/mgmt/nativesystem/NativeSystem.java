/*
 * Decides per platform whether executable names need .exe, based on the OS name given to it.
 */
package oracle.ops.mgmt.nativesystem;

/**
 * The operating system conventions of one platform
 */
public class NativeSystem {
    /** true on Windows */
    private boolean m_isWindows;

    NativeSystem(String osName) {
        // Any name starting with "Windows" counts as Windows; every other name, null excepted, is
        // treated as Unix.
        m_isWindows = osName.startsWith("Windows");
    }

    /**
     * @param name executable name without extension
     * @return the name of the executable file on this platform
     */
    public String getExeName(String name) {
        return m_isWindows ? name + ".exe" : name;
    }

    /**
     * @return true unless this is a Windows system
     */
    public boolean isUnixSystem() {
        return !m_isWindows;
    }
}
