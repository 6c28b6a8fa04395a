/*
 * Checks the rights to uninstall and whether the installed application is still running before
 * files are removed, then cleans up registry entries, a per-user settings folder and leftover
 * directories afterwards. initialise picks the registry root from whether a per-user uninstall
 * script exists, and sets the look and feel. beforeDelete probes the file manager file for a lock
 * and stores the matching Uninstall key name in the registry handler, which afterDelete later uses
 * to delete that key. isFileListener queues run on the Swing event thread; run finds the
 * uninstaller frame, retitles it and keeps it in cubemxFrame for the later settings dialog.
 */
package com.st.microxplorer.install;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.config.Reg;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.core.resource.DefaultResources;
import com.izforge.izpack.uninstaller.resource.InstallLog;
import com.izforge.izpack.util.OsVersion;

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
 * the uninstall checkers.
 *
 */
public class UninstallChecker implements UninstallerListener, Runnable {
	
	private static final Logger LOGGER = Logger.getLogger(UninstallChecker.class.getName());
	/**
	 * Counts run attempts that found no frame; run requeues itself only while this is below 2, so
	 * at most two attempts are made.
	 */
	private int nbiter = 0;
    private ImageIcon cubemxIcon = null;
    /**
     * Set only by trySetTitle; it stays null when no frame is found, as in console mode, and
     * afterDelete then skips the cursor changes.
     */
    private JFrame cubemxFrame = null;
    /**
     * The root is chosen in initialise and the uninstall name is set in beforeDelete, so both must
     * run before afterDelete deletes the Uninstall key.
     */
    RegistryHandler registryHandler;
    public static boolean installForCurrentUser = false;
	
    public UninstallChecker(RegistryDefaultHandler handler) {
        registryHandler = handler.getInstance();
    }
    
	@Override
	public void initialise()
	{
	  try {
	      // A per-user install has uninstall.bat under Uninstaller in the install path, which
	      // selects HKEY_CURRENT_USER; otherwise HKEY_LOCAL_MACHINE. An exception is only logged,
	      // leaving the flag at its previous value and the root unchanged.
	      if (new File(InstallLog.getInstallPath(new DefaultResources()) + "\\Uninstaller\\uninstall.bat").exists()) {
	          installForCurrentUser = true;
	          registryHandler.setRoot(RegistryHandler.HKEY_CURRENT_USER);
	      } else {
	          installForCurrentUser = false;
	          registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
	      }
	  } catch (Exception e) {
        LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
    }
	  
		// A machine-wide uninstall needs admin rights; without them the process exits with status
		// 1 before any file is touched.
		if(!AdminChecker.isAdmin() && !installForCurrentUser) {
			JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator",
					"Uninstallation error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

        String systemLAF = UIManager.getSystemLookAndFeelClassName();
      // The GTK look and feel is replaced by the cross-platform one; if setting it fails, Nimbus
      // is tried by name, and further failures are only logged.
      if (systemLAF.contains("GTKLookAndFeel")) {
          systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();
      }
      try {
          UIManager.setLookAndFeel(systemLAF);
      } catch (Exception e) {
          for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
              if (laf.getName().equals("Nimbus")) {
                  try {
                      UIManager.setLookAndFeel(laf.getClassName());
                  } catch (Exception e1) {
                        LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
                  }
              }
          }
      }
     
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		beforeDelete(files);
	}
	
