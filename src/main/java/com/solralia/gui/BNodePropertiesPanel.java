/*
 * A two-tab panel shows one Bayesian-network node: a "Properties" tab with its associated element
 * and, for decision nodes, a threshold, and a probability tab. The constructor builds both tables
 * once through initComponents. Each setElement call runs populate, which clears the property rows
 * and refills them. It then calls setUpProbTable to swap in a fresh ProbabilityTableModel whose
 * columns fit the node, and finally adds either prior or conditional probability rows and renames
 * the second tab to match.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.Signal;
import com.solralia.gui.utils.ProbabilityFormat;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.gui.MComponent;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Class for a JTabbedPane that gives details of a node of the Bayesian network:
 * its properties and its probabilities.
 */
public class BNodePropertiesPanel extends JTabbedPane{

    JPanel propertiesPanel;
    JPanel probsPanel;

    JTable propertiesTable;
    JScrollPane propertiesTablePane;
    DefaultTableModel propertiesTableModel;
    JTable probsTable;
    /**
     * Scroll pane that hosts probsTable, despite its name.
     */
    JScrollPane bindingsTablePane;
    /**
     * Reassigned by every setUpProbTable call, so it always refers to the model probsTable
     * currently shows; populate adds rows through it.
     */
    DefaultTableModel  probsTableModel;

    /**
     * Supplies the colours for panels, tables and renderers; it must be set before initComponents
     * reads it.
     */
    Constants.COLOR_THEME theme;

    /**
     * Ordinals give the column indexes of the properties table: NAME is 0 and VALUE is 1.
     */
    private enum CONFIG_TABLE_COLUMN{

        NAME,
        VALUE
    }

    /**
     * Ordinals give the column indexes of the initial two-column probability model, STATE 0 and
     * PROB 1.
     */
    private enum PROB_TABLE_COLUMN{

        STATE,
        PROB
    }

    public BNodePropertiesPanel(Constants.COLOR_THEME colorTheme){

        theme = colorTheme;

        // Runs after theme is assigned, because every colour set there comes from theme.
        initComponents();

        setMinimumSize(new Dimension(270, 125));
    }

    /**
     * validate re-lays out the pane, since populate may have replaced the probability model with a
     * different number of columns.
     */
    public void setElement(BNode<?> node){

        populate(node);

        validate();
    }

