package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The finder tool's installer, built by mvn package, and the uninstaller that it writes.
 */
class FinderInstallerIT {

    @TempDir
    Path tmp;

    private String automatedInstall(Path dir) throws Exception {
        Path record = Files.writeString(tmp.resolve("auto-install.xml"),
                "<AutomatedInstallation langpack=\"eng\">\n"
                + "<com.izforge.izpack.panels.hello.HelloPanel id=\"HelloPanel_0\"/>\n"
                + "<com.izforge.izpack.panels.target.TargetPanel id=\"TargetPanel_1\">\n"
                + "<installpath>" + dir + "</installpath>\n"
                + "</com.izforge.izpack.panels.target.TargetPanel>\n"
                + "<com.izforge.izpack.panels.install.InstallPanel id=\"InstallPanel_2\"/>\n"
                + "<com.izforge.izpack.panels.finish.FinishPanel id=\"FinishPanel_3\"/>\n"
                + "</AutomatedInstallation>\n");
        return InstallerProcess.start("finder", record.toString()).finish();
    }

    @Test
    void automatedInstallThenUninstaller() throws Exception {
        Path dir = tmp.resolve("finder");

        String out = automatedInstall(dir);
        assertTrue(out.contains("Automated installation done"), out);
        assertTrue(Files.isExecutable(dir.resolve("STMCUFinder")));
        assertTrue(Files.exists(dir.resolve("adm/plugins/updater/updater.jar")));

        InstallerProcess.uninstall(dir);
        assertFalse(Files.exists(dir));
    }

    @Test
    void bundlePathGetsTheMacOsLayout() throws Exception {
        Path resources = tmp.resolve("Finder.app/Contents/Resources");
        automatedInstall(resources);

        MXInstallerIT.assertBundleLayout(resources, "STMCUFinder");
    }
}