	@Override
	public void beforeDelete(List<File> files) {
		// Only the first file whose name starts with filemanager is examined, because the break at
		// the end of the block ends the loop.
		for(File f : files)
			if(f.getName().startsWith("filemanager")) {
				boolean busy = false;
				Path oldPath = f.toPath();
				// The backup copy takes the same path with "1" appended, e.g. filemanager becomes
				// filemanager1, so the original can be restored after the Windows delete probe.
				File newFile = new File(f.getAbsolutePath()+"1");
				// Grandparent of the file, e.g. /opt/app for /opt/app/lib/filemanager.
				String installBase = f.getParentFile().getParent();
				Path newpath = newFile.toPath();
				try {
					// A failed copy is taken to mean missing write rights and ends the process
					// with status 1.
					Files.copy(oldPath, newpath, StandardCopyOption.REPLACE_EXISTING);
				} catch(Exception e) {
					JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator",
						"Uninstallation error", JOptionPane.ERROR_MESSAGE);
						System.exit(1);
				}
				try {
					// Off Windows the backup is dropped and lsof from the first existing path is
					// run; exit 0 means some process holds the file open. If no lsof is found,
					// busy stays false.
					if(!Reg.isWindows()) {
						newFile.delete();
						String lsofPossiblePath[] = {"/usr/bin/lsof","/bin/lsof","/usr/sbin/lsof"};
						for(String lsofpath : lsofPossiblePath) {
							if(new File(lsofpath).exists()) {
								
								Process lsof = Runtime.getRuntime().exec(new String[] {lsofpath, f.getAbsolutePath()});
								lsof.waitFor();
								LOGGER.info(lsofpath+" "+f.getAbsolutePath()+" exit "+lsof.exitValue());
								if(lsof.exitValue() == 0) {
									busy = true;
								}
								break;
							}
						}

					} else {
						// On Windows a file held open cannot be deleted, so a successful delete
						// shows it is free and the backup is moved back; a failed delete marks it
						// busy.
						if(f.delete()) {
							// file not busy we can try to re-create it
							Files.move(newpath, oldPath, StandardCopyOption.REPLACE_EXISTING);
						} else {
							busy = true;
							newFile.delete();
						}
					}
				} catch(Exception e) {
					// Any exception during the probe, from lsof or from the move, is treated as
					// busy.
					busy = true;
				}
				if(busy) {
						JOptionPane.showMessageDialog(null, "STM32CubeMX is running, please close all instances before uninstalling",
								"Uninstallation error", JOptionPane.ERROR_MESSAGE);
								System.exit(1);
				}
				if (Reg.isWindows() && (registryHandler != null))
				{
					String uninstallBaseName = "STM32CubeMX";
					try {
					  // Picks the first Uninstall subkey starting with the base name whose
					  // UninstallString contains installBase plus a separator; the separator stops
					  // /opt/app from matching /opt/app2. The stored name is what afterDelete
					  // deletes.
					  String[] keys = registryHandler.getSubkeys("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\");
					  for (String key : keys) {
					      if (key.startsWith(uninstallBaseName)) {
					          String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+key;
					          RegDataContainer data = registryHandler.getValue(keyName, "UninstallString");
					          if (data != null) {
					              if(data.getStringData().contains(installBase + File.separator)) {
					                  registryHandler.setUninstallName(key);
					                  break;
					              }
					          }
					      }
					  }
					} catch (Exception e) {
                        LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
                    }
				}
				break;
			}
		
	}


	@Override
	public boolean isFileListener() {
		// Queues run to retitle the frame once Swing has shown it, and returns true so the
		// uninstaller keeps this as a file listener.
		SwingUtilities.invokeLater(this);
		return true;
	}

	@Override
	public void beforeDelete(File file) {
	}

