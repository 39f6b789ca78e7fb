/*
 * Reads the os.name system property of this JVM.
 */
package oracle.ops.mgmt.nativesystem;

/**
 * Tells which platform this process runs on
 */
public class DeterminePlatform {
    /**
     * @return the operating system's name
     */
    public static String getOSName() {
        return System.getProperty("os.name");
    }
}
