/*
 * Maps a full version string to a known release through VersionEnum, whose toVersion wraps the
 * release in a Version that prints as it.
 */
package oracle.ops.mgmt.cluster;

import oracle.ops.mgmt.database.ConfigurationException;

/**
 * A database release, such as 12.1 or 19
 */
public class Version {
    /** the release */
    private String m_release;

    /**
     * Private, so Version objects come only from VersionEnum.toVersion and always hold a known
     * release.
     */
    private Version(String release) {
        m_release = release;
    }

    /**
     * @return the release, e.g. 12.1 or 19
     */
    public String toString() {
        return m_release;
    }

    /**
     * The known releases
     */
    public enum VersionEnum {
        V10_1("10.1"), V10_2("10.2"), V11_1("11.1"), V11_2("11.2"), V12_1("12.1"),
        V12_2("12.2"), V18("18"), V19("19"), V21("21"), V23("23");

        /** the release */
        private String m_release;

        VersionEnum(String release) {
            m_release = release;
        }

        /**
         * Finds the release whose parts lead a five-part version string.
         *
         * @param verStr version string, e.g. 12.1.0.2.0
         * @return the release, e.g. 12.1
         * @throws ConfigurationException when no known release leads verStr
         */
        public static VersionEnum getEnumMember(String verStr) throws ConfigurationException {
            // Members are tried in declaration order, and the first one that matches is returned.
            for (VersionEnum member : values()) {
                // Adding a dot on both sides makes only whole parts match. For example,
                // "12.1.0.2.0." starts with "12.1." and gives V12_1, while "12.10.0." does not
                // start with "12.1.", and "19" alone matches as "19." leads "19.".
                if ((verStr + ".").startsWith(member.m_release + "."))
                    return member;
            }
            // For example, "9.2.0.1.0" matches no member and ends here.
            throw new ConfigurationException("Unknown release in version " + verStr);
        }

        /**
         * @return this release as a Version
         */
        public Version toVersion() {
            return new Version(m_release);
        }
    }
}
