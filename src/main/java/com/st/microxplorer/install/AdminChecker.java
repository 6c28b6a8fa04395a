package com.st.microxplorer.install;

import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.Platforms;
import com.izforge.izpack.util.PrivilegedRunner;

/**
 * Tells whether the installer or uninstaller may act for all users.
 */
public final class AdminChecker {

    private AdminChecker() {
        // Utility class
    }

    /**
     * @return On Windows, true only when the process has administrator rights. On every other
     *         system true, since there the tools are installed per user.
     */
    public static final boolean isAdmin() {
        if (OsVersion.IS_WINDOWS) {
            return new PrivilegedRunner(Platforms.WINDOWS).isAdminUser();
        }
        return true;
    }
}
