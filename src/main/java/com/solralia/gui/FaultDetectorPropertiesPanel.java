/*
 * Shows one FaultDetector read-only in four tabs. The constructor builds the tabs once, and
 * setElement clears and refills each of them for the detector given. The Configs tab is switched
 * off when the detector has no configs. The Enabled box combines the detector's own flag with the
 * project's per-class setting.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Read-only view of one FaultDetector, with tabs Properties (0), Configs (1), Input (2) and
 * States (3).
 */
public class FaultDetectorPropertiesPanel extends PluggablePropertiesPanel<FaultDetector> {
    JTextArea faultDetDesc;
    JCheckBox enabledCheckBox;
    JLabel levelLabel;
    DefaultTableModel configsTableModel;
    DefaultListModel inputListModel, statesListModel;

    public FaultDetectorPropertiesPanel(Constants.COLOR_THEME theme) {
        JPanel propertiesPanel = new JPanel(new BorderLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        faultDetDesc = new JTextArea();
        // The description and the check box are disabled, so the panel displays the detector but
        // cannot change it.
        faultDetDesc.setEnabled(false);
        faultDetDesc.setLineWrap(true);
        faultDetDesc.setWrapStyleWord(true);
        faultDetDesc.setBackground(theme.panelBackGround);
        faultDetDesc.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        propertiesPanel.add(faultDetDesc, BorderLayout.CENTER);
        JPanel statePanel = new JPanel(new BorderLayout());
        statePanel.setBackground(theme.panelBackGround);
        enabledCheckBox = new JCheckBox("Enabled");
        enabledCheckBox.setBackground(theme.panelBackGround);
        enabledCheckBox.setEnabled(false);
        statePanel.add(enabledCheckBox, BorderLayout.PAGE_START);
        levelLabel = new JLabel();
        statePanel.add(levelLabel, BorderLayout.PAGE_END);
        propertiesPanel.add(statePanel, BorderLayout.PAGE_END);

        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Name", "Value"}) {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };
        JTable configsTable = new JTable(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setShowGrid(false);
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        // Both columns share one cell renderer and one header renderer; the count 2 matches the
        // Name and Value columns of the model.
        for (int i = 0; i < 2; i++) {
            configsTable.getColumnModel().getColumn(i).setCellRenderer(cr);
            configsTable.getColumnModel().getColumn(i).setHeaderRenderer(tr);
        }

        add("Properties", propertiesPanel);
        add("Configs", new JScrollPane(configsTable));
        add("Input", new JScrollPane(new JList(inputListModel = new DefaultListModel())));
        add("States", new JScrollPane(new JList(statesListModel = new DefaultListModel())));
        setMinimumSize(new Dimension(267, 157));
    }

    @Override
    public void setElement(FaultDetector fd) {
        super.setElement(fd);
        faultDetDesc.setText(fd.getName() + '\n' + fd.getDescription());
        // Clears any selection and puts the caret at the start of the new text.
        faultDetDesc.select(0, 0);
        // A detector of a type switched off in the project settings is shown as disabled.
        boolean enabled = fd.isEnabled() && UserToolkit.getParent(Project.class, fd)
                .getProjectSettings().isFaultDetEnabled(fd.getClass());
        enabledCheckBox.setSelected(enabled);
        // The note appears only when the detector itself is on but its class is off in the project
        // settings. For a class named Spike it reads "Enabled (SPIKE fault detectors globally
        // disabled)" and the box is unchecked.
        enabledCheckBox.setText(!enabled && fd.isEnabled()
                ? "Enabled (" + fd.getClass().getSimpleName().toUpperCase() + " fault detectors globally disabled)"
                : "Enabled");
        levelLabel.setText("Level: " + fd.getLevel() + ", window size: " + fd.getWindowSize());

        // Rows from the previous detector are removed before the new ones are added.
        configsTableModel.setRowCount(0);
        ArrayList<String> configNames = fd.getConfigNames();
        List<String> configs = GUIToolkit.getConfigStrings(fd.getConfigs());
        // A null or empty config list disables tab 1 and adds no rows. The loop condition repeats
        // hasConfigs, so size is never called on null.
        boolean hasConfigs = configs != null && configs.size() > 0;
        setEnabledAt(1, hasConfigs);
        for (int i = 0; hasConfigs && i < configs.size(); i++) {
            // Names and values are paired by index, so configNames must hold at least as many
            // entries as configs.
            configsTableModel.addRow(new Object[]{configNames.get(i), configs.get(i)});
        }

        inputListModel.removeAllElements();
        // The Input tab always has exactly one line: the bound signal's name, or "Unbound".
        inputListModel.addElement(fd.getInputSignal() != null ? fd.getInputSignal().getName() : "Unbound");
        statesListModel.removeAllElements();
        for (String state : fd.getStateNames()) {
            statesListModel.addElement(state);
        }
        validate();
    }
}
