/*
 * Checks that VersionEnum maps full version strings to the release that leads them.
 */
package oracle.ops.mgmt.cluster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {
    @Test
    public void releaseLeadsTheVersionString() throws Exception {
        // The extra dot keeps 12.1 and 12.2 apart: "12.1.0.2.0." starts with "12.1." but not with
        // "12.2.".
        assertEquals("12.1", Version.VersionEnum.getEnumMember("12.1.0.2.0").toVersion().toString());
        assertEquals("12.2", Version.VersionEnum.getEnumMember("12.2.0.1.0").toVersion().toString());
    }
}
