/*
 * Installer listener for a second application that repeats InstallChecker's checks without the
 * Windows pre-installer step. It sets the look and feel, relaunches from a temporary copy when the
 * installer file name has brackets, and then requires administrator rights and a 64-bit Java
 * runtime, exiting on any failure. While files unpack, it records the directory of the
 * application's launcher in the static installPath. After all packs are done, it uses that path to
 * arrange a macOS application bundle.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.event.InstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class InstallCheckerFinder implements InstallerListener {

    private  static final Logger LOGGER = Logger.getLogger(InstallCheckerFinder.class.getName());

    /**
     * Used as the name of the installer lock file that is deleted before a relaunch.
     */
    private static final String APPLICATION_NAME = "STMCUFinder";

    private File mcuFinderLauncher;
    /**
     * Stays null until afterFile sees the launcher, and createMacOsMcuFinderApp reads it.
     */
    public static String installPath = null;
    /**
     * Computed once at class load. The comparison needs os.name to be exactly "Windows 10" apart
     * from case, so "Windows 11" or "Windows Server 2019" give false.
     */
    public static final boolean isWin10 = isWin10();


    private static boolean isWin10() {
        return System.getProperty("os.name").equalsIgnoreCase("windows 10");
    }

    /**
     * The look and feel is set first so that every error dialog below uses it.
     */
    @Override
    public void initialise() {
        File tempfile = null;
        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        if (systemLAF.contains("GTKLookAndFeel")) {
            systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
        }


        try { // Setting system look and feel
            UIManager.setLookAndFeel(systemLAF);
        } catch (final Exception e) {
            for (final UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) { // Iterating over installed LNFs, looking for Nimbus
                if (laf.getName().equals("Nimbus")){
                    try {
                        UIManager.setLookAndFeel(laf.getClassName());
                    } catch (final Exception e1) {
                        LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e1);
                    }
                }
            }
        }

        /* Relaunch the installer from a temporary copy when its file name contains brackets. */
        try {
            // URI.getPath decodes %28 and %29, so brackets in the jar name show up as real
            // characters.
            final File f = new File(InstallCheckerFinder.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            if ( f.getName().contains("(") ||  f.getName().contains(")") ) {
                // Copy the installer jar to a temporary file
                tempfile = File.createTempFile("STM32Cube", ".jar");
                // The file from createTempFile already exists, so the copy has to replace it.
                Files.copy(f.toPath(), tempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Execute the copied jar using the current java version
                final String[] args = new String[]{System.getProperty("java.home") + "/bin/java", "-jar", tempfile.getAbsolutePath()};
                // Delete the lock file so the relaunched installer can create it again
                final File lock = FileUtil.getLockFile(APPLICATION_NAME);
                // If the lock file were left in place, the relaunched installer could not create
                // it again.
                lock.delete();

                final ProcessBuilder processBuilder = new ProcessBuilder(args);
                processBuilder.directory(new File("."));
                // The child writes where this process does, so it never blocks on a full pipe.
                processBuilder.inheritIO();
                // Blocks until the child installer ends, and its status becomes this process's
                // exit code.
                final int ret = processBuilder.start().waitFor();

                // Clean up the temporary file
                tempfile.delete();
                System.exit(ret);
            }

        } catch (final Exception e) {
            // If the relaunch fails, the temporary copy is removed and the checks below run in
            // this process.
            if (tempfile != null) {
                tempfile.delete();
            }
        }


        // There is no current-user path here, so any non-administrator is stopped.
        if (!AdminChecker.isAdmin()) {
            JOptionPane.showMessageDialog(null, "Unsufficient rights to install, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // A false result covers both older runtimes and version strings that cannot be parsed.
        if (!JavaChecker.checkJavaVersion()) {
            JOptionPane.showMessageDialog(null,
                    "Java JRE 64-Bit is required. Please install Java JRE 11.0.10 64-Bit or a more recent version",
                    "Installation Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        if (JavaChecker.isJava32Architecture()) {
            JOptionPane.showMessageDialog(null,
                    "Java JRE 64-Bit is required. Please install Java JRE 11.0.10 64-Bit or a more recent version",
                    "Installation Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }


    }

    @Override
    public void beforePack(Pack pack) {
        // NOP
    }

    @Override
    public void beforePacks(final List<Pack> list) {
        // NOP
    }

    @Override
    public void beforePacks(final List<Pack> packs, ProgressListener listener) {
        // NOP
    }

    @Override
    public void afterPack(Pack pack) {
        // NOP
    }

    @Override
    public void afterPacks(final List<Pack> list, ProgressListener pl) {
        // Runs once after every pack is unpacked, when installPath has had its chance to be set.
        createMacOsMcuFinderApp();
    }

    /**
     * For installPath "/Apps/Tool.app/Contents/Resources", Info.plist moves to
     * "/Apps/Tool.app/Contents", and Contents/MacOs gets links to the launcher and jre. Any I/O
     * failure prints a stack trace and stops the remaining steps.
     */
    private void createMacOsMcuFinderApp() {

        if (installPath.endsWith(".app/Contents/Resources")){
            try {
                File root = new File(installPath).getParentFile();
                File plistSource = new File(installPath + File.separator + "Info.plist");
                File plistTarget = new File(root.getAbsolutePath() + File.separator + "Info.plist");
                Files.move(plistSource.toPath(), plistTarget.toPath());
                (new File(root.getAbsolutePath() + File.separator + "MacOs")).mkdir();
                Files.createSymbolicLink((new File(root.getAbsolutePath() + File.separator + "MacOs" +
                        File.separator + "STMCUFinder")).toPath(), (new File(installPath + File.separator +
                        "STMCUFinder")).toPath());
                Files.createSymbolicLink((new File(root.getAbsolutePath() + File.separator + "MacOs" +
                        File.separator + "jre")).toPath(), (new File(installPath + File.separator + "jre")).toPath());
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void beforeDir(final File file, final PackFile pf, final Pack pack) {
        // NOP
    }

    @Override
    public void afterDir(final File file, final PackFile pf, final Pack pack) {
        // NOP
    }

    /**
     * True makes the installer call afterFile for each unpacked file.
     */
    @Override
    public boolean isFileListener() {
        return true;
    }

    @Override
    public void beforeFile(final File file, final PackFile pf, final Pack pack) {
        // NOP
    }

    // Records the install directory from the installed STMCUFinder launcher
    @Override
    public void afterFile(final File file, final PackFile pf, final Pack pack) {
        // Only the first launcher found sets the path. Later files are ignored.
        if (installPath == null) {
            final String fname = file.getName();

            // The os.name check is done on lower-case text. For example, "Mac OS X" becomes "mac
            // os x" and matches "mac.*os.*".
            if ((fname.equals("STMCUFinder.exe") && System.getProperty("os.name").toLowerCase().contains("win")) ||
                    (fname.equals("STMCUFinder") && System.getProperty("os.name").toLowerCase().contains("linux")) ||
                    (fname.equals("STMCUFinder") && System.getProperty("os.name").toLowerCase().matches("mac.*os.*"))) {
                mcuFinderLauncher = file;
                installPath = file.getParent();
            }
        }
    }




}
