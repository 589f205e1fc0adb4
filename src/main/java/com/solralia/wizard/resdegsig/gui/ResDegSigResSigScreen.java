/*
 * Builds the wizard panel where one residual signal is picked per phase for a composite residual
 * signal, along with a smoothing toggle and window size. The constructor lays out the widgets,
 * then populate seeds the phase-to-signal map and the table rows from the existing composite
 * signal, and only then attaches the table listener. Each edit in the signal column flows through
 * TableChangeHandler into the map, which then rebuilds the other rows' combo boxes so they only
 * offer signals matching the tag of the current selections. The map and the tag field are the
 * shared state, and callers read the results through the three public getters.
 */
package com.solralia.wizard.resdegsig.gui;

import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.RTag;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeResidualSignal;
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

public class ResDegSigResSigScreen extends JPanel {

    /**
     * Shown in the signal column and appended to every combo list to mean no signal; the change
     * handler turns it into a null map value.
     */
    private final static String NONE = "None";

    /**
     * Selected signal per phase. A phase set back to None keeps its key with a null value, so the
     * loops over the keys check for null rather than relying on whether the key is present.
     */
    private HashMap<Phase, ResidualSignal> map = new HashMap();

    private JLabel title;
    private JLabel helpImage;

    private JTextArea educationalText;
    private JCheckBox enableSmoothingCheckBox;
    private JFormattedTextField smoothingWindowField;
    private DefaultTable resSigTable;

    /**
     * One combo editor per table row, kept at the same index as its row; populate and
     * refreshResSigEditors both rely on that alignment.
     */
    private ArrayList<JComboBox> resSigListEditors;
    private JFrame parent;
    private JScrollPane resSigsPane;

    /**
     * Tag shared by the current selections; once another phase holds a signal, the choices for the
     * remaining phases are narrowed to signals carrying this exact tag object.
     */
    private RTag tag;

    /**
     * The ordinals are used as table column indexes, so the constant order must match the column
     * names passed to DefaultTable.
     */
    private enum BINDING_TABLE_COLUMN {

        PHASE, SIGNAL
    }

    public ResDegSigResSigScreen(Project model, CompositeResidualSignal compResSig, CorrelationModel corrModel, JFrame parent, Constants.COLOR_THEME theme) {
        this.parent = parent;
        initComponents(theme);
        populate(model, compResSig, corrModel);
        // Attaching the listener only after populate keeps the values written there from running
        // through the change handler as if they were user edits.
        resSigTable.getModel().addTableModelListener(new TableChangeHandler());
    }

