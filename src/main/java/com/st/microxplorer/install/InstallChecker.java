/*
 * Installer listener that vets the installation before any file is unpacked: it runs the Windows
 * privilege handling, sets the Swing look and feel, relaunches from a temporary copy when the
 * installer file name has brackets, and then requires administrator rights and a 64-bit Java
 * runtime. Each failed check ends the JVM. While files unpack, it records the directory of the
 * platform's launcher in the static installPath. Once every pack is done, it uses that path to lay
 * out a macOS application bundle. The static flags are shared with the pre-installer, and
 * initialise reads them to decide whether to go on or exit.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.PackFile;
import com.izforge.izpack.api.event.InstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.installer.bootstrap.Installer;
import com.izforge.izpack.util.FileUtil;
import com.izforge.izpack.util.OsVersion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class InstallChecker implements InstallerListener {

    private  static final Logger LOGGER = Logger.getLogger(InstallChecker.class.getName());


    private File cubeMXLauncher;
    /**
     * Directory of the first matching launcher written during unpacking. It stays null until
     * afterFile finds one, and createMacOsApp reads it.
     */
    public static String installPath = null;
    /**
     * When this stays false for a non-administrator, initialise stops with an error dialog.
     */
    public static boolean installForCurrentUser = false; // used on windows to check who installs the tool

    /**
     * Read just after the pre-installer returns. When it is true, this process exits with status
     * 0.
     */
    public static boolean reExecuteWithAdminRights = false;
    /**
     * Filled in by initialise. It stays empty if the code source cannot be resolved, and then the
     * bracket check never matches.
     */
    public static String installerExeFileName =  "";
    private PreInstaller preinstaller = null;


    /**
     * The order matters. Windows handling comes first because it may exit. The look and feel is
     * set before any dialog appears. The relaunch comes before the rights and Java checks, so
     * those checks run in the relaunched copy.
     */
    @Override
    public void initialise() {

        File tempfile = null ;
        File currentProgram = null;
        preinstaller = new PreInstaller();

        /* Locate the running installer file, so that a name containing brackets can be detected. */
        try {
            // URI.getPath decodes escapes, so a name such as "setup (1).jar" arrives with real
            // brackets rather than %28 and %29.
            currentProgram = new File(InstallChecker.class.
                    getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            installerExeFileName = currentProgram.getName();
        } catch (final Exception e) {
            // On failure, currentProgram stays null and the name stays empty, so the relaunch
            // block is skipped.
            LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
        }

        if (OsVersion.IS_WINDOWS) {

            // Only the GUI installer goes through the pre-installer and the rerun file. Console
            // and automated modes take the else branch.
            if (Installer.getInstallerMode() == Installer.INSTALLER_GUI ) {
                final File rerunFile  =  new File (PreInstaller.RERUN_FILE);
                // A non-administrator who still finds the rerun file deletes it first. The next
                // check then runs the pre-installer again instead of treating this run as the
                // elevated relaunch.
                if (!AdminChecker.isAdmin() &&  rerunFile.exists()) {
                    preinstaller.cleanupLocalTmpDir(rerunFile);
                }
                if (!rerunFile.exists()) {
                    preinstaller.start();
                    // If the pre-installer asked for elevation, this unelevated copy has nothing
                    // left to do.
                    if (reExecuteWithAdminRights) {
                        System.exit(0);
                    }
                    checkPreInstallationStatus();
                } else { // relaunched with admin rights: install for all users
                    // Consuming the rerun file keeps a later plain start from being taken for a
                    // relaunch.
                    preinstaller.cleanupLocalTmpDir(rerunFile);
                    installForCurrentUser = false;
                }
            } else {   // non GUI installer: install only for the current user when not administrator
                installForCurrentUser = !AdminChecker.isAdmin();
            }
        }

        String systemLAF = UIManager.getSystemLookAndFeelClassName();
        // The GTK look and feel is replaced with the cross-platform one.
        if (systemLAF.contains("GTKLookAndFeel")) {
            systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
        }

        try { // Setting system look and feel
            UIManager.setLookAndFeel(systemLAF);
        } catch (final Exception e) {
            // If setting the look and feel fails, Nimbus is used when installed. Otherwise the
            // default look stays.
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

        try {
            if ( installerExeFileName.contains("(") ||  installerExeFileName.contains(")")) {
                // Copy the installer jar to a temporary file
                tempfile = File.createTempFile("STM32Cube", ".jar");
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // target file.
                Files.copy(currentProgram.toPath(), tempfile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Execute the copied jar using the current java version
                final String[] args = new String[]{System.getProperty("java.home") + "/bin/java", "-jar", tempfile.getAbsolutePath()};
                // Delete the lock file so the relaunched installer can create it again
                final File lock = FileUtil.getLockFile("STM32CubeMX");
                lock.delete();

                final ProcessBuilder processBuilder = new ProcessBuilder(args);
                processBuilder.directory(new File("."));
                // The child writes where this process does, so it never blocks on a full pipe.
                processBuilder.inheritIO();
                // waitFor blocks until the relaunched installer finishes, and the parent then
                // exits with the child's status.
                final int ret = processBuilder.start().waitFor();

                // Clean up the temporary file
                tempfile.delete();
                System.exit(ret);
            }

        } catch (final Exception e) {
            // If the copy or launch fails, the temporary copy is removed and this process carries
            // on with the checks below.
            if (tempfile != null) {
                tempfile.delete();
            }
        }



        // Off Windows, installForCurrentUser keeps its initial false unless something else sets
        // it, so a non-administrator is stopped.
        if (!AdminChecker.isAdmin() && !installForCurrentUser ) {
            JOptionPane.showMessageDialog(null, "Unsufficient rights to install, please try as administrator",
                    "Installation Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // A false result covers older runtimes and version strings that cannot be parsed.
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
    public void beforePacks(List<Pack> list) {
        // NOP
    }


    @Override
    public void beforePacks(final List<Pack> packs, ProgressListener listener) {
        // The previous installation that the target panel accepted goes just before unpacking.
        MXTargetPanel.deletePreviousInstallation();
    }

    @Override
    public void afterPack(Pack pack) {
        // NOP
    }

    @Override
    public void afterPacks(List<Pack> list, ProgressListener pl) {
        createMacOsApp();
    }


    /**
     * For installPath "/Apps/Tool.app/Contents/Resources", root is "/Apps/Tool.app/Contents".
     * Info.plist moves up into Contents, and Contents/MacOs gets symbolic links to the launcher
     * and jre in Resources.
     */
    private void createMacOsApp() {

        // The suffix uses "/", so Windows paths never match and only bundle-style locations get
        // the layout.
        if (installPath.endsWith(".app/Contents/Resources")) {
            try {
                File root = new File(installPath).getParentFile();
                File plistSource = new File(installPath + File.separator + "Info.plist");
                File plistTarget = new File(root.getAbsolutePath() + File.separator + "Info.plist");
                // The move throws if Contents/Info.plist already exists, and then the links are
                // not created either.
                Files.move(plistSource.toPath(), plistTarget.toPath());
                (new File(root.getAbsolutePath() + File.separator + "MacOs")).mkdir();
                Files.createSymbolicLink((new File(root.getAbsolutePath() + File.separator + "MacOs" +
                        File.separator + "STM32CubeMX")).toPath(), (new File(installPath + File.separator +
                        "STM32CubeMX")).toPath());
                Files.createSymbolicLink((new File(root.getAbsolutePath() + File.separator + "MacOs" +
                        File.separator + "jre")).toPath(), (new File(installPath + File.separator + "jre")).toPath());
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void beforeDir(File file, PackFile pf, Pack pack) {
        // NOP
    }

    @Override
    public void afterDir(File file, PackFile pf, Pack pack) {
        // NOP
    }

    /**
     * Returning true makes the installer call beforeFile and afterFile for each unpacked file,
     * which afterFile relies on.
     */
    @Override
    public boolean isFileListener() {
        return true;
    }

    @Override
    public void beforeFile(File file, PackFile pf, Pack pack) {
        //NOP
    }

    // Records the install directory from the installed STM32CubeMX launcher
    @Override
    public void afterFile(File file, PackFile packFile, Pack pack) {
        // Only the first match counts. Once installPath is set, later files are ignored.
        if ( installPath == null ) {
            final String fname = file.getName();

            // Windows needs the .exe name, and Linux and macOS need the bare name. For example,
            // "Mac OS X" lower-cases to "mac os x", which matches "mac.*os.*".
            if ((fname.equals("STM32CubeMX.exe") && System.getProperty("os.name").toLowerCase().contains("win")) ||
                    (fname.equals("STM32CubeMX") && System.getProperty("os.name").toLowerCase().contains("linux")) ||
                    (fname.equals("STM32CubeMX") && System.getProperty("os.name").toLowerCase().matches("mac.*os.*"))) {
                cubeMXLauncher = file;
                installPath = file.getParent();
            }
        }
    }

    /**
     * FAIL exits with 1 and IDLE exits with 0. Any other status returns, and initialise continues.
     */
    private void checkPreInstallationStatus() {
        if (preinstaller.getStatus() == PreInstaller.PreInstallerStatus.PREINSTALLER_FAIL) {
            System.exit(1);
        }

        if (preinstaller.getStatus() == PreInstaller.PreInstallerStatus.PREINSTALLER_IDLE) {
            System.exit(0);
        }
    }
}