    private void initComponents(){

        propertiesPanel = new JPanel();
        probsPanel = new JPanel();
        propertiesTable = new JTable();
        propertiesTablePane = new JScrollPane();
        probsTable = new JTable();
        bindingsTablePane = new JScrollPane();

        GridBagConstraints gbc = null;

        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        probsPanel.setLayout(new GridBagLayout());
        probsPanel.setBackground(theme.panelBackGround);
        probsPanel.setForeground(theme.panelForeGround);

        // Two columns with blank headers; canEdit makes every cell read-only, and getColumnClass
        // reports String for the name column and Object for the value column.
        propertiesTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "", "", }) {

            Class<?>[] types = new Class[] { java.lang.String.class, java.lang.Object.class, };

            boolean[] canEdit = new boolean[] { false, false, };

            @Override
            public Class<?> getColumnClass(int columnIndex) {

                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {

                return canEdit[columnIndex];
            }
        };
        propertiesTable.setModel(propertiesTableModel);
        propertiesTable.getTableHeader().setReorderingAllowed(false);
        propertiesTable.setBackground(theme.panelBackGround);
        propertiesTable.setForeground(theme.componentForeGround);
        // The grid colour matches the background and showGrid is off, so no cell lines are
        // visible.
        propertiesTable.setGridColor(theme.panelBackGround);
        propertiesTable.setCellSelectionEnabled(false);
        propertiesTable.setShowGrid(false);

        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        propertiesTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        propertiesTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        propertiesTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        propertiesTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        propertiesTablePane.setBackground(theme.panelBackGround);
        propertiesTablePane.setForeground(theme.panelForeGround);
        propertiesTablePane.getViewport().setBackground(theme.panelBackGround);
        propertiesTablePane.getViewport().setForeground(theme.panelForeGround);
        propertiesTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        propertiesTablePane.setBorder(BorderFactory.createEmptyBorder());
        propertiesTablePane.setViewportView(propertiesTable);
        // Weights of 1.0 with fill BOTH let the scroll pane take all of the panel's space, keeping
        // a 10-pixel bottom inset.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new java.awt.Insets(1, 1, 10, 1), 0, 0);
        propertiesPanel.add(propertiesTablePane, gbc);

        // Placeholder model shown until the first setElement; setUpProbTable replaces it with a
        // ProbabilityTableModel.
        probsTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "State", "Prob", }) {

            Class<?>[] types = new Class[] { java.lang.String.class, java.lang.Object.class, };

            boolean[] canEdit = new boolean[] { false, false, };

            @Override
            public Class<?> getColumnClass(int columnIndex) {

                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {

                return canEdit[columnIndex];
            }
        };
        probsTable.setModel(probsTableModel);
        probsTable.getTableHeader().setReorderingAllowed(false);
        probsTable.setBackground(theme.panelBackGround);
        probsTable.setForeground(theme.componentForeGround);
        probsTable.setCellSelectionEnabled(false);
        probsTable.setShowGrid(false);

        cr = new CustomTableCellRenderer(theme, true);
        tr = new TableHeaderRenderer(theme);
        probsTable.getColumnModel().getColumn(PROB_TABLE_COLUMN.STATE.ordinal()).setCellRenderer(cr);
        probsTable.getColumnModel().getColumn(PROB_TABLE_COLUMN.PROB.ordinal()).setCellRenderer(cr);
        probsTable.getColumnModel().getColumn(PROB_TABLE_COLUMN.STATE.ordinal()).setHeaderRenderer(tr);
        probsTable.getColumnModel().getColumn(PROB_TABLE_COLUMN.PROB.ordinal()).setHeaderRenderer(tr);

        bindingsTablePane.setBackground(theme.panelBackGround);
        bindingsTablePane.setForeground(theme.panelForeGround);
        bindingsTablePane.getViewport().setBackground(theme.panelBackGround);
        bindingsTablePane.getViewport().setForeground(theme.panelForeGround);
        bindingsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        bindingsTablePane.setBorder(BorderFactory.createEmptyBorder());
        bindingsTablePane.setViewportView(probsTable);
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new java.awt.Insets(1, 1, 10, 1), 0, 0);
        probsPanel.add(bindingsTablePane, gbc);

        // Tab order matters: populate renames index 1, which is this probability tab.
        add("Properties", propertiesPanel);
        add("Probs", probsPanel);
    }

    private void populate(BNode<?> node){

        // Rows are removed from the last index down, so removing one never shifts the indexes
        // still to be removed.
        for(int i = propertiesTableModel.getRowCount() - 1; i >= 0; i--){

            propertiesTableModel.removeRow(i);
        }

        // If the element is none of the three checked types, including null (instanceof is false
        // for null), the row reads "Associated Element" with an empty name.
        Object comp = node.getAssocElement();

        String txt = "Associated Element";
        String name = "";
        if(comp instanceof MComponent){

            txt = "Associated Component";
            name = ((MComponent)comp).getName();
        } else if(comp instanceof Signal){

            txt = "Associated Component";
            name = ((Signal)comp).getName();
        } else if(comp instanceof FaultDetector){

            txt = "Associated Fault Detector";
            name = ((FaultDetector)comp).getName();
        }

        propertiesTableModel.addRow(new Object[] { txt, name });

        // Only decision nodes get a second row, holding their threshold formatted as a percentage.
        if(node instanceof DecisionNode){

            propertiesTableModel.addRow(new Object[] { "Threshold",
                    ProbabilityFormat.formatProbAsPercentage(((DecisionNode)node).getThreshold(), false) });
        }

        // Must run before any probability rows are added, because it replaces probsTableModel;
        // rows added afterwards go into the new model.
        setUpProbTable(node);

        int numParentStateCombs = node.getNumParentNodeStateCombs();
        float[] priorProbs = node.getPriorProbs();

        float[][] condProbs = node.getCondProbs();

        // nodes without parent state combinations show their prior probabilities,
        // nodes with parents show their conditional probabilities
        if(numParentStateCombs < 1 && priorProbs != null && priorProbs.length == node.getStateNames().size()){

            // Prior branch, taken only when priorProbs has exactly one entry per state name. If
            // neither branch matches, the table keeps its headers with no rows and the tab title
            // is unchanged.
            super.setTitleAt(1, "Prior Probs");

            for(int i = 0; i < priorProbs.length; i++){

                probsTableModel.addRow(new Object[] {

                        node.getStateNames().get(i),

                        ProbabilityFormat.formatProbAsPercentage(priorProbs[i], true)

                });
            }

        }

        else if(numParentStateCombs > 0 && condProbs != null && condProbs.length == numParentStateCombs){

            // Conditional branch, taken only when condProbs has exactly one row per parent-state
            // combination.
            super.setTitleAt(1, "Conditional Probs");

            for(int i = 0; i < numParentStateCombs; i++){

                int colIndx = 0;

                String[] parentStateComb = node.getParentNodeStateCombNames(i);

                // The row is sized to the model's columns: parent state names first, then one
                // probability per state. Example: parents A and B and states Low and High give
                // columns A, B, Low(%), High(%), and row i is [A's state, B's state, P(Low),
                // P(High)].
                Object[] row = new Object[probsTableModel.getColumnCount()];
                
                for(int j = 0; j < parentStateComb.length; j++){
                
                    row[colIndx] = parentStateComb[j];
                    colIndx++;
                }

                float[] combCondProbs = condProbs[i];

                for(int j = 0; j < combCondProbs.length; j++){

                    row[colIndx] = ProbabilityFormat.formatProbAsPercentage(combCondProbs[j], true);
                    
                    colIndx++;
                }
                probsTableModel.addRow(row);
            }
        }
    }

    /**
     * Renderers are reapplied to every column because setModel rebuilds the table's columns from
     * the new model (JTable's default), discarding the renderers set earlier.
     */
    private void setUpProbTable(BNode<?> bnode){

        probsTableModel = new ProbabilityTableModel(bnode);

        probsTable.setModel(probsTableModel);
        probsTable.getTableHeader().setReorderingAllowed(false);

        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);

        int cols = probsTable.getColumnCount();
        for(int i = 0; i < cols; i++){

            probsTable.getColumnModel().getColumn(i).setCellRenderer(cr);
            probsTable.getColumnModel().getColumn(i).setHeaderRenderer(tr);
        }
    }

    /**
     * Read-only, all-String model whose column layout depends on whether the node has parents.
     */
    class ProbabilityTableModel  extends DefaultTableModel {

        Class<?>[] types;

        boolean[] canEdit;

        public ProbabilityTableModel(BNode<?> node) {

            String[] columnNames = null;

            // With parents, one column per parent (its name) is followed by one column per state
            // (its name plus "(%)").
            if(node.getParentNodes().size() > 0){

                ArrayList<BNode<?>> parentNodes = node.getParentNodes();

                columnNames = new String[parentNodes.size() + node.getStateNames().size()];

                int i = 0;

                for(i = 0; i < parentNodes.size(); i++){

                    columnNames[i] = parentNodes.get(i).getName();
                }

                // i carries on from the parent count, so the state index is i minus the number of
                // parents; with 2 parents, column 2 takes state 0.
                for(; i < columnNames.length; i++){

                    columnNames[i] = node.getStateNames().get(i - parentNodes.size()) + "(%)";
                }

            } else{

                // A node without parents gets two fixed columns, matching the two-value rows of
                // the prior branch in populate.
                columnNames = new String[] { "State", "Probability (%)" };
            }

            // Every column is String and none is editable; both arrays are sized to the column
            // count, which bounds the valid columnIndex for the overrides below.
            types = new Class<?>[columnNames.length];
            Arrays.fill(types, java.lang.String.class);

            canEdit  = new boolean[columnNames.length];
            Arrays.fill(canEdit, false);

            setDataVector(new Object[][] {}, columnNames);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {

            return types[columnIndex];
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {

            return canEdit[columnIndex];
        }
    }
}
