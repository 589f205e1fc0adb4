package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.gui.utils.EncodingFormatterBasedFormatter;

import java.awt.Color;
import java.awt.Component;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Edits a cell as text encoded by an EncodingFormatter (plain text when there is none); the cell
 * value is the parsed object.
 */
public class EncodingFormatterCellEditor extends DefaultCellEditor {

    private final Border normalBorder;

    public EncodingFormatterCellEditor(EncodingFormatter fmt) {
        this(new JFormattedTextField());
        JFormattedTextField ftf = (JFormattedTextField) getComponent();
        if (fmt != null) {
            ftf.setFormatterFactory(new DefaultFormatterFactory(new EncodingFormatterBasedFormatter(fmt)));
        }
    }

    /**
     * Edits through the given field, whose own formatter parses the text.
     */
    protected EncodingFormatterCellEditor(JFormattedTextField ftf) {
        super(ftf);
        normalBorder = ftf.getBorder();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(table,
                value, isSelected, row, column);
        ftf.setValue(value);
        ftf.setBorder(normalBorder);
        return ftf;
    }

    @Override
    public Object getCellEditorValue() {
        return ((JFormattedTextField) getComponent()).getValue();
    }

    /**
     * Refuses to stop while the text cannot be parsed.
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
