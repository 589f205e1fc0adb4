/*
 * Edits the display settings of one plot through four tabs (data selections, axis scaling,
 * per-trace style, labels and font) and pushes the result to a PlotWindow. The constructor builds
 * the widgets, then initialize clones the plot's live PlotInfo into uiPlotInfo; each widget edit
 * is written only to that clone, and each tab shows one trace at a time, tracked by its own index
 * field. Apply and OK flush the visible widgets into the clone, and apply compares it with the
 * live info, copies it back and asks the window to replot. The window answers through plotChanged,
 * which re-enables the buttons and pulls auto-computed ranges and labels back into the widgets and
 * the clone. While code refills widgets, the EventFlagger is switched off so the resulting action
 * events are ignored.
 */
package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.Namable;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.gui.utils.UIConstants;
import com.solralia.gui.utils.UIConstants.UserColor;
import com.solralia.gui.utils.UIConstants.UserFontStyle;
import com.solralia.model.Plot;
import com.solralia.plot.PlotSpec;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import plugin.eformat.number.NUMBER;

/**
 * A JPanel that is hidden when constructed and registers the single ActionHandler as the listener
 * on its widgets. The Selections-tab combos form a cascade: a data set offers models, a model
 * offers phases, and a model plus a phase offers parameters. At each level the choice stored for
 * the current trace in uiPlotInfo is looked up and selected, with the first entry as the fallback.
 */
public class PlotControlDialog extends JPanel
{
	private static final Logger log = Logger.getLogger(PlotControlDialog.class.getName());
    /**
     * Upper bound for the two decimal-digit fields, which accept integers from 0 up to this value.
     */
    static final int MAX_FRAC_DIGITS = 10;
	/**
	 * Upper bound for the two grid-line count fields, which accept integers from 0 up to this
	 * value.
	 */
	static final int MAX_GRID_LINES = 1000;
	/**
	 * Set to true at the end of the constructor and afterwards mirrors the last plotChanged
	 * report; apply treats false as never plotted and commits and replots in full even when no
	 * compared setting differs.
	 */
	private boolean plotted = false;
    /**
     * Owning window: apply asks it whether a plot run is in progress and notifies it through
     * plotInfoChanged, and exit hands this panel back to it through closePlotDialog.
     */
    private PlotWindow plotWin = null;
    /**
     * Trace whose data choices the Selections tab currently shows; updateSelectionsState writes
     * the seven selection combos to this index, so it must still name the old trace when a trace
     * switch flushes the widgets.
     */
    private int selTIndx = 0;
	/**
	 * Trace whose independent-axis range the Scaling tab shows; updateIndepScalingState reads and
	 * writes this index, and indepParamTraceChanged reassigns it only after flushing.
	 */
	private int scTIndxIndep = 0;
	/**
	 * Dependent-axis counterpart of scTIndxIndep, moved by paramAttribDepTraceComboBox and flushed
	 * by updateDepScalingState.
	 */
	private int scTIndxDep = 0;
	/**
	 * Trace whose style, color, line options and legend label the Traces tab shows; updateTraces
	 * writes the widgets to this index before traceChanged moves it.
	 */
	private int trTIndx = 0;
	private JButton applyButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;
    private JButton addTraceButton;
    private JButton removeTraceButton;
    private JButton setAllDSetButton;
    private JTextField traceAttribLegendLabelField;
    private JTextField plotAttribPlotLabelField;
    private JTextField plotAttribIndepLabelField;
    private JTextField plotAttribDepLabelField;
    private JFormattedTextField paramAttribNumIndepGridField;
    private JFormattedTextField paramAttribNumDepGridField;
	private JFormattedTextField paramAttribIndepMinField;
	private JFormattedTextField paramAttribIndepMaxField;
	private JFormattedTextField paramAttribDepMinField;
	private JFormattedTextField paramAttribDepMaxField;
	/**
	 * Scaling-tab trace selectors; they hold the same "Trace n" names as traceComboBox and are
	 * disabled while the matching combine box is checked, since the range then applies to every
	 * trace.
	 */
	private JComboBox paramAttribIndepTraceComboBox;
    private JComboBox paramAttribDepTraceComboBox;
    private JComboBox traceAttribTraceComboBox;
    private JComboBox traceAttribTraceStyleComboBox;
    private JComboBox traceAttribTraceColorComboBox;
	/**
	 * Lists "Trace 0" to "Trace n-1"; its item count is used throughout as the number of traces
	 * the dialog holds, and a position in it is a trace index into uiPlotInfo.
	 */
	private JComboBox traceComboBox;
	/**
	 * Its item count acts as a guard: with no data sets listed, the Apply and OK branches do
	 * nothing and apply returns false.
	 */
	private JComboBox dataSetComboBox;
	private JComboBox indepCorrModelComboBox;
    private JComboBox depCorrModelComboBox;
    private JComboBox indepPhaseComboBox;
    private JComboBox depPhaseComboBox;
    private JComboBox indepParamComboBox;
	private JComboBox depParamComboBox;
    /**
     * When checked, the range or auto-scale setting entered for the shown trace is copied to every
     * trace on that axis by the update*ScalingState methods.
     */
    private JCheckBox paramAttribIndepCombinedCheckBox;
    private JCheckBox paramAttribDepCombinedCheckBox;
	private JCheckBox paramAttribIndepScaleAutoCheckBox;
	private JCheckBox paramAttribDepScaleAutoCheckBox;
    /**
     * Auto legend label for the shown trace: when checked the legend field is disabled,
     * updateTraces leaves the stored label alone and refreshUIFromPlot fills the field from the
     * plot.
     */
    private JCheckBox traceAttribLabelAutoCheckBox;
    private JCheckBox traceAttribAuxLineShowedCheckBox;
    private JCheckBox traceAttribDivLineShowedCheckBox;
    private JCheckBox plotAttribLegendShowedCheckBox;
    private JCheckBox plotAttribSymbolUsedCheckBox;
    /**
     * Auto labeling for the whole plot: disables the plot, independent and dependent label fields
     * and lets refreshUIFromPlot copy the generated labels into them.
     */
    private JCheckBox plotAttribLabelAutoCheckBox;
    /**
     * Tab order is fixed by buildDisplay as Selections, Scaling, Traces, Labels at positions 0 to
     * 3; the error paths select tabs by these positions.
     */
    private JTabbedPane attribTabbedPane;
    private JComboBox familyComboBox;
	private JComboBox styleComboBox;
	private JComboBox fgColorComboBox;
	/**
	 * Font size for plot labels, limited to 1 through 100 in steps of 1 by its SpinnerNumberModel;
	 * apply reads its value as an Integer.
	 */
	private JSpinner szSpinner;
    /**
     * Decimal-digit limits for the shown trace, range 0 to MAX_FRAC_DIGITS; they are editable only
     * when that axis's formatter is a NUMBER instance, and updateTraces skips them otherwise.
     */
    private JFormattedTextField maxDepFracDigitsField;
    private JFormattedTextField maxIndepFracDigitsField;
    /**
     * Single listener for every button, combo and check box built here that gets one, and a
     * WindowAdapter for window closing; it must exist before buildDisplay runs.
     */
    private ActionHandler actionHandler;
    /**
     * Gate for action events: methods that refill or reselect widgets call disableEvents and
     * re-enable in a finally block, and actionPerformed drops any event whose source it reports as
     * disabled, which stops programmatic changes from re-entering the cascade.
     */
    private EventFlagger eventFlagger;
	/**
	 * Plot being edited; currPlot.getPlotInfo() is the committed state that apply compares against
	 * and writes to.
	 */
	private Plot currPlot;
    /**
     * Working copy cloned from the live PlotInfo by initialize; edits land here first and reach
     * the plot only when apply copies them, so re-running initialize discards edits not yet
     * applied.
     */
    private PlotInfo uiPlotInfo;
    /**
     * Project queried for the data sets, models, phases and parameters offered in the combos, and
     * for the date format name used when a parameter is Time.
     */
    private Project model;
    
    /**
     * Order matters: actionHandler and eventFlagger must exist before buildDisplay registers
     * listeners and initialize toggles events, and the widgets must exist before initialize fills
     * them. A plot whose info holds no traces gets one through addTrace before the dialog is used.
     */
    public PlotControlDialog(PlotWindow plotWinIn, Plot currPlotIn, Project modelIn)
    {
        setVisible(false);
        plotWin = plotWinIn;
		actionHandler = new ActionHandler();
		eventFlagger = new EventFlagger(this);
		currPlot = currPlotIn;
        model = modelIn;
        buildDisplay();
        initialize();
        if(currPlot != null)
        {
			// With zero traces initializeSelections returned early and left traceComboBox empty;
			// addTrace's numTraces == 0 branch then adds a trace and reloads every tab.
			if(traceComboBox.getItemCount() == 0)
				 actionHandler.addTrace();
		}
		// From now on apply commits only when a compared setting differs, until plotChanged
		// reports false.
		plotted = true;
    }

	/**
	 * Rebinds the panel to another project and plot and reloads every tab from the new plot's
	 * info; edits not yet applied are dropped because initialize re-clones uiPlotInfo, while
	 * plotted and plotWin are left unchanged.
	 */
	public void set(Project modelIn, Plot currPlotIn)
	{
		currPlot = currPlotIn;
        model = modelIn;
        initialize();
    }

