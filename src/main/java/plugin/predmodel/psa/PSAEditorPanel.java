/*
 * A Swing editor for a PSA model, with a check box that chooses whether errors and weights are
 * learned and a three-column table (signal, error, weight) for hand-entered values. setElement
 * copies the model's signals, errors and weights into the table, and getConfiguredElement
 * validates each row and stores new arrays on the model. PSA keeps the panel from
 * createConfigPanel as its signal listener and calls signalsChanged when the signal count changes.
 * The check box handler only switches the table's editability and colour.
 */
package plugin.predmodel.psa;

import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The ConfigPanel for the PSA model.
 *
 */
final class PSAEditorPanel extends ConfigPanel<PSA> {

    private DefaultTable errWtTable;
    private JCheckBox learnErrWtCheckBox;

    /**
     * Constructor, cannot be instantiated outside the package.
     */
    public PSAEditorPanel() {
        this(new PSA());
    }

    /**
     * Constructor, cannot be instantiated outside of package.<br>
     * PSA is the PredictiveModel containing the configuration information. 
     * @param elementIn PSA
     */
    public PSAEditorPanel(PSA elementIn) {
        // buildDisplay must run before setElement, because setElement writes into errWtTable and
        // learnErrWtCheckBox, which only buildDisplay creates; any exception from setElement is
        // swallowed here.
        super(elementIn);
        buildDisplay();
        try {
            setElement(elementIn);
        } catch (Exception e) {}
    }

    /**
     * Updates the errWtTable when signals change.
     */
    public void signalsChanged() {
        PSA psa = getElement();
        int numRows = errWtTable.getModel().getRowCount();
        ArrayList<Signal> sigs = psa.getInputSignals();
        // Rows change only when the counts differ, so the same number of signals in a new order or
        // with new members leaves the table as it is.
        if(sigs.size() != numRows) {
            if(sigs.size() > numRows) {
                // When signals were added, only the new rows get a name, and their Error and
                // Weight cells stay empty; for example 2 rows and 3 signals name row 2 only.
                for (int r = numRows; r < sigs.size(); r++) {
                    errWtTable.setValueAt(sigs.get(r).getName(), r, 0);
                }
            }
            else {
                // Rows are rebuilt so that Error and Weight stay with the signal of the same name.
                HashMap<String, Object[]> vals = new HashMap<String, Object[]>();
                // Keyed by name, so if names repeat, the last row's values win; for example old
                // rows A, B, C and signals A, C give rows A and C, each with its old values.
                for (int r = 0; r < numRows; r++) {
                    vals.put((String) errWtTable.getValueAt(r, 0), new Object[] {
                            errWtTable.getValueAt(r, 1), errWtTable.getValueAt(r, 2)});
                }
                errWtTable.clearData();
                for (int r = 0; r < sigs.size(); r++) {
                    String name = sigs.get(r).getName();
                    errWtTable.setValueAt(name, r, 0);
                    Object[] v = vals.get(name);
                    if(v != null && v[0] != null) {
                        errWtTable.setValueAt(v[0], r, 1);
                    }
                    if(v != null && v[1] != null) {
                        errWtTable.setValueAt(v[1], r, 2);
                    }
                }
            }
        }

        // The check box is usable only while at least one signal is bound.
        learnErrWtCheckBox.setEnabled(sigs.size() > 0);
        validate();
    }

    /**
     * Retrieves the configured element within the GUI.
     * @return PSA PSA model.
     * @throws java.lang.Exception Error in retrieving data from error/weight table.
     */
    public PSA getConfiguredElement() throws Exception {
        PSA psa = getElement();
        psa.setLearnErrWt(learnErrWtCheckBox.isSelected());

        if(!psa.isLearnErrWt()) {
            int[] eIndices;
            // When indices come back, index 0 is taken as the row and index 1 as the column, and
            // column 1 is reported as an Error, any other column as a Weight.
            if((eIndices = GUIToolkit.stopCellEditing(
                    errWtTable)) != null) {
                if(eIndices[1] == 1) {
                    throw new Exception("Invalid Error specified for signal "
                            + psa.getInputSignals().get(eIndices[0]));
                }
                else {
                    throw new Exception("Invalid Weight specified for signal "
                            + psa.getInputSignals().get(eIndices[0]));
                }
            }
            // Arrays are sized by the bound signals, so each signal needs a table row, and an
            // empty cell reads null and is rejected below.
            double[] errs = new double[psa.getInputSignals().size()];
            double[] wts = new double[errs.length];

            for (int row = 0; row < errs.length; row++) {
                Double err = (Double) errWtTable.
                        getValueAt(row, 1);
                // Zero passes; only a null or negative error is rejected.
                if(err == null || err < 0) {
                    throw new Exception("Invalid Error specified for signal "
                            + psa.getInputSignals().get(row)
                            + "\n Error must be positive number");
                }
                errs[row] = err;
                Double wt = (Double) errWtTable.
                        getValueAt(row, 2);
                // A weight below 1, for example 0.5, is rejected.
                if(wt == null || wt < 1) {
                    throw new Exception("Invalid Weight specified for signal "
                            + psa.getInputSignals().get(row)
                            + "\n Weight must be a value >= 1");
                }
                wts[row] = wt;
            }
            // The model's arrays are replaced only after every row passes, so a rejected row
            // leaves the old errors and weights, though learnErrWt was already set above.
            psa.setErrors(errs);
            psa.setWeights(wts);
        }
        return psa;
    }

