package com.solralia.gui;

import com.solralia.core.FaultDetector;

/**
 * Panel to edit the properties of a fault node.
 */
public class FaultNodeEditorPanel extends NodeEditorPanel<FaultDetector> {

    /**
     * All editing behaviour comes from NodeEditorPanel, typed to FaultDetector.
     */
    public FaultNodeEditorPanel(DesignWindow designWinIn) {
        super(designWinIn);
    }
}
