package oracle.ops.mgmt.cluster;

/**
 * Constants shared by the cluster tools
 */
public final class Constants {
    /** the platform's line separator */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
