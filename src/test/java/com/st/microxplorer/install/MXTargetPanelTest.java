/*
 * Calls MXTargetPanel.checkRights directly, with a PrintStream over an in-memory buffer and null
 * for its last two arguments, then reads what it printed. The check only approves or refuses a
 * directory; a prepared previous installation shows that the deletion comes later, from
 * InstallChecker.beforePacks, and spares db/extra_templates.
 */
package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MXTargetPanel.checkRights as the console and automated panels call it, with a PrintStream, and
 * the deletion that InstallChecker starts.
 */
class MXTargetPanelTest {

    @TempDir
    Path tmp;

    /**
     * Collects the check's messages. The autoflushing PrintStream built for each call writes
     * straight into it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private boolean checkRights(Path dir) {
        return MXTargetPanel.checkRights(new PrintStream(out, true), dir.toString(), null, null);
    }

    /**
     * Builds what counts as a previous installation: the launcher, plugins/filemanager.jar, a user
     * template under db/extra_templates and one more db file that must be deleted.
     */
    private Path previousInstallation() throws Exception {
        Path dir = tmp.resolve("mx");
        Files.createDirectories(dir.resolve("plugins"));
        Files.writeString(dir.resolve("plugins/filemanager.jar"), "old");
        Files.writeString(dir.resolve("STM32CubeMX"), "old");
        Files.createDirectories(dir.resolve("db/extra_templates"));
        Files.writeString(dir.resolve("db/extra_templates/mine.ftl"), "user data");
        Files.writeString(dir.resolve("db/other.xml"), "old");
        return dir;
    }

    @Test
    void acceptsMissingEmptyOrLeftoverDirectories() throws Exception {
        // A missing directory, an empty one, one holding only Uninstaller and one holding only
        // db/extra_templates are all accepted.
        assertTrue(checkRights(tmp.resolve("missing")));

        Path empty = Files.createDirectory(tmp.resolve("empty"));
        assertTrue(checkRights(empty));

        Path uninstallerOnly = Files.createDirectories(tmp.resolve("u/Uninstaller"));
        assertTrue(checkRights(uninstallerOnly.getParent()));

        Path templatesOnly = Files.createDirectories(tmp.resolve("t/db/extra_templates"));
        assertTrue(checkRights(templatesOnly.getParent().getParent()));
        // The check prints nothing for any of these and leaves the templates directory where it
        // was.
        assertTrue(Files.isDirectory(templatesOnly));
        assertEquals("", out.toString());
    }

    @Test
    void refusesNonEmptyDirectoryThatIsNoInstallation() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("docs"));
        Files.writeString(dir.resolve("notes.txt"), "keep me");

        assertFalse(checkRights(dir));
        assertTrue(out.toString().contains(
                "Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty"));
        assertTrue(Files.exists(dir.resolve("notes.txt")));
    }

    @Test
    void deletesPreviousInstallationButExtraTemplatesOnceInstallationStarts() throws Exception {
        Path dir = previousInstallation();

        // Approval alone deletes nothing; the old files keep their content.
        assertTrue(checkRights(dir));
        assertEquals("old", Files.readString(dir.resolve("plugins/filemanager.jar")));
        assertTrue(Files.exists(dir.resolve("db/other.xml")));

        // beforePacks is given no directory, only an empty pack list and null, so the directory
        // approved by the preceding checkRights call reaches it by some other path than its
        // arguments. Everything goes except the template file.
        new InstallChecker().beforePacks(List.of(), null);
        assertFalse(Files.exists(dir.resolve("plugins")));
        assertFalse(Files.exists(dir.resolve("STM32CubeMX")));
        assertFalse(Files.exists(dir.resolve("db/other.xml")));
        assertEquals("user data", Files.readString(dir.resolve("db/extra_templates/mine.ftl")));
    }

    @Test
    void refusesWhileTheToolHoldsFileManagerOpen() throws Exception {
        Path dir = previousInstallation();

        // Holding filemanager.jar open makes the check refuse the directory.
        try (FileInputStream running = new FileInputStream(dir.resolve("plugins/filemanager.jar").toFile())) {
            assertFalse(checkRights(dir));
        }
        assertTrue(out.toString().contains(
                "STM32CubeMX is running, please close all instances before installing under the same directory"));
        assertTrue(Files.exists(dir.resolve("plugins/filemanager.jar")));
        // No filemanager.jar1 remains beside the original, so the check left nothing behind.
        assertFalse(Files.exists(dir.resolve("plugins/filemanager.jar1")));
    }
}
