package com.st.microxplorer.install;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.config.Reg;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Custom uninstaller listener, this call has a first method called to initialize the uninstaller.
 * We call the checking admin rights in this method, and exit if there is none.
 * 
 * In afterDelete method we call the deleting of the stmcufinder personal config directory
 */
public class UninstallCheckerFinder implements UninstallerListener, Runnable {

	/**
	 * Logs only at FINEST, so failures that are caught and logged here never show up at the
	 * default log level.
	 */
	private static final Logger LOGGER = Logger.getLogger(UninstallCheckerFinder.class.getName());

	private int nbiter = 0;
	private ImageIcon finderIcon = null;
	private JFrame finderFrame = null;

	RegistryHandler registryHandler;

	public UninstallCheckerFinder (RegistryDefaultHandler handler){
		registryHandler = handler.getInstance();
	}

	@Override
	public void initialise() {
		// Checked before anything is removed; exit status 1 ends the uninstaller outright instead
		// of failing partway through.
		if(AdminChecker.isAdmin() == false) {
			JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		String systemLAF = UIManager.getSystemLookAndFeelClassName();
		// The GTK look and feel is never used; the cross-platform one is chosen instead.
		if(systemLAF.contains("GTKLookAndFeel"))
		{
			systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
		}
		try 
		{
			UIManager.setLookAndFeel(systemLAF);
		} 
		catch (Exception e) 
		{
			// Nimbus is tried only when setting the preferred look and feel throws; if that fails
			// too, the current one is kept.
			for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) 
				if (laf.getName().equals("Nimbus")) 
					try {
						UIManager.setLookAndFeel(laf.getClassName());
					} catch (Exception e1) {
						LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e1);
					}
		}
	}

	@Override
	public void beforeDelete(List<File> list, ProgressListener pl) {
		beforeDelete(list);
	}

	@Override
	public void beforeDelete(List<File> list) {
		try {
			for(File f :list) {
				// Only the first entry whose name contains "updater.jar" is examined; both the
				// registry-match return and the return after it end the whole method.
				if(f.getName().contains("updater.jar")) {
					boolean busy = false;
					Path oldPath = f.toPath();
					// The sibling copy, e.g. updater.jar -> updater.jar1, is both the
					// write-permission probe and the backup that lets the Windows in-use test
					// delete the original.
					File newFile = new File(f.getAbsolutePath()+"1");

					// path is adm / plugins / PACKAGE_NAME / updater.jar => there is 3 parent to ADM
					String installBase = f.getParentFile().getParentFile().getParentFile().getParent();

					Path newpath = newFile.toPath();

					// Test if the user can write in the uninstall dir
					try {
						Files.copy(oldPath, newpath, StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
						System.exit(1);
					}

					try { if(!Reg.isWindows()) {
						// Outside Windows the copy served only as the write test.
						newFile.delete();
						// Outside Windows the deletion can't be used as a test, so lsof checks whether the file is in use
						// Find any potential path for lsof

						String[] lsofPossiblePath = {"/usr/bin/lsof", "/bin/lsof", "/usr/sbin/lsof"};
						// Only the first lsof that exists is run; if none exists, busy stays
						// false.
						for(String lsofpath : lsofPossiblePath) {
							if(new File(lsofpath).exists()) {
								Process lsof = Runtime.getRuntime().exec(new String[] {lsofpath, f.getAbsolutePath()});
								lsof.waitFor();
								LOGGER.info(lsofpath + " " + f.getAbsolutePath() +" exit "+ lsof.exitValue());
								// Exit value 0 indicates that files matching some selection criteria were found.
								if(lsof.exitValue() == 0)
									busy=true;
								break;
							}
						}
					} else {
						// On Windows a file in use can't be deleted
						if(!f.delete()) {
							busy = true;
							newFile.delete();
						}
						else { 
							Files.move(newpath, oldPath, StandardCopyOption.REPLACE_EXISTING);
						}
					}}catch(Exception e) {
						// Any failure while probing is treated as the application running, so the
						// uninstall stops.
						busy = true;
					}
					if(busy) {
						JOptionPane.showMessageDialog(null, "STMCUFinder is running, please close all instances before uninstalling", "Uninstallation error", JOptionPane.ERROR_MESSAGE);
						System.exit(1);
					}
					if(Reg.isWindows() && registryHandler != null) {

						// Several uninstall entries may exist, find out which one matches the current install
						String uninstallBaseName = "STMCUFinder";
						try
						{
							registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);

							// The first subkey starting with the base name whose UninstallString
							// contains installBase wins; afterDelete later removes that key.
							for ( String key : registryHandler.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\") ) {
								// Test of the key has the uninstall base name, if not skip it
								if( key.startsWith(uninstallBaseName)) {
									String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+key;
									// Then fetch uninstallstring key,
									RegDataContainer data = registryHandler.getValue(keyName, "UninstallString");
									// and look if the string data contains the current install base
									if( data != null && data.getStringData().contains(installBase + File.separator)) {
										registryHandler.setUninstallName( key);
										return;
									}
								}
							}

						} catch( Exception e ) {
							LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
						}
					}
					return;
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
		}
	}

	@Override
	public boolean isFileListener() {
		// Schedules the uninstaller frame title and icon update
		SwingUtilities.invokeLater( this );

		return true;
	}

	@Override
	public void beforeDelete(File file) {

	}

	@Override
	public void afterDelete(File file) {
		//nothing to do
	}

	@Override
	public void afterDelete(List<File> list, ProgressListener pl) {
		// Asking the user what should be done with the stmcufinder user config directory

		try {
			// Blocks the uninstaller thread until the user has answered, so the file cleanup below
			// runs after the question.
			SwingUtilities.invokeAndWait( new Runnable() {
				@Override
				public void run() {
					final String dotfinderpath = System.getProperty("user.home") + System.getProperty("file.separator") + ".stmcufinder";
					final File path = new File(dotfinderpath);

					if(path.exists()) {
					try {
						final JOptionPane optionPane = new JOptionPane("Do you want to delete " + dotfinderpath + "\nWarning you will loose all your STMCUFinder proxy and updater configuration",
								JOptionPane.QUESTION_MESSAGE, 
								JOptionPane.YES_NO_OPTION);

						// Buttons are found by their look-and-feel text so they can be reordered
						// with No as the default.
						Component buttonYes = getComponent(optionPane.getComponents(), UIManager.getString("OptionPane.yesButtonText"));
						Component buttonNo = getComponent(optionPane.getComponents(), UIManager.getString("OptionPane.noButtonText"));

						JDialog dialog = optionPane.createDialog(finderFrame, "STMCUFinder Uninstaller");

						JButton[] options = new JButton[] {(JButton)buttonYes, (JButton)buttonNo};

						// Keep the default buttons if the yes/no buttons can't be found
						if( buttonYes != null && buttonNo != null ) 
						{
							optionPane.setOptions(options);
							optionPane.setInitialValue(options[1]);
							optionPane.selectInitialValue();
						}

						dialog.setVisible(true);

						Object value = optionPane.getValue();
						// Deletion happens only when the chosen value is the Yes button itself.
						if (value != null && value.equals(options[0])) {
							// finderFrame is the frame found by trySetTitle, null when none was found.
							if (finderFrame != null) finderFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							deleteDirectory(path);
							if (finderFrame != null) finderFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}

						dialog.setVisible(false);
						dialog.dispose();

					} catch (Exception e) {
						JOptionPane.showMessageDialog(null, e.getStackTrace(), "Exception", JOptionPane.ERROR_MESSAGE);
					}
					}

					// Runs only on Windows when os.arch does not contain "64".
					if(Reg.isWindows() && System.getProperty("os.arch").contains("64") == false) {
						new Shell32();
						Shell32.SHChangeNotify();
					}
				}
			});
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
		}

		String installpath = null;
		// Entries that still exist are removed from the list, and i is decremented so the next
		// entry is not skipped.
		for(int i = 0;i<list.size();i++) {
			File f = list.get(i);
			installpath = f.getAbsolutePath();
			// Strips a macOS bundle suffix, e.g. /A/X.app/Contents/Resources/f becomes /A/X.app/.
			if(installpath.contains("Contents/Resources")) {
				installpath = installpath.replaceFirst("Contents/Resources.*", "");
			}
			// We need to clean all remaining / empty directories now
			if(f.exists()==true){
				list.remove(i);
				i--;			
			}else if(f.getAbsolutePath().matches(".*mcu.families.xml")) {
				try{
					File cube = f.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
					// deleteOnExit removes files in reverse order of registration, so cube goes
					// before its parent.
					cube.getParentFile().deleteOnExit();
					cube.deleteOnExit();
				} catch(Exception e){
					LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
				}
			}
		}

		if(Reg.isWindows() && registryHandler != null) {
			try { 
				registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
				registryHandler.deleteKey( "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+registryHandler.getUninstallName());
			}catch(Exception e) {
				LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
			}
		}

		if(installpath != null) {
			File f = new File(installpath);
			File parent = f.getParentFile();

			deleteDirectory(f);

			// Remove the STMicroelectronics parent directory if nothing but hidden entries is left in it
			File[] childs = parent.listFiles();
			// STMicroelectronics is removed only if it is empty or holds a single dot-named entry.
			if(parent.getName().equals("STMicroelectronics") && (childs.length == 0 || (childs.length == 1 && childs[0].getName().startsWith(".")))) {
				deleteDirectory(parent);
			}
		}
	}

	/**
	 * Never returns null, so callers can compare with equals directly.
	 */
	private String getName(final Component item) {
		String str = null;

		if(item != null)
		{
			if(item instanceof JButton)
				str = ((JButton)item).getText();

			if(str == null)
				str = item.getName();
		}

		if(str == null)
			return "";

		return str;
	}

	/**
	 * Depth-first search; the first match wins, and null means not found.
	 */
	private Component getComponent(final Component[] items, String name) {
		try
		{
			for (final Component item : items) {
				if(getName(item).equals(name)) {
					return item;
				}
				if(item instanceof Container) {
					Component ret = getComponent(((Container) item).getComponents(), name);

					if(ret != null)
						return ret;
				}

			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
		}

		return null;
	}

	private void deleteDirectory(File path) {
		if(path == null) {
			return;
		}
		if(path.exists()) {
			// Children go first because File.delete fails on a non-empty directory.
			for(File f: path.listFiles()) {
				if(f.isDirectory()) {
					deleteDirectory(f);
					f.delete();
				}else {
					f.delete();
				}
			}
			path.delete();
		}
	}

	private  boolean trySetTitle(final Component[] components) {
		if(components == null)
			return false;

		for (Component comp : components) {
			// get root component
			if(comp instanceof JRootPane)
				comp = ((JRootPane)comp).getParent(); 
			// Check if current component is a frame
			if(comp instanceof JFrame) {
				finderFrame = (JFrame)comp; 
				// Good frame, set title
				finderFrame.setTitle("STMCUFinder uninstaller");

				// Get and set the icon
				URL url = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/STMCUFinder.png");
				if(url != null)
				{
					// Set the uninstaller icon
					finderIcon = new ImageIcon(url);
					finderFrame.setIconImage(finderIcon.getImage()); 
				}
				return true;
			}else if(comp instanceof Container){
				if(trySetTitle(((Container)comp).getComponents()) == true)
					return true;
			}
		}
		return false;
	}

	@Override
	public void run() {

		for(Window w : JDialog.getWindows()) {

			if(w.isShowing() == false)
				continue;

			if(trySetTitle(w.getComponents()) == true)
				return;
		}

		// Gives at most two attempts in total, in case the window is not showing yet.
		if(++nbiter < 2)
			SwingUtilities.invokeLater( this );
	}

}
