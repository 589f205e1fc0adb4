package com.solralia.gui;

import com.solralia.model.RunPHM;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * The application's online help: the JavaHelp help set RunPHM.HELP_FILE_PATH found on the class
 * path. Without it every help button stays inert.
 */
public class HTMLHelp {

    private static final Logger log = Logger.getLogger(HTMLHelp.class.getName());
    private static HelpSet helpSet = null;
    private static HelpBroker helpBroker = null;

    /**
     * Loads the help set and creates its broker.
     * @throws Exception when the help set is missing or cannot be read.
     */
    public static void initialize() throws Exception {
        ClassLoader cl = HTMLHelp.class.getClassLoader();
        URL url = HelpSet.findHelpSet(cl, RunPHM.HELP_FILE_PATH);
        if (url == null) {
            throw new FileNotFoundException("Help set " + RunPHM.HELP_FILE_PATH + " not found");
        }
        helpSet = new HelpSet(cl, url);
        helpBroker = helpSet.createHelpBroker();
    }

    public static boolean isHelpAvailable() {
        return helpBroker != null;
    }

    /**
     * @return a listener that opens the help viewer at the help set's home topic.
     */
    public static ActionListener getMainHelpListener() {
        return e -> {
            helpBroker.setCurrentID(helpSet.getHomeID().id);
            helpBroker.setDisplayed(true);
        };
    }

    /**
     * Makes the button (or menu item) open the help viewer at the topic id; does nothing when no
     * help is available or the id is unknown.
     */
    public static void enableHelpOnButton(Component button, String id) {
        if (!isHelpAvailable() || id == null) {
            return;
        }
        try {
            helpBroker.enableHelpOnButton(button, id, helpSet);
        } catch (Exception ex) {
            log.log(Level.WARNING, "No help for topic " + id, ex);
        }
    }
}
