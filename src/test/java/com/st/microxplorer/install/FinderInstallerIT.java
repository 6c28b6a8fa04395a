/*
 * Runs the built finder installer jar in child JVMs through InstallerProcess. It covers an
 * automated install from a generated record, a console install answered prompt by prompt, and an
 * install into an app bundle path. The automated test then runs the uninstaller that the install
 * wrote and checks that the directory is gone. Every test needs target/finder-installer.jar to
 * exist first.
 */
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
        // The record lists the four panels in the order they run, and the install path sits inside
        // the TargetPanel element. The path is inserted as is, so it is not escaped for XML.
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
        // The updater jar lies deep inside adm/plugins, so its presence shows that the packs were
        // copied and not only the launcher.
        assertTrue(Files.exists(dir.resolve("adm/plugins/updater/updater.jar")));

        // uninstall returns only after the detached uninstaller has logged its end, so the
        // existence check that follows sees the finished removal.
        InstallerProcess.uninstall(dir);
        assertFalse(Files.exists(dir));
    }

    @Test
    void consoleInstallerWithBracketsInItsNameRunsOnFromACopy() throws Exception {
        // The copy's name contains a space and brackets. The install must still complete when the
        // jar is run from that path.
        Path jar = Files.copy(Path.of("target", "finder-installer.jar"), tmp.resolve("finder-installer (1).jar"));
        Path dir = tmp.resolve("finder");

        // The same "Press 1" prompt is answered twice. InstallerProcess searches only the output
        // after the last matched prompt, so the second answer waits for the second prompt. The
        // final N declines the last yes/no question, so no further prompt follows.
        String out = new InstallerProcess(jar, "-console")
                .answer("Press 1 to continue, 2 to quit, 3 to redisplay", "1")
                .answer("Select the installation path:", dir.toString())
                .answer("Enter O for OK, C to Cancel", "O")
                .answer("Press 1 to continue, 2 to quit, 3 to redisplay", "1")
                .answer("Enter Y for Yes, N for No", "N")
                .finish();

        assertTrue(out.contains("Console installation done"), out);
        assertTrue(Files.exists(dir.resolve("adm/plugins/updater/updater.jar")));
    }

    @Test
    void bundlePathGetsTheMacOsLayout() throws Exception {
        Path resources = tmp.resolve("Finder.app/Contents/Resources");
        // The install output is not checked here; only the layout left on disk matters.
        automatedInstall(resources);

        MXInstallerIT.assertBundleLayout(resources, "STMCUFinder");
    }
}
