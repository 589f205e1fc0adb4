package com.solralia.gui;

import com.solralia.utils.Decidable;

/**
 * Panel to edit the properties of a Decision.
 */
public class DecisionNodeEditorPanel extends NodeEditorPanel<Decidable> {

    /**
     * All editing behaviour comes from NodeEditorPanel, typed to Decidable.
     */
    public DecisionNodeEditorPanel(DesignWindow designWinIn) {
        super(designWinIn);
    }
}
