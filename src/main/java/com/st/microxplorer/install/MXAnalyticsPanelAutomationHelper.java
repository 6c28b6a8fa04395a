/*
 * Automation hook for the analytics panel in which each step does nothing. No entry is written to
 * the automated-install record, replaying a record changes nothing, and overrides are ignored, so
 * an unattended install neither prompts for nor stores analytics settings through this panel.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

/**
 * PanelAutomation for Analytics panel
 */
public class MXAnalyticsPanelAutomationHelper implements PanelAutomation {

    /**
     * panelRoot is left empty, so recorded install files carry no analytics entry.
     */
    @Override
    public void createInstallationRecord(final InstallData installData, final IXMLElement panelRoot) {
    }


    @Override
    public void runAutomated(InstallData idata, IXMLElement rootElement) throws InstallerException {
        //NOP
    }

    @Override
    public void processOptions(InstallData idata, Overrides overrides) {
        //NOP
    }
}