	@Override
	public void afterDelete(File file) {
	}
	
	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		try {
			// invokeAndWait runs the dialog on the event thread and makes the cleanup below wait
			// for the user's answer.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					String dotcubemxpath = System.getProperty("user.home")+System.getProperty("file.separator")+".stm32cubemx";
					File path = new File(dotcubemxpath);
					if(path.exists()) {
						try {
							JOptionPane optionPane = new JOptionPane("Do you want to delete "+dotcubemxpath+"\n"+"Warning you will loose all your STM32CubeMX proxy and updater configuration", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
							// Buttons are found by their localized text in the pane's component
							// tree; when both are found they become the options with No as the
							// initial value, so the default keeps the folder.
							Component buttonYes = getComponent(optionPane.getComponents(), UIManager.getString("OptionPane.yesButtonText"));
							Component buttonNo = getComponent(optionPane.getComponents(), UIManager.getString("OptionPane.noButtonText"));
							JDialog dialog = optionPane.createDialog(cubemxFrame, "STM32CubeMX Uninstaller");
							JButton []options = { (JButton)buttonYes , (JButton)buttonNo };
							if(buttonYes != null && buttonNo != null) {
								optionPane.setOptions(options);
								optionPane.setInitialValue(options[1]);
								optionPane.selectInitialValue();
							}

							dialog.setVisible(true);
							Object value=optionPane.getValue();
							if(value != null && value.equals(options[0])) {
								// No frame is found when the uninstaller runs in console mode.
								if (cubemxFrame != null) cubemxFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								deleteDirectory(path);
								if (cubemxFrame != null) cubemxFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							}
							dialog.setVisible(false);
							dialog.dispose();

						} catch(Exception e) {
							JOptionPane.showMessageDialog(null, e.getStackTrace(),
							         "Exception", JOptionPane.ERROR_MESSAGE);
						}
					}
					if(Reg.isWindows()) {
				        if(System.getProperty("os.arch").contains("64") == false)	{
				            new Shell32();
				            Shell32.SHChangeNotify();
				        }				
					}
				}

			});
		} catch(Exception e) {
            LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
        }

		// installpath ends up as the path of the last listed file; inside a macOS bundle
		// everything from Contents/Resources on is cut, e.g.
		// /Applications/X.app/Contents/Resources/a becomes /Applications/X.app/.
		String installpath = null;
		for(int i = 0; i < files.size(); i++) {
			File f = files.get(i);

			installpath = f.getAbsolutePath();
			if(installpath.contains("Contents/Resources")) {
				installpath = installpath.replaceFirst("Contents/Resources.*","");
			}

			// Files that still exist are dropped from the list, stepping the index back so the
			// next entry is not skipped; the Linux step below searches what remains.
			if(f.exists()) {
				files.remove(i);
				i--;
			} else if(f.getAbsolutePath().matches(".*mcu.families.xml")) {
				try {
					File cube = f.getParentFile().getParentFile().getParentFile().getParentFile();
					cube.getParentFile().deleteOnExit();
					cube.deleteOnExit();
				} catch(Exception e) {
                    LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
                }
			}
		}

		if (Reg.isWindows() && (registryHandler != null))
		{
			try {
				// Keys are deleted from the deepest to the shallowest; an exception is only logged
				// and stops the remaining deletions.
				registryHandler.deleteKey("SOFTWARE\\Classes\\.ioc");
				registryHandler.deleteKey("SOFTWARE\\Classes\\iocFile\\DefaultIcon");
				registryHandler.deleteKey("SOFTWARE\\Classes\\iocFile\\shell\\open\\command");
				registryHandler.deleteKey("SOFTWARE\\Classes\\iocFile\\shell\\open");
				registryHandler.deleteKey("SOFTWARE\\Classes\\iocFile\\shell");
				registryHandler.deleteKey("SOFTWARE\\Classes\\iocFile");
				registryHandler.deleteKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\STM32CubeMX.exe");
				// Layers holds the compatibility settings of every program: only this launcher's value goes.
				if (registryHandler.valueExist("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers", installpath + "\\STM32CubeMX.exe"))
					registryHandler.deleteValue("SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers", installpath + "\\STM32CubeMX.exe");
				registryHandler.deleteKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+registryHandler.getUninstallName());
			} catch(Exception e) {
                LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
            }
		}


		// The install directory is removed recursively, and its parent too when it has the vendor
		// folder name shown and is empty or holds a single dot-named entry.
		if(installpath != null) {
			File f = new File(installpath);
			File parent = f.getParentFile();
			deleteDirectory(f);
			/* delete the parent if main directory is the lonely in the parent folder */
			File childs[] = parent.listFiles();
			if (parent.getName().equals("STMicroelectronics") && ((childs.length == 0) ||
					((childs.length == 1) && (childs[0].getName().startsWith(".")))))
				deleteDirectory(parent);
		}
		
		// On Linux the parent of the first remaining filemanager file's directory is deleted, e.g.
		// /opt/app for /opt/app/lib/filemanager.
		if(OsVersion.IS_LINUX) {
			// remove the directory containing the filemanager's parent folder
			String mxInstallpath = null;
			for(File f : files) {
				if(f.getName().startsWith("filemanager")) {
					mxInstallpath = f.toPath().getParent().toString();
					break;
				}
			}
			if(mxInstallpath != null && mxInstallpath.length() != 0) {
				File file = new File(mxInstallpath);
				File parentfile = file.getParentFile();
				deleteDirectory(parentfile);
			}
		}
	}
	
	/**
	 * Uses the button text first, then the component name, and returns "" when both are missing,
	 * so callers can compare without a null check.
	 */
	private String getName(Component item) {
		String str = null;
		if(item != null) {
			if(item instanceof JButton) {
				str = ((JButton)item).getText();
			}
			if(str == null) {
				str = item.getName();
			}
		}
		if (str == null)
			return "";
		else
			return str;
	}

	/**
	 * Depth-first search that returns the first component whose name equals the given text;
	 * exceptions are logged and give null.
	 */
	private  Component getComponent(Component items[],String name) {
		try {
			for(Component item : items) {
				if(getName(item).equals(name)) {
					return item;
				}
				if(item instanceof Container) {
					Component ret =  getComponent(((Container)item).getComponents(),name);
					if(ret != null)
						return ret;
				}
			}
		} catch(Exception e) {
		    LOGGER.log(Level.FINEST, "Ticket 215944 --- " + e);
		}
		return null;
	}
	
	
	/**
	 * Recursive delete; each delete result is ignored, so entries that cannot be removed stay
	 * without notice. A null path does nothing.
	 */
	private void deleteDirectory(File path) {
		if(path == null)
			return;
		if(path.exists()) {
			File[] files = path.listFiles();
			for(File f : files) {
				if(f.isDirectory()) {
					deleteDirectory(f);
					f.delete();
				} else {
					f.delete();
				}
			}
			path.delete();
		}
	}

	/**
	 * A root pane is replaced by its parent to reach the frame; the first JFrame found gets the
	 * title, and the icon when the resource is on the system class path, and is kept for
	 * afterDelete.
	 */
	private boolean trySetTitle(Component []components) {
		if (components == null)
			return false;
			
		for (Component comp : components) {
			if (comp instanceof JRootPane )
				comp = ((JRootPane)comp).getParent();

			if (comp instanceof JFrame) {
				cubemxFrame = (JFrame) comp;
				cubemxFrame.setTitle("STM32CubeMX uninstaller");
				URL url = ClassLoader.getSystemClassLoader()
						.getResource("com/st/microxplorer/install/STM32CubeMX.png");
				if (url != null) {
					cubemxIcon = new ImageIcon(url);
					cubemxFrame.setIconImage(cubemxIcon.getImage());
				}
				return true;
			} else if (comp instanceof Container) {
				if (trySetTitle(((Container) comp).getComponents()))
					return true;
			}
		}
		return false;	
	}
	
	/**
	 * Sets the uninstaller frame title and icon, retrying once later if no frame is found.
	 */
	@Override
	public void run() {
		/* search into visible windows */
		for (Window w : JDialog.getWindows()) {
			// Only windows already showing are searched.
			if (w.isShowing()) {
				if (trySetTitle(w.getComponents()))
					return;
			}
		}
		// When no frame is found, one more attempt is queued on the event thread, in case the
		// frame is not shown yet.
		nbiter++;
		if (nbiter < 2) {
			SwingUtilities.invokeLater(this);
		}
	}

}
