/*
 * Shows a Swing window asking whether to install for the current user or for all users, and blocks
 * the caller of start() until a button releases a one-count latch; getStatus() then reports the
 * outcome. The listeners write the shared status field and static flags on InstallChecker before
 * counting the latch down. Choosing all users without admin rights writes a marker file and
 * relaunches the installer jar elevated through PowerShell. A failed relaunch deletes the marker's
 * directory. Cancel and closing the window end the process.
 */
package com.st.microxplorer.install;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.commons.io.FileUtils;

public class PreInstaller {
	/**
	 * IDLE until a button acts, CONTINUE when installation may go on in this process, FAIL when
	 * the marker could not be written or the elevated launch returned nonzero.
	 */
	public enum PreInstallerStatus {
		PREINSTALLER_IDLE, PREINSTALLER_CONTINUE, PREINSTALLER_FAIL
	};
	private static final Logger LOGGER = Logger.getLogger(PreInstaller.class.getName());
	/**
	 * Relative to the working directory; its parent "Temp" is created on demand and deleted with
	 * all its contents by cleanupLocalTmpDir.
	 */
	public static final String RERUN_FILE = "Temp/rerumWithAdmin.tmp";
	public static final int ST_LOGO_WIDTH = 55;
	public static final int ST_LOGO_HEIGHT = 55;
	public static final int INSTALL_MODE_BUTTON_ICON_WIDTH = 45;
	public static final int INSTALL_MODE_BUTTON_ICON_HEIGHT = 45;
	/**
	 * The %s receives the installer file name, so the elevated copy runs "jre/bin/java -jar
	 * <name>" hidden, with the RunAs verb; both paths resolve against the working directory.
	 */
	private static final String INSTALLER_RERUN_CMD = "powershell.exe Start-Process jre/bin/java -ArgumentList '-jar', '%s' -WindowStyle Hidden -verb RunAs";

	private PreInstallerStatus preInstallerStatus = PreInstallerStatus.PREINSTALLER_IDLE;

	private JPanel mainPane = new JPanel();
	/**
	 * All icons are read from the system class loader while the object is constructed, before
	 * start() runs.
	 */
	URL stLogoURL = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/stmlogo.png");
	ImageIcon stLogo = new ImageIcon(stLogoURL);

	URL arrowURL = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/arrow.png");
	ImageIcon arrow = new ImageIcon(arrowURL);

	URL shieldURL = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/shield.png");
	ImageIcon shield = new ImageIcon(shieldURL);

	URL iconPopupURL = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/STlogoPopup.png");

	ImageIcon iconPopup = new ImageIcon(iconPopupURL);

	/**
	 * Field initializers run in declaration order, so the source icons above must be declared
	 * first; the logo is scaled to 55x55 and the button icons to 45x45.
	 */
	private final ImageIcon stLogoIcon = getImage(stLogo, ST_LOGO_WIDTH, ST_LOGO_HEIGHT);
	private final ImageIcon arrowIcon = getImage(arrow, INSTALL_MODE_BUTTON_ICON_WIDTH,
			INSTALL_MODE_BUTTON_ICON_HEIGHT);
	private final ImageIcon shieldIcon = getImage(shield, INSTALL_MODE_BUTTON_ICON_WIDTH,
			INSTALL_MODE_BUTTON_ICON_HEIGHT);
	private JButton currentUser = new JButton("Install for me only (recommended)", arrowIcon);
	private JButton allUsers = new JButton("Install for all users", shieldIcon);
	private JButton cancel = new JButton("Cancel");
	/**
	 * Assigned in start() before the panel is built; every listener that disposes it relies on
	 * that.
	 */
	private JFrame popupFrame = null;

