/*
 * Modal dialog for choosing the project's data store type, showing that store's own configuration
 * panel, and moving the project into the chosen store. Picking a type in the combo box creates a
 * new store and passes it to setElement, which rebuilds the configuration area and reselects the
 * combo entry while events are suppressed. Apply or OK installs the store in the project, saves
 * the project into it, reverts to the previous store if that save fails, and then calls
 * RunPHM.runphm.projectChanged. OK closes only when all of this succeeds. An EventFlagger gates
 * every action event, so changes the dialog makes to its own controls are not handled as user
 * input.
 */
package com.solralia.gui;

import com.solralia.core.ConfigPanel;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.Pluggable;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DataStore;
import com.solralia.gui.utils.CurrentElement;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dialog to customize a datastore. 
 */
public class DataStoreDialog extends JDialog implements CurrentElement<DataStore> {

    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    /**
     * Holds the data store type names; choosing one replaces the edited store with a new instance
     * of that type.
     */
    private JComboBox dataStoreTypeComboBox;
    private JPanel mainPanel;
    private JPanel selectPanel;
    /**
     * Holds the current store's configuration panel. It is null while the current store supplies
     * no panel, and replaceConfigPanel checks that null to decide whether the select panel's
     * layout must be narrowed again.
     */
    private JPanel wrapperConfigPanel;
    private JPanel bindingPanel;
    private JPanel buttonPanel;
    /**
     * Reused by every layout step. This works because GridBagLayout.setConstraints keeps its own
     * copy, so each step must set every field it relies on.
     */
    private GridBagConstraints mainConstraints;
    private GridBagLayout mainLayout;
    private DesignWindow designWin;
    /**
     * The panel returned by the current store. It is null when the store has none or when creating
     * it failed, and apply consults it before saving.
     */
    private ConfigPanel<?> configPanel;
    private EventFlagger eventFlagger;
    private ActionHandler actionHandler;
    /**
     * The store being edited. It becomes the project's store only inside apply.
     */
    private DataStore element;

    public DataStoreDialog(DesignWindow designWinIn) {
        super(designWinIn, "Data Store Dialog");
        // make the dialog modal so that the DesignWindow can't be accessed
        setVisible(false);
        setModal(true);
        designWin = designWinIn;
        eventFlagger = new EventFlagger(this);
        // Both objects must exist before the panels are built, because the combo box and the
        // buttons register actionHandler as their listener.
        actionHandler = new ActionHandler();
        try {
            // Filling the combo box can fire action events, and disabling events keeps them from
            // being treated as a type change.
            eventFlagger.disableEvents();
            selectPanel = buildSelectPanel();
            // placeholder until a configuration panel is set
            wrapperConfigPanel = new JPanel();
            bindingPanel = buildBindingPanel();
            buttonPanel = buildButtonPanel();
            mainPanel = new JPanel();
            add(mainPanel);
            mainLayout = new GridBagLayout();
            mainPanel.setLayout(mainLayout);
            mainConstraints = new GridBagConstraints();
            mainConstraints.gridx = 0;
            mainConstraints.gridy = 0;
            mainConstraints.fill = GridBagConstraints.BOTH;
            mainConstraints.weightx = 0.5;
            mainConstraints.weighty = 1.0;
            mainConstraints.insets = GUIToolkit.PREF_INSETS;
            // Row 0, column 0. The select panel gets a smaller horizontal weight (0.5 against
            // 1.0), so the configuration panel later placed in column 1 takes most of the extra
            // width.
            mainLayout.setConstraints(selectPanel, mainConstraints);
            mainConstraints.gridy = 1;
            mainConstraints.weightx = 1.0;
            mainLayout.setConstraints(wrapperConfigPanel, mainConstraints);
            mainConstraints.gridx = 0;
            // The binding panel spans both columns.
            mainConstraints.gridwidth = 2;
            mainLayout.setConstraints(bindingPanel, mainConstraints);
            mainConstraints.gridy = 2;
            // The button row fills only horizontally and has no vertical weight, so extra height
            // goes to the panels above it.
            mainConstraints.fill = GridBagConstraints.HORIZONTAL;
            mainConstraints.weighty = 0;
            mainLayout.setConstraints(buttonPanel, mainConstraints);
            mainPanel.add(selectPanel);
            mainPanel.add(wrapperConfigPanel);
            mainPanel.add(bindingPanel);
            mainPanel.add(buttonPanel);
            setSize(428, 416);
            GUIToolkit.centerOnScreen(this);
            toFront();
            // Closing the window runs exit, the same path as Cancel.
            addWindowListener(actionHandler);
        } finally {
            eventFlagger.enableEvents();
        }
    }

