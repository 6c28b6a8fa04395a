/*
 * Drives the built main installer jar through each way of running it: console prompts, an options
 * file, a generated options template and an automated record, followed by the uninstaller. Each
 * test prepares a target that reaches one branch of the target check: a foreign non-empty
 * directory, a previous installation with user templates, or a previous installation whose
 * filemanager.jar the test holds open, which the installer reads as the tool running. Each helper
 * writes its input file under the per-test temporary directory and returns everything the child
 * process printed.
 */
package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main tool's installer, built by mvn package, in each mode that its panels and listeners
 * serve, and the uninstaller that it writes.
 */
class MXInstallerIT {

    /**
     * Passed to InstallerProcess.start, which resolves it to target/mx-installer.jar.
     */
    private static final String INSTALLER = "mx";

    @TempDir
    Path tmp;

    private String optionsInstall(Path dir) throws Exception {
        // INSTALL_PATH is the only key written. optionsTemplateAndOptionsInstall shows that this
        // one line is enough for a console installation to finish.
        Path options = Files.writeString(tmp.resolve("options.properties"), "INSTALL_PATH=" + dir + "\n");
        return InstallerProcess.start(INSTALLER, "-options", options.toString()).finish();
    }

    private String automatedInstall(Path dir) throws Exception {
        // Unlike the finder record, this one puts the custom analytics and target panels between
        // the hello and install panels. Their ids are the full class name plus the panel's index,
        // and installpath sits inside the custom target panel.
        Path record = Files.writeString(tmp.resolve("auto-install.xml"),
                "<AutomatedInstallation langpack=\"eng\">\n"
                + "<com.izforge.izpack.panels.hello.HelloPanel id=\"HelloPanel_0\"/>\n"
                + "<com.st.microxplorer.install.MXAnalyticsPanel id=\"com.st.microxplorer.install.MXAnalyticsPanel_1\"/>\n"
                + "<com.st.microxplorer.install.MXTargetPanel id=\"com.st.microxplorer.install.MXTargetPanel_2\">\n"
                + "<installpath>" + dir + "</installpath>\n"
                + "</com.st.microxplorer.install.MXTargetPanel>\n"
                + "<com.izforge.izpack.panels.install.InstallPanel id=\"InstallPanel_3\"/>\n"
                + "<com.izforge.izpack.panels.finish.FinishPanel id=\"FinishPanel_4\"/>\n"
                + "</AutomatedInstallation>\n");
        return InstallerProcess.start(INSTALLER, record.toString()).finish();
    }

    @Test
    void consoleInstallRefusesForeignDirectoryThenInstalls() throws Exception {
        // The notes file makes the directory non-empty without making it an installation, so the
        // first path answer is expected to be refused.
        Path foreign = Files.createDirectory(tmp.resolve("docs"));
        Files.writeString(foreign.resolve("notes.txt"), "keep me");
        Path dir = tmp.resolve("mx");
        Path record = tmp.resolve("auto-install.xml");

        // The answers run in this order: leave the hello panel, accept the terms with Enter, pass
        // the analytics notice, give the foreign path, answer Y to the question whose default is
        // N, and give a fresh path when the target prompt appears again after the refusal. Y then
        // agrees to write an installation script, and the last answer is that script's path.
        String out = InstallerProcess.start(INSTALLER, "-console")
                .answer("Press 1 to continue, 2 to quit, 3 to redisplay", "1")
                .answer("Press Enter to continue, X to exit", "")
                .answer("Press anything to continue", "")
                .answer("Select target path [", foreign.toString())
                .answer("[N]", "Y")
                .answer("Select target path [", dir.toString())
                .answer("Enter Y for Yes, N for No", "Y")
                .answer("Select the installation script", record.toString())
                .finish();

        assertTrue(out.contains("Acme Corp Terms of Use"), out);
        assertTrue(out.contains("collects and uses anonymous features usage statistics"), out);
        assertTrue(out.contains("Analytics service enabled"), out);
        // The default shown in brackets must be an absolute path with no spaces that ends in the
        // same name as the launcher checked below.
        assertTrue(out.matches("(?s).*Select target path \\[/\\S*STM32CubeMX\\].*"), out);
        assertTrue(out.contains("directory is not a previous STM32CubeMX installation and is not empty"), out);
        assertTrue(out.contains("Console installation done"), out);
        // The refused directory keeps its file, so the refusal touched nothing.
        assertTrue(Files.exists(foreign.resolve("notes.txt")));
        assertTrue(Files.isExecutable(dir.resolve("STM32CubeMX")));
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
        assertTrue(Files.exists(dir.resolve("Uninstaller/uninstaller.jar")));
        // The written script records the directory that was accepted, not the foreign one that was
        // refused first.
        assertTrue(Files.readString(record).contains("<installpath>" + dir + "</installpath>"));
    }

    @Test
    void consoleInstallerWithBracketsInItsNameRunsOnFromACopy() throws Exception {
        // The copy's name has a space and brackets, as in the finder test, and the install must
        // still complete from it.
        Path jar = Files.copy(Path.of("target", INSTALLER + "-installer.jar"), tmp.resolve("mx-installer (1).jar"));
        Path dir = tmp.resolve("mx");

        String out = new InstallerProcess(jar, "-console")
                .answer("Press 1 to continue, 2 to quit, 3 to redisplay", "1")
                .answer("Press Enter to continue, X to exit", "")
                .answer("Press anything to continue", "")
                .answer("Select target path [", dir.toString())
                .answer("Enter Y for Yes, N for No", "N")
                .finish();

        assertTrue(out.contains("Console installation done"), out);
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
    }

