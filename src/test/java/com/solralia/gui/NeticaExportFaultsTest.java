/*
 * Builds a main window in a temporary home with WizardGui.mainWindow, adds two fault nodes whose
 * detectors are BOUNDS instances, writes them with exportFaults and checks each node in the
 * written text.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.FaultDetector;
import com.solralia.model.FaultDetectorManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Explorer > Correlation Models > Export Fault Detectors, through the main window's export. */
class NeticaExportFaultsTest {

    @TempDir
    static Path home;

    @Test
    void exportFaultsListsEachFaultNodeWithStatesAndTitle() throws Exception {
        DesignWindow win = com.solralia.wizard.WizardGui.mainWindow(home);
        FaultNodeManager fnm = win.getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
        for (String name : new String[] { "Pump 1 flow", "Valve-2" }) {
            FaultDetector fd = FaultDetectorManager.newInstance("BOUNDS");
            fd.setName(name);
            FaultNode fn = new FaultNode();
            fn.setAssocElement(fd);
            fn.setStateNames(fd.getStateNames(), "NORMAL");
            fnm.addElement(fn);
        }
        // For each node, [^}]* keeps the match inside one pair of braces: the block opened with
        // the node's cleaned name must list states NORMAL and ABNORMAL and carry the raw name as
        // its title, with spaces and a hyphen in that name.
        Path file = home.resolve("exportFaults.dne");
        win.exportFaults(file.toString());
        String dne = Files.readString(file);
        for (FaultNode fn : fnm.getElements())
            assertTrue(dne.matches("(?s).*node " + fn.getCleanedName() + " \\{[^}]*states = \\(NORMAL, ABNORMAL\\);"
                    + "[^}]*title = \"" + fn.getName() + "\";.*"), dne);
    }
}
