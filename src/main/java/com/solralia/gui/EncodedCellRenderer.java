package com.solralia.gui;

import com.solralia.core.EncodingFormatter;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that passes each cell value through an EncodingFormatter before display.
 */
public class EncodedCellRenderer extends DefaultTableCellRenderer {

    private static final Logger log = Logger.getLogger(EncodedCellRenderer.class.getName());
    /**
     * A null formatter means cells show the default text from DefaultTableCellRenderer. The
     * no-argument constructor leaves it null if no NUMBER formatter can be created.
     */
    EncodingFormatter cellValueFormatter = null;

    /**
     * Build a default Encoded Cell renderer, using a NUMBER formatter by
     * default.
     */
    public EncodedCellRenderer() {
        //Start formatter with default - use user-provided formatter if necessary
        try {
            //Get a formatter plugin if one is loaded for user
            cellValueFormatter = EncodingFormatter.newInstance("NUMBER");
        } catch (Exception ex) {
            // The level check skips building the log record when FINE logging is off.
            if (log.isLoggable(Level.FINE)) {
                log.fine("Default NUMBER formatter plugin not found");
            }
        }
    }

    /**
     * Build a cell renderer with a custom encoder. If the custom encoder is
     * null, values are rendered without any formatting.
     *
     * @param customFormatter the formatter to use, or null for no formatting.
     */
    public EncodedCellRenderer(EncodingFormatter customFormatter) {
        cellValueFormatter = customFormatter;
    }

    /**
     * Return a table cell renderer for the object value provided, using an
     * Encoding formatter.
     *
     * @param table the table providing parent context for the cell.
     * @param value the value bound to the cell.
     * @param selected true if cell is selected.
     * @param focused true if cell is focused.
     * @param row cell row in table.
     * @param column cell column in table.
     * @return the cell renderer component for the cell.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean focused, int row, int column) {

        // The disabled look follows the table's state, and a null table is treated as enabled.
        setEnabled(table == null || table.isEnabled());
        // super must run first. It sets the default text, colours and selection state, and the
        // formatted text then overwrites only the text. The same component is returned for every
        // cell, so this reset is what stops one cell's text leaking into the next.
        super.getTableCellRendererComponent(table, value, selected, focused, row, column);

        //Format the cell appropriately
        if (cellValueFormatter != null) {
            try {
                String txt = cellValueFormatter.format(value);
                // A formatter returning null shows "N/A" rather than an empty cell.
                setText(txt == null ? "N/A" : txt);
            } catch (RuntimeException re) {
                //Unexpected number format error, just show value specified
                if (log.isLoggable(Level.FINE)) {
                    // The text stays as super set it, which is the value's default string form.
                    log.log(Level.FINE, "Formatter plugin {0} raised runtime exception for {1}",
                            new Object[]{cellValueFormatter, value});
                }
            }
        }
        return this;
    }
}