	/**
	 * start() waits on this; the first countDown releases it and later ones have no effect.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	/**
	 * Lays out the logo on the left, the title, text and both mode buttons stacked beside it, and
	 * Cancel at the bottom right, then attaches the listeners.
	 */
	private JPanel createPanel() {
		JPanel mainPanel = new JPanel();
		JPanel bottomPanel = new JPanel();

		JLabel stLogoPanel = new JLabel(stLogoIcon);

		currentUser.setUI(new BasicButtonUI());
		currentUser.setHorizontalAlignment(SwingConstants.LEFT);
		currentUser.setFont(new Font("SansSerif", Font.BOLD, 15));
		currentUser.setContentAreaFilled(false);
		currentUser.setBorderPainted(true);
		currentUser.setOpaque(true);
		currentUser.setRolloverEnabled(true);
		currentUser.setForeground(new Color(57, 169, 220));
		currentUser.setBackground(Color.WHITE);
		// The width 50 is only a hint: PAGE_END in the BorderLayout below stretches the button
		// across its panel.
		currentUser.setPreferredSize(new Dimension(50, 70));

		JPanel currentUserPanel = new JPanel();
		currentUserPanel.setLayout(new BorderLayout());
		currentUserPanel.add(currentUser, BorderLayout.PAGE_END);

		allUsers.setUI(new BasicButtonUI());
		allUsers.setHorizontalAlignment(SwingConstants.LEFT);
		allUsers.setFont(new Font("SansSerif", Font.BOLD, 15));
		allUsers.setContentAreaFilled(false);
		allUsers.setBorderPainted(true);
		allUsers.setOpaque(true);
		allUsers.setRolloverEnabled(true);
		allUsers.setPreferredSize(new Dimension(50, 70));

		allUsers.setForeground(new Color(57, 169, 220));
		allUsers.setBackground(Color.WHITE);

		JPanel allUsersPanel = new JPanel();
		allUsersPanel.setLayout(new BorderLayout());
		allUsersPanel.add(allUsers, BorderLayout.PAGE_END);

		// ---------- Left Panel ---------- //
		stLogoPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// ---------- Bottom Panel ---------- //
		bottomPanel.setLayout(new BorderLayout());
		cancel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		bottomPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
		bottomPanel.add(cancel, BorderLayout.EAST);
		bottomPanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
		bottomPanel.setBackground(new Color(222, 222, 222));
		JPanel parentPanel = new JPanel();
		// ---------- Center Panel ---------- //
		JPanel topPanel = new JPanel();
		JLabel title = new JLabel("<html><b> Select install mode</b></html>");
		title.setForeground(Color.black);
		JLabel text = new JLabel(
				"<html><br> <b> STM32CubeMX </b> can be installed for you only, or for all <br>   users (administration privileges required). <br> </html>");
		text.setFont(new Font("Sans Serif", Font.PLAIN, 12));

		JPanel installModeLabelsPanel = new JPanel();
		installModeLabelsPanel.setLayout(new BorderLayout());
		installModeLabelsPanel.add(title, BorderLayout.NORTH);
		installModeLabelsPanel.add(text, BorderLayout.SOUTH);

		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		topPanel.add(installModeLabelsPanel);
		topPanel.add(Box.createVerticalStrut(10));
		topPanel.add(currentUserPanel);
		topPanel.add(allUsersPanel);

		// Horizontal row: 5 px gap, logo, 8 px gap, text and buttons column, 10 px gap.
		parentPanel.setLayout(new BoxLayout(parentPanel, BoxLayout.X_AXIS));
		parentPanel.add(Box.createHorizontalStrut(5));
		parentPanel.add(stLogoPanel);
		parentPanel.add(Box.createHorizontalStrut(8));
		parentPanel.add(topPanel);
		parentPanel.add(Box.createHorizontalStrut(10));
		// ---------- Main panel ---------- //
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		mainPanel.add(Box.createVerticalStrut(10));
		mainPanel.add(parentPanel);
		mainPanel.add(Box.createVerticalStrut(10));
		mainPanel.add(bottomPanel);

		buttonsListeners();
		return mainPanel;
	}

