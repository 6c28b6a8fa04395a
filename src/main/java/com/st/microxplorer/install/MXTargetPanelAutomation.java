/*
 * Runs the standard target-path automation, then has MXTargetPanel.checkRights vet the resulting
 * install path and ends the automated install with an InstallerException when it is refused. At
 * cleanup it rewrites the Windows uninstall registry entry through MXTargetPanel.updateRegistry.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.panels.target.TargetPanelAutomation;
import com.izforge.izpack.util.CleanupClient;
import com.izforge.izpack.util.Housekeeper;

/**
 * Automation helper for the target panel.
 *
 */
public class MXTargetPanelAutomation extends TargetPanelAutomation implements CleanupClient
{
	RegistryDefaultHandler registryDefaultHandler;
	
	public MXTargetPanelAutomation(RegistryDefaultHandler handler, Housekeeper housekeeper)
    {
		registryDefaultHandler = handler;
		// Registering with the housekeeper is what gets cleanUp called.
		housekeeper.registerForCleanup(this);
    }
	
	@Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot)
    {	
		super.runAutomated(installData, panelRoot);
		// A refusal ends the automated install; checkRights has printed the reason.
		if (!MXTargetPanel.checkRights(System.err,installData.getInstallPath(),installData,registryDefaultHandler)) {
			throw new InstallerException("Target path refused: " + installData.getInstallPath());
		}
        // Runs the standard automation again, after checkRights has set UNINSTALL_NAME on Windows.
        super.runAutomated(installData, panelRoot);		
    }
	
	@Override
	public void cleanUp()
    {
		// Does nothing when the handler is null.
		MXTargetPanel.updateRegistry(registryDefaultHandler);
    }
}
