/*
 * Renders numeric table cells as percentages through ProbabilityFormat, aligned to the trailing
 * edge, so right-aligned in left-to-right layouts.
 */
package com.solralia.gui;

import com.solralia.gui.utils.ProbabilityFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a probability (a fraction) as a percentage.
 */
public class ProbabilityCellRenderer extends DefaultTableCellRenderer {

    public ProbabilityCellRenderer() {
        setHorizontalAlignment(SwingConstants.TRAILING);
    }

    @Override
    protected void setValue(Object value) {
        // Any Number is narrowed to float first; null shows as empty text and any other value as
        // its toString.
        setText(value instanceof Number
                ? ProbabilityFormat.formatProbAsPercentage(((Number) value).floatValue(), true)
                : (value == null ? "" : value.toString()));
    }
}