	private void buttonsListeners() {
		currentUser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Status and flag are written before the countdown, so the thread returning from
				// start() reads the final values.
				preInstallerStatus = PreInstallerStatus.PREINSTALLER_CONTINUE;
				InstallChecker.installForCurrentUser = true;
				latch.countDown();
				popupFrame.dispose();
			}
		});

		allUsers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cleared before the admin check, so it stays false on every path out of this
				// listener.
				InstallChecker.installForCurrentUser = false;
				try {
					if (!AdminChecker.isAdmin()) {
						// Relaunch the installer elevated; the marker file flags the rerun
						createTmpRerunFile(RERUN_FILE);
						// Without the marker no elevated copy is launched: start() returns with
						// the failure, which ends this process with 1.
						if (preInstallerStatus == PreInstallerStatus.PREINSTALLER_FAIL) {
							popupFrame.dispose();
							latch.countDown();
							return;
						}
						// With an installer name of setup.jar, the command ends in "-ArgumentList
						// '-jar', 'setup.jar' -WindowStyle Hidden -verb RunAs".
						String execStr = String.format(INSTALLER_RERUN_CMD, InstallChecker.installerExeFileName);
						Process adminRunInstallerProcess = Runtime.getRuntime().exec(execStr);
						// Waits only for the PowerShell process; a nonzero exit is taken as a
						// failed elevated launch.
						adminRunInstallerProcess.waitFor();
						// Failure path: the marker directory is removed, an error is shown, and
						// the process exits with 1 without releasing the latch.
						if (adminRunInstallerProcess.exitValue() != 0) {
							File tmprerunFile = new File(RERUN_FILE);
							if (tmprerunFile.exists()) {
								cleanupLocalTmpDir(tmprerunFile);
							}
							preInstallerStatus = PreInstallerStatus.PREINSTALLER_FAIL;
							JOptionPane.showMessageDialog(null,
									"Problem when trying to run " + InstallChecker.installerExeFileName
											+ " as administrator",
									"Run as admin problem", JOptionPane.ERROR_MESSAGE);
							System.exit(1);
						} else {
							popupFrame.dispose();
							preInstallerStatus = PreInstallerStatus.PREINSTALLER_CONTINUE;
							// Tells the caller that an elevated copy was launched, while this
							// process still reports CONTINUE.
							InstallChecker.reExecuteWithAdminRights = true;
							// Released last, so start() returns with the status and flag set.
							latch.countDown();
						}
					} else {
						// Already elevated: no relaunch, the install continues here.
						popupFrame.dispose();
						preInstallerStatus = PreInstallerStatus.PREINSTALLER_CONTINUE;
						latch.countDown();
					}
				} catch (Exception e1) {
					LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e1);
					// The elevated copy could not be started: the marker is removed and the error
					// shown, and the dialog stays open for another choice.
					File tmprerunFile = new File(RERUN_FILE);
					if (tmprerunFile.exists()) {
						cleanupLocalTmpDir(tmprerunFile);
					}
					JOptionPane.showMessageDialog(null,
							"Problem when trying to run " + InstallChecker.installerExeFileName
									+ " as administrator: " + e1.getMessage(),
							"Run as admin problem", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

	}

	/**
	 * Scales to exactly width by height with smooth filtering, ignoring the aspect ratio of the
	 * source image.
	 */
	private ImageIcon getImage(ImageIcon originalIcon, int width, int height) {
		Image img = originalIcon.getImage();
		Image scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		return new ImageIcon(scaledImage);
	}

	/**
	 * Blocks until a button counts the latch down, so it must not be called on the Swing event
	 * thread, where those listeners run.
	 */
	public void start() {
		popupFrame = new JFrame("Select Setup Install Mode");
		popupFrame.setUndecorated(false);
		popupFrame.setResizable(false);
		popupFrame.toFront();
		// Closing the window ends the process with 0, as Cancel does.
		popupFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		popupFrame.setSize(550, 350);
		popupFrame.setLocationRelativeTo(null);
		popupFrame.getContentPane().add(createPanel());
		popupFrame.setIconImage(iconPopup.getImage());
		popupFrame.setVisible(true);
		try {
			// If interrupted, start() returns anyway and getStatus() may still report IDLE.
			latch.await();
		} catch (InterruptedException e) {
			LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
		}
	}

	public PreInstallerStatus getStatus() {
		return preInstallerStatus;
	}

	/**
	 * Creates the parent directory, then the marker; if the marker already exists, createNewFile
	 * returns false and the process exits with 1. An exception instead shows an error and sets
	 * FAIL, which the caller checks.
	 */
	private void createTmpRerunFile(String rerunFile) {
		try {
			File f = new File(rerunFile);
			f.getParentFile().mkdirs();
			if (!f.createNewFile()) {
				System.exit(1);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Problem creating file " + rerunFile + ": " + e.getMessage(),
					"Run as admin problem", JOptionPane.ERROR_MESSAGE);
			preInstallerStatus = PreInstallerStatus.PREINSTALLER_FAIL;
		}
	}

	/**
	 * Takes the marker file, not a directory: its parent ("Temp" for RERUN_FILE) is deleted
	 * recursively, so the following delete finds nothing left. Errors are shown but not rethrown.
	 */
	public void cleanupLocalTmpDir(File dir) {
		try {
			FileUtils.deleteDirectory(dir.getParentFile());
			dir.delete();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Problem deleting " + RERUN_FILE + e.getMessage(), "Installation Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
