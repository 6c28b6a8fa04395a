/*
 * Console-mode panel that shows a privacy acknowledgement and lets the user quit by typing X. It
 * then prints the usage-statistics notice and waits for input on standard input. Because
 * askToAcceptTracking returns 1, the interactive run turns analytics on in an install variable and
 * in the current user's preferences.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.installer.console.AbstractConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;

import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

public class MXAnalyticsConsolePanel extends AbstractConsolePanel implements ConsolePanel {


    /**
     * The same notice text that the GUI panel shows. askToAcceptTracking prints it.
     */
    private String consentText = "Acme Corp (as data controller) collects and uses anonymous features usage " +
            "statistics (directly or by Acme Corp affiliates) when you use the application for the purpose of continuously " +
            "improving the application.\n"
            + "You can stop the collection of your features usage statistics when you use the application at any "+
            "time with effect for the future \n"
            +"or update your preferences via the menu\n"
            + "Help > User Preferences > General Settings";

    //Constructor
    public MXAnalyticsConsolePanel(final PanelView<ConsolePanel> panel) {
        super(panel);
    }


    /**
     * This overload accepts user inputs without any prompt, and it writes neither the install
     * variable nor the preference.
     */
    @Override
    public boolean run(final InstallData idata, final Properties userInputs) {
       // return true to proceed with the setup
        return true;
    }


    @Override
    public boolean run(InstallData installData, Console console){
        String privacyMessage = "I have read and understood the Acme Corp Privacy Policy " +
                "(https://www.acme.example/content/en/common/privacy-policy.html) and " +
                "Acme Corp Terms of Use (https://www.acme.example/content/en/common/terms-of-use.html).";
        String answer = console.prompt("\n"+privacyMessage+"\n\nPress Enter to continue, X to exit","YES");
        // Any answer other than x or X, including the "YES" default, lets the install go on.
        // Returning false stops the console install.
        if(answer.equalsIgnoreCase("x")) return false;

        int acceptTracking = askToAcceptTracking(console);
        if (acceptTracking == 1) {
            console.println("Analytics service enabled");
            installData.setVariable("AnalyticsCheckboxEnabled", "ENABLED");
            //enable the Analytics in the tool
            Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
            preferences.putBoolean("STM32CUBEMXANALYTICSLICENCE", true);
        } else {
            console.println("Analytics service disabled");
            installData.setVariable("AnalyticsCheckboxEnabled", "ENABLED");
        }
        return true;
    }

    /**
     * Print the consent text and wait for a key press.
     * Always returns 1 (tracking accepted).
     */
    private int askToAcceptTracking(Console console) {
        // System.in.read blocks until a byte arrives. The byte is discarded, and a read error
        // still yields 1.
        try {
            console.println("\n"+consentText+"\n");
            console.println("Press anything to continue");
            System.in.read();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }



}
