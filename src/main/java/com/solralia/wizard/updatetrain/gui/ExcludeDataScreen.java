/*
 * Builds the wizard step where the user picks a correlation model and one of its phases, then
 * either opens a point-exclusion dialog for that phase's dataset or opens a line plot of one
 * observed signal against Time. The constructor lays out the widgets, then populate groups the
 * given OfflineDataSets into corrModelPhases by the correlation model that owns each dataset's
 * phase, and that map feeds the model combo box. Choosing a model refills the phase combo box from
 * the same map. updataDataSets swaps in new datasets and reruns populate through EDTExecThread.
 * Both buttons share one ActionHandler, which tells them apart by action command and finds the
 * dataset whose phase is the selected one.
 */
package com.solralia.wizard.updatetrain.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.ErrorDialog;
import com.solralia.gui.PlotWindow;
import com.solralia.gui.PointExclusionDialog;
import com.solralia.model.Plot;
import com.solralia.model.RunPHM;
import com.solralia.plot.PlotSpec;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * This screen displays a list of correlation models and dataset phases under each correlation model
 * and allows the user to select a phase and provides options to exclude data from the selected phase
 * or to plot it.
 */
@SuppressWarnings("serial")
public class ExcludeDataScreen extends JPanel {

    /**
     * Each constant's text is used as both the button label and its action command, and
     * ActionHandler compares the command against toString, so changing a description changes both
     * sides together.
     */
    enum BUTTON_ACTION {

        EXCLUDE("Exclude"), PLOT("Plot");
        private BUTTON_ACTION(String d) {
            desc = d;
        }

        @Override
        public String toString() {
            return desc;
        }

        String desc;
    }
    private static final Logger log = Logger.getLogger(ExcludeDataScreen.class.getName());
    /**
     * Maps each correlation model to the phases of the datasets it owns. For example, datasets on
     * phases P1 and P2 of model M and on P3 of model N give {M:[P1,P2], N:[P3]}. Rebuilt by
     * populate and read by both combo paths.
     */
    private transient HashMap<CorrelationModel, ArrayList<Phase>> corrModelPhases = new HashMap<CorrelationModel, ArrayList<Phase>>();
    private JLabel title;
    private JLabel helpImage;
    private JLabel corrModelLabel;
    private JLabel phaseLabel;
    private JFrame parent;
    private JComboBox corrModelsList;
    private JComboBox phasesList;
    private DefaultComboBoxModel corrModelsListModel;
    private DefaultComboBoxModel phasesListModel;
    private JButton excludeButton;
    private JButton plotButton;
    private transient Constants.COLOR_THEME theme;
    /**
     * The dataset on which user can perform operations such as exclude
     */
    private transient ArrayList<OfflineDataSet> dSets;
    /**
     * Project model
     */
    private transient Project model;

    /**
     * Creates the screen for the given project and datasets.
     */
    public ExcludeDataScreen(Project model, ArrayList<OfflineDataSet> dSets, JFrame parent, Constants.COLOR_THEME theme) {
        this.parent = parent;
        this.theme = theme;
        this.dSets = dSets;
        this.model = model;

        // initComponents must run before populate, because populate fills the list models that
        // initComponents creates.
        initComponents(theme);
        populate();

        ActionHandler ah = new ActionHandler();
        excludeButton.addActionListener(ah);
        plotButton.addActionListener(ah);
        ComboBoxActionHandler ch = new ComboBoxActionHandler();
        // The combo listener is attached only after populate, so the first selection made by
        // populate does not fill the phases; the lines below do that by hand.
        corrModelsList.addActionListener(ch);

        //populate with the phases of first model available
        CorrelationModel cm = (CorrelationModel) corrModelsListModel.getSelectedItem();
        if (cm != null) {
            // The lookup cannot return null here, because every element of the model combo box was
            // taken from the keys of corrModelPhases.
            for (Phase p : corrModelPhases.get(cm)) {
                phasesListModel.addElement(p);
            }
        }
    }

