package com.st.microxplorer.install;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.config.Reg;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.path.PathInputPanel;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.CleanupClient;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.Housekeeper;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Target path input panel. This is usually that panel where the user should
 * select where to install the program.
 *
 */
public class MXTargetPanel extends PathInputPanel implements CleanupClient
{
	private static final Logger LOGGER = Logger.getLogger(MXTargetPanel.class.getName());

	private static final long serialVersionUID = 3256443616359429170L;

	/**
	 * Static and set by each constructor, so the last panel created supplies the handler used by
	 * cleanUp.
	 */
	private static RegistryDefaultHandler registryDefaultHandler;

	/**
	 * The target directory that checkRights accepted last, null once deleted.
	 */
	private static String previousInstallation = null;
	
	// Default installation location for the current user: {user local app data}\Programs\STM32CubeMX
	private static final String WIN_USER_INSTALL_LOCATION = System.getenv("LOCALAPPDATA") + File.separator + "Programs" + File.separator + "STM32CubeMX";

    /**
     * Constructs a <tt>TargetPanel</tt>.
     *
     * @param panel   the panel meta-data
     * @param parent  the parent window
     * @param installData the installation data
     * @param resources   the resources
     * @param handler     the registry default handler
     * @param log         the installation log. May be <tt>null</tt>
     * @param housekeeper the housekeeper
     * @throws Exception if the layout can't be loaded
     */
    public MXTargetPanel(Panel panel, InstallerFrame parent, GUIInstallData installData,
                        Resources resources, RegistryDefaultHandler handler, Log log, Housekeeper housekeeper) throws Exception
    {
        super(panel, parent, installData, resources, log);
        
        registryDefaultHandler = handler;
        PathInputBase.setInstallData(installData);
        
        // Registered so that cleanUp runs updateRegistry when the installer shuts down.
        housekeeper.registerForCleanup (this);  

        // The registry root follows the install scope: HKCU for a per-user install, HKLM
        // otherwise.
        if (InstallChecker.installForCurrentUser) {
        	registryDefaultHandler.getInstance().setRoot(RegistryHandler.HKEY_CURRENT_USER);
        } else {
        	registryDefaultHandler.getInstance().setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
        }  
    }