    @Test
    void answeringXAtTheTermsEndsTheInstaller() throws Exception {
        // X at the terms prompt ends the run before any target path is asked for, and the output
        // reports the installation as failed.
        String out = InstallerProcess.start(INSTALLER, "-console")
                .answer("Press 1 to continue, 2 to quit, 3 to redisplay", "1")
                .answer("Press Enter to continue, X to exit", "X")
                .finish();

        assertTrue(out.contains("Console installation FAILED"), out);
        assertFalse(out.contains("Select target path"), out);
    }

    @Test
    void automatedInstallReplacesPreviousInstallationKeepingExtraTemplates() throws Exception {
        Path dir = tmp.resolve("mx");
        // The first install creates a previous installation. A stale jar and a user template are
        // then added to it.
        optionsInstall(dir);
        Files.writeString(dir.resolve("plugins/stale.jar"), "old");
        Files.createDirectories(dir.resolve("db/extra_templates"));
        Files.writeString(dir.resolve("db/extra_templates/mine.ftl"), "user data");

        String out = automatedInstall(dir);

        assertTrue(out.contains("Automated installation done"), out);
        // The stale jar is gone after the second install, so the old installation was deleted
        // before copying, yet db/extra_templates came through with its content intact.
        assertFalse(Files.exists(dir.resolve("plugins/stale.jar")));
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
        assertEquals("user data", Files.readString(dir.resolve("db/extra_templates/mine.ftl")));
    }

    @Test
    void automatedInstallFailsOnForeignDirectoryLeavingItAsItWas() throws Exception {
        Path foreign = Files.createDirectory(tmp.resolve("docs"));
        Files.writeString(foreign.resolve("notes.txt"), "keep me");

        String out = automatedInstall(foreign);

        assertTrue(out.contains("is not a previous STM32CubeMX installation and is not empty"), out);
        assertTrue(out.contains("Automated installation FAILED"), out);
        // Listing the directory shows that not even a partial file was added before the failure.
        try (Stream<Path> files = Files.list(foreign)) {
            assertEquals(List.of(foreign.resolve("notes.txt")), files.collect(Collectors.toList()));
        }
        assertEquals("keep me", Files.readString(foreign.resolve("notes.txt")));
    }

    @Test
    void optionsTemplateAndOptionsInstall() throws Exception {
        Path template = tmp.resolve("template.properties");
        // The template generated by -options-template is fed back unchanged. Its INSTALL_PATH has
        // no value, so that install must stop with the missing-path message.
        InstallerProcess.start(INSTALLER, "-options-template", template.toString()).finish();
        assertTrue(Files.readString(template).contains("INSTALL_PATH="));

        String out = InstallerProcess.start(INSTALLER, "-options", template.toString()).finish();
        assertTrue(out.contains("Missing mandatory target path!"), out);

        Path dir = tmp.resolve("mx");
        out = optionsInstall(dir);
        assertTrue(out.contains("Console installation done"), out);
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
    }

    @Test
    void installIsRefusedWhileTheToolRuns() throws Exception {
        Path dir = tmp.resolve("mx");
        optionsInstall(dir);

        String out;
        // An open FileInputStream on filemanager.jar is what makes the installer treat the tool as
        // running. Try-with-resources releases the file only after the second install has
        // returned.
        try (FileInputStream running = new FileInputStream(dir.resolve("plugins/filemanager.jar").toFile())) {
            out = optionsInstall(dir);
        }
        assertTrue(out.contains("STM32CubeMX is running, please close all instances"), out);
        assertTrue(out.contains("Console installation FAILED"), out);
        // The refusal leaves the previous installation in place, uninstaller included.
        assertTrue(Files.exists(dir.resolve("Uninstaller/uninstaller.jar")));
    }

    @Test
    void bundlePathGetsTheMacOsLayout() throws Exception {
        // A target ending in .app/Contents/Resources is what asks for the bundle layout.
        Path resources = tmp.resolve("Tool.app/Contents/Resources");
        optionsInstall(resources);

        assertBundleLayout(resources, "STM32CubeMX");
    }

    /** Info.plist moved up into Contents, and Contents/MacOs linking to the launcher and jre. */
    static void assertBundleLayout(Path resources, String launcher) throws Exception {
        // Contents is the parent of the install path. Info.plist must move there, and the MacOs
        // links must point at absolute paths inside Resources, since readSymbolicLink is compared
        // with resolved paths.
        Path contents = resources.getParent();
        assertTrue(Files.exists(contents.resolve("Info.plist")));
        assertFalse(Files.exists(resources.resolve("Info.plist")));
        assertEquals(resources.resolve(launcher), Files.readSymbolicLink(contents.resolve("MacOs/" + launcher)));
        assertEquals(resources.resolve("jre"), Files.readSymbolicLink(contents.resolve("MacOs/jre")));
    }

    @Test
    void uninstallerRemovesTheInstallation() throws Exception {
        Path dir = tmp.resolve("mx");
        optionsInstall(dir);

        // uninstall blocks until the uninstaller logs its end, so the check below is not racing
        // the removal.
        InstallerProcess.uninstall(dir);

        assertFalse(Files.exists(dir));
    }

    @Test
    void uninstallerDeletesNothingWhileTheToolRuns() throws Exception {
        Path dir = tmp.resolve("mx");
        optionsInstall(dir);

        // The jar is held open during the whole uninstall. The uninstaller still logs its end, but
        // both the launcher and the jar must survive.
        try (FileInputStream running = new FileInputStream(dir.resolve("plugins/filemanager.jar").toFile())) {
            InstallerProcess.uninstall(dir);
        }
        assertTrue(Files.exists(dir.resolve("STM32CubeMX")));
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
    }
}
