/*
 * Shows the read-only properties of a CompositePredictedSignal in a single "Properties" tab. The
 * tab holds the correlation model above the first signal, whether smoothing is on and its window
 * size, and a table pairing each signal with its parent Phase. The constructor builds the widgets
 * once through initComponents. Each setElement call then refills those same widgets through
 * populate and re-runs layout. If any step of the fill throws, the display drops back to empty
 * defaults and the failure is logged.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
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

public class PredDegSigPropertiesPanel extends JTabbedPane {

	/**
	 * Used only by populate's catch block, to record why a signal could not be shown.
	 */
	private static final Logger log = Logger.getLogger(PredDegSigPropertiesPanel.class.getName());

    JPanel propertiesPanel;
    JLabel corrModelLabel;
    JLabel corrModelValLabel;
    JTable configsTable;
    JLabel failTimeTableLabel;
    JCheckBox smoothingCheckBox;
    JLabel windowSizeLabel;
    JLabel windowSizeValLabel;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * Shared by all instances and used only to show the smoothing window size; integer formatting
     * drops any fractional part.
     */
    static final NumberFormat WINDOW_SZ_FORMAT = NumberFormat.getIntegerInstance();

    /**
     * Ordinals give the model column indexes: NAME is 0 (the "Phase" column) and VALUE is 1 (the
     * "Predicted Signal" column). These stay valid because header reordering is turned off below.
     */
    private enum CONFIG_TABLE_COLUMN {
        NAME, VALUE;
    }

    /**
     * Creates new form PredDegSigPropertiesPanel
     */
    public PredDegSigPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(150, 100));
    }

    /**
     * Call this to switch the displayed signal. validate() follows populate because populate may
     * show or hide the window size rows, which changes the layout.
     */
    public void setElement(CompositePredictedSignal ps) {
        populate(ps);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {

        propertiesPanel = new javax.swing.JPanel();
        corrModelLabel = new javax.swing.JLabel();
        corrModelValLabel = new javax.swing.JLabel();
        smoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Predictions", "Smooth Predicted Signal Values");
        // Display only: populate sets its state from the signal, but the user cannot toggle it
        // here.
        smoothingCheckBox.setEnabled(false);
        windowSizeLabel = new javax.swing.JLabel();
        windowSizeValLabel = new javax.swing.JLabel();
        configsTable = new javax.swing.JTable();
        configsTablePane = new javax.swing.JScrollPane();
        failTimeTableLabel = new javax.swing.JLabel();

        // This first instance is never used; every component below gets a fresh constraints
        // object.
        GridBagConstraints gbc = new GridBagConstraints();

        //build the panel with all its components
        propertiesPanel.setLayout(new java.awt.GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        corrModelLabel.setText("Correlation Model");
        corrModelLabel.setBackground(theme.panelBackGroundDark);
        corrModelLabel.setForeground(theme.panelForeGround); 
        // All components share column 0 and take one row each, stacking vertically. weightx 1 with
        // HORIZONTAL fill stretches them to full width, and weighty 0 keeps their natural height.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelLabel, gbc);

        corrModelValLabel.setText("N/A");
        corrModelValLabel.setBackground(theme.panelBackGroundDark);
        corrModelValLabel.setForeground(theme.panelForeGround); 
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelValLabel, gbc);

        smoothingCheckBox.setForeground(theme.panelForeGround);
        // The last argument (ipady 1) adds one pixel of internal height to the check box.
        gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 1);
        propertiesPanel.add(smoothingCheckBox, gbc);

        windowSizeLabel.setText("Smoothing Window Size");
        windowSizeLabel.setBackground(theme.panelBackGroundDark);
        windowSizeLabel.setForeground(theme.panelForeGround); 
        gbc = new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(windowSizeLabel, gbc);

        windowSizeValLabel.setText("N/A");
        windowSizeValLabel.setBackground(theme.panelBackGroundDark);
        windowSizeValLabel.setForeground(theme.panelForeGround); 
        gbc = new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(windowSizeValLabel, gbc);

        failTimeTableLabel.setText("Predicted Signals");
        failTimeTableLabel.setBackground(theme.panelBackGroundDark);
        failTimeTableLabel.setForeground(theme.panelForeGround); 
        // ipady 5 gives the table caption five extra pixels of height.
        gbc = new GridBagConstraints(0, 5, 1, 1, 1, 0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(failTimeTableLabel, gbc);

        // Both columns are typed Object, so the renderer receives the raw Phase and Signal objects
        // that populate stores. Every cell is non-editable.
        configsTableModel = new javax.swing.table.DefaultTableModel(
                new Object[][]{}, new String[]{"Phase", "Predicted Signal"}) {
            Class<?>[] types = new Class[]{java.lang.Object.class, java.lang.Object.class};
            boolean[] canEdit;

            {
                // The instance initializer fills canEdit when the anonymous model is constructed.
                canEdit = new boolean[]{false, false};
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        configsTable.setModel(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        // A single renderer instance serves both columns, and a single header renderer serves both
        // headers.
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);

        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);
        // The table (row 6) and the empty filler panel (row 7) both have weighty 1, so any extra
        // height is split between them rather than all going to the table.
        gbc = new GridBagConstraints(0, 6, 1, 1, 1, 1, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(configsTablePane, gbc);

        gbc = new GridBagConstraints(0, 7, 1, 1, 1, 1, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(new JPanel(), gbc);

        // This panel is the only tab this component holds.
        add("Properties", propertiesPanel);

    }

    /**
     * Any exception, for example an empty signal list or a null ps, ends the fill early. The
     * model label, the smoothing state and the table are then reset to empty values.
     */
    private void populate(CompositePredictedSignal ps) {
        try {
	    // Only the first signal is used to find the correlation model. When no CorrelationModel
	    // parent is found, the label reads "N/A".
	    CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, ps.getSignals().get(0));
            corrModelValLabel.setText(cm != null ? cm.getName() : "N/A");
            smoothingCheckBox.setSelected(ps.isSmoothingEnabled());
            // Both window size rows are hidden when smoothing is off; GridBagLayout gives
            // invisible components no space, so the rows collapse.
            if (ps.isSmoothingEnabled()) {
                windowSizeLabel.setVisible(true);
                windowSizeValLabel.setVisible(true);
                // For example, a window size of 25 shows as "25".
                windowSizeValLabel.setText(WINDOW_SZ_FORMAT.format(ps.getSmoothingWindowSize()));
            } else {
                windowSizeLabel.setVisible(false);
                windowSizeValLabel.setVisible(false);
            }
            // Rows are removed from the last index down, so the indexes still to be removed stay
            // valid. The result is an empty model before the new rows are added.
            for(int i=configsTableModel.getRowCount()-1; i>=0; i--) {
                configsTableModel.removeRow(i);
            }

	    // One row per signal, in list order. Column 0 holds the signal's Phase parent and column 1
	    // holds the signal itself.
	    ArrayList<? extends Signal> sigs = ps.getSignals();
	    for(int i=0; i<sigs.size(); i++) {
		configsTableModel.addRow(new Object[]{
		    UserToolkit.getParent(Phase.class, sigs.get(i)),
		    sigs.get(i)});
	    }
	} catch (Exception ex) {
	    corrModelValLabel.setText("N/A");
	    smoothingCheckBox.setSelected(false);
	    windowSizeLabel.setVisible(false);
	    windowSizeValLabel.setVisible(false);
	    // This also drops any rows added before the failure, so the table never shows a partial
	    // list.
	    configsTableModel.setRowCount(0);
	    // The {0} placeholder is filled with the detailed error text for the exception.
	    log.log(Level.SEVERE, "Bad Predicted Deg Sig {0}", 
		    UserToolkit.getDetailedErrorMessage(ex));
        }
    }

}
