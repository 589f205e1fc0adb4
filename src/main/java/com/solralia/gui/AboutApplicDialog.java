/*
 * Builds a modal dialog that shows a fixed about text in a scrollable text area, with an OK button
 * and a button that swaps the text for system information and back. Both texts are computed once
 * in static initializers when the class loads, from the license manager, the installed BNet
 * setting, feature flags and system diagnostics, so every dialog instance shows the same strings.
 * The inner handler receives the button clicks and the window-close event, and closing by either
 * path hides and disposes the dialog. The toggle button's own label records which text is showing.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseState;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.BNet;
import com.solralia.utils.SystemDiagnostics;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Displays information about the application.
 */
public class AboutApplicDialog extends JDialog {


    /**
     * Static initializers run in textual order, so the about text, with its license lookup, is
     * built before the diagnostics string, and neither is refreshed while the class stays loaded.
     */
    private static final String ABOUT_TEXT = getAboutText();
    private static final String SYSTEM_INFO = SystemDiagnostics.systemInfo();
    /**
     * These labels double as the toggle's state: the handler compares the button text against the
     * first one.
     */
    static final String DIAG_INFO_BTN_TXT = "System Information";
    static final String LICENSE_BTN_TXT = "License Information";

    /**
     * Close window button.
     */
    private final JButton okButton;

    /**
     * Toggles between license and system information.
     */
    private final JButton toggleContentButton;


    private final JTextArea aboutTextArea;
    private final JScrollPane aboutScrollPane;

    /**
     * Handles user events
     */
    private final ActionHandler actionHandler;



    /**
     * Constructor.
     */
    public AboutApplicDialog(DesignWindow designWinIn) {

        // The dialog starts hidden and modal, so a caller's setVisible(true) blocks until exit()
        // hides and disposes it.
        super(designWinIn, "About Follow The Evidence");
        setVisible(false);
        setModal(true);

        this.actionHandler = new ActionHandler();


        JPanel mainPanel = new JPanel(new GridBagLayout());
        UserGBConstraints uc = new UserGBConstraints(mainPanel);
        // main panel
        mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        add(mainPanel);
        JPanel aboutPanel = new JPanel(new GridBagLayout());
        UserGBConstraints uc2 = new UserGBConstraints(aboutPanel);
        uc.xSpanRem().add(aboutPanel);


        this.aboutTextArea = GUIToolkit.getPrefTextArea("About Follow The Evidence" );
        this.aboutTextArea.setText(this.ABOUT_TEXT);
        this.aboutTextArea.setEditable(false);
        // Caret at position 0 keeps the scroll pane at the top of the long text instead of at the
        // end of the inserted text.
        this.aboutTextArea.setCaretPosition(0);
        this.aboutScrollPane = GUIToolkit.getPrefScrollPane(this.aboutTextArea);
        // The preferred size only guides pack(); the explicit setSize below replaces the packed
        // size.
        this.aboutScrollPane.setPreferredSize(new Dimension(500, 400));

        uc2.add(this.aboutScrollPane);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        UserGBConstraints uc3 = new UserGBConstraints(buttonPanel);
        uc3.insets = new Insets(1,5,1,5);
        uc.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(Box.createVerticalStrut(4)).add(buttonPanel);

        this.okButton = GUIToolkit.getPrefButton("OK", "OK",
                this.actionHandler);
        uc3.noneFilled().setWeight(0.0).add(this.okButton);

        // The toggle starts labelled for system information, matching the about text shown first.
        this.toggleContentButton = GUIToolkit.getPrefButton(this.DIAG_INFO_BTN_TXT, this.DIAG_INFO_BTN_TXT,
                this.actionHandler);
        uc3.noneFilled().setWeight(0.0).add(this.toggleContentButton);



        // pack() lays out the components and makes the window displayable; setSize then fixes it
        // at 683 by 512 whatever the packed result was.
        this.pack();
        this.setSize(683,512);

        // center on screen
        GUIToolkit.centerOnScreen(this);

        // register for when window is closed
        this.toFront();
        // The handler registered here is the same one given to both buttons, so one object covers
        // every way of closing.
        this.addWindowListener(this.actionHandler);
    } // constructor




    /**
     * A null expiration date means a perpetual license; otherwise the date is shown as two-digit
     * month, two-digit day and four-digit year, separated by slashes.
     */
    private static String getLicenseExpString() {
        LicenseState lic = LicenseManager.getLicenseManager().getLicense();
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
        return (lic.getExpirationDate() == null ? "Perpetual License for Contoso Ltd."
                : String.format("License for Contoso Ltd expires on %s", fmt.format(lic.getExpirationDate())));
    }



    /**
     * Only one installed network kind adds a credit line; the other named kind and any unlisted
     * value contribute an empty string, which leaves no gap in the about text.
     */
    private static String getBNetCredits() {
        switch (BNet.INSTALLED_BNET) {
            case SMILE:
                return "";

            case NETICA:
                return String.format("%s",
                        "Follow The Evidence software includes Netica software developed\n" +
                        "by and used with permission from Norvavel Software Corp.");
            default:
                return "";
        }
    }

