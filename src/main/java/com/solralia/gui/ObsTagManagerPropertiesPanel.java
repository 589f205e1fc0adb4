package com.solralia.gui;

import com.solralia.project.model.ObservedTagManager;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Panel used to display properties of a observed tag manager.
 * 
 */
public class ObsTagManagerPropertiesPanel extends JTabbedPane {

    //
    //Private fields...
    //
    JPanel propertiesPanel;
    JTable configsTable;
    JScrollPane configsTablePane;
    //
    DefaultTableModel configsTableModel;

    /**
     * Ordinals index the table's columns, so CONTENT must stay first to match the single
     * "Contains" column. Any new constant needs its own column and entries in types and canEdit.
     */
    private enum TABLE_COLUMN {

        CONTENT
    };

    /** Creates a <code>ObsTagManagerPropertiesPanel</code> with the specified
     * color theme.
     * 
     * @param theme The color theme for this panel.
     */
    public ObsTagManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);

        //Enforce a resonable minimum size:
        setMinimumSize(new Dimension(150, 100));
        //No maximum!
    }

    /**
     * Method to set the observed tag manager (this sets the panel properties).
     * 
     * @param obsTagMngr ObservedTagManager object
     */
    public void setElement(ObservedTagManager obsTagMngr) {
        //Populate the panel...
        populate(obsTagMngr);
        //Validate:
        validate();
    }

    //
    //Private helper methods
    //
    private void initComponents(Constants.COLOR_THEME theme) {

        //Setup local variables

        propertiesPanel = new JPanel();
        configsTable = new JTable();
        configsTablePane = new JScrollPane();

        //Setup grid bag layout panel
        GridBagConstraints gbc = null;
        propertiesPanel.setLayout(new GridBagLayout());

        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        //Model table...

        //Anonymous shadow class...
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Contains"}) {

            // Indexed by column, so the length must equal the column count, which is 1.
            Class<?> types[] = new Class<?>[]{
                String.class
            };
            boolean canEdit[] = new boolean[]{
                false //No editing
            };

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
        // Turns off selection highlighting in this read-only summary.
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);
        //
        //Setup custom cell renderer for model (non-named) table...
        //
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);
        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder()); //No border
        configsTablePane.setViewportView(configsTable);
        //
        //Add model table...
        //
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, //At (0,1) spanning 1X1...
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, //Maintain space...
                new Insets(1, 1, 10, 1), 0, 0); //Wide bottom inset
        propertiesPanel.add(configsTablePane, gbc); //Add directly to panel

        //Add to tabbed pane
        //
        add("Properties", propertiesPanel);
    }

    private void populate(ObservedTagManager obsTagMngr) {
        //
        //Update table...
        //
        for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--) {
            configsTableModel.removeRow(i);
        }
        // Requires a non-null manager whose getElements() is also non-null.
        int numObsTags = obsTagMngr.getElements().size();
        //
        String txt = getContentString(numObsTags, "Observed Tag");
        //
        configsTableModel.addRow(new Object[]{txt});
    }

    /**
     * For example, 0 gives "No Observed Tag", 1 gives "1 Observed Tag" and 3 gives "3 Observed
     * Tags". A negative count gives " Observed Tag", with no number.
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num == 0) {
            sb.append("No");
        } else if (num > 0) {
            sb.append(num);
        }
        sb.append(' ').append(type);
        if (num > 1) {
            sb.append('s');
        }
        return sb.toString();
    }
}
