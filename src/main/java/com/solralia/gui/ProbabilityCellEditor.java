package com.solralia.gui;

import com.solralia.core.GUIToolkit;

/**
 * Edits a probability typed as a percentage; the cell value is the Float fraction. Editing stops
 * only on a valid percentage.
 */
public class ProbabilityCellEditor extends EncodingFormatterCellEditor {

    public ProbabilityCellEditor() {
        super(GUIToolkit.getProbabilityTextField("Probability (%)"));
    }
}