    /**
     * Returns an empty string when the feature is off; when on, formatting an empty string
     * followed by two line breaks yields only the blank-line pair.
     */
    private static String getAdaptiveFaultDetectionDisclaimer() {
        return (RunPHM.isAdaptiveFaultDetectionEnabled() == false ? "" :
            String.format("%s\n\n", ""));
    }

    /**
     * Same pattern as the previous method, keyed on the other feature flag.
     */
    private static String getMSETDisclaimer() {
        return (RunPHM.isMSETEnabled() == false ? "" :
            String.format("%s\n\n", ""));
    }



    private static String getAboutText() {
        return String.format("%s - %s\n%s\n\n%s\n\n%s%s%s%s",
                "Follow The Evidence",
                "Version 3.7.0",
                getLicenseExpString(),
                "Copyright 2016 by Northwind Labs Inc." +
                "\nProtected by U.S. Patents 6,609,036, 6,892,163, 6,898,469" +
                ",\n6,917,839, 7,082,379, 7,158,917,7,415,382, 8,145,444, 8,271,421, 8,548,749, 8,548,750" +
                ",\n8,682,835, 8,700,550,8,712,929, 8,849,586, 8,855,954, 8,892,478, and patents pending." +
                "\nFollow The Evidence, Forensic Framework and Northwind Labs are registered trademarks" +
                "\nin the U.S. and Other Countries.\n" +
                "\nFollow The Evidence software contains Northwind Labs proprietary data" +
                "\nand may not be used, reproduced, or disclosed, in whole or in part," +
                "\nwithout permission from Northwind Labs Inc." +
                "\nUnauthorized duplication is a violation of applicable law." +
                "\nAll rights reserved.  " +
                "\nEmail: support@northwind-labs.example",
                getBNetCredits(),
                getAdaptiveFaultDetectionDisclaimer(),
                getMSETDisclaimer(),
                "This software and documentation are \"commercial computer software\"" +
                "\nand \"commercial computer software documentation\" pursuant to" +
                "\nthe applicable Federal Acquisition Regulation (\"FAR\") and " +
                "\nagency-specific supplemental regulations. As such, use, duplication," +
                "\ndisclosure, modification, and adaptation of the software, including" +
                "\ndocumentation, shall be subject to the restrictions set forth in " +
                "\nFAR 52.227-19, Commercial Computer Software - Restricted Rights (June 1987)." +
                "\n"
        );
    }

    /**
     * Handles window and button events.
     */
    class ActionHandler extends WindowAdapter implements ActionListener {


        /**
         * User has closed window.
         * @param event WindowEvent
         */
        @Override
        public void windowClosing(WindowEvent event) {
            exit();
        } // window closing

        /**
         * User has clicked on a button.
         * @param e ActionEvent.
         */
        @Override
        public void actionPerformed(ActionEvent e) {

            Object source = e.getSource();

            if (source == AboutApplicDialog.this.okButton) {


                exit();

            } else if (source == AboutApplicDialog.this.toggleContentButton) {
                // If the label still offers system information, the about text is showing, so the
                // diagnostics are swapped in and the button relabelled to offer license
                // information; otherwise the about text is restored. Both branches reset the caret
                // so the new text opens at its top.
                if (AboutApplicDialog.this.toggleContentButton.getText().equals(AboutApplicDialog.this.DIAG_INFO_BTN_TXT)) {
                    AboutApplicDialog.this.aboutTextArea.setText(AboutApplicDialog.this.SYSTEM_INFO);
                    AboutApplicDialog.this.aboutTextArea.setToolTipText(AboutApplicDialog.this.DIAG_INFO_BTN_TXT);
                    AboutApplicDialog.this.toggleContentButton.setText(AboutApplicDialog.this.LICENSE_BTN_TXT);
                    AboutApplicDialog.this.toggleContentButton.setToolTipText(AboutApplicDialog.this.LICENSE_BTN_TXT);
                    AboutApplicDialog.this.aboutTextArea.setCaretPosition(0);
                } else {
                    AboutApplicDialog.this.aboutTextArea.setText(ABOUT_TEXT);
                    AboutApplicDialog.this.aboutTextArea.setToolTipText("About Follow The Evidence");
                    AboutApplicDialog.this.toggleContentButton.setText(DIAG_INFO_BTN_TXT);
                    AboutApplicDialog.this.toggleContentButton.setToolTipText(AboutApplicDialog.this.DIAG_INFO_BTN_TXT);
                    AboutApplicDialog.this.aboutTextArea.setCaretPosition(0);
                }

            }


        } // actionPerformed

        /**
         * Perform Exit operation.
         */
        private void exit() {

            // Hiding first ends the modal wait in the caller; dispose then releases the window's
            // native resources.
            AboutApplicDialog.this.setVisible(false);
            AboutApplicDialog.this.dispose();

        } // exit

    } // ActionHandler
}
