/*
 * Shows a read-only summary of a composite residual signal in a single "Properties" tab: the
 * correlation model that owns its first signal, whether smoothing is on, the smoothing window
 * size, and a two-column table pairing each signal with its parent phase. The constructor builds
 * and themes every component once through initComponents. After that, each setElement call refills
 * those same components through populate and then lays the tab out again. Nothing is rebuilt
 * between calls, so the labels, checkbox and table model are shared state that populate overwrites
 * or clears on every call, including when the signal cannot be read.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ResDegSigPropertiesPanel extends JTabbedPane {

    /**
     * Shared formatter for the window size. The integer instance rounds any fraction half-even to
     * a whole number and applies the default locale's digit grouping, so 1500 may render as
     * "1,500".
     */
    static final NumberFormat WINDOW_SZ_FORMAT = NumberFormat.getIntegerInstance();
    
    private static final Logger log = Logger.getLogger(ResDegSigPropertiesPanel.class.getName());
    
    /***************************************************************************
     * Nested Classes
     **************************************************************************/

    private enum CONFIG_TABLE_COLUMN {
        /**
         * The ordinals serve as column indexes into the table's column model, so the constant
         * order must match the model's column order: NAME is 0 ("Phase") and VALUE is 1 ("Residual
         * Signal").
         */
        NAME, VALUE
    };

    /***************************************************************************
     * Data Members
     **************************************************************************/

    JPanel propertiesPanel;

    JLabel corrModelLabel;

    JLabel corrModelValLabel;

    JCheckBox smoothingCheckBox;

    JLabel windowSizeLabel;

    JLabel windowSizeValLabel;

    JTable configsTable;

    JLabel failTimeTableLabel;

    JScrollPane configsTablePane;

    DefaultTableModel configsTableModel;

    /***************************************************************************
     * Constructors
     **************************************************************************/

    public ResDegSigPropertiesPanel(Constants.COLOR_THEME theme) {
        // Every child component is created and added to the tab here, so populate can rely on all
        // these fields being non-null.
        initComponents(theme);

        /* Set Minimum Size */
        setMinimumSize(new Dimension(150, 100));
    }

    /***************************************************************************
     * Interface Methods
     **************************************************************************/

    public void setElement(CompositeResidualSignal rs) {

        populate(rs);

        // populate may have shown or hidden the window-size labels and changed the row count, so
        // the tab is laid out again afterwards.
        validate();
    }

    /***************************************************************************
     * Helper Methods
     **************************************************************************/

    private void initComponents(Constants.COLOR_THEME theme) {

        propertiesPanel = new JPanel();

        corrModelLabel = new JLabel();

        corrModelValLabel = new JLabel();

        // The checkbox only mirrors the signal's smoothing flag. It is disabled so the user cannot
        // toggle it here, and populate is the only code that changes its state.
        smoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Residuals", "Smooth Residual Signal Values");
        smoothingCheckBox.setEnabled(false);

        windowSizeLabel = new JLabel();

        windowSizeValLabel = new JLabel();

        configsTable = new JTable();

        configsTablePane = new JScrollPane();

        failTimeTableLabel = new JLabel();

        // Every child sits in column 0 on its own GridBag row, rows 0 to 7 from top to bottom.
        // Each constructor call passes gridx, gridy, width, height, weightx, weighty, anchor,
        // fill, insets, ipadx and ipady, in that order.
        propertiesPanel.setLayout(new GridBagLayout());

        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        corrModelLabel.setText("Correlation Model");
        corrModelLabel.setBackground(theme.panelBackGroundDark);
        corrModelLabel.setForeground(theme.panelForeGround);
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelLabel, gbc);

        corrModelValLabel.setText("N/A");
        corrModelValLabel.setBackground(theme.panelBackGroundDark);
        corrModelValLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelValLabel, gbc);
        
        smoothingCheckBox.setForeground(theme.panelForeGround);
        // The final argument is ipady 1, which adds one pixel to the checkbox's minimum height.
        gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 1);
        propertiesPanel.add(smoothingCheckBox, gbc);

        windowSizeLabel.setText("Smoothing Window Size");
        windowSizeLabel.setBackground(theme.panelBackGroundDark);
        windowSizeLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(windowSizeLabel, gbc);

        windowSizeValLabel.setText("N/A");
        windowSizeValLabel.setBackground(theme.panelBackGroundDark);
        windowSizeValLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(windowSizeValLabel, gbc);
        
        failTimeTableLabel.setText("Residual Signals");
        failTimeTableLabel.setBackground(theme.panelBackGroundDark);
        failTimeTableLabel.setForeground(theme.panelForeGround);
        // ipady 5 gives the section heading five extra pixels of height, which sets it apart from
        // the table below.
        gbc = new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(failTimeTableLabel, gbc);

        // Both columns report Object as their class and neither is editable. Cells therefore hold
        // whatever objects populate adds, and the user cannot change them in place.
        configsTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "Phase", "Residual Signal" }) {
            Class[] types = new Class[] { java.lang.Object.class, java.lang.Object.class };

            boolean[] canEdit = new boolean[] { false, false };

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };

        configsTable.setModel(configsTableModel);
        // Column reordering is off, so view column positions stay equal to the model indexes that
        // the enum ordinals below use with getColumn.
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        // One cell renderer instance and one header renderer instance are shared by both columns.
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);

        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);

        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);

        // The table and the empty filler panel on row 7 both have weighty 1.0, so extra height is
        // split evenly between them rather than all going to the table.
        gbc = new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 1);
        propertiesPanel.add(configsTablePane, gbc);

        gbc = new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(new JPanel(), gbc);

        /* Add Components to Properties Panel Tab Pane */
        add("Properties", propertiesPanel);
    }

    /**
     * Everything runs inside one try. An empty signal list (get(0)) or a null argument ends it
     * early. The catch then clears the table and resets the smoothing and window-size fields.
     */
    private void populate(CompositeResidualSignal rs) {
        
        try {

            /* Correlation Model */
            CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, rs.getSignals().get(0));
            // The correlation model is looked up as an ancestor of the first signal only, and the
            // other signals are not checked. A null result shows N/A.
            corrModelValLabel.setText((cm != null) ? cm.getName() : "N/A");
            
            /* Smoothing */
            smoothingCheckBox.setSelected(rs.isSmoothingEnabled());
            
            /* Smoothing Window Size */
            if (rs.isSmoothingEnabled()) {
                // The window-size row is shown only while smoothing is enabled. When smoothing is
                // off, both labels are hidden rather than left showing an old size.
                windowSizeLabel.setVisible(true);
                windowSizeValLabel.setVisible(true);
                windowSizeValLabel.setText(WINDOW_SZ_FORMAT.format(rs.getSmoothingWindowSize()));
            }
            else {
                windowSizeLabel.setVisible(false);
                windowSizeValLabel.setVisible(false);
            }

            /* Residual Signals Table */
            for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--) {
                // Rows are removed from the last index downwards, so each removal leaves the
                // indexes still to be removed unchanged. This empties the model before the new
                // rows are added.
                configsTableModel.removeRow(i);
            }

            ArrayList<? extends Signal> sigs = rs.getSignals();
            for (int i = 0; i < sigs.size(); i++) {
                // Each row holds the phase found as the signal's ancestor and the signal object
                // itself, in NAME then VALUE column order. For example, three signals leave the
                // table with exactly three rows.
                configsTableModel.addRow(new Object[] { UserToolkit.getParent(Phase.class, sigs.get(i)), sigs.get(i) });
            }
        }
        catch (Exception ex) {
            // All fields are reset on failure. The label text here differs from the "N/A"
            // used on the normal path.
            corrModelValLabel.setText("Correlation Model : N/A");
            // These resets match the normal path for a signal with smoothing off and no rows: the
            // box is unchecked, the window size is hidden and the table is empty.
            smoothingCheckBox.setSelected(false);
            windowSizeLabel.setVisible(false);
            windowSizeValLabel.setVisible(false);
            configsTableModel.setRowCount(0);
            // The detailed error text is logged at SEVERE as the single {0} parameter of the
            // message.
            log.log(Level.SEVERE, "Bad Residual Deg Sig {0}", UserToolkit.getDetailedErrorMessage(ex));
        }
    }

}