    private void initComponents(final Constants.COLOR_THEME theme) {
        title = new JLabel();
        helpImage = new JLabel();
        // The phase column is read-only and the signal column editable; signal cells hold either a
        // ResidualSignal or the NONE string.
        resSigTable = new DefaultTable(new String[]{"Phase", "Residual Signal"}, new Class[]{Phase.class, Object.class}, new boolean[]{false, true}, false);
        resSigListEditors = new ArrayList<JComboBox>();
        educationalText = new JTextArea();
        resSigsPane = new JScrollPane();
        // The listener only enables the window field while smoothing is checked; populate sets the
        // same enabled state itself rather than relying on this listener.
        enableSmoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Residuals", "Smooth residual signal values", new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (enableSmoothingCheckBox.isSelected()) {
                    smoothingWindowField.setEnabled(true);
                } else {
                    smoothingWindowField.setEnabled(false);
                }
            }
        });
        smoothingWindowField = GUIToolkit.getIntegerTextField("Window size between 2 and 10000", 2, 10000);
        ((NumberFormatter) smoothingWindowField.getFormatter()).setAllowsInvalid(true);

        helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");
        final Constants.COLOR_THEME helpTheme = theme;
        helpImage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                String helpText = "Residual Signal for Residual Degradation Signal: A residual degradation signal can contain one residual from each phase";
                new HelpDialog(parent, helpText, helpTheme).setVisible(true);
            }
        });

        GridBagConstraints gbc = null;
        setLayout(new java.awt.GridBagLayout());
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);

        title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 3 - Define Degradation Signal Residual Signal");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(15, 50, 0, 75), 0, 0);
        add(title, gbc);

        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        // Same grid cell as the title; the large left inset pushes the help icon to the right end
        // of that row.
        gbc = new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(15, 480, 10, 10), 0, 0);
        add(helpImage, gbc);

        educationalText.setBackground(theme.panelBackGround);
        educationalText.setForeground(theme.panelForeGround);
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        educationalText.setText("Please select a residual signal from each phase for ");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
        gbc = new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(10, 20, 5, 20), 0, 0);
        add(educationalText, gbc);

        resSigTable.setBackground(theme.panelBackGround);
        resSigTable.setForeground(theme.componentForeGround);
        resSigTable.setGridColor(theme.editableComponentForeGround);
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme);
        resSigTable.setBorder(BorderFactory.createLineBorder(resSigTable.getGridColor()));
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        resSigTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.PHASE.ordinal()).setCellRenderer(cr);
        resSigTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setCellRenderer(cr);
        resSigTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.PHASE.ordinal()).setHeaderRenderer(tr);
        resSigTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setHeaderRenderer(tr);

        resSigTable.setRowSelectionAllowed(false);
        resSigsPane.setBackground(theme.panelBackGround);
        resSigsPane.setViewportView(resSigTable);
        resSigsPane.setBorder(BorderFactory.createEmptyBorder());

        // Only the table takes extra space, with weights of 1.0 in both directions.
        gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 50), 0, 0);
        add(resSigsPane, gbc);

        gbc = new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 350), 0, 0);
        add(enableSmoothingCheckBox, gbc);

        gbc = new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 20, 5, 350), 0, 0);
        add(smoothingWindowField, gbc);

    }

    /**
     * Returns the live map, not a copy; phases set to None appear with null values, and phases
     * that were never selected are absent.
     */
    public Map<Phase, ResidualSignal> getResidualSignals() {
        return map;
    }

    public boolean isSmoothingEnabled() {
        return enableSmoothingCheckBox.isSelected();
    }

    /**
     * Returns null when the text does not parse or the value is not a Number; otherwise it narrows
     * to short, so 500 returns 500, while values above 32767 would wrap.
     */
    public Short getSmoothingWindowSize() {
        if (!smoothingWindowField.isEditValid()) {
            return null;
        }
        Object nobj = smoothingWindowField.getValue();
        if (nobj != null && nobj instanceof Number) {
            return ((Number) nobj).shortValue();
        }
        return null;
    }

    /**
     * Seeds the screen from an existing composite signal: appends its name to the prompt, copies
     * the smoothing settings, and records each of its signals whose parent phase is enabled,
     * taking the first such signal's tag as the shared tag.
     */
    private void populate(Project model, CompositeResidualSignal compResSig, CorrelationModel corrModel) {
        educationalText.setText(educationalText.getText() + compResSig.getName());

        enableSmoothingCheckBox.setSelected(compResSig.isSmoothingEnabled());
        if (compResSig.isSmoothingEnabled()) {
            smoothingWindowField.setEnabled(true);
            smoothingWindowField.setValue(new Integer(compResSig.getSmoothingWindowSize()));
        } else {
            smoothingWindowField.setEnabled(false);
        }

        ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();
        // Sorting by display text fixes the row order; phases shown as B and A become row 0 = A
        // and row 1 = B.
        Collections.sort(phases, new Comparator<Phase>() {

            @Override
            public int compare(Phase p1, Phase p2) {
                return p1.toString().compareTo(p2.toString());
            }
        });
        for (ResidualSignal resSig : compResSig.getSignals()) {
            Phase p = UserToolkit.getParent(Phase.class, resSig);
            if (p != null && phases.contains(p)) {
                map.put(p, resSig);
                if (tag == null) {
                    tag = resSig.getTag();
                }
            }
        }
        // Rows are only created for phases with at least one prediction model, so rows can skip
        // phases; the row counter, not the phase position, picks the editor from
        // resSigListEditors.
        int row = 0;
        for (Phase phase : phases) {
            boolean predModelFound = false;
            if (phase.getPredModelManager().getElements().size() > 0) {
                predModelFound = true;
            }
            if (predModelFound) {
                resSigTable.setValueAt(phase, row, BINDING_TABLE_COLUMN.PHASE.ordinal());
                // A phase with no stored signal shows NONE.
                resSigTable.setValueAt((map.get(phase) == null ? NONE : map.get(phase)), row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());

                resSigListEditors.add(new JComboBox());
                resSigTable.setCellEditorAt(new DefaultCellEditor(resSigListEditors.get(row)), row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
                row++;
            }
        }
        // -1 means no row changed, so the tag stays as seeded and every row's combo list is
        // filled.
        refreshResSigEditors(-1);
    }

    /**
     * After a change in changedRow, updates the shared tag and rebuilds the combo lists of all
     * other rows. A new selection makes its tag the shared one; clearing a row resets the tag to
     * null only when no other phase still holds a signal, which reopens the full lists.
     */
    private void refreshResSigEditors(int changedRow) {
        int numRows = resSigTable.getRowCount();
        if (changedRow != -1) {
            Phase p = (Phase) resSigTable.getValueAt(changedRow, BINDING_TABLE_COLUMN.PHASE.ordinal());
            ResidualSignal sig = map.get(p);
            if (sig != null) {
                tag = sig.getTag();
            }
            if (sig == null && tag != null) {
                boolean resSigFound = false;
                for (Phase key : map.keySet()) {
                    if (key != p && map.get(key) != null) {
                        resSigFound = true;
                        break;
                    }
                }
                if (!resSigFound) {
                    tag = null;
                }
            }
        }
        for (int i = 0; i < numRows; i++) {
            // The edited row's combo is skipped, so its items and selection stay as the user left
            // them.
            if (i != changedRow) {
                Phase p = (Phase) resSigTable.getValueAt(i, BINDING_TABLE_COLUMN.PHASE.ordinal());
                JComboBox resSigListEditor = resSigListEditors.get(i);
                resSigListEditor.removeAllItems();
                for (ResidualSignal psig : getSameTagResSignalList(p)) {
                    resSigListEditor.addItem(psig);
                }
                // NONE is always the last choice, which lets any row be cleared.
                resSigListEditor.addItem(NONE);
            }
        }
    }

    /**
     * Lists the choices for phase p. When some other phase holds a signal and a tag is set, only
     * p's signals whose tag is the same object as the shared tag are returned, and only when that
     * tag is an ObservedTag; otherwise all of p's signals are returned. Example: with phase A
     * holding a signal of tag T, B's list holds only B's T signals, while A's own list stays
     * unrestricted because no phase besides A has a selection.
     */
    private ArrayList<ResidualSignal> getSameTagResSignalList(Phase p) {
        ArrayList<ResidualSignal> sigs = new ArrayList();
        boolean getAll = true;
        for (Phase ph : map.keySet()) {
            if (ph != p && map.get(ph) != null) {
                getAll = false;
            }
        }
        if (tag != null && !getAll) {
            if (tag instanceof ObservedTag) {
                for (ResidualSignal rSig : p.getPredModelManager().getResSignalManager().getElements()) {
                    if (rSig.getTag() == tag) {
                        sigs.add(rSig);
                    }
                }
            }
        } else {
            sigs.addAll(p.getPredModelManager().getResSignalManager().getElements());
        }
        // Sorted by display text so the combo order stays the same between rebuilds.
        Collections.sort(sigs, new Comparator<ResidualSignal>() {

            @Override
            public int compare(ResidualSignal s1, ResidualSignal s2) {
                return s1.toString().compareTo(s2.toString());
            }
        });
        return sigs;
    }

    /**
     * Copies each edit of the signal column into the map and refreshes the other rows' choices.
     */
    private class TableChangeHandler implements TableModelListener {

        public void tableChanged(TableModelEvent tableModelEvent) {
            // Only interested in changes to the table as a result of updating
            if (tableModelEvent.getType() != TableModelEvent.UPDATE) {
                return;
            }

            // Check to make sure the row for the update is valid
            int row = tableModelEvent.getFirstRow();
            if (row == TableModelEvent.HEADER_ROW) {
                return;
            }

            // Any value that is not a signal, such as the NONE string, is stored as null, so the
            // phase stays a key with no selection.
            Object value = resSigTable.getValueAt(row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
            if (value instanceof ResidualSignal) {
                map.put((Phase) resSigTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()), (ResidualSignal) value);
            } else {
                map.put((Phase) resSigTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()), (ResidualSignal) null);
            }
            refreshResSigEditors(row);
        }
    }
}
