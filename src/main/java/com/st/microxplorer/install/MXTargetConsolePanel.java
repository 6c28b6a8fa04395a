package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.config.Options;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.panels.path.PathInputBase;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.panels.target.TargetPanelHelper;
import com.izforge.izpack.util.Console;

import java.io.File;
import java.util.Properties;

/**
 * The target path input panel console helper class.
 *
 */
public class MXTargetConsolePanel extends AbstractConsolePanel implements ConsolePanel
{

    private final InstallData installData;
    
    private RegistryDefaultHandler registryDefaultHandler;

    /**
     * Constructor.
     *
     * @param handler  the registry default handler
     * @param instData the installation data
     * @param prompt   the prompt
     * @param panel    the parent panel/view
     */
    public MXTargetConsolePanel(RegistryDefaultHandler handler,InstallData instData, Prompt prompt,PanelView<ConsolePanel> panel )
    {
    	super(panel);
        this.installData = instData;
        this.registryDefaultHandler = handler;
    }

    /**
     * Adds the INSTALL_PATH option with an empty value.
     *
     * @param installData The installation data.
     * @param options     The options
     * @return always true
     */
    @Override
    public boolean generateOptions(InstallData installData, Options options)
    {
        options.add("INSTALL_PATH", "");
        return true;
    }

    /**
     * Runs the panel using the specified properties.<br>
     * The following properties are used:<br>
     * <br>
     * <b>INSTALL_PATH</b> = Installation Path <br>
     *
     * @param installData The installation data.
     * @param properties  The properties
     * @return Whether the panel was successfully installed.
     */
    @Override
    public boolean run(InstallData installData, Properties properties)
    {
        boolean result = false;
        String path = properties.getProperty("INSTALL_PATH");
        // A null, empty or whitespace-only path is rejected with a message on stderr, and the
        // panel returns false.
        if (path != null && !"".equals(path.trim()))
        {
            if (TargetPanelHelper.isIncompatibleInstallation(path,true))
            {
                System.err.println(getIncompatibleInstallationMsg(installData));
            }
            else {
            	// Variables are expanded before checkRights, which checks the path as installed.
            	path = installData.getVariables().replace(path);
            	// On success, checkRights also marks an existing installation at this path for
            	// deletion when the installation starts, keeping extra_templates.
            	result = MXTargetPanel.checkRights(System.err,path,installData, registryDefaultHandler);
            	if (result) {
					// On macOS the install path points inside the bundle. For example,
					// /Applications/STM32CubeMX.app becomes
					// /Applications/STM32CubeMX.app/Contents/Resources. The suffix is added at
					// most once.
					if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
						if(!path.endsWith("/Contents/Resources")) path += "/Contents/Resources";
					} 
	                installData.setInstallPath(path);
            	}
            }
        }
        else
        {
            System.err.println("Missing mandatory target path!");
        }

        return result;
    }

    /**
     * Runs the panel using the console.<br>
     *
     * @param installData The installation data.
     * @param console The console.
     * @return Whether the panel was successfully installed.
     */
    @Override
    public boolean run(InstallData installData, Console console)
    {
    	
    	String defaultPath = TargetPanelHelper.getPath(installData);
    	PathInputBase.setInstallData(installData);
    	String home = System.getProperty("user.home");
    	String osName = System.getProperty("os.name").toLowerCase();
    	// With no default from the helper, the path falls back to {user.home}/STM32CubeMX.
    	if (defaultPath == null) {
    		defaultPath = home+File.separator+"STM32CubeMX";			
    	} 
    	if (osName.contains("win")) {
    		boolean isAdmin = AdminChecker.isAdmin();
    		// On Windows, a non-admin user, or a default under the home directory, always gets the
    		// home folder. Other systems switch to it only when the default is under home.
    		if (defaultPath.contains(home) || !isAdmin) {    			
    			defaultPath = home+File.separator+"STM32CubeMX";
    		}    		
    	} else {
    		if (defaultPath.contains(home)) {
    			defaultPath = home+File.separator+"STM32CubeMX";
    		}
    	}
    	
		if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
			// On macOS, ".app" is added and a "STM32Cube/" segment is dropped. For example,
			// /Applications/STM32Cube/STM32CubeMX becomes /Applications/STM32CubeMX.app.
			if(!defaultPath.endsWith(".app")) defaultPath+=".app";
			defaultPath = defaultPath.replace("STM32Cube/","");
		} 
    	String path = console.promptLocation("Select target path [" + defaultPath + "] ", defaultPath);
        // An empty answer accepts the bracketed default.
        if (path == null || path.trim().isEmpty()) {
            path = defaultPath;
        }
        if (path != null)
        {
        	path = installData.getVariables().replace(path);
			if (System.getProperty("os.name").toLowerCase().matches("mac.*os.*")) {
				// contains rather than endsWith, so a path already inside a bundle does not get a
				// second ".app".
				if(!path.contains(".app")) path+=".app";
				if(!path.endsWith("/Contents/Resources")) path+="/Contents/Resources";
			}                  			
        	String normalizedPath = PathInputBase.normalizePath(path);
            File pathFile = new File(normalizedPath);

            // These checks and installPath use the normalized path, while checkRights below
            // receives the path before normalization.
            if (TargetPanelHelper.isIncompatibleInstallation(normalizedPath,true))
            {
                console.println(getIncompatibleInstallationMsg(installData));
            }
            else if (!PathInputBase.isWritable(normalizedPath))
            {
                console.println(installData.getMessages().get("UserPathPanel.notwritable"));
            }
            else if (!normalizedPath.isEmpty())
            {
                if (pathFile.isFile())
                {
                    console.println(installData.getMessages().get("PathInputPanel.isfile"));
                    // Every retry re-enters run, so the default is recomputed and the prompt is
                    // shown again.
                    return run(installData, console);
                }
                // A non-empty directory needs an explicit Y or y. An empty answer, n or N asks for
                // a new path.
                if (pathFile.isDirectory() && pathFile.list().length > 0)
                {
                    String res = console.prompt(
                            installData.getMessages().get("TargetPanel.warn") +
                                    " [N]", new String[]{"Y", "y", "n", "N", ""}, "N");
                    if (res.isEmpty() || res.toLowerCase().equals("n"))
                    {
                        return run(installData, console);
                    }
                }
                else
                {
                    // Syntax is checked only for paths that are not a non-empty directory.
                    if (!installData.getPlatform().isValidDirectoryPath(pathFile))
                    {
                        console.println(installData.getMessages().get("TargetPanel.syntax.error"));
                        return run(installData, console);
                    }
                }
                if (MXTargetPanel.checkRights(console,path,installData, registryDefaultHandler))
                {
                	installData.setInstallPath(normalizedPath);
                    return true;
                }
            }
            // Any failed check loops back to the prompt, so this method returns true only once a
            // path is accepted.
            return run(installData, console);
        }
        return false;
    }

    private String getIncompatibleInstallationMsg(InstallData installData)
    {
        return installData.getMessages().get("TargetPanel.incompatibleInstallation");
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
	   
}