    /**
     * Set the model to edit and refresh the GUI components.
     * @param elementIn PSA
     * @throws java.lang.Exception Error setting errWtTable data.
     */
    public void setElement(PSA elementIn) throws Exception {
        super.setElement(elementIn);

        if(getElement() != null) {
            PSA psa = getElement();
            learnErrWtCheckBox.setSelected(psa.isLearnErrWt());

            // The table is rebuilt from scratch, and when the error or weight arrays are shorter
            // than the signal list, the later rows keep empty cells.
            errWtTable.clearData();
            ArrayList<Signal> sigs = psa.getInputSignals();
            int row = 0;
            double[] wts = psa.getWeights();
            double[] errs = psa.getErrors();
            for(Signal s : sigs) {
                errWtTable.setValueAt(s.getName(), row, 0);
                if(errs != null && row < errs.length) {
                    errWtTable.setValueAt(errs[row], row, 1);
                }
                if(wts != null && row < wts.length) {
                    errWtTable.setValueAt(wts[row], row, 2);
                }
                row++;
            }
            // The table state follows the check box, which was just set from the model.
            changeErrWtTableState();
            learnErrWtCheckBox.setEnabled(sigs.size() > 0);
        }
        else {
            // With no model, the check box is left selected and disabled, so the table is grey and
            // cannot be edited.
            errWtTable.clearData();
            learnErrWtCheckBox.setSelected(true);
            changeErrWtTableState();
            learnErrWtCheckBox.setEnabled(false);
        }

        repaint();
    }

    /**
     * Create the panel and its components.
     */
    public void buildDisplay() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        gbc.horizontalFilled();

        // errWtTable is assigned here, inside the call, and changeErrWtTableState and
        // signalsChanged depend on it.
        JScrollPane learnErrWtScrollPane =
                GUIToolkit.getPrefScrollPane(
                errWtTable = buildErrWtTable());

        // One chain adds the check box across the remaining columns, then a small vertical gap,
        // then the table's scroll pane without the horizontal fill and weight.
        gbc.horizontalFilled().setWeight(1f, 0f).setAnchor(GridBagConstraints.FIRST_LINE_START).xSpanRem().
        add(learnErrWtCheckBox = GUIToolkit.getPrefCheckBox(
                "Learn Errors and Weights", "Learn Errors and Weights",
                new ActionHandler())).
                add(Box.createVerticalStrut(4)).resetFill().resetWeight().
                add(learnErrWtScrollPane);

        add(panel);
    }

    /**
     * Build a formatted errWtTable.
     * @return DefaultTable errWtTable
     */
    public DefaultTable buildErrWtTable() {
        DefaultTable table = GUIToolkit.getPrefTable(
                new String[] {"Signal", "Error", "Weight"},
                new Class[]{String.class, Double.class, Double.class},
                new boolean[]{false, true, true},
                new Dimension(200, 100), false);
        // Column reordering is blocked because cells are read and written by fixed indices 0, 1
        // and 2.
        table.getTableHeader().setReorderingAllowed(false);
        return table;
    }

    /**
     * Turn on/off the table for editing errors and weights and set the background color.
     */
    private void changeErrWtTableState() {
        // The table is editable only when learning is off, and it is grey while learning is on.
        errWtTable.setEnabled(!learnErrWtCheckBox.isSelected());
        if(learnErrWtCheckBox.isSelected()) {
            errWtTable.setBackground(Color.LIGHT_GRAY);
        }
        else {
            errWtTable.setBackground(Color.WHITE);
        }
    }

    /**
     * Class for listening for actions.
     */
    class ActionHandler implements ActionListener {

        /**
         * Call changeErrWtTableState if learnErrWtCheckBox is source.
         * @param ae ActionEvent
         */
        public void actionPerformed(ActionEvent ae) {
            // Only the learn check box triggers a state change.
            if (ae.getSource() == learnErrWtCheckBox) {
                changeErrWtTableState();
            }
        }
    }
}
