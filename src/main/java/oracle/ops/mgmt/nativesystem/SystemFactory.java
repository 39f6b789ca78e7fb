/*
 * Builds a NativeSystem from this JVM's OS name, read afresh on each call.
 */
package oracle.ops.mgmt.nativesystem;

/**
 * Creates the description of the system this process runs on
 */
public class SystemFactory {
    /**
     * @return the native system of this machine
     */
    public NativeSystem CreateSystem() {
        return new NativeSystem(DeterminePlatform.getOSName());
    }
}
