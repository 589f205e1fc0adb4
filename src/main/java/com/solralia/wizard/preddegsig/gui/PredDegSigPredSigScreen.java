/*
 * Lets the user pick at most one predicted signal per enabled phase for a composite predicted
 * signal, and set its smoothing options. populate seeds the phase-to-signal map from the composite
 * signal. It then fills one table row per enabled phase that has a prediction model, sorted by
 * name, each with its own combo box editor. Each edit in the signal column reaches
 * TableChangeHandler, which updates the map and calls refreshPredSigEditors. That method updates
 * the shared tag and rebuilds the other rows' lists so they offer only signals matching it.
 * Callers read the results through getPredictedSignals, isSmoothingEnabled and
 * getSmoothingWindowSize.
 */
package com.solralia.wizard.preddegsig.gui;

import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictedTag;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.NumberFormatter;

/**
 * This class defines the Predicted Signal screen for Predicted Degradation Signal wizard. It is used to identify
 * predicted signal for each phase in this predicted signal.
 */
public class PredDegSigPredSigScreen extends JPanel
{
    private static final String NONE = "None";
    /**
     * Phase to chosen signal. A row set back to None keeps its phase as a key with a null value,
     * so code here tests values rather than keys, and callers of getPredictedSignals can see null
     * entries.
     */
    private HashMap<Phase, PredictedSignal> map = new HashMap<Phase, PredictedSignal>();
    private JLabel title;
    private JLabel helpImage;
    private JTextArea educationalText;
    private JCheckBox enableSmoothingCheckBox;
    private JFormattedTextField smoothingWindowField;
    private DefaultTable predSigTable;
    /**
     * One combo box per table row; index i is the editor of row i, because populate adds an editor
     * exactly when it adds a row.
     */
    private ArrayList<JComboBox> predSigListEditors;
    private JFrame parent;
    private JScrollPane predSigsPane;

    /**
     * Tag of the current selections, used to narrow the signals each row offers; null means no
     * narrowing.
     */
    private RTag tag;

    /**
     * Constructor.
     *
     * @param model project
     * @param compPredSig Predicted Degradation Signal
     * @param corrModel Correlation model
     * @param parent Parent frame
     * @param theme GUI theme
     */
    public PredDegSigPredSigScreen(Project model, CompositePredictedSignal compPredSig, CorrelationModel corrModel,
                                JFrame parent, Constants.COLOR_THEME theme)

    {
        this.parent = parent;
        // initComponents must run first because populate fills the fields it creates. The listener
        // is added only afterwards, so the values populate writes into the table are not handled
        // as user edits.
        initComponents(theme);
        populate(model, compPredSig, corrModel);
        predSigTable.getModel().addTableModelListener(
            new TableChangeHandler());
    }

    private void initComponents(Constants.COLOR_THEME theme)
    {
        title = new JLabel();
        helpImage = new JLabel();
        // Column order must match the BINDING_TABLE_COLUMN ordinals that every getValueAt and
        // setValueAt call here uses.
        predSigTable = new DefaultTable(new String[]{"Phase", "Predicted Signal"},
            new Class[]{Phase.class, Object.class},
            new boolean[]{false, true},
            false);
        predSigListEditors = new ArrayList<JComboBox>();
        educationalText = new JTextArea();
        predSigsPane = new JScrollPane();

        // Smoothing checkbox
        enableSmoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Predictions",
                                      "Smooth predicted signal values",
                                      new ActionListener() {
                                        // The listener reads smoothingWindowField, which is
                                        // assigned a few lines later; this works because it only
                                        // runs on a click, after initComponents has finished.
                                        public void actionPerformed(
                                            ActionEvent e) {
                                          if (enableSmoothingCheckBox.isSelected()) {
                                            smoothingWindowField.setEnabled(true);
                                          } else {
                                            smoothingWindowField.setEnabled(false);
                                          }
                                        }

                                      }
                                );

        // Smoothing window
        smoothingWindowField = GUIToolkit.getIntegerTextField("Window size between 2 and 10000", 2, 10000);
        ((NumberFormatter)smoothingWindowField.getFormatter()).setAllowsInvalid(true);