    private JPanel buildSelectPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Data Store"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Passing actionHandler here is why it must be created first; selections in this box reach
        // changeDataStore.
        dataStoreTypeComboBox = GUIToolkit.getPrefComboBox(false, "Data store type", actionHandler);
        ArrayList<String> typeNames = Project.getDataStoreTypeNames();
        // FILESTORE is always offered, even when the project reports no such type. For example,
        // the names [B, A] become [A, B, FILESTORE] after the add and the sort.
        if (typeNames.indexOf("FILESTORE") == -1) {
            // add filestore in event file store plugin does not exist!!!!
            typeNames.add("FILESTORE");
        }
        // sort all the data store names in ascending order by name
        Collections.sort(typeNames);
        GUIToolkit.refillComboBox(dataStoreTypeComboBox, typeNames);
        gbc.xSpanRem().horizontalFilled().setWeight(1,0)
        .add(GUIToolkit.getPrefLabel("Data Store Type"))
        .add(Box.createVerticalStrut(4))
        .add(dataStoreTypeComboBox)
        .add(Box.createVerticalStrut(4))
        .resetWeight().resetFill()
        .add(Box.createGlue());
        return panel;
    }

    /**
     * Builds a titled Properties panel that holds only glue.
     */
    private JPanel buildBindingPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.setAnchor(GridBagConstraints.FIRST_LINE_START).horizontalFilled().setWeight(1, 0)
        .resetWeight().resetFill()
        .add(Box.createGlue());
        return panel;
    }

    /**
     * Swaps the configuration area for the panel the given store provides, and adjusts the select
     * panel to match. A null panel removes the area entirely. A failure puts a red error label in
     * its place and shows an error dialog. Otherwise the panel goes into a new wrapper at column
     * 1, row 0.
     */
    private void replaceConfigPanel(Pluggable pluggable) {
        JPanel pluggablePanel = null;
        try {
            configPanel = pluggable.createConfigPanel();
            if (configPanel == null) {
                // data store plugin cannot be configured
                if (wrapperConfigPanel != null) {
                    mainPanel.remove(wrapperConfigPanel);
                    wrapperConfigPanel = null;
                    mainConstraints.gridx = 0;
                    mainConstraints.gridy = 0;
                    mainConstraints.gridwidth = 2;
                    mainConstraints.fill = GridBagConstraints.HORIZONTAL;
                    mainConstraints.weightx = 1;
                    mainConstraints.weighty = 0;
                    mainLayout.setConstraints(selectPanel, mainConstraints);
                }
                return;
            }
            if (wrapperConfigPanel == null) {
                // wrapper was removed before, so restore the select panel layout
                mainConstraints.gridx = 0;
                mainConstraints.gridy = 0;
                mainConstraints.gridwidth = 1;
                mainConstraints.fill = GridBagConstraints.BOTH;
                mainConstraints.weightx = 0.5;
                mainConstraints.weighty = 1.0;
                mainLayout.setConstraints(selectPanel, mainConstraints);
            }
            pluggablePanel = configPanel;
        } catch (Throwable t) {
            // Cleared so that apply does not use a panel that failed to build.
            configPanel = null;
            JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
            errorLabel.setForeground(Color.red);
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            pluggablePanel = new JPanel(new GridBagLayout());
            pluggablePanel.add(errorLabel);
            // The select panel must shrink here as well, because the error panel also takes column
            // 1.
            if (wrapperConfigPanel == null) {
                mainConstraints.gridx = 0;
                mainConstraints.gridy = 0;
                mainConstraints.gridwidth = 1;
                mainConstraints.fill = GridBagConstraints.BOTH;
                mainConstraints.weightx = 0.5;
                mainConstraints.weighty = 1.0;
                mainLayout.setConstraints(selectPanel, mainConstraints);
            }
            ErrorDialog.showErrorDialog(this, "Error rendering configuration editor", t);
        } finally {
            // get the component to layout the panel
            validate();
        }
        JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);
        // An empty panel gets no border, so a store with nothing to configure shows no titled
        // frame.
        if (pluggablePanel.getComponentCount() > 0) {
            gbc.xSpanRem().add(pluggablePanel);
            newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Data Store"));
        }
        // Column 1, beside the select panel, with full weight in both directions.
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 0;
        mainConstraints.gridwidth = 1;
        mainConstraints.fill = GridBagConstraints.BOTH;
        mainConstraints.weightx = 1.0;
        mainConstraints.weighty = 1.0;
        mainLayout.setConstraints(newWrapperConfigPanel, mainConstraints);
        // The old wrapper is removed before the new one is added, so only one occupies the cell.
        if (wrapperConfigPanel != null) {
            mainPanel.remove(wrapperConfigPanel);
        }
        mainPanel.add(newWrapperConfigPanel);
        wrapperConfigPanel = newWrapperConfigPanel;
        wrapperConfigPanel.repaint();
        validate();
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Apply, OK and Cancel report to actionHandler. Help is not given actionHandler; HTMLHelp
        // is attached to it instead.
        gbc.noneFilled().setWeight(0.0).add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler))
        .add(Box.createHorizontalStrut(4))
        .add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler))
        .add(Box.createHorizontalStrut(4))
        .add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler))
        .add(Box.createHorizontalStrut(4))
        .add(helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring a Project DataStore");
        return panel;
    }

    @Override
    public void setElement(DataStore elementIn) throws Exception {
        // A null store is refused with a FixableException that carries two suggested fixes, and
        // the current element stays unchanged.
        if (elementIn == null) {
            ArrayList<String> fixes = new ArrayList<String>();
            fixes.add("First check if the Data Store plugin is available");
            fixes.add("Next contact tech support to check if the Data Store plugin is corrrupted");
            fixes.trimToSize();
            /* Data store must be set */
            throw new FixableException("Project Data Store is invalid.", this, fixes);
        }
        this.element = elementIn;
        // Rebuilds the configuration area and the combo selection for the new store.
        initialize();
    }

    @Override
    public DataStore getElement() {
        return element;
    }

    private void initialize() {
        try {
            // Events are off so that selecting the combo entry below does not call changeDataStore
            // and replace the store that was just set.
            eventFlagger.disableEvents();
            DataStore dStore = getElement();
            replaceConfigPanel(dStore);
            int indx = -1;
            // Entries are matched against the store's name from UserToolkit.getClassName. If
            // nothing matches, the combo keeps its previous selection, but the configuration area
            // has already been rebuilt.
            String dStoreTypeName = UserToolkit.getClassName(dStore);
            for(int i=0; i<dataStoreTypeComboBox.getItemCount(); i++){
                String typeName = (String)dataStoreTypeComboBox.getItemAt(i);
                if (typeName.equals(dStoreTypeName)) {
                    indx = i;
                    break;
                }
            }
            if (indx != -1) {
                dataStoreTypeComboBox.setSelectedIndex(indx);
            }
            repaint();
        } finally {
            eventFlagger.enableEvents();
        }
    }

    /**
     * Validates pending editor changes, installs the edited store in the project and saves the
     * project there. Returns true only when both the save and the following update succeed. On a
     * failed save, the new store's storages are deleted, and if the project had a different store,
     * that store is put back and reloaded into the dialog.
     */
    private boolean apply() {
        DataStore dStore = getElement();
        try {
            // A validation failure stops here, before the project is touched.
            EditorPanel.elementChanged();
        } catch (Exception e) {
            // validation exception thrown, so report it and return without doing anything
            ErrorDialog.showErrorDialog(this, "Cannot update Data Store Settings", e);
            return false;
        }
        Throwable updateStoreEx = null;
        // get the new definition
        try {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (configPanel != null) {
                configPanel.getConfiguredElement();
            }
            Project project = designWin.getElement();
            DataStore oldStore = project.getDataStore();
            // The new store is installed before the save so that the save writes into it.
            dStore.setParent(project);
            project.setDataStore(dStore);
            designWin.updateProjectFileDir();
            // Stays true only if saveModel reports success; any exception from createStorages or
            // saveModel sets it to false.
            boolean deleteOldStore = true;
            long oldProjectID = project.getIdentifier();
            // The project identifier is reset for the save into the new store. It is restored
            // below if the switch fails.
            project.setIdentifier(Long.MIN_VALUE);
            try {
                dStore.createStorages();
                // save the project into the new data store
                deleteOldStore = designWin.saveModel();
            } catch (Throwable t) {
                updateStoreEx = t;
                deleteOldStore = false;
                // Cleanup failures are ignored so that the original error is the one shown to the
                // user.
                try {
                    // project could not be saved under new data store so delete the new stores
                    dStore.deleteStorages();
                } catch (Throwable t1) {
                    // do nothing
                }
            }
            // With no previous store, or the same store re-applied, no store is reverted or
            // deleted.
            if (oldStore != null && dStore != oldStore) {
                if (!deleteOldStore) {
                    // Undoes the switch by restoring the identifier, parent and store, then tells
                    // the user why. setElement reloads the dialog with the old store so its panel
                    // and combo match the project again.
                    project.setIdentifier(oldProjectID);
                    oldStore.setParent(project);
                    project.setDataStore(oldStore);
                    JOptionPane.showMessageDialog(
                            this,
                            "Data Store could not be updated to '"
                                    + dStore.getClass().getSimpleName()
                                    + "'. Reverting to original data store '"
                                    + oldStore.getClass().getSimpleName()
                                    + "' for the project"
                                    + (updateStoreEx == null ? "" : "\n"
                                            + UserToolkit.getDetailedErrorMessage(updateStoreEx)));
                    // finally set old data store
                    setElement(oldStore);
                    return false;
                }
                // After a successful switch, the old store's storages are removed. Project history
                // is closed first, and deletion errors are ignored so that a completed switch is
                // not reported as failed.
                if (oldStore.existsStorages()) {
                    project.closeProjectHistory();
                    try {
                        oldStore.deleteStorages();
                    } catch (Throwable t2) {
                        // do nothing
                    }
                }
            }
            // A failure reaches this point only when there was no old store or the same store was
            // reapplied. The identifier is restored, but the store stays installed.
            if (!deleteOldStore) {
                project.setIdentifier(oldProjectID);
                JOptionPane.showMessageDialog(
                        this,
                        "Data Store could not be updated to '"
                                + dStore.getClass().getSimpleName()
                                + "'"
                                + (updateStoreEx == null ? "" : "\n"
                                        + UserToolkit.getDetailedErrorMessage(updateStoreEx)));
                return false;
            }
            // The switch is complete, so the result now depends on update.
            return update();
        } catch (Throwable lastThrowable) {
            ErrorDialog.showErrorDialog(this, "Unable to apply changes", lastThrowable);
            return false;
        } finally {
            // The wait cursor is cleared on every path.
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Validates pending edits again, then calls RunPHM.runphm.projectChanged with the current
     * store. Returns false on either failure, but only the second one is shown to the user.
     */
    private boolean update() {
        DataStore dStore = getElement();
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            // validation exception thrown, so return without doing anything
            return false;
        }
        try {
            RunPHM.runphm.projectChanged(dStore);
        } catch (Throwable tt) {
            // exit hides the dialog before calling update, so errors raised then are shown over
            // the design window instead.
            ErrorDialog.showErrorDialog(isVisible() ? this : designWin,
                    "Unable to update project",
                    tt);
            return false;
        }
        return true;
    }

    /**
     * Hides the dialog first so that update reports errors on the design window, then disposes it.
     * update runs on every exit, including Cancel and closing the window.
     */
    private void exit() {
        setVisible(false);
        update();
        dispose();
    }

    /**
     * A single listener serves the buttons, the type combo box and the window-closing event.
     */
    class ActionHandler extends WindowAdapter implements ActionListener {

        @Override
        public void windowClosing(WindowEvent event) {
            exit();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Events from a source the flagger has suppressed are dropped, for example the combo
            // box while initialize selects an entry.
            if (!eventFlagger.isEventsEnabled(source)) {
                return;
            }
            if (source == applyButton) {
                apply();
            } else if (source == okButton) {
                // The dialog stays open when apply fails, so the user can correct the settings.
                if (apply()) {
                    exit();
                }
            } else if (source == cancelButton) {
                exit();
            } else if (source == dataStoreTypeComboBox) {
                changeDataStore();
            }
        }

        /**
         * Builds a fresh store of the selected type. The project itself is not changed until Apply
         * or OK.
         */
        private void changeDataStore() {
            String newTypeName = (String)dataStoreTypeComboBox.getSelectedItem();
            try {
                setElement(Project.newDataStoreInstance(newTypeName));
            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(
                        DataStoreDialog.this,
                        "Unable to change data store type " + newTypeName,
                        t);
            }
        }
    }

}
