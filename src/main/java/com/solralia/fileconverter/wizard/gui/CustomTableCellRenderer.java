/*
 * Picks cell colors for a JTable from a COLOR_THEME, based on whether the cell is editable and,
 * when alternate-row mode is on, whether the row is even or odd. The colors are set before
 * delegating to DefaultTableCellRenderer, which keeps them as the unselected colors and draws the
 * value text.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Custom Cell renderer to achieve cool mixed colored table effect.
 * 
 */
public class CustomTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * When true, odd rows get a second color pair while even rows keep the first.
     */
    private boolean alternateRowColor = false;

    private Constants.COLOR_THEME theme;
    
    /**
     * DefaultConstructor
     */
    public CustomTableCellRenderer() {
        // Uses the DEFAULT theme with alternate rows off.
        this(Constants.COLOR_THEME.DEFAULT);
    }

    /**
     * @param th
     */
    public CustomTableCellRenderer(Constants.COLOR_THEME th) {
        theme = th;
    }

    /**
     * @param th
     * @param alternate
     */
    public CustomTableCellRenderer(Constants.COLOR_THEME th, boolean alternate) {
        theme = th;
        this.alternateRowColor = alternate;
    }

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
        setEnabled(table == null || table.isEnabled());
        if (table != null) {
            // Example with alternation on: a read-only row 0 gets componentBackGround, a read-only
            // row 1 gets panelBackGroundDark, and an editable row 1 falls back to the plain
            // component colors. With it off, every row of one kind looks the same.
            if (!table.isCellEditable(row, column)) {
                if (!alternateRowColor) {
                    setBackground(theme.componentBackGround);
                    setForeground(theme.componentForeGround);
                } else if (row % 2 == 0) {
                    setBackground(theme.componentBackGround);
                    setForeground(theme.componentForeGround);
                } else {
                    setBackground(theme.panelBackGroundDark);
                    setForeground(theme.componentForeGround);
                }
            } else {
                if (!alternateRowColor) {
                    setBackground(theme.editableComponentBackGround);
                    setForeground(theme.editableComponentForeGround);
                } else if (row % 2 == 0) {
                    setBackground(theme.editableComponentBackGround);
                    setForeground(theme.editableComponentForeGround);
                } else {
                    setBackground(theme.componentBackGround);
                    setForeground(theme.componentForeGround);
                }
            }
        }
        // Must run after the color setters, because DefaultTableCellRenderer stores those colors
        // as its unselected ones and uses the table's selection colors for selected cells, so
        // selection highlighting still shows. With a null table the colors set by the previous
        // call remain.
        super.getTableCellRendererComponent(
            table,
            value,
            isSelected,
            hasFocus,
            row,
            column);
        return this;
    }

}