    /**
     * Stacks the tabbed pane above the button row. The tab titles are set by position, so they
     * must stay in add order; the error paths rely on it, selecting index 1 for scaling and
     * grid-line errors and index 2 for trace-attribute errors.
     */
    private void buildDisplay()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        attribTabbedPane = new JTabbedPane();
        attribTabbedPane.add(buildParamSelectPanel());
        attribTabbedPane.add(buildParamAttribPanel());
        attribTabbedPane.add(buildTraceAttribPanel());
        attribTabbedPane.add(buildPlotAttribPanel());
        attribTabbedPane.setSelectedIndex(0);
        attribTabbedPane.setTitleAt(0, "Selections");
        attribTabbedPane.setTitleAt(1, "Scaling");
        attribTabbedPane.setTitleAt(2, "Traces");
        attribTabbedPane.setTitleAt(3, "Labels");
        gbc.xSpanRem().add(attribTabbedPane).horizontalFilled().setWeight(1.0, 0.0).
            add(Box.createVerticalStrut(4)).add(buildButtonPanel());
        setLayout(new GridBagLayout());
        // The inner panel fills the whole component in both directions with full weight and is
        // anchored at the top, so extra space goes to it.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        add(panel, gc);
    }

    /**
     * Two-column grid: each block adds a label row and then a widget row, independent parameter on
     * the left and dependent on the right, with a 4-pixel strut between them. Every combo is
     * registered with actionHandler, which drives the data set, model, phase and parameter
     * cascade.
     */
    private JPanel buildParamSelectPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        //Trace
        JPanel traceLabelPanel = new JPanel(new GridBagLayout());
        // The Trace header row carries the Add and Remove buttons at its right end, and the Data
        // Set header below carries Set All, so each action sits beside the combo it acts on.
        GridBagConstraints tgbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        traceLabelPanel.add(new JLabel("Trace"), tgbc);
        tgbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        addTraceButton = GUIToolkit.getPrefButton("Add Trace", "Add Trace", actionHandler);
        removeTraceButton = GUIToolkit.getPrefButton("Remove Trace", "Remove Trace", actionHandler);
        JPanel traceBtnPanel = new JPanel(new FlowLayout());
        traceBtnPanel.add(addTraceButton);
        traceBtnPanel.add(removeTraceButton);
        traceLabelPanel.add(traceBtnPanel, tgbc);
        //Dataset
        JPanel dsetLabelPanel = new JPanel(new GridBagLayout());
        tgbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.LINE_START,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        dsetLabelPanel.add(new JLabel("Data Set"), tgbc);
        tgbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        setAllDSetButton = GUIToolkit.getPrefButton("Set All", "Select this data set for all traces", actionHandler);
        dsetLabelPanel.add(setAllDSetButton, tgbc);
        // First row: the trace header and the data-set header; second row: the trace selector and
        // the data-set combo, whose selection starts the cascade.
        gbc.horizontalFilled().setWeight(1.0, 0.0).add(traceLabelPanel).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().add(dsetLabelPanel).resetSpan().
			add(traceComboBox = GUIToolkit.getPrefComboBox(false, "Trace", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(dataSetComboBox = GUIToolkit.getPrefComboBox(false, "Trace Data Set", actionHandler)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("CorrModel/ProgModel of Indep Param")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("CorrModel/ProgModel of Dep Param")).resetSpan().
			add(indepCorrModelComboBox = GUIToolkit.getPrefComboBox(false, "Correlation/Prognostic model of independent parameter", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(depCorrModelComboBox = GUIToolkit.getPrefComboBox(false, "Correlation/Prognostic model of dependent parameter", actionHandler)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Phase of Indep Param")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Phase of Dep Param")).resetSpan().
            add(indepPhaseComboBox = GUIToolkit.getPrefComboBox(false, "Phase of independent parameter", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(depPhaseComboBox = GUIToolkit.getPrefComboBox(false, "Phase of dependent parameter", actionHandler)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Indep Param")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Dep Param")).resetSpan().
            add(indepParamComboBox = GUIToolkit.getPrefComboBox(false, "Independent parameter", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(depParamComboBox = GUIToolkit.getPrefComboBox(false, "Dependent parameter", actionHandler)).resetFill().resetWeight().
            add(Box.createGlue());
        return panel;
    }

    /**
     * The shared NUMBER formatter seeds the four min/max fields; if it cannot be created the
     * fields are built with null and only a FINE log records it. initialize and the scaling reload
     * methods later swap in a formatter chosen for each parameter through
     * GUIToolkit.updatedEncodingFormatter.
     */
    private JPanel buildParamAttribPanel()
    {
        EncodingFormatter numFormatter = null;
        try
        {
            // "NUMBER" is the same formatter name getParamFormatter falls back to, and instances
            // of NUMBER are what unlock the decimal-digit fields.
            numFormatter = EncodingFormatter.newInstance("NUMBER");
        }
        catch(Exception ex)
        {
            if(log.isLoggable(Level.FINE))
                log.fine("Default number formatter missing!!");
        }
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.horizontalFilled().setWeight(1.0, 0.0).
            add(paramAttribIndepCombinedCheckBox = GUIToolkit.getPrefCheckBox(" Combine Indep", "Combine independent parameters", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribDepCombinedCheckBox = GUIToolkit.getPrefCheckBox(" Combine Dep", "Combine dependent parameters", actionHandler)).add(Box.createVerticalStrut(4));
        // Grid-line counts accept integers from 0 to MAX_GRID_LINES; updateStaticFields stores the
        // left field (vertical lines) for INDEP and the right field (horizontal lines) for DEP.
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Num Vertical Grid Lines")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(GUIToolkit.getPrefLabel("Number Horizontal Grid Lines")).resetSpan().
            add(paramAttribNumIndepGridField = GUIToolkit.getIntegerTextField("Number Indep Grid Lines", 0, MAX_GRID_LINES)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribNumDepGridField = GUIToolkit.getIntegerTextField("Number Dep Grid Lines", 0, MAX_GRID_LINES)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Indep Scaling Trace")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Dep Scaling Trace")).resetSpan().
            add(paramAttribIndepTraceComboBox = GUIToolkit.getPrefComboBox(false, "Independent scaling trace", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribDepTraceComboBox = GUIToolkit.getPrefComboBox(false, "Dependent scaling trace", actionHandler)).add(Box.createVerticalStrut(4));
        // Toggling an auto-scale box only enables or disables the min/max fields in
        // actionPerformed; the flag reaches uiPlotInfo when the scaling state is flushed.
        gbc.resetSpan().add(paramAttribIndepScaleAutoCheckBox = GUIToolkit.getPrefCheckBox(" Auto Scale Indep",
                "Auto scale the independent parameter", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribDepScaleAutoCheckBox = GUIToolkit.getPrefCheckBox(" Auto Scale Dep",
                "Auto scale the dependent parameter", actionHandler)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Minimum Indep Value")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Minimum Dep Value")).resetSpan().
			add(paramAttribIndepMinField = GUIToolkit.getEncodingFormatterTextField("Minimum independent value", numFormatter)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribDepMinField = GUIToolkit.getEncodingFormatterTextField("Minimum dependent value", numFormatter)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Maximum Indep Value")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Maximum Dep Value")).resetSpan().
			add(paramAttribIndepMaxField = GUIToolkit.getEncodingFormatterTextField("Maximum independent value", numFormatter)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(paramAttribDepMaxField = GUIToolkit.getEncodingFormatterTextField("Maximum dependent value", numFormatter)).add(Box.createVerticalStrut(4));
        gbc.resetFill().resetWeight().add(Box.createGlue());
        return panel;
	}

    /**
     * Three-column grid for the trace chosen in traceAttribTraceComboBox: style and color combos,
     * the phase-division box, the auto-label box, the two decimal-digit fields bounded by
     * MAX_FRAC_DIGITS, and the legend label. None of these write to uiPlotInfo when changed; only
     * updateTraces stores them.
     */
    private JPanel buildTraceAttribPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.horizontalFilled().setWeight(1.0, 0.0).
			add(GUIToolkit.getPrefLabel("Trace")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
			add(GUIToolkit.getPrefLabel("Trace Style")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Trace Color")).resetSpan().
            add(traceAttribTraceComboBox = GUIToolkit.getPrefComboBox(false, "Trace", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
            add(traceAttribTraceStyleComboBox = GUIToolkit.getPrefComboBox(false, "Style", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(traceAttribTraceColorComboBox = GUIToolkit.getPrefComboBox(false, "Color", actionHandler)).resetSpan().setWeight(1.0, 0.0).
            add(traceAttribDivLineShowedCheckBox = GUIToolkit.getPrefCheckBox(" Show Phase Divisions", "Show phase divisions", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
            add(GUIToolkit.getPrefLabel("Indep Max Decimal Digits")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(GUIToolkit.getPrefLabel("Dep Max Decimal Digits")).resetSpan().
            add(traceAttribLabelAutoCheckBox = GUIToolkit.getPrefCheckBox(" Auto Label", "Auto label", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
			add(maxIndepFracDigitsField = GUIToolkit.getIntegerTextField("Maximum decimal digits for the independent axis", 0, MAX_FRAC_DIGITS)).setWeight(0.0).
			add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(maxDepFracDigitsField = GUIToolkit.getIntegerTextField("Maximum decimal digits for the dependent axis", 0, MAX_FRAC_DIGITS)).add(Box.createVerticalStrut(4)).
			add(GUIToolkit.getPrefLabel("Legend Label")).
			add(traceAttribLegendLabelField = GUIToolkit.getPrefTextField("Legend label")).resetFill().resetWeight().
            add(Box.createGlue());
        traceAttribAuxLineShowedCheckBox = GUIToolkit.getPrefCheckBox(" Show Error Lines", "Show error lines", actionHandler);
        return panel;
    }

    /**
     * The legend and symbol check boxes get no listener; their state is only read by
     * updateStaticFields and apply. The auto-label box has one so actionPerformed can enable or
     * disable the three label fields.
     */
    private JPanel buildPlotAttribPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.horizontalFilled().setWeight(1.0, 0.0).
            add(plotAttribLegendShowedCheckBox = GUIToolkit.getPrefCheckBox(" Show Legends", "Show legends")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
            add(plotAttribLabelAutoCheckBox = GUIToolkit.getPrefCheckBox(" Auto Label", "Auto Label", actionHandler)).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(plotAttribSymbolUsedCheckBox = GUIToolkit.getPrefCheckBox(" Use Symbols", "Use symbols")).setWeight(0.0).
            add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().add(new JPanel()).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Indep Axis Label")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
			add(GUIToolkit.getPrefLabel("Dep Axis Label")).resetSpan().
			add(plotAttribIndepLabelField = GUIToolkit.getPrefTextField("Independent axis label")).setWeight(0.0).
            add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(plotAttribDepLabelField = GUIToolkit.getPrefTextField("Dep axis label")).add(Box.createVerticalStrut(4));
        // Plot label row followed by the font panel; the family, style, color and size chosen
        // there are set on the live info directly in apply rather than through uiPlotInfo.
        gbc.add(GUIToolkit.getPrefLabel("Plot Label")).add(plotAttribPlotLabelField = GUIToolkit.getPrefTextField("Plot label")).resetFill().resetWeight().
			add(Box.createVerticalStrut(4)).
            add(buildFontPanel()).add(Box.createGlue());
        return panel;
    }

    /**
     * Font family, style, foreground color and size for plot labels; initialize replaces the
     * spinner's initial 50 with the plot font's size and selects the other three from the plot's
     * font and label color.
     */
    private JPanel buildFontPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Display Font"));
        Integer value = new Integer(50);
        Integer min = new Integer(1);
        Integer max = new Integer(100);
        Integer step = new Integer(1);
        szSpinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        gbc.horizontalFilled().setWeight(1.0, 0.0).resetSpan().
            add(GUIToolkit.getPrefLabel("Font")).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(GUIToolkit.getPrefLabel("Style")).resetSpan().
            add(familyComboBox = GUIToolkit.getPrefComboBox(false, "Font family", actionHandler)).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(styleComboBox = GUIToolkit.getPrefComboBox(false, "Font style", actionHandler)).add(Box.createVerticalStrut(4));
        gbc.resetSpan().add(GUIToolkit.getPrefLabel("Foreground Color")).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(GUIToolkit.getPrefLabel("Size")).resetSpan().
            add(fgColorComboBox = GUIToolkit.getPrefComboBox(false, "Foreground color", actionHandler)).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
            add(szSpinner).resetFill().resetWeight().add(Box.createGlue());
        return panel;
    }
    
    /**
     * Apply and OK run the full flush-and-apply chain in actionPerformed and Cancel only closes;
     * Help gets no actionHandler and is bound to the "Data Plots" help topic by HTMLHelp.
     */
    private JPanel buildButtonPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.noneFilled().setWeight(0.0).
			add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler)).
			add(Box.createHorizontalStrut(4)).
            add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler)).
            add(Box.createHorizontalStrut(4)).
            add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler)).
            add(Box.createHorizontalStrut(4)).
            add(helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
        HTMLHelp.enableHelpOnButton(helpButton, "Data Plots");
        return panel;
    }
    
    /**
     * Fills the Selections tab for trace 0 from uiPlotInfo in cascade order: data set, both model
     * lists, both phase lists, both parameter lists, each queried with the choice made above it.
     * Events are off throughout so the refills do not trigger the handlers, and the finally block
     * re-enables them even on the early return.
     */
    private void initializeSelections()
    {
        try
        {
            eventFlagger.disableEvents();
            //Traces
            ArrayList<String> traces = new ArrayList<String>();
            // One "Trace i" entry per trace, so a position in the combo equals a trace index.
            for(int i = 0; i < uiPlotInfo.getMaxNumTraces(); i++)
                traces.add("Trace " + i);
            GUIToolkit.refillComboBox(traceComboBox, traces);
            // With no traces nothing else is filled and the four tab indices keep their previous
            // values.
            if(traces.isEmpty())
                return;
            // Every tab starts on trace 0, matching the selection made here and the one initialize
            // makes for the other tabs.
            selTIndx = 0;
            scTIndxDep = 0;
            scTIndxIndep = 0;
            trTIndx = 0;
            int tIndx = 0;
            traceComboBox.setSelectedIndex(tIndx);
            //DataSets
            ArrayList<Object> dSets = Plot.getTraceDataSets(model);
            // If the stored data set object is not in the project's current list, an entry with
            // the same name (both Namable) is replaced by the stored object so setSelectedItem can
            // find it. Example: list [A2, B], where A2 and the stored A both have the name "A",
            // becomes [A, B] with A selected; with no name match the list is left as is.
            Object dSet = uiPlotInfo.getTraceDataSet(tIndx);
            if(dSet != null && !dSets.contains(dSet))
            {
                Object obj = null;
                int j = 0;
                for(j = 0; j < dSets.size(); j++)
                {
                    obj = dSets.get(j);
                    if(obj instanceof Namable && dSet instanceof Namable &&
                            ((Namable)obj).getName().equals(((Namable)dSet).getName()))
                        break;
                }
                if(j < dSets.size())
                    dSets.set(j, dSet);
            }
            GUIToolkit.refillComboBox(dataSetComboBox, dSets);
            dataSetComboBox.setSelectedItem(dSet);
            //Indep Correlation models
            ArrayList<Object> indepCorrModels = Plot.getTraceDataCorrModels(model, dSet);
            GUIToolkit.refillComboBox(indepCorrModelComboBox, getSeperatedCorrModels(indepCorrModels));
            Object indepCorrModel = uiPlotInfo.getTraceDataCorrModel(tIndx, Plot.INDEP);
            indepCorrModelComboBox.setSelectedItem(indepCorrModel);
            //Dep correlation models
            ArrayList<Object> depCorrModels = Plot.getTraceDataCorrModels(model, dSet);
            GUIToolkit.refillComboBox(depCorrModelComboBox, getSeperatedCorrModels(depCorrModels));
            Object depCorrModel = uiPlotInfo.getTraceDataCorrModel(tIndx, Plot.DEP);
            depCorrModelComboBox.setSelectedItem(depCorrModel);
            //Indep Phases
            ArrayList<Object> indepPhases = Plot.getTraceDataPhases(model, dSet, indepCorrModel);
            Collections.sort(indepPhases, new ToStringComparator());
            GUIToolkit.refillComboBox(indepPhaseComboBox, indepPhases);
            Object indepPhase = uiPlotInfo.getTraceDataPhase(tIndx, Plot.INDEP);
            indepPhaseComboBox.setSelectedItem(indepPhase);
            //Dep Phases
            ArrayList<Object> depPhases = Plot.getTraceDataPhases(model, dSet, depCorrModel);
            Collections.sort(depPhases, new ToStringComparator());
            GUIToolkit.refillComboBox(depPhaseComboBox, depPhases);
            Object depPhase = uiPlotInfo.getTraceDataPhase(tIndx, Plot.DEP);
            depPhaseComboBox.setSelectedItem(depPhase);
            //Indep param
            ArrayList<Object> indepParams = Plot.getTraceDataParams(model, dSet, indepCorrModel, indepPhase);
            GUIToolkit.refillComboBox(indepParamComboBox, getSeparatedParams(indepParams, indepCorrModel));
            Object indepParam = uiPlotInfo.getTraceDataParam(tIndx, Plot.INDEP);
            indepParamComboBox.setSelectedItem(indepParam);
            //dep param
            ArrayList<Object> depParams = Plot.getTraceDataParams(model, dSet, depCorrModel, depPhase);
            GUIToolkit.refillComboBox(depParamComboBox, getSeparatedParams(depParams, depCorrModel));
            Object depParam = uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP);
            depParamComboBox.setSelectedItem(depParam);
        }
        finally
        {
            eventFlagger.enableEvents();
        }
    }

    /**
     * Orders models for display: Strings first, then CorrelationModels, DecisionExpertManagers and
     * DegradationSignalManagers, then PrognosticModels, each group sorted by toString. Items of
     * any other type are dropped. A red JSeparator goes before the prognostic group only when that
     * group and something before it both exist. Example: [p1, c2, "x", c1] gives ["x", c1, c2,
     * separator, p1].
     */
    private ArrayList<Object> getSeperatedCorrModels(ArrayList<Object> corrModels)
    {
        ArrayList<Object> sepCorrModels = new ArrayList<Object>();
        ArrayList<Object> nxtCorrModels = new ArrayList<Object>();
        for(Object param: corrModels)
        {
            if(param instanceof String)
                nxtCorrModels.add(param);
        }
        Collections.sort(nxtCorrModels, new ToStringComparator());
        sepCorrModels.addAll(nxtCorrModels);
        //Correlation models
        nxtCorrModels = new ArrayList<Object>();
        for(Object param: corrModels)
        {
            if(param instanceof CorrelationModel)
                nxtCorrModels.add(param);
        }
        Collections.sort(nxtCorrModels, new ToStringComparator());
        sepCorrModels.addAll(nxtCorrModels);
        //Decision expert models
        nxtCorrModels = new ArrayList<Object>();
        for(Object param: corrModels)
        {
            if(param instanceof DecisionExpertManager)
                nxtCorrModels.add(param);
        }
        Collections.sort(nxtCorrModels, new ToStringComparator());
        sepCorrModels.addAll(nxtCorrModels);
        //Degradation signal models
        nxtCorrModels = new ArrayList<Object>();
        for(Object param: corrModels)
        {
            if(param instanceof DegradationSignalManager)
                nxtCorrModels.add(param);
        }
        Collections.sort(nxtCorrModels, new ToStringComparator());
        sepCorrModels.addAll(nxtCorrModels);
        //Prognostic models
        nxtCorrModels = new ArrayList<Object>();
        for(Object param: corrModels)
        {
            if(param instanceof PrognosticModel)
               nxtCorrModels.add(param);
        }
		// The size test counts every earlier group, so the separator appears whenever anything
		// precedes the prognostic models, even if the group just before them is empty.
		if(sepCorrModels.size() > 0 && nxtCorrModels.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepCorrModels.add(separator);
		}
        Collections.sort(nxtCorrModels, new ToStringComparator());
        sepCorrModels.addAll(nxtCorrModels);
        return sepCorrModels;
    }
    
    /**
     * Groups a CorrelationModel's parameters: Strings, ObservedSignals, PredictedSignals,
     * ResidualSignals, FaultDetectors, each sorted by toString. Observed signals follow the
     * Strings with no divider; a blue separator precedes predicted, dark green precedes residual
     * and red precedes fault detectors, each only when that group is non-empty and the list
     * already holds something. Example: ["Time", r1, o1] gives ["Time", o1, green separator, r1].
     */
    private ArrayList<Object> getSeparatedCorrModelParams(ArrayList<Object> params)
    {
        ArrayList<Object> sepParams = new ArrayList<Object>();
        ArrayList<Object> nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof String)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Observed
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof ObservedSignal)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Predicted
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof PredictedSignal)
                nxtParams.add(param);
        }
		if(sepParams.size() > 0 && nxtParams.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.blue);
			sepParams.add(separator);
		}
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Residual
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof ResidualSignal)
                nxtParams.add(param);
        }
        if(sepParams.size() > 0 && nxtParams.size() > 0)
        {
            JSeparator separator = new JSeparator();
            separator.setForeground(UserColor.DARK_GREEN.color);
            sepParams.add(separator);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Fault detector
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof FaultDetector)
               nxtParams.add(param);
        }
		if(sepParams.size() > 0 && nxtParams.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepParams.add(separator);
		}
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        return sepParams;
    }
    
    /**
     * For a DecisionExpertManager: Strings sorted by toString, then a red separator when both
     * sides exist, then ExpertNodes sorted by toString.
     */
    private ArrayList<Object> getSeparatedDiagModelParams(ArrayList<Object> params)
    {
        ArrayList<Object> sepParams = new ArrayList<Object>();
        ArrayList<Object> nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof String)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Nodes
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof ExpertNode)
                nxtParams.add(param);
        }
		if(sepParams.size() > 0 && nxtParams.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepParams.add(separator);
		}
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        return sepParams;
    }

    /**
     * For a PrognosticModel: Strings, then RULSignals with no divider, then a red separator and
     * FaultDetectors; each group sorted by toString, and the separator added only when both sides
     * are non-empty.
     */
    private ArrayList<Object> getSeparatedProgModelParams(ArrayList<Object> params)
    {
        ArrayList<Object> sepParams = new ArrayList<Object>();
        ArrayList<Object> nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof String)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //RUL
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof RULSignal)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Fault detectors
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof FaultDetector)
               nxtParams.add(param);
        }
		if(sepParams.size() > 0 && nxtParams.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepParams.add(separator);
		}
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        return sepParams;
    }
    
    /**
     * For a DegradationSignalManager: Strings sorted by toString, then a red separator when both
     * sides exist, then DegradationSignals sorted by toString.
     */
    private ArrayList<Object> getSeparatedDegSigParams(ArrayList<Object> params)
    {
        ArrayList<Object> sepParams = new ArrayList<Object>();
        ArrayList<Object> nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof String)
                nxtParams.add(param);
        }
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        //Degradation signal
        nxtParams = new ArrayList<Object>();
        for(Object param: params)
        {
            if(param instanceof DegradationSignal)
                nxtParams.add(param);
        }
		if(sepParams.size() > 0 && nxtParams.size() > 0)
		{
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepParams.add(separator);
		}
        Collections.sort(nxtParams, new ToStringComparator());
        sepParams.addAll(nxtParams);
        return sepParams;
    }
	
	/**
	 * Picks the grouping by the model's runtime type; the String entries that
	 * getSeperatedCorrModels lists among the models match none of the branches, so choosing one
	 * leaves the parameter combo empty.
	 */
	private ArrayList<Object> getSeparatedParams(ArrayList<Object> params, Object corrModel)
	{
		if(corrModel instanceof CorrelationModel)
			return getSeparatedCorrModelParams(params);
        else if(corrModel instanceof PrognosticModel)
            return getSeparatedProgModelParams(params);
        else if(corrModel instanceof DegradationSignalManager)
            return getSeparatedDegSigParams(params);
        else if(corrModel instanceof DecisionExpertManager)
            return getSeparatedDiagModelParams(params);
		else
			return new ArrayList<Object>();
	}

    /**
     * Re-clones uiPlotInfo from the plot, fills the Selections tab, then fills the Scaling, Traces
     * and Labels tabs for trace 0. Scaling and trace values are read from the live plotInfo, which
     * equals the fresh clone at this point, while getParamFormatter reads the clone. The filling
     * runs with events disabled, so no handler fires.
     */
    private void initialize()
    {
		PlotInfo plotInfo = currPlot.getPlotInfo();
        // Formatter and value type for each axis of trace 0; they stay null when there are no
        // traces, in which case the blocks that use them are skipped.
        ParamEncodingInfo iencInfo = null, dencInfo = null;
        uiPlotInfo = clonePlotInfo(plotInfo);
        initializeSelections();
        try
        {
            eventFlagger.disableEvents();
            //Traces
            ArrayList<String> traces = new ArrayList<String>();
            for(int i = 0; i < plotInfo.getMaxNumTraces(); i++)
                traces.add("Trace " + i);
            int tIndx = 0;
            //Indep scaling
            paramAttribIndepCombinedCheckBox.setSelected(plotInfo.isParamAttribCombined(Plot.INDEP));
			paramAttribNumIndepGridField.setValue(plotInfo.getParamAttribNumGrids(Plot.INDEP));
            // The scaling and trace blocks run only when the plot has traces; the dependent block
            // below also contains the whole Traces tab setup.
            if(traces.size() > 0)
            {
                GUIToolkit.refillComboBox(paramAttribIndepTraceComboBox, traces);
				paramAttribIndepTraceComboBox.setSelectedIndex(tIndx);
                paramAttribIndepTraceComboBox.setEnabled(!paramAttribIndepCombinedCheckBox.isSelected());
				paramAttribIndepScaleAutoCheckBox.setSelected(plotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
                // The field's formatter is switched to the one for trace 0's parameter before its
                // value is set, and the stored double is converted to that formatter's value type.
                // Example: for a Time parameter with a working date format the type is Long, so a
                // stored 3.0 is handed to the field as a Long; a null type leaves it a Double.
                iencInfo = getParamFormatter(tIndx, Plot.INDEP);
				double indepMin = plotInfo.getParamAttribMin(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMinField, iencInfo.paramFormatter);
                paramAttribIndepMinField.setValue(iencInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMin), iencInfo.paramDataType): new Double(indepMin));
				double indepMax = plotInfo.getParamAttribMax(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMaxField, iencInfo.paramFormatter);
                paramAttribIndepMaxField.setValue(iencInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMax), iencInfo.paramDataType):new Double(indepMax));
				// Under auto scaling the range comes from the plot, so the fields stay disabled
				// until the box is cleared.
				paramAttribIndepMinField.setEnabled(!plotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
				paramAttribIndepMaxField.setEnabled(!plotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
            }
            
            //Dep scaling
            paramAttribDepCombinedCheckBox.setSelected(plotInfo.isParamAttribCombined(Plot.DEP));
			paramAttribNumDepGridField.setValue(plotInfo.getParamAttribNumGrids(Plot.DEP));
            if(traces.size() > 0)
            {
                GUIToolkit.refillComboBox(paramAttribDepTraceComboBox, traces);
				paramAttribDepTraceComboBox.setSelectedIndex(tIndx);
                paramAttribDepTraceComboBox.setEnabled(!paramAttribDepCombinedCheckBox.isSelected());
				paramAttribDepScaleAutoCheckBox.setSelected(plotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
                dencInfo = getParamFormatter(tIndx, Plot.DEP);
				double depMin = plotInfo.getParamAttribMin(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMinField, dencInfo.paramFormatter);
                paramAttribDepMinField.setValue(dencInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMin), dencInfo.paramDataType):new Double(depMin));
				double depMax = plotInfo.getParamAttribMax(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMaxField, dencInfo.paramFormatter);
                paramAttribDepMaxField.setValue(dencInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMax), dencInfo.paramDataType):new Double(depMax));
				paramAttribDepMinField.setEnabled(!plotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
				paramAttribDepMaxField.setEnabled(!plotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
            
            //Trace attributes
                GUIToolkit.refillComboBox(traceAttribTraceComboBox, traces);
                traceAttribTraceComboBox.setSelectedIndex(tIndx);
                
                // Style and color combos list every PlotSpec.Style and UserColor value; the color
                // is selected by the position of the trace's Color in UserColor.colors(), so that
                // array must follow the order of UserColor.values().
                GUIToolkit.refillComboBox(traceAttribTraceStyleComboBox, PlotSpec.Style.values());
                traceAttribTraceStyleComboBox.setSelectedItem(plotInfo.getTraceAttribTraceStyle(tIndx));
                
                GUIToolkit.refillComboBox(traceAttribTraceColorComboBox, UIConstants.UserColor.values());
                traceAttribTraceColorComboBox.setSelectedIndex(UserToolkit.indexOf(UserColor.colors(),
                            plotInfo.getTraceAttribTraceColor(tIndx)));
                
                // Decimal-digit limits apply only to NUMBER-formatted axes; for any other
                // formatter the field is locked at 0 and updateTraces leaves the stored value
                // alone.
                if(iencInfo != null && iencInfo.paramFormatter instanceof NUMBER)
                {
                    maxIndepFracDigitsField.setEditable(true);
                    maxIndepFracDigitsField.setValue(plotInfo.getTraceNumDecimalDigits(tIndx, Plot.INDEP));
                }
                else
                {
                    maxIndepFracDigitsField.setEditable(false);
                    maxIndepFracDigitsField.setValue(0);
                }
                
                if(dencInfo.paramFormatter instanceof NUMBER)
                {
                    maxDepFracDigitsField.setEditable(true);
                    maxDepFracDigitsField.setValue(plotInfo.getTraceNumDecimalDigits(tIndx, Plot.DEP));
                }
                else
                {
                    maxDepFracDigitsField.setEditable(false);
                    maxDepFracDigitsField.setValue(0);
                }
                
                // The error-line option shows as on if either axis has it, and is enabled when
                // either axis's parameter is a Signal.
                traceAttribAuxLineShowedCheckBox.setSelected(plotInfo.isTraceAttribAuxLineShowed(tIndx, Plot.INDEP) ||
															plotInfo.isTraceAttribAuxLineShowed(tIndx, Plot.DEP));
				traceAttribAuxLineShowedCheckBox.setEnabled(plotInfo.getTraceDataParam(tIndx, Plot.INDEP) instanceof Signal ||
															plotInfo.getTraceDataParam(tIndx, Plot.DEP) instanceof Signal);
                // Phase-division lines are offered when either axis plots "Time" or either axis
                // uses the "All Phases" phase.
                traceAttribDivLineShowedCheckBox.setSelected(plotInfo.isTraceAttribDivLineShowed(tIndx, Plot.INDEP) ||
															plotInfo.isTraceAttribDivLineShowed(tIndx, Plot.DEP));
				traceAttribDivLineShowedCheckBox.setEnabled((plotInfo.getTraceDataParam(tIndx, Plot.INDEP)).equals("Time")|| "Time".equals(plotInfo.getTraceDataParam(tIndx, Plot.DEP)) ||
                    (plotInfo.getTraceDataPhase(tIndx, Plot.INDEP)).equals("All Phases") || (plotInfo.getTraceDataPhase(tIndx, Plot.DEP)).equals("All Phases"));
				// With auto label the legend text is generated, so the field is disabled and
				// refreshUIFromPlot later fills it from the plot.
				traceAttribLabelAutoCheckBox.setSelected(plotInfo.isTraceAttribLabelAuto(tIndx));
                traceAttribLegendLabelField.setText(plotInfo.getTraceAttribLegendLabel(tIndx));
				traceAttribLegendLabelField.setEnabled(!plotInfo.isTraceAttribLabelAuto(tIndx));
            }
            
        //Plot attributes
            plotAttribLegendShowedCheckBox.setSelected(plotInfo.isPlotAttribLegendShowed());
            plotAttribSymbolUsedCheckBox.setSelected(plotInfo.isPlotAttribSymbolUsed());
			plotAttribLabelAutoCheckBox.setSelected(plotInfo.isPlotAttribLabelAuto());
            plotAttribPlotLabelField.setText(plotInfo.getPlotAttribPlotLabel());
            plotAttribIndepLabelField.setText(plotInfo.getPlotAttribXLabel(Plot.INDEP));
            plotAttribDepLabelField.setText(plotInfo.getPlotAttribXLabel(Plot.DEP));
			plotAttribPlotLabelField.setEnabled(!plotInfo.isPlotAttribLabelAuto());
			plotAttribIndepLabelField.setEnabled(!plotInfo.isPlotAttribLabelAuto());
			plotAttribDepLabelField.setEnabled(!plotInfo.isPlotAttribLabelAuto());
            
        //Plot font
            Font font = plotInfo.getPlotFont();
            ArrayList<String> familyNames = GUIToolkit.getAvailableFontFamilyNames();
            Collections.sort(familyNames);
            GUIToolkit.refillComboBox(familyComboBox, familyNames);
            int indx;
            if ((indx = familyNames.indexOf(font.getFamily())) == -1)
            {
                ArrayList<String> v = UserToolkit.toLower(familyNames);
                if ((indx = v.indexOf(font.getFamily().toLowerCase())) == -1)
                    if ((indx = v.indexOf(font.getFontName().toLowerCase())) == -1)
                        if ((indx = v.indexOf(font.getName().toLowerCase())) == -1)
                            indx = 0;
            }
            familyComboBox.setSelectedIndex(indx);
            // Style and color are selected by the position of the font's style mask in
            // UserFontStyle.masks() and of the label color in UserColor.colors(), falling back to
            // index 0; those arrays must match the order of the enum values placed in the combos.
            int[] styleMasks = UserFontStyle.masks();
            GUIToolkit.refillComboBox(styleComboBox, UserFontStyle.values());
            if ((indx = UserToolkit.indexOf(styleMasks, font.getStyle())) == -1)
                indx = 0;
            styleComboBox.setSelectedIndex(indx);
            Color[] colors = UserColor.colors();
            GUIToolkit.refillComboBox(fgColorComboBox, UserColor.values());
            if ((indx = UserToolkit.indexOf(colors, plotInfo.getPlotLabelColor())) == -1)
                indx = 0;
            fgColorComboBox.setSelectedIndex(indx);
            szSpinner.setValue(new Integer(font.getSize()));
        // Remove is enabled only with two or more traces, so the last trace cannot be removed.
        removeTraceButton.setEnabled(traceComboBox.getItemCount()> 1);
        }
        finally
        {
            eventFlagger.enableEvents();
        }
    }
    
    /**
     * Validates the current choices, compares uiPlotInfo and the label and font widgets with the
     * live PlotInfo, and commits only when something differs or nothing has been plotted. Callers
     * must flush the widgets into uiPlotInfo first, as the Apply and OK branches do. Returns false
     * on a failed check or an exception and true otherwise, including when nothing needed
     * replotting; OK closes the dialog only on true.
     */
    public boolean apply()
    {
        //Validate original data
        if("Time".equals(depParamComboBox.getSelectedItem()) && "Time".equals(indepParamComboBox.getSelectedItem()) ||
			depParamComboBox.getSelectedItem() == indepParamComboBox.getSelectedItem())
        {
            JOptionPane.showMessageDialog(this,
                    "Independent and dependent plot parameters cannot be the same", "Select a different plot parameter",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Plot.canPlotTemplate decides from the project and the working copy whether the selected
        // data sets can be plotted now.
        if(!Plot.canPlotTemplate(model, uiPlotInfo))
        {
            JOptionPane.showMessageDialog(this,
                    "Selected data sets are not available for plotting. The application might be busy.",
                    "Plot data not available.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // No changes are accepted while the window is still drawing a previous update.
        if(plotWin.isPlotRunning())
        {
            ErrorDialog.showErrorDialog(this, "Busy Plotting", "Still plotting.  Cannot update at this time.");
            return false;
        }
        // Without data sets there is nothing to plot; returns false without a message.
        if(dataSetComboBox.getItemCount() == 0)
            return false;
        try
        {
            PlotInfo plotInfo = currPlot.getPlotInfo();
            int numChanged = 0;
            boolean replotTrace[];
            //Label properties
            boolean b;
            boolean paChanged = false;
            // Font settings are read straight from the widgets; the casts rely on initialize
            // having filled the combos with UserFontStyle and UserColor values and on the spinner
            // holding an Integer.
            String family = (String)familyComboBox.getSelectedItem();
            int style = ((UserFontStyle)styleComboBox.getSelectedItem()).mask;
            int sz = ((Integer)szSpinner.getValue()).intValue();
            Color c = ((UserColor)fgColorComboBox.getSelectedItem()).color;
                
            // When the trace counts differ, the live info is resized to match and numChanged
            // becomes the difference, skipping the detailed comparison; the commit below then
            // copies every trace. Example: live info with 3 traces and a working copy with 2 gives
            // one removeTrace(0) call, numChanged 1, and a trace replot.
            if(plotInfo.getMaxNumTraces() != uiPlotInfo.getMaxNumTraces())
            {
                boolean add = plotInfo.getMaxNumTraces() < uiPlotInfo.getMaxNumTraces();
                numChanged = Math.abs(plotInfo.getMaxNumTraces() - uiPlotInfo.getMaxNumTraces());
                if(add)
                    plotInfo.addTraces(numChanged);
                else
                    for(int indx = 0; indx < numChanged; indx++)
                        plotInfo.removeTrace(0);
            }
            else
            {
                // One replot flag per trace, all preset to true when the combine setting changed
                // on either axis, since a combined range is shared by every trace.
                replotTrace = new boolean[traceComboBox.getItemCount()];
				b = false;
				b = b || uiPlotInfo.isParamAttribCombined(Plot.DEP) != plotInfo.isParamAttribCombined(Plot.DEP) ||
					uiPlotInfo.isParamAttribCombined(Plot.INDEP) != plotInfo.isParamAttribCombined(Plot.INDEP);
                Arrays.fill(replotTrace, b);
                // dataSet, corrModel, phase and param
                for(int t = 0; t < uiPlotInfo.getMaxNumTraces(); t++)
                {
                    b = replotTrace[t];
                    // Data set, model and phase are compared by identity; parameters are compared
                    // with equals.
                    b = b || uiPlotInfo.getTraceDataSet(t) != plotInfo.getTraceDataSet(t);
                    b = b || uiPlotInfo.getTraceDataCorrModel(t, Plot.INDEP) != plotInfo.getTraceDataCorrModel(t, Plot.INDEP);
                    b = b || uiPlotInfo.getTraceDataCorrModel(t, Plot.DEP) != plotInfo.getTraceDataCorrModel(t, Plot.DEP);
                    b = b || uiPlotInfo.getTraceDataPhase(t, Plot.INDEP) != plotInfo.getTraceDataPhase(t, Plot.INDEP);
                    b = b || uiPlotInfo.getTraceDataPhase(t, Plot.DEP) != plotInfo.getTraceDataPhase(t, Plot.DEP);
                    b = b || !uiPlotInfo.getTraceDataParam(t, Plot.INDEP).equals(plotInfo.getTraceDataParam(t, Plot.INDEP));
					b = b || !uiPlotInfo.getTraceDataParam(t, Plot.DEP).equals(plotInfo.getTraceDataParam(t, Plot.DEP));
					replotTrace[t] |= b;
                }
                // Scaling
                for(int t = 0; t < uiPlotInfo.getMaxNumTraces(); t++)
                {
                    // Scaling counts as changed if the auto flag flipped or, when scaling is
                    // manual, if min or max differs; under auto scaling the stored range is not
                    // compared.
                    b = false;
                    b = b || uiPlotInfo.isParamAttribScaleAuto(t, Plot.INDEP) != plotInfo.isParamAttribScaleAuto(t, Plot.INDEP);
					if(!uiPlotInfo.isParamAttribScaleAuto(t, Plot.INDEP))
					{
						b = b || uiPlotInfo.getParamAttribMin(t, Plot.INDEP) != plotInfo.getParamAttribMin(t, Plot.INDEP);
						b = b || uiPlotInfo.getParamAttribMax(t, Plot.INDEP) != plotInfo.getParamAttribMax(t, Plot.INDEP);
					}
                    replotTrace[t] |= b;
                    b = false;
                    b = b || uiPlotInfo.isParamAttribScaleAuto(t, Plot.DEP) != plotInfo.isParamAttribScaleAuto(t, Plot.DEP);
					if(!uiPlotInfo.isParamAttribScaleAuto(t, Plot.DEP))
					{
						b = b || uiPlotInfo.getParamAttribMin(t, Plot.DEP) != plotInfo.getParamAttribMin(t, Plot.DEP);
						b = b || uiPlotInfo.getParamAttribMax(t, Plot.DEP) != plotInfo.getParamAttribMax(t, Plot.DEP);
					}
                    replotTrace[t] |= b;
                }
                //Trace Attributes
                for(int t = 0; t < uiPlotInfo.getMaxNumTraces(); t++)
                {
                    // Any change to the error-line or division-line options, auto label, legend
                    // text, style, color or decimal digits on either axis marks the trace for
                    // replot.
                    b = false;
                    b = b || uiPlotInfo.isTraceAttribAuxLineShowed(t, Plot.INDEP) != plotInfo.isTraceAttribAuxLineShowed(t, Plot.INDEP);
                    b = b || uiPlotInfo.isTraceAttribAuxLineShowed(t, Plot.DEP) != plotInfo.isTraceAttribAuxLineShowed(t, Plot.DEP);
                    b = b || uiPlotInfo.isTraceAttribDivLineShowed(t, Plot.INDEP) != plotInfo.isTraceAttribDivLineShowed(t, Plot.INDEP);
                    b = b || uiPlotInfo.isTraceAttribDivLineShowed(t, Plot.DEP) != plotInfo.isTraceAttribDivLineShowed(t, Plot.DEP);
                    b = b || uiPlotInfo.isTraceAttribLabelAuto(t) != plotInfo.isTraceAttribLabelAuto(t);
                    b = b || !uiPlotInfo.getTraceAttribLegendLabel(t).equals(plotInfo.getTraceAttribLegendLabel(t));
					b = b || uiPlotInfo.getTraceAttribTraceStyle(t) != plotInfo.getTraceAttribTraceStyle(t);
					b = b || !uiPlotInfo.getTraceAttribTraceColor(t).equals(plotInfo.getTraceAttribTraceColor(t));
					b = b || uiPlotInfo.getTraceNumDecimalDigits(t, Plot.DEP) != plotInfo.getTraceNumDecimalDigits(t, Plot.DEP);
					b = b || uiPlotInfo.getTraceNumDecimalDigits(t, Plot.INDEP) != plotInfo.getTraceNumDecimalDigits(t, Plot.INDEP);
                    replotTrace[t] |= b;
                }
                //Plot attributes
                boolean paLegendShowed = plotAttribLegendShowedCheckBox.isSelected();
                paChanged = paChanged || paLegendShowed != plotInfo.isPlotAttribLegendShowed();
                boolean paSymbolUsed = plotAttribSymbolUsedCheckBox.isSelected();
                paChanged = paChanged || paSymbolUsed != plotInfo.isPlotAttribSymbolUsed();
                boolean paLabelAuto = plotAttribLabelAutoCheckBox.isSelected();
                paChanged = paChanged || paLabelAuto != plotInfo.isPlotAttribLabelAuto();
                String paPlotLabel = plotAttribPlotLabelField.getText();
                paChanged = paChanged || !paPlotLabel.equals(plotInfo.getPlotAttribPlotLabel());
                String paIndepLabel = plotAttribIndepLabelField.getText();
                paChanged = paChanged || !paIndepLabel.equals(plotInfo.getPlotAttribXLabel(Plot.INDEP));
                String paDepLabel = plotAttribDepLabelField.getText();
                paChanged = paChanged || !paDepLabel.equals(plotInfo.getPlotAttribXLabel(Plot.DEP));
				// Font family, style, size or label color differing from the live font also counts
				// as a plot-level change.
				paChanged = paChanged || !plotInfo.getPlotFont().getFamily().equals(family) ||
										 plotInfo.getPlotFont().getStyle() != style ||
										 plotInfo.getPlotFont().getSize() != sz ||
										 !plotInfo.getPlotLabelColor().equals(c) ||
										 plotInfo.getParamAttribNumGrids(Plot.DEP) != uiPlotInfo.getParamAttribNumGrids(Plot.DEP) ||
										 plotInfo.getParamAttribNumGrids(Plot.INDEP) != uiPlotInfo.getParamAttribNumGrids(Plot.INDEP);
										            
                //Count the traces that need replotting
                for(boolean bo : replotTrace)
                    if(bo == true)
                        numChanged += 1;
            
            }
            if(numChanged > 0 || paChanged || !plotted)
            {
                // Commit: copy the working copy's trace specs into the live info, set the font and
                // label color that exist only in the widgets, and let the plot regenerate its
                // automatic labels. Apply and OK stay disabled with a wait cursor set until
                // plotChanged re-enables them.
                plotInfo.copyTraceSpecs(uiPlotInfo, -1);
				plotInfo.setPlotFont(new Font(family, style, sz));
				plotInfo.setPlotLabelColor(c);
                currPlot.autoLabelPlot();
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                applyButton.setEnabled(false);
                okButton.setEnabled(false);
                // The first argument is true for a first plot or when any trace changed, and false
                // when only plot-level settings differ.
                if(!plotted)
                    plotWin.plotInfoChanged(true, true, this);
                else
                    if(numChanged > 0)
                        plotWin.plotInfoChanged(true, true, this);
                    else
                        plotWin.plotInfoChanged(false, true, this);
            }
            return true;
        }
        catch(Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Unable to update plot", t);
            return false;
        }
    }
    
    /**
     * Callback after an update: re-enables Apply and OK and stores plottedIn in plotted. When
     * true, refreshUIFromPlot and the cursor reset are queued with invokeLater so they run on the
     * event thread after the current event; when false, the next apply treats the plot as never
     * plotted and commits in full.
     */
    public void plotChanged(boolean plottedIn)
    {
        plotted = plottedIn;
        applyButton.setEnabled(true);
        okButton.setEnabled(true);
        if(plotted)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    refreshUIFromPlot();
                    setCursor(Cursor.getDefaultCursor());
                }
            });
        }
    }
    	 
	private void refreshUIFromPlot()
	{
		PlotInfo cpi = currPlot.getPlotInfo();
        ParamEncodingInfo einfo = null;
		if(paramAttribDepScaleAutoCheckBox.isSelected())
        {
            // The formatter is looked up for the trace the Scaling tab shows, matching the range
            // being displayed.
            einfo = getParamFormatter(scTIndxDep, Plot.DEP);
            GUIToolkit.updatedEncodingFormatter(paramAttribDepMinField, einfo.paramFormatter);
            // With no formatter for this parameter both fields keep their old values.
            if(einfo.paramFormatter != null)
            {
                paramAttribDepMinField.setValue(
                        einfo.paramDataType!=null?
                        UserToolkit.cast(new Double(cpi.getParamAttribMin(scTIndxDep,Plot.DEP)), einfo.paramDataType):
                            new Double(cpi.getParamAttribMin(scTIndxDep,Plot.DEP)));
                paramAttribDepMaxField.setValue(
                        einfo.paramDataType!=null?
                        UserToolkit.cast(new Double(cpi.getParamAttribMax(scTIndxDep,Plot.DEP)), einfo.paramDataType):
                            new Double(cpi.getParamAttribMax(scTIndxDep,Plot.DEP)));
            }
        }
		if(paramAttribIndepScaleAutoCheckBox.isSelected())
        {
            einfo = getParamFormatter(scTIndxIndep, Plot.INDEP);
            GUIToolkit.updatedEncodingFormatter(paramAttribIndepMinField, einfo.paramFormatter);
            if(einfo.paramFormatter != null)
            {
                paramAttribIndepMinField.setValue(
                        einfo.paramDataType!=null?
                        UserToolkit.cast(new Double(cpi.getParamAttribMin(scTIndxIndep,Plot.INDEP)), einfo.paramDataType):
                            new Double(cpi.getParamAttribMin(scTIndxIndep,Plot.INDEP)));
                paramAttribIndepMaxField.setValue(
                        einfo.paramDataType!=null?
                        UserToolkit.cast(new Double(cpi.getParamAttribMax(scTIndxIndep,Plot.INDEP)), einfo.paramDataType):
                            new Double(cpi.getParamAttribMax(scTIndxIndep,Plot.INDEP)));
            }
        }
        // Text fields are refreshed only where auto labeling is checked in the dialog, so manual
        // text is not overwritten.
        if(plotAttribLabelAutoCheckBox.isSelected())
        {
            plotAttribDepLabelField.setText(cpi.getPlotAttribXLabel(Plot.DEP));
            plotAttribIndepLabelField.setText(cpi.getPlotAttribXLabel(Plot.INDEP));
            plotAttribPlotLabelField.setText(cpi.getPlotAttribPlotLabel());
        }
        if(traceAttribLabelAutoCheckBox.isSelected())
        {
            traceAttribLegendLabelField.setText(cpi.getTraceAttribLegendLabel(trTIndx));
        }
		// The plot-level labels in uiPlotInfo follow the live info only when the live info has
		// auto labeling on.
		if(cpi.isPlotAttribLabelAuto())
		{
			uiPlotInfo.setPlotAttribPlotLabel(cpi.getPlotAttribPlotLabel());
			uiPlotInfo.setPlotAttribXLabel(cpi.getPlotAttribXLabel(Plot.DEP), Plot.DEP);
			uiPlotInfo.setPlotAttribXLabel(cpi.getPlotAttribXLabel(Plot.INDEP), Plot.INDEP);
		}
		// These loops run up to uiPlotInfo's trace count and read the live info at the same index,
		// so the live info must hold at least as many traces as the working copy.
		for(int i = 0; i < uiPlotInfo.getMaxNumTraces(); i++)
			if(cpi.isParamAttribScaleAuto(i, Plot.DEP))
			{
				uiPlotInfo.setParamAttribMin(cpi.getParamAttribMin(i, Plot.DEP), i, Plot.DEP);
				uiPlotInfo.setParamAttribMax(cpi.getParamAttribMax(i, Plot.DEP), i, Plot.DEP);
			}
		for(int i = 0; i < uiPlotInfo.getMaxNumTraces(); i++)
			if(cpi.isParamAttribScaleAuto(i, Plot.INDEP))
			{
				uiPlotInfo.setParamAttribMin(cpi.getParamAttribMin(i, Plot.INDEP), i, Plot.INDEP);
				uiPlotInfo.setParamAttribMax(cpi.getParamAttribMax(i, Plot.INDEP), i, Plot.INDEP);
			}
		for(int i = 0; i < uiPlotInfo.getMaxNumTraces(); i++)
			if(cpi.isTraceAttribLabelAuto(i))
				uiPlotInfo.setTraceAttribLegendLabel(cpi.getTraceAttribLegendLabel(i), i);
	}
	
	/**
	 * Chooses a formatter and value type for the parameter stored in uiPlotInfo at this trace and
	 * axis. "Time" uses the project's date format name with Long values, falling back to NUMBER
	 * with Double; a Signal uses its tag's encoding and data type, falling back to NUMBER with
	 * Double only when the tag's type is a Number; anything else gets NUMBER with Double. Creation
	 * failures are swallowed, so either field of the result can be null and callers must cope.
	 */
	private ParamEncodingInfo getParamFormatter(int tIndx, int depIndep)
	{
        EncodingFormatter trformatter = null;
        Class<?> depIndepDataType = null;
        Object depIndepParam = uiPlotInfo.getTraceDataParam(tIndx, depIndep);
        // Time is a plain String parameter, recognised by equality with "Time".
        if("Time".equals(depIndepParam))
        {
            try
            {
                trformatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
                depIndepDataType = Long.class;
            }
            catch(Throwable t)
            {
                try
                {
                    trformatter = EncodingFormatter.newInstance("NUMBER");
                    depIndepDataType = Double.class;
                }
                catch(Throwable t1){}
            }
        }
        else if(depIndepParam instanceof Signal)
        {
            Signal indepSig = (Signal)depIndepParam;
            try
            {
                trformatter = EncodingFormatter.newInstance(indepSig.getTag().getEncoding());
                depIndepDataType = indepSig.getTag().getDataType();
            }
            catch(Throwable t)
            {
                // Only numeric tags get the NUMBER fallback; for other types both the formatter
                // and the type stay null.
                if(Number.class.isAssignableFrom(indepSig.getTag().getDataType()))
                {
                    try
                    {
                        trformatter = EncodingFormatter.newInstance("NUMBER");
                        depIndepDataType = Double.class;
                    }
                    catch(Throwable t1){}
                }
            }
        }
        else
        {
            try
            {
                trformatter = EncodingFormatter.newInstance("NUMBER");
                depIndepDataType = Double.class;
            }
            catch(Throwable t1){}
        }
		return new ParamEncodingInfo(trformatter, depIndepDataType);
	}
    
    /**
     * Get clone of the plot info.
     */
    public PlotInfo clonePlotInfo(PlotInfo orig)
    {
        return orig.clonePlotInfo();
    }

    /**
     * Holds the dialog's event logic. Methods that change widgets disable events first; those that
     * move a tab to another trace first flush the tab's widgets into uiPlotInfo at the old index,
     * then load the new one, and take a boolean that skips the flush after a trace removal, when
     * the old index may no longer refer to the same trace.
     */
    class ActionHandler extends WindowAdapter
            implements
                ActionListener
    {
        /**
         * Closing the window acts like Cancel: uiPlotInfo is not applied.
         */
        public void windowClosing(WindowEvent event)
        {
            exit();
        }
        
        /**
         * Dispatches by source. Events from widgets that the EventFlagger reports as disabled are
         * dropped before anything happens, which keeps programmatic refills from re-entering these
         * handlers. A wait cursor is shown while an accepted event is handled and reset after the
         * branch runs.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if(!eventFlagger.isEventsEnabled(source))
                return;
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if(source == setAllDSetButton)
			{
				// Set All copies the data set stored for the selected trace to every trace.
				// dataSetChanged has already written the combo's choice to uiPlotInfo, so this
				// matches what is shown; the other traces' models, phases and parameters are not
				// revisited here.
				if(dataSetComboBox.getItemCount() > 0 && !"UNDEF".equals(dataSetComboBox.getSelectedItem()))
				{
					int selectedTrace = traceComboBox.getSelectedIndex();
					Object dset = uiPlotInfo.getTraceDataSet(selectedTrace);
					if(dset != null)
                    {
                        for(int i = 0; i < uiPlotInfo.getMaxNumTraces(); i++)
                            uiPlotInfo.setTraceDataSet(dset, i);
                    }
				}
			}
	        else if(source == applyButton && dataSetComboBox.getItemCount() > 0)
	        {
	            // Flush order: selections first, since the scaling steps look up their formatter
	            // from the parameters stored in uiPlotInfo, then dependent and independent
	            // scaling, trace attributes and plot-level fields, and apply last. The chain stops
	            // at the first step that returns false; the failing steps show their own error and
	            // switch to the matching tab.
	            boolean validInput = updateSelectionsState();
	            if(validInput)
	            {
	                validInput = updateDepScalingState();
	                if(validInput)
	                {
	                    validInput = updateIndepScalingState();
	                    if(validInput)
	                    {
	                        validInput = updateTraces();
	                        if(validInput)
	                        {
	                            validInput = updateStaticFields();
	                            if(validInput)
	                                apply();
	                        }
	                    }
	                }
	            }
	        }
			else if(source == okButton && dataSetComboBox.getItemCount() > 0)
            {
                // Same chain as Apply; the dialog closes only when every step and apply succeed.
                boolean validInput = updateSelectionsState();
                if(validInput)
                {
                    validInput = updateDepScalingState();
                    if(validInput)
                    {
                        validInput = updateIndepScalingState();
						if(validInput)
						{
							validInput = updateTraces();
							if(validInput)
                            {
                                validInput = updateStaticFields();
                                if(validInput && apply())
                                    exit();
                            }
						}
                    }
                }
            }
            else if(source == cancelButton)
                exit();
            else if(source == addTraceButton)
                addTrace();
            else if(source == removeTraceButton)
                removeTrace();
            else if(source == traceComboBox)
                traceSelChanged(false);
            else if(source == dataSetComboBox)
                dataSetChanged();
            else if(source == indepCorrModelComboBox)
                indepCorrModelChanged();
            else if(source == depCorrModelComboBox)
                depCorrModelChanged();
            else if(source == indepPhaseComboBox)
                indepPhaseChanged();
            else if(source == depPhaseComboBox)
                depPhaseChanged();
            else if(source == indepParamComboBox)
                indepParamChanged();
            else if(source == depParamComboBox)
                depParamChanged();
            else if(source == paramAttribIndepTraceComboBox)
                indepParamTraceChanged(false);
            else if(source == paramAttribIndepScaleAutoCheckBox)
            {
                paramAttribIndepMinField.setEnabled(!paramAttribIndepScaleAutoCheckBox.isSelected());
				paramAttribIndepMaxField.setEnabled(!paramAttribIndepScaleAutoCheckBox.isSelected());
			}
			else if(source == paramAttribDepTraceComboBox)
                depParamTraceChanged(false);
			else if(source == paramAttribDepScaleAutoCheckBox)
            {
                paramAttribDepMinField.setEnabled(!paramAttribDepScaleAutoCheckBox.isSelected());
				paramAttribDepMaxField.setEnabled(!paramAttribDepScaleAutoCheckBox.isSelected());
            }
            else if(source == traceAttribTraceComboBox)
                traceChanged(false);
			else if(source == traceAttribLabelAutoCheckBox)
				traceAttribLegendLabelField.setEnabled(!traceAttribLabelAutoCheckBox.isSelected());
			else if(source == plotAttribLabelAutoCheckBox)
            {
                plotAttribPlotLabelField.setEnabled(!plotAttribLabelAutoCheckBox.isSelected());
				plotAttribIndepLabelField.setEnabled(!plotAttribLabelAutoCheckBox.isSelected());
				plotAttribDepLabelField.setEnabled(!plotAttribLabelAutoCheckBox.isSelected());
			}
            else if(source == paramAttribIndepCombinedCheckBox)
                paramAttribIndepTraceComboBox.setEnabled(!paramAttribIndepCombinedCheckBox.isSelected());
            else if(source == paramAttribDepCombinedCheckBox)
                paramAttribDepTraceComboBox.setEnabled(!paramAttribDepCombinedCheckBox.isSelected());
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Hides the panel and hands it back to the window; nothing is applied.
         */
        private void exit()
        {
            setVisible(false);
            plotWin.closePlotDialog(PlotControlDialog.this);
        }

        /**
         * Adds one trace to uiPlotInfo and makes it current, refusing while the only trace has no
         * dependent parameter and showing that message after events are re-enabled. With the
         * dialog empty, a trace is briefly added to the live info so initialize can clone it and
         * rebuild every tab, then removed again: live 0 becomes 1, the clone gets 1, live returns
         * to 0, and apply later adds the trace because the counts differ. Otherwise the new name
         * is appended to all four trace combos and selected.
         */
        public void addTrace()
        {
            boolean depParamAbsent = false;
            //single trace and no dep param
            eventFlagger.disableEvents();
            try
            {
                int numTraces = traceComboBox.getItemCount();
                if(numTraces == 1 && uiPlotInfo.getTraceDataParam(0, Plot.DEP) == null)
                    depParamAbsent = true;
                if(!depParamAbsent)
                {
                    uiPlotInfo.addTraces(1);
                    if(numTraces == 0)
                    {
                        currPlot.getPlotInfo().addTraces(1);
                        initialize();
                        currPlot.getPlotInfo().removeTrace(0);
                    }
                    else
                    {
                        String newTraceName = "Trace " + numTraces;
                        paramAttribIndepTraceComboBox.addItem(newTraceName);
                        paramAttribDepTraceComboBox.addItem(newTraceName);
                        traceAttribTraceComboBox.addItem(newTraceName);
                        traceComboBox.addItem(newTraceName);
                        traceComboBox.setSelectedIndex(traceComboBox.getItemCount() - 1);
                    }
                    // Flushes the Selections widgets into the previous selTIndx, then loads the
                    // newly selected trace's stored values through the cascade.
                    traceSelChanged(false);
    				removeTraceButton.setEnabled(traceComboBox.getItemCount()> 1);
                }
            }
            finally
            {
                eventFlagger.enableEvents();
            }
            if(depParamAbsent)
            {
                JOptionPane.showMessageDialog(PlotControlDialog.this,
                        "Please specify dependent parameter for current trace", "Cannot add new trace",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Deletes the trace selected in traceComboBox from uiPlotInfo and renumbers the names.
         * Each of the four trace combos keeps its position unless it pointed at the last trace, in
         * which case it steps back one. Example: with 3 traces, a combo on index 2 moves to 1,
         * while one on index 0 stays on 0.
         */
        public void removeTrace()
        {
            eventFlagger.disableEvents();
            try
            {
                int numTraces = traceComboBox.getItemCount();
                currPlot.getPlotInfo();
                if(numTraces == 1)
                    return;
                int selTraceIndx = traceComboBox.getSelectedIndex();
                uiPlotInfo.removeTrace(selTraceIndx);
                int selIndx1 = traceComboBox.getSelectedIndex();
                selIndx1 = (selIndx1 + 1)>=numTraces?selIndx1 - 1:selIndx1;
                int selIndx2 = traceAttribTraceComboBox.getSelectedIndex();
                selIndx2 = (selIndx2 + 1)>=numTraces?selIndx2 - 1:selIndx2;
                int selIndx3 = paramAttribIndepTraceComboBox.getSelectedIndex();
                selIndx3 = (selIndx3 + 1)>=numTraces?selIndx3 - 1:selIndx3;
                int selIndx4 = paramAttribDepTraceComboBox.getSelectedIndex();
                selIndx4 = (selIndx4 + 1)>=numTraces?selIndx4 - 1:selIndx4;
                // All four combos are rebuilt as "Trace 0" to "Trace n-2" so names keep matching
                // indices after the shift.
                traceComboBox.removeAllItems();
                traceAttribTraceComboBox.removeAllItems();
                paramAttribIndepTraceComboBox.removeAllItems();
                paramAttribDepTraceComboBox.removeAllItems();
                for(int indx = 0; indx < numTraces - 1; indx++)
                {
                    String traceName = "Trace " + indx;
                    traceComboBox.addItem(traceName);
                    traceAttribTraceComboBox.addItem(traceName);
                    paramAttribIndepTraceComboBox.addItem(traceName);
                    paramAttribDepTraceComboBox.addItem(traceName);
                }
                traceComboBox.setSelectedIndex(selIndx1);
                traceAttribTraceComboBox.setSelectedIndex(selIndx2);
                paramAttribIndepTraceComboBox.setSelectedIndex(selIndx3);
                paramAttribDepTraceComboBox.setSelectedIndex(selIndx4);
                // Reloads the Selections tab with the flush skipped, since the old selTIndx may
                // now belong to a different trace.
                traceSelChanged(true);
				removeTraceButton.setEnabled(traceComboBox.getItemCount()> 1);
            }
            finally
            {
                eventFlagger.enableEvents();                
            }
			// The Scaling and Traces tabs reload at their new positions without flushing, for the
			// same reason, after events are back on.
			depParamTraceChanged(true);
			indepParamTraceChanged(true);
			traceChanged(true);
        }

        /**
         * Moves the Selections tab to the trace now selected: flushes the widgets into the old
         * selTIndx unless a trace was just removed, updates selTIndx, selects that trace's stored
         * data set (the first entry when it holds the "UNDEF" literal) and runs dataSetChanged to
         * rebuild the rest of the cascade.
         */
        private void traceSelChanged(boolean traceRemoved)
        {
            try
            {
                eventFlagger.disableEvents();
                if(!traceRemoved)
                    updateSelectionsState();
                int tIndx = traceComboBox.getSelectedIndex();
                selTIndx = tIndx;
                // Dataset
                Object dSet = uiPlotInfo.getTraceDataSet(tIndx);
                if (dSet != "UNDEF")
                    dataSetComboBox.setSelectedItem(dSet);
                else
                    dataSetComboBox.setSelectedIndex(0);
                dataSetChanged();
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }
        
        /**
         * Writes the seven Selections combos into uiPlotInfo at selTIndx, whatever they hold; it
         * performs no checks and always returns true.
         */
        private boolean updateSelectionsState()
        {
            //Selections state
            uiPlotInfo.setTraceDataSet(dataSetComboBox.getSelectedItem(), selTIndx);
            uiPlotInfo.setTraceDataCorrModel(indepCorrModelComboBox.getSelectedItem(), selTIndx, Plot.INDEP);
            uiPlotInfo.setTraceDataCorrModel(depCorrModelComboBox.getSelectedItem(), selTIndx, Plot.DEP);
            uiPlotInfo.setTraceDataPhase(indepPhaseComboBox.getSelectedItem(), selTIndx, Plot.INDEP);
            uiPlotInfo.setTraceDataPhase(depPhaseComboBox.getSelectedItem(), selTIndx, Plot.DEP);
            uiPlotInfo.setTraceDataParam(indepParamComboBox.getSelectedItem(), selTIndx, Plot.INDEP);
            uiPlotInfo.setTraceDataParam(depParamComboBox.getSelectedItem(), selTIndx, Plot.DEP);
            return true;
        }
		
		/**
		 * Writes the plot-wide settings: both combine flags, grid-line counts, legend and symbol
		 * options, auto label and the three label texts. Grid counts must pass the field's edit
		 * validation; on failure the Scaling tab, where those fields sit, is selected and the
		 * error shown, and the values written before the failure stay in uiPlotInfo.
		 */
		private boolean updateStaticFields()
        {
		    try
            {
                uiPlotInfo.setParamAttribCombined(paramAttribIndepCombinedCheckBox.isSelected(), Plot.INDEP);
                uiPlotInfo.setParamAttribCombined(paramAttribDepCombinedCheckBox.isSelected(), Plot.DEP);
                if(!paramAttribNumIndepGridField.isEditValid())
                    throw new Exception("Invalid number of vertical grid lines");
                uiPlotInfo.setParamAttribNumGrids(UserToolkit.cast((Number)paramAttribNumIndepGridField.getValue(), Integer.class).intValue(), Plot.INDEP);
                if(!paramAttribNumDepGridField.isEditValid())
                    throw new Exception("Invalid number of horizontal grid lines");
        		uiPlotInfo.setParamAttribNumGrids(UserToolkit.cast((Number)paramAttribNumDepGridField.getValue(), Integer.class).intValue(), Plot.DEP);
                uiPlotInfo.setPlotAttribLegendShowed(plotAttribLegendShowedCheckBox.isSelected());
                uiPlotInfo.setPlotAttribSymbolUsed(plotAttribSymbolUsedCheckBox.isSelected());
				uiPlotInfo.setPlotAttribLabelAuto(plotAttribLabelAutoCheckBox.isSelected());
                uiPlotInfo.setPlotAttribPlotLabel(plotAttribPlotLabelField.getText());
                uiPlotInfo.setPlotAttribXLabel(plotAttribIndepLabelField.getText(), Plot.INDEP);
                uiPlotInfo.setPlotAttribXLabel(plotAttribDepLabelField.getText(), Plot.DEP);
                return true;
            }
            catch (Throwable t)
            {
                attribTabbedPane.setSelectedIndex(1);
                ErrorDialog.showErrorDialog(PlotControlDialog.this, "Error", t);
                return false;
            }
		}
        
        /**
         * Refills both model combos for the chosen data set and keeps each axis's stored model
         * when the new list still contains it, otherwise selecting the first entry. The data set
         * is stored only after both combos are set, and the cascade then continues into both axes'
         * phase lists.
         */
        private void dataSetChanged()
        {
            try
            {
                eventFlagger.disableEvents();
                int tIndx = traceComboBox.getSelectedIndex();
                Object dSet = dataSetComboBox.getSelectedItem();
                //indep corr model
                ArrayList<Object> corrModels = Plot.getTraceDataCorrModels(model, dSet);
                Collections.sort(corrModels, new ToStringComparator());
                GUIToolkit.refillComboBox(indepCorrModelComboBox, getSeperatedCorrModels(corrModels));
                Object corrModel = uiPlotInfo.getTraceDataCorrModel(tIndx, Plot.INDEP);
                // The stored model is kept only when the new list contains it; "UNDEF" or a model
                // not offered for this data set falls back to the first entry.
                if (corrModel != "UNDEF" && corrModels.contains(corrModel))
                    indepCorrModelComboBox.setSelectedItem(corrModel);
                else
                    indepCorrModelComboBox.setSelectedIndex(0);
                //dep corr model
                GUIToolkit.refillComboBox(depCorrModelComboBox, getSeperatedCorrModels(corrModels));
                corrModel = uiPlotInfo.getTraceDataCorrModel(tIndx, Plot.DEP);
                if (corrModel != "UNDEF" && corrModels.contains(corrModel))
                    depCorrModelComboBox.setSelectedItem(corrModel);
                else
                    depCorrModelComboBox.setSelectedIndex(0);
                uiPlotInfo.setTraceDataSet(dSet, tIndx);
                indepCorrModelChanged();
                depCorrModelChanged();
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }

        /**
         * Rebuilds the independent phase list for the chosen data set and model, keeps the stored
         * phase when still offered, stores the model and continues to the parameter list.
         */
        private void indepCorrModelChanged()
        {
            try
            {
                eventFlagger.disableEvents();
                int tIndx = traceComboBox.getSelectedIndex();
                Object dSet = dataSetComboBox.getSelectedItem();
                Object corrModel = indepCorrModelComboBox.getSelectedItem();
                //Phase
                ArrayList<Object> phases = Plot.getTraceDataPhases(model, dSet, corrModel);
                Collections.sort(phases, new ToStringComparator());
                GUIToolkit.refillComboBox(indepPhaseComboBox, phases);
                Object phase = uiPlotInfo.getTraceDataPhase(tIndx, Plot.INDEP);
                if (phase != "UNDEF" && phases.contains(phase))
                    indepPhaseComboBox.setSelectedItem(phase);
                else
                    indepPhaseComboBox.setSelectedIndex(0);
                uiPlotInfo.setTraceDataCorrModel(corrModel, tIndx, Plot.INDEP);
                indepPhaseChanged();
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }
        
        /**
         * Dependent-axis mirror of indepCorrModelChanged, continuing into depPhaseChanged.
         */
        private void depCorrModelChanged()
        {
            try
            {
                eventFlagger.disableEvents();
                int tIndx = traceComboBox.getSelectedIndex();
                Object dSet = dataSetComboBox.getSelectedItem();
                Object corrModel = depCorrModelComboBox.getSelectedItem();
                //Phase
                ArrayList<Object> phases = Plot.getTraceDataPhases(model, dSet, corrModel);
                Collections.sort(phases, new ToStringComparator());
                GUIToolkit.refillComboBox(depPhaseComboBox, phases);
                Object phase = uiPlotInfo.getTraceDataPhase(tIndx, Plot.DEP);
                if (phase != "UNDEF" && phases.contains(phase))
                    depPhaseComboBox.setSelectedItem(phase);
                else
                    depPhaseComboBox.setSelectedIndex(0);
                uiPlotInfo.setTraceDataCorrModel(corrModel, tIndx, Plot.DEP);
                depPhaseChanged();
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }

        /**
         * Rebuilds the independent parameter list, grouped by model type, keeping the stored
         * parameter when still offered. After storing the phase it enables the phase-division box
         * when either axis uses "All Phases" and clears it either way, then hands off to
         * indepParamChanged, which re-decides the box from the Time check.
         */
        private void indepPhaseChanged()
        {
            try
            {
                eventFlagger.disableEvents();
                int tIndx = traceComboBox.getSelectedIndex();
                Object dSet = dataSetComboBox.getSelectedItem();
                Object corrModel = indepCorrModelComboBox.getSelectedItem();
                Object phase = indepPhaseComboBox.getSelectedItem();
                //param
                ArrayList<Object> params = Plot.getTraceDataParams(model, dSet, corrModel, phase);
                GUIToolkit.refillComboBox(indepParamComboBox, getSeparatedParams(params, corrModel));
                Object param = uiPlotInfo.getTraceDataParam(tIndx, Plot.INDEP);
                if (param != null && param != "UNDEF" && params.contains(param))
                    indepParamComboBox.setSelectedItem(param);
                else
                    indepParamComboBox.setSelectedIndex(0);
                uiPlotInfo.setTraceDataPhase(phase, tIndx, Plot.INDEP);
				if ((phase).equals("All Phases") || uiPlotInfo.getTraceDataPhase(tIndx, Plot.DEP).equals("All Phases"))
				{
                    traceAttribDivLineShowedCheckBox.setEnabled(true);
					traceAttribDivLineShowedCheckBox.setSelected(false);
				}
				else
				{
                    traceAttribDivLineShowedCheckBox.setEnabled(false);
					traceAttribDivLineShowedCheckBox.setSelected(false);
				}
                indepParamChanged();
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }
        
        /**
         * Rejects a parameter equal to the dependent one (both "Time", or the same object),
         * restoring the stored selection after a message. Otherwise stores it, re-decides the
         * phase-division box from the Time check, and switches this trace's independent axis to
         * auto scaling; when the Scaling tab shows the same trace its widgets are reloaded so the
         * new parameter's formatter is used. Example: with selTIndx 1 and the Scaling tab on trace
         * 0, only trace 1's flag changes.
         */
        private void indepParamChanged()
        {
			int tIndx = traceComboBox.getSelectedIndex();
		    if("Time".equals(depParamComboBox.getSelectedItem()) && "Time".equals(indepParamComboBox.getSelectedItem()) ||
				depParamComboBox.getSelectedItem() == indepParamComboBox.getSelectedItem())
            {
                JOptionPane.showMessageDialog(PlotControlDialog.this,
                        "Independent and dependent plot parameters cannot be the same", "Select a different plot parameter",
                        JOptionPane.ERROR_MESSAGE);
                indepParamComboBox.setSelectedItem(uiPlotInfo.getTraceDataParam(tIndx, Plot.INDEP));
                return;
            }
            uiPlotInfo.setTraceDataParam(indepParamComboBox.getSelectedItem(), tIndx, Plot.INDEP);
			if("Time".equals(indepParamComboBox.getSelectedItem()) || "Time".equals(uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP)))
			{
                traceAttribDivLineShowedCheckBox.setEnabled(true);
				traceAttribDivLineShowedCheckBox.setSelected(false);
			}
			else
			{
                traceAttribDivLineShowedCheckBox.setEnabled(false);
				traceAttribDivLineShowedCheckBox.setSelected(false);
			}
            if(selTIndx != scTIndxIndep)
                updateIndepScalingState(selTIndx);
            else
            {
                updateIndepScalingState(selTIndx);
                indepParamTraceChanged2();
            }
        }

        /**
         * Rebuilds the dependent parameter list for the chosen model and phase, selects the stored
         * dependent parameter when one is set and not "UNDEF", else the first entry, stores the
         * phase and re-decides the phase-division box from the "All Phases" check.
         */
        private void depPhaseChanged()
        {
            try
            {
                eventFlagger.disableEvents();
                int tIndx = traceComboBox.getSelectedIndex();
                Object dSet = dataSetComboBox.getSelectedItem();
                Object corrModel = depCorrModelComboBox.getSelectedItem();
                Object phase = depPhaseComboBox.getSelectedItem();
                //param
                ArrayList<Object> params = Plot.getTraceDataParams(model, dSet, corrModel, phase);
                GUIToolkit.refillComboBox(depParamComboBox, getSeparatedParams(params, corrModel));
                Object depParam = uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP);
                if (depParam != null && depParam != "UNDEF")
                    depParamComboBox.setSelectedItem(uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP));
                else
                    depParamComboBox.setSelectedIndex(0);
                uiPlotInfo.setTraceDataPhase(phase, tIndx, Plot.DEP);
				if ((phase).equals("All Phases") || (uiPlotInfo.getTraceDataPhase(tIndx, Plot.INDEP).equals("All Phases")))
				{
                    traceAttribDivLineShowedCheckBox.setEnabled(true);
					traceAttribDivLineShowedCheckBox.setSelected(false);
				}
				else
				{
                    traceAttribDivLineShowedCheckBox.setEnabled(false);
					traceAttribDivLineShowedCheckBox.setSelected(false);
				}
            }
            finally
            {
                eventFlagger.enableEvents();
            }
        }

        /**
         * Dependent-axis mirror of indepParamChanged, using selTIndx as the trace; it resets that
         * trace's dependent axis to auto scaling and reloads the Scaling tab when it shows the
         * same trace.
         */
        private void depParamChanged()
        {
            if ("Time".equals(depParamComboBox.getSelectedItem()) && "Time".equals(indepParamComboBox.getSelectedItem()) ||
				depParamComboBox.getSelectedItem() == indepParamComboBox.getSelectedItem())
            {
                JOptionPane.showMessageDialog(PlotControlDialog.this,
                        "Independent and dependent plot parameters cannot be the same", "Select a different plot parameter",
                        JOptionPane.ERROR_MESSAGE);
                depParamComboBox.setSelectedItem(uiPlotInfo.getTraceDataParam(selTIndx, Plot.DEP));
                return;
            }
            uiPlotInfo.setTraceDataParam(depParamComboBox.getSelectedItem(), selTIndx, Plot.DEP);
			if("Time".equals(depParamComboBox.getSelectedItem()) || "Time".equals(uiPlotInfo.getTraceDataParam(selTIndx, Plot.INDEP)))
			{
                traceAttribDivLineShowedCheckBox.setEnabled(true);
				traceAttribDivLineShowedCheckBox.setSelected(false);
			}
			else
			{
                traceAttribDivLineShowedCheckBox.setEnabled(false);
				traceAttribDivLineShowedCheckBox.setSelected(false);
			}
            if(selTIndx != scTIndxDep)
                updateDepScalingState(selTIndx);
            else
            {
                updateDepScalingState(selTIndx);
                depParamTraceChanged2();
            }
        }

		/**
		 * Flushes the Scaling tab's independent widgets into uiPlotInfo for scTIndxIndep. For a
		 * manual range, each bound is re-read from its field only if the text differs from the
		 * stored value formatted the same way, so an untouched field keeps the stored double
		 * rather than its displayed rounding. Parsed bounds must be valid, non-null and finite,
		 * and min may not exceed max, equal being allowed. With combine on, the resulting range or
		 * auto flag is copied to every trace.
		 */
		private boolean updateIndepScalingState()
		{
		    try
            {
                uiPlotInfo.setParamAttribScaleAuto(paramAttribIndepScaleAutoCheckBox.isSelected(), scTIndxIndep, Plot.INDEP);
				if(!paramAttribIndepScaleAutoCheckBox.isSelected())
				{
					double mn = 0, mx = -1;
					ParamEncodingInfo encInfo = getParamFormatter(scTIndxIndep, Plot.INDEP);
					double indepMin = uiPlotInfo.getParamAttribMin(scTIndxIndep, Plot.INDEP);
					// Example: if the formatter shows a stored 0.123456 as "0.12" and the field is
					// left alone, the texts match and 0.123456 is kept.
					String indepText = encInfo.paramFormatter.format(encInfo.paramDataType!=null?UserToolkit.cast(new Double(indepMin), encInfo.paramDataType):new Double(indepMin));
					if(!paramAttribIndepMinField.isEditValid())
						throw new Exception("Invalid min value specified for independent parameter for trace " + scTIndxIndep);
					if(!indepText.equals(paramAttribIndepMinField.getText()))
					{
						Number num = (Number)paramAttribIndepMinField.getValue();
						if(num == null)
							throw new Exception("Invalid min value specified for independent parameter for trace " + scTIndxIndep);
						mn = num.doubleValue();
						if(Double.isInfinite(mn) || Double.isNaN(mn))
							throw new Exception("Invalid min value specified for independent parameter for trace " + scTIndxIndep);
						// The bound is stored as soon as it is parsed, so a min written here stays
						// in uiPlotInfo even if a max check below fails.
						uiPlotInfo.setParamAttribMin(mn, scTIndxIndep, Plot.INDEP);
					}
					else
						mn = indepMin;
					double indepMax = uiPlotInfo.getParamAttribMax(scTIndxIndep, Plot.INDEP);
					indepText = encInfo.paramFormatter.format(encInfo.paramDataType!=null?
                            UserToolkit.cast(new Double(indepMax), encInfo.paramDataType):new Double(indepMax));
					if(!paramAttribIndepMaxField.isEditValid())
						throw new Exception("Invalid max value specified for independent parameter for trace " + scTIndxIndep);
					if(!indepText.equals(paramAttribIndepMaxField.getText()))
					{
						Number num = (Number)paramAttribIndepMaxField.getValue();
						if(num == null)
							throw new Exception("Invalid max value specified for independent parameter for trace " + scTIndxIndep);
						mx = num.doubleValue();
						if(Double.isInfinite(mx) || Double.isNaN(mx))
							throw new Exception("Invalid max value specified for independent parameter for trace " + scTIndxIndep);
						uiPlotInfo.setParamAttribMax(mx, scTIndxIndep, Plot.INDEP);
					}
					else
						mx = indepMax;
					if(mn > mx)
						throw new Exception("Minimum value should be less than the maximum value specified for independent parameter for trace " + scTIndxIndep);
                    if(paramAttribIndepCombinedCheckBox.isSelected())
                    {
                        int maxTraces = uiPlotInfo.getMaxNumTraces();
                        for(int i = 0; i < maxTraces; i++)
                        {
                            uiPlotInfo.setParamAttribScaleAuto(false, i, Plot.INDEP);
                            uiPlotInfo.setParamAttribMin(mn, i, Plot.INDEP);
                            uiPlotInfo.setParamAttribMax(mx, i, Plot.INDEP);
                        }
                    }
                }
                else if(paramAttribIndepCombinedCheckBox.isSelected())
                {
                    int maxTraces = uiPlotInfo.getMaxNumTraces();
                    for(int i = 0; i < maxTraces; i++)
                        uiPlotInfo.setParamAttribScaleAuto(true, i, Plot.INDEP);
                }
                return true;
            }
            catch(Throwable t)
            {
                // Errors select the Scaling tab and return false, which stops the Apply and OK
                // chains.
                attribTabbedPane.setSelectedIndex(1);
                ErrorDialog.showErrorDialog(PlotControlDialog.this, "Error", t);
                return false;
            }
		}

		/**
		 * Called when a trace's independent parameter changes: only turns auto scaling on for that
		 * trace, leaving its stored min and max in place.
		 */
		private void updateIndepScalingState(int updateIndx)
		{
			uiPlotInfo.setParamAttribScaleAuto(true, updateIndx, Plot.INDEP);
		}
		
		/**
		 * Dependent-axis mirror of updateIndepScalingState, working on scTIndxDep and the
		 * dependent fields with the same unchanged-text rule and checks.
		 */
		private boolean updateDepScalingState()
		{
		    try
            {
                uiPlotInfo.setParamAttribScaleAuto(paramAttribDepScaleAutoCheckBox.isSelected(), scTIndxDep, Plot.DEP);
				if(!paramAttribDepScaleAutoCheckBox.isSelected())
				{
					double mn = 0, mx = 0;
					ParamEncodingInfo encInfo = getParamFormatter(scTIndxDep, Plot.DEP);
					double depMin = uiPlotInfo.getParamAttribMin(scTIndxDep, Plot.DEP);
					String depText = encInfo.paramFormatter.format(encInfo.paramDataType!=null?UserToolkit.cast(new Double(depMin), encInfo.paramDataType):new Double(depMin));
					if(!paramAttribDepMinField.isEditValid())
						throw new Exception("Invalid min value specified for dependent parameter for trace " + scTIndxDep);
					if(!depText.equals(paramAttribDepMinField.getText()))
					{
						Number num = (Number)paramAttribDepMinField.getValue();
						if(num == null)
							throw new Exception("Invalid min value specified for dependent parameter for trace " + scTIndxDep);
						mn = num.doubleValue();
						if(Double.isInfinite(mn) || Double.isNaN(mn))
							throw new Exception("Invalid min value specified for dependent parameter for trace " + scTIndxDep);
						uiPlotInfo.setParamAttribMin(mn, scTIndxDep, Plot.DEP);
					}
					else
						mn = depMin;
					double depMax = uiPlotInfo.getParamAttribMax(scTIndxDep, Plot.DEP);
					depText = encInfo.paramFormatter.format(encInfo.paramDataType!=null?
                            UserToolkit.cast(new Double(depMax), encInfo.paramDataType):new Double(depMax));
					if(!paramAttribDepMaxField.isEditValid())
						throw new Exception("Invalid max value specified for dependent parameter for trace " + scTIndxDep);
					if(!depText.equals(paramAttribDepMaxField.getText()))
					{
						Number num = (Number)paramAttribDepMaxField.getValue();
						if(num == null)
							throw new Exception("Invalid max value specified for dependent parameter for trace " + scTIndxDep);
						mx = num.doubleValue();
						if(Double.isInfinite(mx) || Double.isNaN(mx))
							throw new Exception("Invalid max value specified for dependent parameter for trace " + scTIndxDep);
						uiPlotInfo.setParamAttribMax(mx, scTIndxDep, Plot.DEP);
					}
					else
						mx = depMax;
					if(mn > mx)
						throw new Exception("Minimum value should be less than the maximum value specified for dependent parameter for trace " + scTIndxDep);
                    if(paramAttribDepCombinedCheckBox.isSelected())
                    {
                        int maxTraces = uiPlotInfo.getMaxNumTraces();
                        for(int i = 0; i < maxTraces; i++)
                        {
                            uiPlotInfo.setParamAttribScaleAuto(false, i, Plot.DEP);
                            uiPlotInfo.setParamAttribMin(mn, i, Plot.DEP);
                            uiPlotInfo.setParamAttribMax(mx, i, Plot.DEP);
                        }
                    }
                }
                else if(paramAttribDepCombinedCheckBox.isSelected())
                {
                    int maxTraces = uiPlotInfo.getMaxNumTraces();
                    for(int i = 0; i < maxTraces; i++)
                        uiPlotInfo.setParamAttribScaleAuto(true, i, Plot.DEP);
                }
                return true;
            }
            catch(Throwable t)
            {
                attribTabbedPane.setSelectedIndex(1);
                ErrorDialog.showErrorDialog(PlotControlDialog.this, "Error", t);
                return false;
            }
		}

		/**
		 * Turns on dependent auto scaling for one trace after its dependent parameter changes.
		 */
		private void updateDepScalingState(int updateIndx)
		{
			uiPlotInfo.setParamAttribScaleAuto(true, updateIndx, Plot.DEP);
		}

		/**
		 * Reloads the independent scaling widgets for the trace chosen in
		 * paramAttribIndepTraceComboBox without flushing, used after a parameter change so the
		 * formatter and range reflect the new parameter.
		 */
		private void indepParamTraceChanged2()
		{
			try
			{
			    eventFlagger.disableEvents();
				int tIndx = paramAttribIndepTraceComboBox.getSelectedIndex();
				scTIndxIndep = tIndx;
				paramAttribIndepScaleAutoCheckBox.setSelected(uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
                ParamEncodingInfo encInfo = getParamFormatter(scTIndxIndep, Plot.INDEP);
                double indepMin = uiPlotInfo.getParamAttribMin(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMinField, encInfo.paramFormatter);
                paramAttribIndepMinField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMin), encInfo.paramDataType):new Double(indepMin));
				double indepMax = uiPlotInfo.getParamAttribMax(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMaxField, encInfo.paramFormatter);
                paramAttribIndepMaxField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMax), encInfo.paramDataType):new Double(indepMax));
				paramAttribIndepMinField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
				paramAttribIndepMaxField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
			}
			finally
			{
				eventFlagger.enableEvents();
			}
		}

		/**
		 * Moves the independent Scaling view to another trace: flushes the widgets into the old
		 * scTIndxIndep unless a trace was just removed, then loads the new trace; the index is
		 * reassigned only after the flush, which writes to the old index.
		 */
		private void indepParamTraceChanged(boolean removedTrace)
		{
			try
			{
			    eventFlagger.disableEvents();
                if(!removedTrace)
                    updateIndepScalingState();
				int tIndx = paramAttribIndepTraceComboBox.getSelectedIndex();
				scTIndxIndep = tIndx;
				paramAttribIndepScaleAutoCheckBox.setSelected(uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
                ParamEncodingInfo encInfo = getParamFormatter(scTIndxIndep, Plot.INDEP);
                double indepMin = uiPlotInfo.getParamAttribMin(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMinField, encInfo.paramFormatter);
                paramAttribIndepMinField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMin), encInfo.paramDataType):new Double(indepMin));
				double indepMax = uiPlotInfo.getParamAttribMax(tIndx, Plot.INDEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribIndepMaxField, encInfo.paramFormatter);
                paramAttribIndepMaxField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(indepMax), encInfo.paramDataType):new Double(indepMax));
				paramAttribIndepMinField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
				paramAttribIndepMaxField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.INDEP));
			}
			finally
			{
				eventFlagger.enableEvents();
			}
		}

		/**
		 * Dependent-axis mirror of indepParamTraceChanged2, reloading without a flush.
		 */
		private void depParamTraceChanged2()
		{
			try
			{
			    eventFlagger.disableEvents();
				int tIndx = paramAttribDepTraceComboBox.getSelectedIndex();
				scTIndxDep = tIndx;
				paramAttribDepScaleAutoCheckBox.setSelected(uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
                ParamEncodingInfo encInfo = getParamFormatter(scTIndxDep, Plot.DEP);
                double depMin = uiPlotInfo.getParamAttribMin(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMinField, encInfo.paramFormatter);
                paramAttribDepMinField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMin), encInfo.paramDataType):new Double(depMin));
				double depMax = uiPlotInfo.getParamAttribMax(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMaxField, encInfo.paramFormatter);
                paramAttribDepMaxField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMax), encInfo.paramDataType):new Double(depMax));
				paramAttribDepMinField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
				paramAttribDepMaxField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
			}
			finally
			{
				eventFlagger.enableEvents();
			}
		}

		/**
		 * Dependent-axis mirror of indepParamTraceChanged: flushes into the old scTIndxDep unless
		 * a trace was removed, then loads the newly chosen trace.
		 */
		private void depParamTraceChanged(boolean removedTrace)
		{
			try
			{
			    eventFlagger.disableEvents();
                if(!removedTrace)
                    updateDepScalingState();
				int tIndx = paramAttribDepTraceComboBox.getSelectedIndex();
				scTIndxDep = tIndx;
				paramAttribDepScaleAutoCheckBox.setSelected(uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
                ParamEncodingInfo encInfo = getParamFormatter(scTIndxDep, Plot.DEP);
                double depMin = uiPlotInfo.getParamAttribMin(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMinField, encInfo.paramFormatter);
                paramAttribDepMinField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMin), encInfo.paramDataType):new Double(depMin));
				double depMax = uiPlotInfo.getParamAttribMax(tIndx, Plot.DEP);
                GUIToolkit.updatedEncodingFormatter(paramAttribDepMaxField, encInfo.paramFormatter);
                paramAttribDepMaxField.setValue(encInfo.paramDataType!=null?
                        UserToolkit.cast(new Double(depMax), encInfo.paramDataType):new Double(depMax));
				paramAttribDepMinField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
				paramAttribDepMaxField.setEnabled(!uiPlotInfo.isParamAttribScaleAuto(tIndx, Plot.DEP));
			}
			finally
			{
				eventFlagger.enableEvents();
			}
		}
		
		/**
		 * Flushes the Traces tab into uiPlotInfo at trTIndx. The error-line and division-line
		 * boxes set both axes alike; the legend text is stored only when auto label is off, and
		 * decimal digits only for editable axes after edit validation. Failures select the Traces
		 * tab and return false.
		 */
		private boolean updateTraces()
		{
            try
            {
                // The casts rely on the style and color combos holding PlotSpec.Style and
                // UserColor values, as initialize fills them.
                uiPlotInfo.setTraceAttribTraceStyle((PlotSpec.Style)traceAttribTraceStyleComboBox.getSelectedItem(), trTIndx);
                uiPlotInfo.setTraceAttribTraceColor(((UserColor)traceAttribTraceColorComboBox.getSelectedItem()).color, trTIndx);
                uiPlotInfo.setTraceAttribAuxLineShowed(traceAttribAuxLineShowedCheckBox.isSelected(), trTIndx, Plot.INDEP);
                uiPlotInfo.setTraceAttribAuxLineShowed(traceAttribAuxLineShowedCheckBox.isSelected(), trTIndx, Plot.DEP);
                uiPlotInfo.setTraceAttribDivLineShowed(traceAttribDivLineShowedCheckBox.isSelected(), trTIndx, Plot.INDEP);
                uiPlotInfo.setTraceAttribDivLineShowed(traceAttribDivLineShowedCheckBox.isSelected(), trTIndx, Plot.DEP);
                uiPlotInfo.setTraceAttribLabelAuto(traceAttribLabelAutoCheckBox.isSelected(), trTIndx);
                if(!traceAttribLabelAutoCheckBox.isSelected())
                    uiPlotInfo.setTraceAttribLegendLabel(traceAttribLegendLabelField.getText(), trTIndx);
			    int iDecDigits = -1, dDecDigits = -1;
                if(maxIndepFracDigitsField.isEditable())
                {
                    if(!maxIndepFracDigitsField.isEditValid())
                        throw new Exception("Invalid value specified for maximum fraction digits for independent axis.");
                    iDecDigits = UserToolkit.cast((Number)maxIndepFracDigitsField.getValue(), Integer.class).intValue();
                    uiPlotInfo.setTraceNumDecimalDigits(iDecDigits, trTIndx, Plot.INDEP);
                }
                if(maxDepFracDigitsField.isEditable())
                {
                    if(!maxDepFracDigitsField.isEditValid())
                        throw new Exception("Invalid value specified for maximum fraction digits for dependent axis.");
                    dDecDigits = UserToolkit.cast((Number)maxDepFracDigitsField.getValue(), Integer.class).intValue();
                    uiPlotInfo.setTraceNumDecimalDigits(dDecDigits, trTIndx, Plot.DEP);
                }
				return true;
	        }
            catch (Throwable t)
            {
                attribTabbedPane.setSelectedIndex(2);
                ErrorDialog.showErrorDialog(PlotControlDialog.this, "Error", t);
                return false;
            }
		}
		
		/**
		 * Moves the Traces tab to the trace now selected: flushes into the old trTIndx unless a
		 * trace was removed, then loads style, color, line options, legend label and per-axis
		 * decimal digits from uiPlotInfo. Here the error-line box is enabled only when either axis
		 * plots a ResidualSignal.
		 */
		private void traceChanged(boolean removedTrace)
		{
			try
			{
			    eventFlagger.disableEvents();
                if(!removedTrace)
                    updateTraces();
				int tIndx = traceAttribTraceComboBox.getSelectedIndex();
				trTIndx = tIndx;
				traceAttribTraceStyleComboBox.setSelectedItem(uiPlotInfo.getTraceAttribTraceStyle(tIndx));
				traceAttribTraceColorComboBox.setSelectedIndex(UserToolkit.indexOf(UIConstants.UserColor.colors(),
						uiPlotInfo.getTraceAttribTraceColor(tIndx)));
				traceAttribAuxLineShowedCheckBox.setSelected(uiPlotInfo.isTraceAttribAuxLineShowed(tIndx, Plot.INDEP) ||
															uiPlotInfo.isTraceAttribAuxLineShowed(tIndx, Plot.DEP));
				traceAttribAuxLineShowedCheckBox.setEnabled(uiPlotInfo.getTraceDataParam(tIndx, Plot.INDEP) instanceof ResidualSignal ||
															uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP) instanceof ResidualSignal);
				traceAttribDivLineShowedCheckBox.setSelected(uiPlotInfo.isTraceAttribDivLineShowed(tIndx, Plot.INDEP) ||
															uiPlotInfo.isTraceAttribDivLineShowed(tIndx, Plot.DEP));
				// Division lines are offered when either axis plots Time or uses "All Phases", as
				// in initialize.
				traceAttribDivLineShowedCheckBox.setEnabled((uiPlotInfo.getTraceDataParam(tIndx, Plot.INDEP)).equals("Time")|| "Time".equals(uiPlotInfo.getTraceDataParam(tIndx, Plot.DEP)) ||
						(uiPlotInfo.getTraceDataPhase(tIndx, Plot.INDEP)).equals("All Phases") || (uiPlotInfo.getTraceDataPhase(tIndx, Plot.DEP)).equals("All Phases"));
				traceAttribLabelAutoCheckBox.setSelected(uiPlotInfo.isTraceAttribLabelAuto(tIndx));
				traceAttribLegendLabelField.setText(uiPlotInfo.getTraceAttribLegendLabel(tIndx));
				traceAttribLegendLabelField.setEnabled(!uiPlotInfo.isTraceAttribLabelAuto(tIndx));
                // Each axis formatter decides its decimal-digit field: a NUMBER instance shows the
                // stored limit, anything else locks the field at 0 so updateTraces skips it.
                ParamEncodingInfo encInfo = getParamFormatter(tIndx, Plot.DEP);
                if(encInfo.paramFormatter instanceof NUMBER)
                {
                    maxDepFracDigitsField.setEditable(true);
                    maxDepFracDigitsField.setValue(uiPlotInfo.getTraceNumDecimalDigits(tIndx, Plot.DEP));
                }
                else
                {
                    maxDepFracDigitsField.setEditable(false);
                    maxDepFracDigitsField.setValue(0);
                }
                encInfo = getParamFormatter(tIndx, Plot.INDEP);
                if(encInfo.paramFormatter instanceof NUMBER)
                {
                    maxIndepFracDigitsField.setEditable(true);
                    maxIndepFracDigitsField.setValue(uiPlotInfo.getTraceNumDecimalDigits(tIndx, Plot.INDEP));
                }
                else
                {
                    maxIndepFracDigitsField.setEditable(false);
                    maxIndepFracDigitsField.setValue(0);
                }
            }
			finally
			{
				eventFlagger.enableEvents();
			}
		}
    }

    /**
     * Pair returned by getParamFormatter: the formatter for an axis's min/max fields and the type
     * stored values are cast to before formatting; either may be null when no formatter could be
     * created.
     */
    class ParamEncodingInfo
	{
		public EncodingFormatter paramFormatter;
        public Class<?> paramDataType;
		public ParamEncodingInfo(EncodingFormatter enc, Class<?> dtype)
		{
			paramFormatter = enc;
			paramDataType = dtype;
		}
	}
}
