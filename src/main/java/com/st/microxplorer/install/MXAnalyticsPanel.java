/*
 * GUI installer panel that keeps Next locked until the user ticks a box acknowledging the terms of
 * use. It also shows the usage-statistics notice and a link to the data collection notice.
 * Building the panel already turns analytics on: the constructor sets an install variable and a
 * per-user preference, and the check box for that choice is hidden. Each activation clears the
 * terms box. Its listener unlocks or relocks Next as the box toggles, and validation needs the box
 * ticked. Links open in the desktop browser, or through xdg-open on Fedora.
 */
package com.st.microxplorer.install;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;
import com.izforge.izpack.util.OsVersion;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MXAnalyticsPanel extends IzPanel {

    private static final String TERM_OF_USE = "https://www.acme.example/content/en/common/terms-of-use.html";
    private static final String OS_LINUX = "linux";
    private static final String URL_DCIN = "https://www.acme.example/content/en/common/privacy-portal/"+
            "privacy-notices/stm32cubemx-data-collection-information-notice.html";


    /**
     * The terms acknowledgement. Its state alone decides whether Next is unlocked and whether
     * validation passes.
     */
    private final JCheckBox readCheckbox;
    /**
     * Image
     */
    private ImageIcon infoIcon = null;


    /**
     * The constructor.
     * @param panel    the panel meta-data.
     * @param parent   the parent window.
     * @param resources helper to access resources.
     */
    public MXAnalyticsPanel(final Panel panel,
                               final InstallerFrame parent,
                               final GUIInstallData installData,
                               final Resources resources, final Log log) {

        super(panel, parent, installData, new IzPanelLayout(log), resources);


        Font defaultFont;
        // Linux gets 11-point text and other systems 13-point.
        if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
            defaultFont = new Font("Arial", Font.PLAIN, 11);
        }else {
            defaultFont = new Font("Arial", Font.PLAIN, 13);
        }


        final JLabel prefixTermLabel = new JLabel("I have read and understood the ");
        prefixTermLabel.setFont(defaultFont);
        final JLabel termLink = new JLabel("<html><font color='blue'>Acme Corp Terms of Use.</font></html>");
        termLink.setFont(defaultFont);

        termLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                showPrivacyPage(MXAnalyticsPanel.TERM_OF_USE);
            }
        };
        termLink.addMouseListener(mouseListener);


        // Zero gaps let the box, the prefix and the link read as one sentence.
        final FlowLayout flowLinkLabel = new FlowLayout(FlowLayout.LEFT, 0 , 0);
        final JPanel linkPanel = new JPanel(flowLinkLabel);
        readCheckbox = new JCheckBox("", false);

        // Keeps the Next button in step with the box on every toggle, in both directions.
        readCheckbox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (readCheckbox.isSelected()) {
                    parent.unlockNextButton();
                } else {
                    parent.lockNextButton();
                }
            }
        });

        linkPanel.add(readCheckbox);
        linkPanel.add(prefixTermLabel);
        linkPanel.add(termLink);
        add(linkPanel);

        final FlowLayout flow = new FlowLayout(FlowLayout.LEFT, 0 , 0);
        flow.setAlignOnBaseline(true);
        final JPanel privacyContainer = new JPanel(flow);
        final String consentText = "Acme Corp (as data controller) collects and uses anonymous features usage"  +
                " statistics (directly or by Acme Corp affiliates) when you use the application for the purpose "+
                "of continuously improving the application.\n"
                + "You can stop the collection of your features usage statistics when you use the application "+
                "at any time with effect for the future \n"
                +"or update your preferences via the menu\n"
                + "Help > User Preferences > General Settings";

        final JTextArea consent = new JTextArea(consentText, 7, 40);
        consent.setFont(defaultFont);
        consent.setMinimumSize(getMaximumSize());
        consent.setLineWrap(true);
        consent.setWrapStyleWord(true);
        // Not opaque and not editable, so the text area looks like a multi-line label on the panel
        // background.
        consent.setOpaque(false);
        consent.setEditable(false);
        // The baseline is fixed in pixels: 11 on Linux and 17 elsewhere, whatever the size.
        // CONSTANT_ASCENT tells layouts that it does not move as the height changes.
        final JCheckBox analyticsLicence = new JCheckBox("", true) {
            // Keep a fixed baseline so the check box aligns with the top of the text.
            public BaselineResizeBehavior getBaselineResizeBehavior(){
                return BaselineResizeBehavior.CONSTANT_ASCENT;
            }
            public int getBaseline(final int width, final int height){
                if (System.getProperty("os.name").toLowerCase().contains(OS_LINUX)) {
                    return 11;
                }else {
                    return 17;
                }
            }
        };

        // Analytics is enabled as soon as the panel is built, before the user sees it.
        installData.setVariable("AnalyticsCheckboxEnabled", "ENABLED");
        //enable the Analytics in the tool
        final Preferences preferences = Preferences.userRoot().node("/com/st/library/analyticscore");
        preferences.putBoolean("STM32CUBEMXANALYTICSLICENCE", true);
        analyticsLicence.setVisible(false);
        add(consent, NEXT_LINE);
        privacyContainer.add(analyticsLicence);
        final JPanel informationPanel = new JPanel();
        final URL url = ClassLoader.getSystemClassLoader().getResource("com/st/microxplorer/install/info_small.png");

        // If the icon resource is missing, infoIcon stays null and the label shows text only.
        if (url != null) {
            infoIcon = new ImageIcon(url);
        }

        final JLabel dataLabel = new JLabel("<html><u><a style='color:#6EE0FF;text-decoration;'>Data collection "+
                "information notice</a></u></html>", infoIcon, SwingConstants.LEFT);
        dataLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final MouseListener mouseListenerDCIN = new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                showPrivacyPage(MXAnalyticsPanel.URL_DCIN);
            }
        };
        dataLabel.addMouseListener(mouseListenerDCIN);
        // A Swing component has only one parent, so this moves the consent text out of the panel's
        // own layout into informationPanel.
        informationPanel.add(consent);
        informationPanel.setVisible(true);
        add(informationPanel, NEXT_LINE);
        linkPanel.add(dataLabel);
        // Adding the label again moves it out of linkPanel, so it ends up on its own line below
        // the information panel.
        add(dataLabel, NEXT_LINE);
        // Applies the rows queued with NEXT_LINE.
        getLayoutHelper().completeLayout();
    }

    /**
     * Show the provided url in a browser
     *
     * @param path
     *            The url to open

     */
    private void showPrivacyPage(final String path) {
        //Opening the web page in the default browser
        if(Desktop.isDesktopSupported() && !OsVersion.IS_FEDORA_LINUX) {
            // Fedora skips Desktop.browse and uses xdg-open. On other systems without desktop
            // support, nothing opens.
            try {
                Desktop.getDesktop().browse(new URI(path));
            } catch (IOException | URISyntaxException ex) {
                ex.printStackTrace();
            }
        }else if (OsVersion.IS_FEDORA_LINUX){
            final String[] cmd = { "xdg-open", path };

            try {
                // The process is started but not waited on, so the installer stays responsive.
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean isValidated(){
        //if user does NOT accept all terms of use
        if (!readCheckbox.isSelected()){
            parent.exit();
            return false;
        }
        // Reached only with the box ticked, so this returns true.
        return readCheckbox.isSelected();
    }

    @Override
    public void panelActivate() {
        // Clearing the box on every activation means that coming back to this panel needs a fresh
        // tick.
        readCheckbox.setSelected(false);
        if (!readCheckbox.isSelected()) {
            parent.lockNextButton();
        }
    }


}
