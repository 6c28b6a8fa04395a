package com.st.microxplorer.install;

/**
 * Checks the running JVM against a minimum of 17.0.3 and for a 32-bit data model.
 */
public final class JavaChecker {

    public static final int JAVA_VERSION_MAJOR = 17;
    public static final int JAVA_VERSION_MINOR = 0;
    public static final int JAVA_VERSION_PATCH = 3;

    private JavaChecker() {
        // Utility class
    }

    /**
     * @return True if the version is proper. False otherwise.
     */
    public static final boolean checkJavaVersion() {
        // For example, "17.0.2" gives false, "17.0.5" gives true, "17.1" gives true (minor not 0)
        // and "21" gives true. Any parse or index error returns false.
        final String[] version = System.getProperty("java.version").split("[._-]");
        try {
            int v = Integer.parseInt(version[0]); // Major (at least "1")
            if (v < JAVA_VERSION_MAJOR) { // return false if major < expected major
                return false;
            }
            if (v > JAVA_VERSION_MAJOR) { // return true if major > expected major
                return true;
            }

            v = Integer.parseInt(version[1]); // Minor (at least "0")
            if (v != 0 || version.length <= 2) { // return true if minor != 0 or no patch
                return true;
            }

            v = Integer.parseInt(version[2]); // Patch
            if (v >= JAVA_VERSION_PATCH) { // return true if patch >= minimum patch
                return true;
            }

            return false;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final boolean isJava32Architecture() {
        boolean isArch32 = false;
        // An absent property, or any value other than "32", counts as not 32-bit.
        final String archValue = System.getProperty("sun.arch.data.model");
        if (archValue != null) {
            switch (archValue) {
                case "32":
                    isArch32 = true;
                    break;
                case "64":
                default:
                    break;
            }
        }
        return isArch32;
    }
}