    /**
     * Initialize the UI components
     */
    private void initComponents(final Constants.COLOR_THEME theme) {
        this.title = new JLabel();
        this.helpImage = new JLabel();
        corrModelLabel = new JLabel();
        phaseLabel = new JLabel();
        corrModelsListModel = new DefaultComboBoxModel();
        corrModelsList = new JComboBox(corrModelsListModel);
        phasesListModel = new DefaultComboBoxModel();
        phasesList = new JComboBox(phasesListModel);
        excludeButton = new JButton();
        plotButton = new JButton();

        helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");
        final Constants.COLOR_THEME th = theme;
        helpImage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                String helpText = "First select Correlation Model and Phase\n"
                        + "Next exclude data points from the good quality testing data to define data to be used to update correlation model calibration.\n"
                        + "Exclude either by selecting the Exclude button or selecting the Plot button and then " + "specifying data to be excluded graphically.";
                new HelpDialog(parent, helpText, th).setVisible(true);
            }
        });

        // Three grid columns: title and help icon in row 0, label and combo pairs in rows 1 and 2,
        // and the two buttons in row 3. Only the title has horizontal weight, so it takes any
        // extra width.
        GridBagConstraints gbc = null;

        this.setLayout(new GridBagLayout());
        this.setBackground(theme.panelBackGround);
        this.setForeground(theme.panelForeGround);

        // title
        title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 1 - Specify Data Points to be Excluded");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
        // The title spans columns 0 and 1, which puts the help icon alone in column 2.
        gbc = new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 0), 0, 0);
        add(title, gbc);

        // Help image at top
        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
        add(helpImage, gbc);

        // correlation model selection label
        corrModelLabel.setText("Select Correlation Model");
        corrModelLabel.setBackground(theme.panelBackGround);
        corrModelLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 0), 0, 0);
        add(corrModelLabel, gbc);

        // correlation model selection combo box
        corrModelsList.setBackground(theme.editableComponentBackGround);
        corrModelsList.setForeground(theme.editableComponentForeGround);
        gbc = new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0);
        add(corrModelsList, gbc);

        // phase selection label
        phaseLabel.setText("Select Phase");
        phaseLabel.setBackground(theme.panelBackGround);
        phaseLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 10), 0, 0);
        add(phaseLabel, gbc);

        phasesList.setBackground(theme.editableComponentBackGround);
        phasesList.setForeground(theme.editableComponentForeGround);
        gbc = new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0);
        add(phasesList, gbc);



        // exclude button
        excludeButton.setActionCommand(BUTTON_ACTION.EXCLUDE.toString());
        excludeButton.setText(BUTTON_ACTION.EXCLUDE.toString());
        excludeButton.setBackground(theme.componentBackGround);
        excludeButton.setForeground(theme.componentForeGround);
        gbc = new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(10, 20, 10, 10), 0, 0);
        add(excludeButton, gbc);

        // Plot button
        plotButton.setActionCommand(BUTTON_ACTION.PLOT.toString());
        plotButton.setText(BUTTON_ACTION.PLOT.toString());
        plotButton.setBackground(theme.componentBackGround);
        plotButton.setForeground(theme.componentForeGround);
        gbc = new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(10, 0, 10, 0), 0, 0);
        add(plotButton, gbc);

        // add additional key on which traversal should work
        Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        // The set from getFocusTraversalKeys cannot be modified, so it is copied before Enter is
        // added.
        Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
        // With Enter added, pressing Enter moves focus forward just as Tab does, instead of only
        // acting on the focused control.
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

        // handle default focus owner
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                excludeButton.requestFocus();
            }
        });

    }

    /**
     * Empties the phase combo box, then rebuilds corrModelPhases and the model combo box from
     * dSets; once the combo listener is attached, selecting the first model refills the phases.
     * Every dataset must be a CalibrationObsDataSet. Any exception, including a failed cast,
     * is only logged, which can leave the lists partly filled. updataDataSets looks this method up
     * by name with no parameters, so its signature must stay as it is.
     */
    private void populate() {

        try {

            NamableComparator comp = new NamableComparator();

            // All three collections are cleared first, so a repeated call through updataDataSets
            // starts from empty. If the model combo listener is already attached,
            // removeAllElements clears the selection, and the handler returns early on that null.
            corrModelPhases.clear();
            corrModelsListModel.removeAllElements();
            phasesListModel.removeAllElements();
            ArrayList<Phase> phases = null;
            ArrayList<CorrelationModel> corrModels = new ArrayList<CorrelationModel>();

            corrModels.addAll(model.getCorrModelManager().getElements());
            Collections.sort(corrModels, comp);

            Phase pTmp = null;
            CorrelationModel cmTmp = null;
            for (OfflineDataSet dSet : dSets) {
                // get the phase attached to this dataset
                pTmp = ((CalibrationObsDataSet) dSet).getPhase();
                // The phase's owning correlation model becomes the map key, so datasets whose
                // phases share a model end up in one list. A phase used by two datasets is listed
                // twice.
                cmTmp = UserToolkit.getParent(CorrelationModel.class, pTmp);
                phases = corrModelPhases.get(cmTmp);
                if (phases == null) {
                    phases = new ArrayList<Phase>();                   
                    corrModelPhases.put(cmTmp, phases);
                }
                phases.add(pTmp);
            }

            // With no datasets both combo boxes stay empty, and either button then reports that no
            // correlation model is selected.
            if (!corrModelPhases.isEmpty()) {

                for (CorrelationModel cm : corrModelPhases.keySet()) {
                    // Models appear in the order the HashMap's key set is iterated.
                    corrModelsListModel.addElement(cm);
                    //sort the phases list
                    Collections.sort(corrModelPhases.get(cm), comp);
                }
            }

        } catch (Exception ex) {
            // Errors are only logged, and the screen shows whatever was filled in before the
            // failure.
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    public void updataDataSets(Project model, ArrayList<OfflineDataSet> dSets) {
        this.dSets = dSets;
        this.model = model;
        try {
            // populate is private, so it is found reflectively and made accessible before
            // EDTExecThread invokes it on this instance with no arguments. If the lookup fails,
            // the fields are still replaced but the lists are not rebuilt.
            Method m = ExcludeDataScreen.class.getDeclaredMethod("populate");
            m.setAccessible(true);
            EDTExecThread.invokeOnEDT(this, m, new Object[0]);
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Handle action events.
     */
    class ActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent actionEvent) {


            // Dispatches on the action command set in initComponents. The model check comes before
            // the phase check, so with both empty only the model error appears.
            if (actionEvent.getActionCommand().equals(BUTTON_ACTION.EXCLUDE.toString())) {
                Phase p = ((Phase) phasesListModel.getSelectedItem());
                CorrelationModel cm = (CorrelationModel) corrModelsListModel.getSelectedItem();
                if (cm == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Update Wizard Error", "No Correlation Model Selected");
                    return;
                }

                if (p == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Update Wizard Error", "No Phase Selected");
                    return;
                }
                // find dSet corresponding to p
                OfflineDataSet dStoreDSet = null;
                // The dataset is matched by identity of its phase object, and the first match
                // wins. Every dataset must be a CalibrationObsDataSet or the cast throws.
                for (OfflineDataSet dSet : dSets) {
                    if (((CalibrationObsDataSet) dSet).getPhase() == p) {
                        dStoreDSet = dSet;
                        break;
                    }
                }
                if (dStoreDSet == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Excluding/Viewing Error", "No data available");
                    return;
                }


                try {
                    // display the dialog where data points can be selected for exclusion
                    PointExclusionDialog excludeDialog = new PointExclusionDialog((DesignWindow) parent, dStoreDSet);
                    excludeDialog.setVisible(true);
                } catch (Exception e) {
                    ErrorDialog.showErrorDialog(parent, "Data Exclusion Initialization Error", e);
                }
            } else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.PLOT.toString())) {
                // Same model, phase and dataset lookup as the Exclude branch; only what follows
                // differs.
                Phase p = ((Phase) phasesListModel.getSelectedItem());
                CorrelationModel cm = (CorrelationModel) corrModelsListModel.getSelectedItem();
                if (cm == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Update Wizard Error", "No Correlation Model Selected");
                    return;
                }

                if (p == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Update Wizard Error", "No Phase Selected");
                    return;
                }
                // find dSet corresponding to p
                OfflineDataSet dStoreDSet = null;
                for (OfflineDataSet dSet : dSets) {
                    if (((CalibrationObsDataSet) dSet).getPhase() == p) {
                        dStoreDSet = dSet;
                        break;
                    }
                }
                if (dStoreDSet == null) {
                    OptionDialog.showErrorDialog(parent, theme, "Excluding/Viewing Error", "No data available");
                    return;
                }


                try {

                    Plot plot = new Plot(((DesignWindow) parent).getElement());

                    PlotInfo plotInfo = plot.getPlotInfo();
                    // Exactly one trace is added, so every trace setting below uses index 0.
                    plotInfo.addTraces(1);
                    // The model is taken from the phase's parent rather than the combo box; since
                    // the phase combo holds only phases listed under the selected model, the two
                    // agree.
                    CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, p);

                    // if the observed data set contains more than one signals, 
                    // ask user which signals to show in the trace
                    Object plotParam = null;
                    ArrayList<Object> tmpPlotParams = new ArrayList<Object>();
                    tmpPlotParams.addAll(Plot.getTraceDataParams(((DesignWindow) parent).getElement(), dStoreDSet, corrModel, p));

                    // remove the parameters of UNDEF & Time
                    int indx = -1;
                    // Only the first occurrence of each name is removed. Time is dropped because
                    // it is fixed as the x-axis parameter below. For example, [Time, Flow, UNDEF]
                    // becomes [Flow], which is then used without asking.
                    if ((indx = tmpPlotParams.indexOf("UNDEF")) != -1) {
                        tmpPlotParams.remove(indx);
                    }
                    if ((indx = tmpPlotParams.indexOf("Time")) != -1) {
                        tmpPlotParams.remove(indx);
                    }

                    if (tmpPlotParams.size() < 1) {
                        // Thrown so that it reaches the Throwable handler below and is shown as a
                        // plot error.
                        throw new Exception("No observed signal available");

                    }

                    // if only one paramater, choose that one, else ask the use to choose one
                    if (tmpPlotParams.size() == 1) {
                        plotParam = tmpPlotParams.get(0);
                    } else {                       
                        // Offers the remaining signals with the first one preselected.
                        // showInputDialog returns the chosen value, or null if the user cancels.
                        plotParam = JOptionPane.showInputDialog(parent,
                                "Select observed signal for plotting?",
                                "Plot Observed Signal",
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                tmpPlotParams.toArray(),
                                tmpPlotParams.get(0));
                        if (plotParam == null) {
                            // Returning here drops the Plot that was built, so no window is
                            // opened.
                            return; // user cancelled the opearation
                        }
                        
                    }

                    // Trace 0 reads from the dataset found for the selected phase.
                    plotInfo.setTraceDataSet(dStoreDSet, 0);

                    // param to be assigned to x axis 
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.INDEP);
                    plotInfo.setTraceDataPhase(p, 0, Plot.INDEP);
                    // The x axis always shows Time, whatever signal is chosen for y.
                    plotInfo.setTraceDataParam("Time", 0, Plot.INDEP);

                    // param to be assigned to y axis
                    plotInfo.setTraceDataCorrModel(corrModel, 0, Plot.DEP);
                    plotInfo.setTraceDataPhase(p, 0, Plot.DEP);
                    plotInfo.setTraceDataParam(plotParam, 0, Plot.DEP);


                    // Both axes scale automatically to the data, and the trace label is generated
                    // rather than set by hand.
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.INDEP);
                    plotInfo.setParamAttribScaleAuto(true, 0, Plot.DEP);
                    plotInfo.setTraceAttribLabelAuto(true, 0);

                    // set the style as Line as points can 
                    // be selected only based on y values and not x values
                    // which is true for a line plot but not for scatter, bar or area plot
                    plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, 0);

                    // set plot attrib label to auto
                    plotInfo.setPlotAttribLabelAuto(true);

                    // auto label the plot only after all these attributes are set
                    plot.autoLabelPlot();

                    plotInfo.setParamAttribCombined(true, Plot.INDEP);
                    plotInfo.setParamAttribCombined(false, Plot.DEP);

                    PlotWindow plotWin = new PlotWindow((DesignWindow) parent);
                    plotWin.setTitle("View/Select Data for Updating Correlation Model Calibration");
                    // The plot is named after its dataset, and the window is centered on the
                    // parent before the window registry shows it.
                    plot.setName(dStoreDSet.getName());
                    plotWin.setElement(plot);
                    GUIToolkit.centerOnComponent(plotWin, (DesignWindow) parent);

                    // add this window to the UI
                    RunPHM.runphm.getWinReg().show(plotWin);

                } catch (Throwable t) {
                    // Catches Throwable, not only Exception, so any failure in building or showing
                    // the plot ends in this error dialog rather than escaping the event handler.
                    OptionDialog.showErrorDialog(parent, theme, "Plot Error", UserToolkit.getDetailedErrorMessage(t));
                }
            }
        }
    }

    /**
     * Handle combo box selection events.
     */
    class ComboBoxActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent actionEvent) {


            // This also fires for selection changes made by the combo model itself, such as
            // removeAllElements in populate, which leaves no selection; hence the null check.
            CorrelationModel cm = (CorrelationModel) corrModelsListModel.getSelectedItem();
            if (cm == null) {
                return;
            }
            // The phase list is replaced rather than appended to, so switching models never mixes
            // in phases from the previous model.
            phasesListModel.removeAllElements();
            for (Phase p : corrModelPhases.get(cm)) {
                phasesListModel.addElement(p);
            }
        }
    }
}
