package com.solralia.gui;

import com.solralia.core.GUIToolkit;

import java.awt.Color;
import java.awt.Component;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;

/**
 * Edits a probability typed as a percentage; the cell value is the Float fraction.
 */
public class ProbabilityCellEditor extends DefaultCellEditor {

    public ProbabilityCellEditor() {
        super(GUIToolkit.getProbabilityTextField("Probability (%)"));
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(table,
                value, isSelected, row, column);
        ftf.setValue(value);
        return ftf;
    }

    @Override
    public Object getCellEditorValue() {
        return ((JFormattedTextField) getComponent()).getValue();
    }

    /**
     * Refuses to stop while the text is not a valid percentage.
     */
    @Override
    public boolean stopCellEditing() {
        JFormattedTextField ftf = (JFormattedTextField) getComponent();
        try {
            ftf.commitEdit();
        } catch (ParseException ex) {
            ftf.setBorder(BorderFactory.createLineBorder(Color.red));
            return false;
        }
        return super.stopCellEditing();
    }
}