        /**
         * Help gif
         */
        helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");
        // Final copy of the theme so the anonymous mouse listener can use it.
        final Constants.COLOR_THEME th = theme;
        helpImage.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                String helpText = "Predicted Signal for Predicted Degradation Signal: " +
                  "A predicted degradation signal can contain one prediction from each phase";
                new HelpDialog(parent, helpText, th).setVisible(true);
            }
        });

        /**
         * Main layout
         */
        GridBagConstraints gbc = null;
        setLayout(new GridBagLayout());
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);

        /**
         * Title
         */
        title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 3 - Define Degradation Signal Predicted Signal");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);

        gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
          GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
          new Insets(15, 50, 0, 75), 0, 0);
        add(title, gbc);

        /**
         * Help icon
         */
        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);

        // Same grid cell as the title; the large left inset pushes the icon to the right end of
        // the title row.
        gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
          GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
          new Insets(15, 480, 10, 10), 0, 0);
        add(helpImage, gbc);

        /**
         * Educational text
         */
        educationalText.setBackground(theme.panelBackGround);
        educationalText.setForeground(theme.panelForeGround);
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        educationalText.setText("Please select a predicted signal from each phase for ");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);

        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
          GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
          new Insets(10, 20, 5, 20), 0, 0);
        add(educationalText, gbc);

        /**
         * Binding table
         */
        predSigTable.setBackground(theme.panelBackGround);
        predSigTable.setForeground(theme.componentForeGround);
        predSigTable.setGridColor(theme.editableComponentForeGround);

        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme);
        predSigTable.setBorder(BorderFactory.
                               createLineBorder(predSigTable.getGridColor()));
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        predSigTable.getColumnModel().getColumn(
            BINDING_TABLE_COLUMN.PHASE.ordinal()).setCellRenderer(cr);
        predSigTable.getColumnModel().getColumn(
            BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setCellRenderer(cr);
        predSigTable.getColumnModel().getColumn(
            BINDING_TABLE_COLUMN.PHASE.ordinal()).setHeaderRenderer(tr);
        predSigTable.getColumnModel().getColumn(
            BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setHeaderRenderer(tr);
        predSigTable.setRowSelectionAllowed(false);

        predSigsPane.setBackground(theme.panelBackGround);
        predSigsPane.setViewportView(predSigTable);
        predSigsPane.setBorder(BorderFactory.createEmptyBorder());

        // Only the table has non-zero weights, so it takes all extra space in the panel.
        gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 50), 0, 0);
        add(predSigsPane, gbc);

        /**
         * Smoothing checkbox
         */
        gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 350), 0, 0);
        add(enableSmoothingCheckBox, gbc);

        /**
         * Smoothing window
         */
        gbc = new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 350), 0, 0);
        add(smoothingWindowField, gbc);
    }

    /**
     * Returns the predicted signals
     *
     * @return the predicted signals
     */
    public Map<Phase, PredictedSignal> getPredictedSignals()
    {
        return map;
    }

    /**
     * Returns <tt>true</tt> if smoothing of prediction is enabled
     *
     * @return <tt>true</tt> if smoothing enabled
     */
    public boolean isSmoothingEnabled()
    {
        return enableSmoothingCheckBox.isSelected();
    }

    /**
     * Returns the window size to be used for smoothing
     *
     * @return window size
     */
    public Short getSmoothingWindowSize()
    {
        // Returns null when the typed text does not parse or the commit fails. commitEdit moves
        // typed but uncommitted text into the value, so what the user sees is what is returned.
        if (!smoothingWindowField.isEditValid()) {
            return null;
        }
        try {
            smoothingWindowField.commitEdit();
        } catch (ParseException e) {
            return null;
        }

        Object nobj = smoothingWindowField.getValue();
        if ( (nobj != null) && (nobj instanceof Number)) {
            // Narrowed to short; a size within the 2 to 10000 range shown in the field's hint
            // fits, since a short holds up to 32767.
            return((Number)nobj).shortValue();
        }

        return null;
    }

    /**
     * Populate screen
     *
     * @param model project
     * @param compPredSig Predicted Degradation Signal
     * @param corrModel Correlation model
     */
    private void populate(Project model, CompositePredictedSignal compPredSig, CorrelationModel corrModel)
    {
        // Completes the intro sentence with the composite signal's name.
        educationalText.setText(educationalText.getText() + compPredSig.getName());

        // Smoothing
        enableSmoothingCheckBox.setSelected(compPredSig.isSmoothingEnabled());
        if (compPredSig.isSmoothingEnabled()) {
          smoothingWindowField.setEnabled(true);
          // The window size is loaded only when smoothing is on; otherwise the field stays
          // disabled with its initial content.
          smoothingWindowField.setValue(Integer.valueOf(compPredSig.getSmoothingWindowSize()));
        } else {
          smoothingWindowField.setEnabled(false);
        }

        // Enabled phases
        ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();

        // Sort the phases alphabetically
        Collections.sort(phases, new Comparator<Phase>() {
            // Ordered by toString, so rows appear alphabetically by phase.
            public int compare(Phase p1, Phase p2) {
                return p1.toString().compareTo(p2.toString());
            }
        });
        // Map between enabled phase and predicted signal
        for (PredictedSignal predSig : compPredSig.getSignals()) {
            Phase p = UserToolkit.getParent(Phase.class, predSig);
            if ( (p != null) && phases.contains(p)) {
                map.put(p, predSig);
                if (tag == null) {
                    tag = predSig.getTag();
                }
            }
        }

        // Initial table
        int row = 0;
        for (Phase phase : phases) {
            boolean predModelFound = false;
            // Phases with no prediction model get no row, and row only advances when a row is
            // added. This keeps table rows and predSigListEditors indices aligned.
            if (phase.getPredModelManager().getElements().size() > 0) {
                predModelFound = true;
            }
            if (predModelFound) {
                predSigTable.setValueAt(phase, row,
                                        BINDING_TABLE_COLUMN.PHASE.ordinal());

                // Show None if no predicted signal is associated with the phase
                predSigTable.setValueAt( (map.get(phase) == null) ? NONE : map.get(phase),
                                        row,
                                        BINDING_TABLE_COLUMN.SIGNAL.ordinal());
                // Initialize sigs editors
                predSigListEditors.add(new JComboBox());
                predSigTable.setCellEditorAt(new DefaultCellEditor(predSigListEditors.get(row)),
                                             row,
                                             BINDING_TABLE_COLUMN.SIGNAL.ordinal());
                row++;
            }
        }
        // -1 rebuilds every row's list for the seeded selections.
        refreshPredSigEditors( -1);
    }


    /**
     * Refresh predicted signal list editors after the selection in a row has changed.
     *
     * @param changedRow the row changed; -1 for all rows
     */
    private void refreshPredSigEditors(int changedRow)
    {
        // Works in two steps. First, the changed row updates the tag: a new signal sets tag to its
        // tag, and choosing None clears tag when no other phase still has a signal. Second, every
        // other row's list is rebuilt under that tag. For example, with rows A and B and nothing
        // chosen, picking signal s on A sets tag to s's tag, and B then lists only matching
        // signals plus None. Setting A back to None clears tag, and B lists everything again.
        int numRows = predSigTable.getRowCount();

        // Reset tag if no signals are selected
        if (changedRow != -1) {
            Phase p = (Phase) predSigTable.getValueAt(changedRow,
                BINDING_TABLE_COLUMN.PHASE.ordinal());

            PredictedSignal sig = map.get(p);

            if (sig != null) {
                tag = sig.getTag();
            }
            if ( (sig == null) && (tag != null)) {
                boolean predSigFound = false;
                for (Phase key : map.keySet()) {
                    // Keys are compared by reference, and p's own entry is skipped because it was
                    // just set to null.
                    if ( (key != p) && (map.get(key) != null)) {
                        predSigFound = true;
                        break;
                    }
                }
                if (!predSigFound) {
                    tag = null;
                }
            }
        }

        for (int i = 0; i < numRows; i++) {
            // The edited row's combo box is left as is, so its list is not rebuilt right after it
            // supplied the new value.
            if (i != changedRow) {
                Phase p = (Phase) predSigTable.getValueAt(i,
                    BINDING_TABLE_COLUMN.PHASE.ordinal());
                JComboBox predSigListEditor = predSigListEditors.get(i);
                predSigListEditor.removeAllItems();
                for (PredictedSignal psig : getSameTagPredSignalList(p)) {
                    predSigListEditor.addItem(psig);
                }
                // NONE is always offered last, so every row can be cleared.
                predSigListEditor.addItem(NONE);
            }
        }
    }

    /**
     * Get sorted predicted signal list for the given phase that is constrained by the selected tag
     * of the degradation signal
     *
     * @param p phase
     * @return list of predicted signals
     */
    private ArrayList<PredictedSignal> getSameTagPredSignalList(Phase p)
    {
        ArrayList<PredictedSignal> sigs = new ArrayList<PredictedSignal>();

        // getAll stays true when no phase other than p has a selection. That way a row whose
        // signal is the only selection still lists every signal and can switch freely.
        boolean getAll = true;
        for (Phase ph : map.keySet()) {
            if ( (ph != p) && (map.get(ph) != null)) {
                getAll = false;
            }
        }
        // There are three cases. With no constraint, all of the phase's signals are offered. An
        // ObservedTag must be the same object. Otherwise the signal's tag must be a PredictedTag
        // with the same name, ignoring case, and the same data type, so a predicted tag named Temp
        // also matches one named TEMP.
        if ( (tag == null) || (getAll == true)) {
            sigs.addAll(p.getPredModelManager().getPredSignalManager().getElements());
        } else if (tag instanceof ObservedTag) {
            for (PredictedSignal pSig : p.getPredModelManager().getPredSignalManager().getElements()) {
                if (pSig.getTag() == tag) {
                    sigs.add(pSig);
                }
            }
        } else {
            for (PredictedSignal pSig : p.getPredModelManager().getPredSignalManager().getElements()) {
                if (pSig.getTag() instanceof PredictedTag) {
                    if ( (pSig.getTag().getName().equalsIgnoreCase(tag.getName()))
                        && (pSig.getTag().getDataType() == tag.getDataType())) {
                        sigs.add(pSig);
                    }
                }
            }
        }

        // Sort the signals alphabetically
        Collections.sort(sigs, new Comparator<PredictedSignal>() {
            // toString order, so combo entries appear alphabetically.
            public int compare(PredictedSignal s1, PredictedSignal s2) {
                return s1.toString().compareTo(s2.toString());
            }
        });

        return sigs;
    }

    /**
     * Ordinals are the table column indexes: PHASE is 0, SIGNAL is 1.
     */
    private enum BINDING_TABLE_COLUMN
    {
        PHASE,
        SIGNAL}

    /**
     * This class implements table model listener for the Predicted Degradation Signal wizard table.
     */
    private class TableChangeHandler
        implements TableModelListener
    {
        /**
         * This <code>TableModelListener</code> method is called after every changes in the table data.
         *
         * @param tableModelEvent table model event object
         */
        public void tableChanged(TableModelEvent tableModelEvent)
        {
            // Only updates
            if (tableModelEvent.getType() != TableModelEvent.UPDATE) {
                return;
            }
            // Only the first row of the event is handled; a combo box edit updates one cell.
            int row = tableModelEvent.getFirstRow();
            // The header-row event names no single row.
            if (row == TableModelEvent.HEADER_ROW) {
                return;
            }

            Object value = predSigTable.getValueAt(row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
            // Anything that is not a signal, namely the NONE string, stores null for the phase
            // instead of removing the key.
            if (value instanceof PredictedSignal) {
                // Update map
                map.put( (Phase) predSigTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()),
                        (PredictedSignal) value);
            } else {
                map.put( (Phase) predSigTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()),
                        (PredictedSignal) null);
            }

            // Refresh list editors
            refreshPredSigEditors(row);
        }
    }
}