    /**
     * Sets the proposed installation path when the panel is activated.
     */
    @Override
    public void panelActivate()
    {
    	String path = TargetPanelHelper.getPath(installData);
    	String home = System.getProperty("user.home");
    	// With no helper path, the panel keeps its own default.
    	if (path != null) {	
    		if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
				// Bundle parts are stripped so the field shows the bare location. isValidated adds
				// ".app" back, and saveData appends /Contents/Resources.
				path = path.replace("STM32Cube/","");
			}
			if (path.contains("/Contents/Resources")) {				
				path = path.replace("/Contents/Resources", "");
			}
    		// A path under home, an unwritable path, or any per-user install is replaced by
    		// {user.home}/STM32CubeMX. On Windows it is replaced by
    		// {LOCALAPPDATA}\Programs\STM32CubeMX instead.
    		if ((path.contains(home) || !PathInputBase.isWritable(new File(path))) || InstallChecker.installForCurrentUser) { 
    			path = home + File.separator + "STM32CubeMX";
    			// Force install for Windows to {user local app data}\Programs\STM32CubeMX
    			if (System.getProperty("os.name").toLowerCase().contains("win")) {
    				path = WIN_USER_INSTALL_LOCATION;
    			}
    			pathSelectionPanel.setPath(path);
        	} else {
        		pathSelectionPanel.setPath(path);
        	}
    	} 
        // Called after setPath so the base panel activates with the proposed path.
        super.panelActivate();
    }
    
    /**
     * Asks the panel to save its data. <br>
     * In this implementation the chosen path is saved as the installation path.
     */
    @Override
    public void saveData()
    {	
		String path = pathSelectionPanel.getPath();
		if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
			// Appended without checking. This relies on isValidated having already added ".app" to
			// the field.
			path = path+"/Contents/Resources";
		}   		
        installData.setInstallPath(path);  
    }
     
    /**
     * Indicates wether the panel has been validated or not.
     * @return Wether the panel has been validated or not.
     */
    @Override
    public boolean isValidated()
    {    
    	String path = pathSelectionPanel.getPath();
    	boolean result = false;
		
    	if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
    		//On MAC we append .app to the directory path if not provided by the user
        	if(!path.endsWith(".app")) path+=".app";
        	// Written back to the field so the user sees the ".app" that was added.
        	pathSelectionPanel.setPath(path);	        
    		installData.setInstallPath(path);
    	}    	     	
    	
        File targetPathFile = new File(path);
        // An existing regular file is rejected before isPathOk can ask to overwrite or create it.
        if (targetPathFile.isFile())
        {
            emitError(getString("installer.error"), getString(getI18nStringForClass("isfile", "PathInputPanel")));
            return false;
        }
        if (isPathOk())
        {
            installData.setInstallPath(path);
            result = true;
        }
        if (result) {
        	// A null console makes checkRights report through dialogs. A true result here marks
        	// the old installation for deletion when the installation starts.
        	result = checkRights(null,getPath(),installData,registryDefaultHandler);
        }
        return result;
    }
    
    /**
     * console may be null (dialog), a Console or a PrintStream; any other type reports nothing.
     * Returns false when a running instance holds the jar, or when the directory is neither empty
     * nor a previous installation. On true, marks delpath for deletePreviousInstallation, and on
     * Windows chooses the uninstall key name. If the rights probe fails, the JVM exits with status 1.
     */
    public static boolean checkRights(Object console, String inpath, InstallData installData, RegistryDefaultHandler registryDefaultHandler)
    {    
    	boolean result = true;
    	boolean busy = false;
    	String path = inpath;
    	String delpath = inpath;
		// On macOS, checks run inside Contents/Resources, but delpath stays the bundle root so
		// that the whole bundle is deleted.
		if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
			if(!path.endsWith("/Contents/Resources")) {
				path+="/Contents/Resources";
			} else {
				delpath = inpath.replace("/Contents/Resources", "");
			}
		}
	   	// The presence of plugins/filemanager.jar marks a previous installation.
	   	File f = new File(path+"/plugins/filemanager.jar");
		if (f.exists()) {	    		
			//check uninstall mode
	   		Path oldPath = f.toPath();  
	   		// Copying to "filemanager.jar1" proves write access; failure ends the process.
	   		File newFile = new File(f.getAbsolutePath()+"1");
	   		Path newpath = newFile.toPath();
	   		try {
	   			Files.copy(oldPath, newpath, StandardCopyOption.REPLACE_EXISTING);
	   		} catch (Exception e) {
	   			JOptionPane.showMessageDialog(null, "Unsufficient rights to uninstall, please try as administrator", "Uninstallation error",JOptionPane.ERROR_MESSAGE);    				
	   			System.exit(1);
	   		}
	        try {
	        	// lsof exits with 0 when some process has the jar open. Only the first lsof found
	        	// is run. With none present, the directory is not treated as busy.
	        	if(!Reg.isWindows()) {
	        	// do the lsof
	        	newFile.delete();
	   			String lsofPossiblePath[] = {"/usr/bin/lsof",  "/bin/lsof", "/usr/sbin/lsof"};
	   			for (String lsofpath : lsofPossiblePath) {
	   				if ((new File(lsofpath)).exists()) {
	                    Process lsof = Runtime.getRuntime().exec(new String[]{lsofpath, f.getAbsolutePath()});
	                    lsof.waitFor();
	                    LOGGER.info(lsofpath+" "+f.getAbsolutePath()+" exit "+lsof.exitValue());
                        if (lsof.exitValue() == 0) {
                            busy = true;
                        }
                        break;
	   				}
	   			}			   	        	
	        	} else {
		        	// On Windows a jar in use cannot be deleted. A successful delete means no
		        	// instance is running, and the copy is moved back.
		        	if (f.delete()) {
		   	    		Files.move(newpath, oldPath, StandardCopyOption.REPLACE_EXISTING);
		   	    	} else {
		   	    		busy = true;
		   	    		newFile.delete();
		   	    	}
	        	}
	   		} catch (Exception e) {
	   			// Any failure during the busy check counts as busy.
	   			busy = true;
	   		}
	   		if (busy) {
	   			if (console == null) {
					JOptionPane.showMessageDialog(null, "STM32CubeMX is running, please close all instances before installing under the same directory", "Uninstallation error",JOptionPane.ERROR_MESSAGE);
	   			} else if (console instanceof Console) {
	   				((Console) console).println("STM32CubeMX is running, please close all instances before installing under the same directory");
	   			} else if (console instanceof PrintStream) {
	   				((PrintStream) console).println("STM32CubeMX is running, please close all instances before installing under the same directory");
	   			}	 
	   			result = false;
	   		}
	   	} else {
	   		// A missing directory (list is null) or an empty one is accepted.
	   		String[] files = new File(path).list();
	   		if (files != null && files.length > 0) {
		   		boolean stop = true;
		   		// The only other accepted content is a single empty "Uninstaller" directory, or a
		   		// single "db" directory holding only "extra_templates".
		   		if (files.length==1 && files[0].equals("Uninstaller") ) {
		   			File uninstaller = new File(path+"/"+files[0]);
		   			if (uninstaller.isDirectory() && uninstaller.list().length==0) {
		   				stop = false;
		   			}
		   		}
		   		if (stop && files.length==1 && files[0].equals("db") ) {
		   			File db = new File(path+"/"+files[0]);
		   			if (db.isDirectory() && db.list().length==1 && db.list()[0].equals("extra_templates")) {
		   				stop = false;
		   			}
		   		}
		   		if (stop) {
		   			if (console == null) {
		   				JOptionPane.showMessageDialog(null, "Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty", "Installation error",JOptionPane.ERROR_MESSAGE);
		   			} else if (console instanceof Console) {
		   				((Console) console).println("Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty");
		   			} else if (console instanceof PrintStream) {
		   				((PrintStream) console).println("Invalid installation directory, directory is not a previous STM32CubeMX installation and is not empty");
		   			}
		   			result = false;
		   		}
	   		} 
	   	}	        
    	if (result) {
    		f = new File(delpath);
    		// Deleted only when the installation starts, so going back or quitting after
    		// validation keeps the previous installation.
    		previousInstallation = f.getAbsolutePath();
    		if (Reg.isWindows()) {
    			updateRegistryUninstall(f.getAbsolutePath(),installData,registryDefaultHandler);
    		}
    	}
    	return result;
    }
    
    private static void updateRegistryUninstall(String path, InstallData installData, RegistryDefaultHandler registryDefaultHandler) {
    	if (registryDefaultHandler != null) {
	        RegistryHandler registryHandler = registryDefaultHandler.getInstance();
	        String installBase = path;
	        if (registryHandler != null) {

	            String uninstallBaseName = "STM32CubeMX";
	            String uninstallName = uninstallBaseName;                
	            String keyName = "";
	            RegDataContainer data = null;
	            int count = 0;
	           
	            // Probes STM32CubeMX, then STM32CubeMX(1), STM32CubeMX(2) and so on, until a key
	            // is free or already names this install.
	            while(true) {
	                keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + uninstallName;
	                data = null;
	                try {                    
	                    // Root is set to HKLM, then to HKCU for a per-user install, and stays set
	                    // after the loop.
	                    registryHandler.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
	                    if (InstallChecker.installForCurrentUser) {
	                		registryHandler.setRoot(RegistryHandler.HKEY_CURRENT_USER);
	                	}
	                    data = registryHandler.getValue(keyName, "UninstallString");
	                } catch (Exception e) {
	                    LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
	                }

	                // Matching is a substring test of installBase and a separator within
	                // UninstallString, so a sibling with a longer name does not match.
	                if (data == null || data.getStringData().contains(installBase + File.separator))
	                {
	                    // no data or the same installation -> update
	                    break;
	                }

	                count++;                    
	                uninstallName = uninstallBaseName + "(" + count + ")";
	            }

	            registryHandler.setUninstallName(uninstallName);
	            // Exposed as UNINSTALL_NAME for later installer steps.
	            installData.setVariable("UNINSTALL_NAME",uninstallName); 

	        } else {
	        	LOGGER.info("null registry Handler");
	        }
    	}
    }
    
    /**
     * Returns true if the specified path is valid.
     *
     * @return true if the specified path is valid, otherwise false
     */
    private boolean isPathOk()
    {
        String normalizedPath = PathInputBase.normalizePath(getPath());
        File file = new File(normalizedPath).getAbsoluteFile();

        // An empty path passes only if checkEmptyPath allows it.
        if (normalizedPath.length() == 0 && !checkEmptyPath())
        {
            return false;
        }

        // Set the correctly normalized path back
        pathSelectionPanel.setPath(normalizedPath);

        if (this.isMustExist())
        {
            if (!checkExists(file) || !pathIsValid(true) || modifyInstallation() && !checkInstallationInformation(file))
            {
                return false;
            }
        }
        else
        {
            if (!PathInputBase.isWritable(file))
            {
                emitError(getString("installer.error"), getI18nStringForClass("notwritable", "TargetPanel"));
                return false;
            }
            if (file.exists())
            {
                if (!checkOverwrite(file))
                {
                    return false;
                }
            }
            else if (!checkCreateDirectory(file))
            {
                return false;
            }
        }
        if (!installData.getPlatform().isValidDirectoryPath(file))
        {
            emitError(getString("installer.error"), getI18nStringForClass("syntax.error", "TargetPanel"));

            return false;
        }
        return true;
    }
     
    
    /**
     * Deletes the path that checkRights accepted last, keeping extra_templates. InstallChecker
     * calls it when the packs are about to be installed.
     */
    static void deletePreviousInstallation() {
    	if (previousInstallation != null) {
    		recurseDelete(previousInstallation);
    		previousInstallation = null;
    	}
    }

    // Deletes the given path recursively, keeping any "extra_templates" entries
    private static void recurseDelete(String path) {
    	File f = new File(path);
    	if (f.exists()) {
    		if (f.isDirectory()) {
    			// extra_templates is skipped at every depth. Its parent directories stay
    			// non-empty, so their delete fails and they remain.
    			for (String name : f.list()) {
    				if (!name.equals("extra_templates")) {
    				recurseDelete(path+"/"+name);
    				}
    			}
    		} 
   			f.delete();    		
    	}
    } 
    
    static void updateRegistry(RegistryDefaultHandler registryDefaultHandler)
    {
    	if (registryDefaultHandler != null) {
	        RegistryHandler registry = registryDefaultHandler.getInstance();
	        // The name chosen by updateRegistryUninstall during checkRights.
	        String uninstallName = registry.getUninstallName();    
	        String keyName = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + uninstallName;
	        try {
	        	registry.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
	        	if (InstallChecker.installForCurrentUser) {
            		registry.setRoot(RegistryHandler.HKEY_CURRENT_USER);
            	}
	            RegDataContainer data = registry.getValue(keyName, "UninstallString");         
	            if (data != null) {
	            	String str = "";
            		if (InstallChecker.installForCurrentUser) {
	            		// A value without " -jar " throws ArrayIndexOutOfBoundsException, which is
	            		// logged at FINEST and leaves the value unchanged.
	            		str = (data.getStringData().split(" -jar "))[1].replace("uninstaller.jar", "uninstall.bat");
	            	} else {
	            		str = (data.getStringData().split(" -jar "))[1].replace("uninstaller.jar", "admin_uninstall.bat");
	            	} 
	            	
	            	registry.setValue(keyName, "UninstallString",str);
	            }
	        } catch (Exception e) {
	            LOGGER.log(Level.FINEST, "Ticket 215944 --- "+e);
	        }    	
    	}        
    }

    /* (non-Javadoc)
     * @see com.izforge.izpack.util.CleanupClient#cleanUp()
     */
    @Override
    public void cleanUp()
    {
        updateRegistry(registryDefaultHandler);
    }
    
    /**
     * Create installation record instructions in XML panel root.
     *
     * @param panelRoot root XML tree element of 'panels' element.
     */
    @Override
    public void createInstallationRecord(IXMLElement panelRoot)
    {
        new TargetPanelAutomation().createInstallationRecord(installData, panelRoot);
    }
    
    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.gui.IzPanel#getSummaryBody()
     */
  	@Override
  	public String getSummaryBody()
  	{
  		return installData.getInstallPath();
  	}

}
