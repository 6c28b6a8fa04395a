/*
 * Checks the Java version gate, the administrator check and the version lookup from a tool jar,
 * each against fixed inputs. The version cases swap the java.version system property for a single
 * call and then put the JVM's own value back, so that later tests see it unchanged.
 */
package com.st.microxplorer.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks that the listeners run before installing, and the version lookup.
 */
class CheckersTest {

    /**
     * Sets java.version only for the length of one checkJavaVersion call. The finally block
     * restores the saved value even when the check throws.
     */
    private static boolean javaVersionAccepted(String version) {
        String saved = System.getProperty("java.version");
        try {
            System.setProperty("java.version", version);
            return JavaChecker.checkJavaVersion();
        } finally {
            System.setProperty("java.version", saved);
        }
    }

    @Test
    void javaVersionMustBeAtLeast17_0_3() {
        // The cases bracket the 17.0.3 floor. 17.0.2 falls just below it. 17.0.15 shows that the
        // update number is compared as a number, not as text. 17.1 and 21 lie above it.
        assertFalse(javaVersionAccepted("11.0.10"));
        assertFalse(javaVersionAccepted("17.0.2"));
        assertTrue(javaVersionAccepted("17.0.3"));
        assertTrue(javaVersionAccepted("17.0.15"));
        assertTrue(javaVersionAccepted("17.1"));
        // A bare 17 is refused although a bare 21 is accepted, and a string with no digits is
        // refused rather than let through.
        assertFalse(javaVersionAccepted("17"));
        assertTrue(javaVersionAccepted("21"));
        assertFalse(javaVersionAccepted("seventeen"));
    }

    @Test
    void everyUserIsAdminOffWindows() {
        // Holds only off Windows, where isAdmin returns true without asking. On Windows the result
        // depends on the account running the tests.
        assertTrue(AdminChecker.isAdmin());
    }

    @Test
    void versionComesFromTheToolJarWithoutReleaseCandidateSuffix(@TempDir Path tmp) throws Exception {
        Path jar = tmp.resolve("mcu.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            // The jar holds nothing but a pom.properties at the Maven path. Its version 6.12.0-RC3
            // is expected back as 6.12.0, with the -RC3 suffix dropped.
            out.putNextEntry(new ZipEntry("META-INF/maven/com.st.microxplorer/mcu/pom.properties"));
            out.write("version=6.12.0-RC3\n".getBytes(StandardCharsets.ISO_8859_1));
        }

        assertEquals("6.12.0", Version.getVersion(jar.toString()));
        // Tests run in target/, where no target/maven-archiver/pom.properties is found either.
        assertEquals("0.0.0", Version.getVersion(tmp.resolve("absent.jar").toString()));
    }
}
