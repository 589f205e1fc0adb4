/*
 * Lists, read-only, the fault detectors combined in a CompositeFaultDetector, along with the
 * correlation model of the first one, in a single "Properties" tab. initComponents builds a label
 * pair and a three-column table once, and setElement calls populate and then revalidates. populate
 * looks up the correlation model, then replaces every table row with one row per detector holding
 * its phase, the detector itself and its input signal. Column positions are shared between the
 * header array of the table model and the CONFIG_TABLE_COLUMN ordinals used to attach renderers,
 * so both must list the columns in the same order.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Panel for showing the properties of a Fault Degradation Signal, which
 * combines several fault detectors.
 */
public class FaultDegSigPropertiesPanel extends JTabbedPane {

    private static final Logger log = Logger.getLogger(FaultDegSigPropertiesPanel.class.getName());

    /**
     * The ordinals 0, 1 and 2 are used as column indices when renderers are installed, so the
     * constant order must stay the same as the header order Phase, Fault Detector, Signal.
     */
    private enum CONFIG_TABLE_COLUMN {

        /**
         * Phase column in fault table
         */
        NAME,
        /**
         * Fault detector column in fault table
         */
        VALUE,
        /**
         * Signal column in fault table
         */
        SIG
    };
    /**
     * Created in initComponents; configsTableModel holds the rows that populate rewrites on each
     * setElement call.
     */
    JPanel propertiesPanel;
    JLabel corrModelLabel;
    JLabel corrModelValLabel;
    JTable configsTable;
    JLabel failTimeTableLabel;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * Creates the properties panel.
     *
     * @param theme the color theme to use
     */
    public FaultDegSigPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        // The minimum size of 150 by 100 stops a surrounding layout from shrinking the tab below a
        // readable size.
        setMinimumSize(new Dimension(150, 100));
    }

    /**
     * Each call clears the previous rows and refills the table from compFaultDet.
     */
    public void setElement(CompositeFaultDetector compFaultDet) {
        populate(compFaultDet);
        validate();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new javax.swing.JPanel();
        corrModelLabel = new javax.swing.JLabel();
        corrModelValLabel = new javax.swing.JLabel();
        configsTable = new javax.swing.JTable();
        configsTablePane = new JScrollPane();
        failTimeTableLabel = new javax.swing.JLabel();

        propertiesPanel.setLayout(new java.awt.GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        corrModelLabel.setText("Correlation Model");
        corrModelLabel.setBackground(theme.panelBackGroundDark);
        corrModelLabel.setForeground(theme.panelForeGround);
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelLabel, gridBagConstraints);
        corrModelValLabel.setText("N/A");
        corrModelValLabel.setBackground(theme.panelBackGroundDark);
        corrModelValLabel.setForeground(theme.panelForeGround);
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(corrModelValLabel, gridBagConstraints);

        failTimeTableLabel.setText("Fault Detectors");
        failTimeTableLabel.setBackground(theme.panelBackGroundDark);
        failTimeTableLabel.setForeground(theme.panelForeGround);
        // The ipady of 5 adds five pixels of internal height to the table caption, which sets it
        // apart from the model name above.
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 2, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(1, 1, 1, 1), 0, 5);
        propertiesPanel.add(failTimeTableLabel, gridBagConstraints);

        // The model starts with no rows; rows are only ever added by populate.
        configsTableModel = new DefaultTableModel(new Object[][]{
                },
                new String[]{
                    "Phase", "Fault Detector", "Signal"
                }) {

            // types and canEdit are indexed by column, so each needs one entry per header; a
            // fourth header without matching entries would make getColumnClass or isCellEditable
            // throw ArrayIndexOutOfBoundsException for that column.
            Class<?>[] types = new Class<?>[]{
                Object.class, Object.class, Object.class
            };
            boolean[] canEdit = new boolean[]{
                false, false, false
            };

            @SuppressWarnings("unchecked")
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            // Every cell answers false, so the user cannot edit the table and its content changes
            // only through populate.
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        configsTable.setModel(configsTableModel);
        // With drag reordering off, the columns on screen stay in model order, so the ordinal
        // indices used below and the row arrays built in populate name the same columns the user
        // sees.
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        //Set GUI properties of table
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        // One cell renderer instance and one header renderer instance are shared by all three
        // columns.
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.SIG.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.SIG.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setViewportView(configsTable);

        // The table's scroll pane and the filler in the next row both have weighty 1.0, so
        // GridBagLayout splits spare vertical height between them equally.
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 3, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.BOTH, new java.awt.Insets(1, 1, 1,
                1), 0, 0);
        propertiesPanel.add(configsTablePane, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints(
                0, 4, 1, 1, 1.0, 1.0,
                java.awt.GridBagConstraints.PAGE_START,
                java.awt.GridBagConstraints.BOTH, new java.awt.Insets(1, 1, 1,
                1), 0, 5);
        propertiesPanel.add(new JPanel(), gridBagConstraints);

        add("Properties", propertiesPanel);

    }

    private void populate(CompositeFaultDetector compFaultDet) {
        try {
            // The correlation model is taken from the first detector only. An empty or null
            // detector list throws here, and the catch clears the table and shows "N/A".
            CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, 
                    compFaultDet.getFaultDetectors().get(0));

            corrModelValLabel.setText(cm != null ? cm.getName() : "N/A");

            //Clean up table
            for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--) {
                // Rows are removed from the last index down, so each removal leaves the indices
                // still to be removed unchanged; with three rows it removes 2, then 1, then 0.
                configsTableModel.removeRow(i);
            }
            ArrayList<FaultDetector> fds = compFaultDet.getFaultDetectors();
            for (int i = 0; i < fds.size(); i++) {
                // For a composite of two detectors this adds two rows, each holding the detector's
                // Phase ancestor, the detector object and its input signal, in the order of the
                // column headers.
                configsTableModel.addRow(new Object[]{
                    UserToolkit.getParent(Phase.class, fds.get(i)),
                    fds.get(i),
                    fds.get(i).getInputSignal(),});
            }
        } catch (Exception ex) {
            // Any failure, including one partway through filling the table, leaves the label "N/A"
            // and an empty table, and logs the detailed error.
            corrModelValLabel.setText("N/A");
            // setRowCount(0) drops every row at once, including any rows added before the failure.
            configsTableModel.setRowCount(0);
            log.log(Level.SEVERE, "Bad Fault Deg Sig {0}", 
                    UserToolkit.getDetailedErrorMessage(ex));
        }
    }
}
