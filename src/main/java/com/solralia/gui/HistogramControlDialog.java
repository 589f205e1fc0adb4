/*
 * Shows a four-tab Swing panel (Selections, Parameter, Trace, Labels) with Apply, OK, Cancel and
 * Help buttons for editing how a histogram is displayed. The constructor builds the widgets. Then
 * initialize copies the histogram's HistogramInfo into uiHistogramInfo, an editable working copy,
 * and fills the controls from the reference info. Each tab's trace combo acts as a cursor: the
 * ActionHandler saves the widget values into the working copy under the old trace index, then
 * loads the new one. apply validates the fields, compares them with the reference, pushes the copy
 * back and asks the parent HistogramWindow to redraw all traces or one. plotChanged then
 * re-enables the buttons and pulls auto-computed values back in, while EventFlagger mutes listener
 * callbacks whenever the code itself changes widgets.
 */
package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.Histogram;
import com.solralia.model.HistogramInfo;
import com.solralia.plot.histogram.HistogramSpec;
import com.solralia.project.model.Project;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A JPanel rather than a window; it reaches its parent HistogramWindow through histogramWin for
 * replots, the busy check and closing.
 */
public class HistogramControlDialog extends JPanel {
	/**
	 * Used only at FINE level, when the default NUMBER formatter for the min/max fields cannot be
	 * created.
	 */
	private static final Logger log = Logger.getLogger(HistogramControlDialog.class.getName());

	/**
	 * the max number of grid lines for the dependent axis
	 */
	public static final int MAX_GRID_LINES = 100;

	/**
	 * the max number of bins for a histogram
	 */

	public static final int MAX_BINS = 1000;


	/**
	 * Single ActionListener handed to the buttons, combo boxes and check boxes built below;
	 * actionPerformed dispatches on the event source, and the cascade handlers live on it too.
	 */
	private ActionHandler actionHandler;
	/**
	 * Methods that change widgets from code wrap those changes in disableEvents/enableEvents, and
	 * actionPerformed drops any event for which isEventsEnabled reports false, so programmatic
	 * refills do not trigger the handlers again.
	 */
	private EventFlagger eventFlagger;

	/**
	 * indicates the histogram has been plotted
	 */
	private boolean plotted=false;

	/**
	 * the parent histogram window
	 */
	private HistogramWindow histogramWin=null;

	/**
	 * the data model
	 */
	private Project model;

	/**
	 * the reference copy of the current histogram (changes not included)
	 */
	private Histogram currHistogram;

	/**
	 * the user updatable copy of the current histogram (user changes included)
	 */
	private HistogramInfo uiHistogramInfo;

	/**
	 * the formatter to lookup the encoding of what currently shown on the UI
	 * this is updated when the Scaling of independent parameter changed
	 */
	private EncodingFormatter indepFormatter=null;
	/**
	 * Java type passed to UserToolkit.cast when apply formats the stored min/max for comparison;
	 * it is Double.class whenever the fallback NUMBER formatter is chosen.
	 */
	private Class<?> indepDataType=null;

	/**
	 * the current trace selected for data selection
	 */
	private int selTIndx=0;

	/**
	 * the current trace selected for independent parameter scaling
	 */
	private int scTIndxIndep=0;
	
	/**
	 * the current trace selected for trace attribution
	 */
	private int trTIndx=0;

	/**
	 * the apply button
	 */
	private JButton applyButton;

	/**
	 * the OK button
	 */
	private JButton okButton;

	/**
	 * the cancel button
	 */
	private JButton cancelButton;

	/**
	 * the help button
	 */
	private JButton helpButton;

	/**
	 * the add trace button
	 */
	private JButton addTraceButton; 


	/**
	 * the trace legend label field
	 */
	private JTextField traceLegendLabelField;

	/**
	 * the plot label field
	 */
	private JTextField histogramLabelField; 

	/**
	 * the independent axis label field
	 */
	private JTextField classIntervalLabelField;

	/**
	 * the dependent axis label field
	 */
	private JTextField freqLabelField;

	/**
	 * the number of bins for histogram text field
	 */
	private JFormattedTextField numBinsField;
	
	/**
	 * the number of grid lines dependent axis
	 */
	private JFormattedTextField numFreqGridField;

	/**
	 * the min scale indep value field
	 */
	private JFormattedTextField ciParamMinField;

	/**
	 * the max scale indep value field
	 */
	private JFormattedTextField ciParamMaxField;

	/**
	 * the trace combo box for selecting histogram information for
	 * independent scaling
	 */
	private JComboBox traceComboBoxForCIParam;

	/**
	 * the trace combo box for selecting trace attributions
	 * for traces
	 */
	private JComboBox traceComboBoxForTraceAttrib;
	
	/**
	 * Holds HistogramSpec.Style values and edits the style of the trace at trTIndx, the trace
	 * shown on the Trace tab.
	 */
	private JComboBox traceStyleComboBox;
	/**
	 * Items are UIConstants.UserColor entries; the stored value is the entry's color field, and
	 * the selection is found again by position in UserColor.colors().
	 */
	private JComboBox traceColorComboBox;

	/**
	 * the trace combo box for selecting data selections
	 * for traces
	 */
	private JComboBox traceComboBox;

	/**
	 * the data set combo box for data selections
	 */
	private JComboBox dataSetComboBox;
	
	/**
	 * the correlation model combo box for data selections
	 */
	private JComboBox corrModelComboBox;

	/**
	 * the phase combo box for data selections
	 */
	private JComboBox phaseComboBox;

	/**
	 * the param combo box for data selections
	 */
	private JComboBox ciParamComboBox;

	/**
	 * the check box to indicate combining bin data of all traces for this plot
	 */
	private JCheckBox combinedTracesCheckBox;

	/**
	 * the check box to indicate auto scaling of the independent parameter
	 */
	private JCheckBox ciParamScaleAutoCheckBox;
	
	/**
	 * the auto label checkbox for the trace legend label
	 */
	private JCheckBox traceLabelAutoCheckBox;

	/**
	 * the checkbox to show bin values on the x axis
	 */
	private JCheckBox traceXLabelShowCheckBox;

	/**
	 * the show legends checkbox
	 */
	private JCheckBox legendShowedCheckBox; 

	/**
	 * the auto label checkbox for histogram label, indep axis label
	 * and dep axis label
	 */
	private JCheckBox histogramLabelAutoCheckBox;

	/**
	 * the tabbed pane of histogram attributions
	 */
	private JTabbedPane attribTabbedPane; 

	/**
	 * Sorted list of installed font family names; apply builds the plot font from this family, the
	 * style mask and the spinner size.
	 */
	private JComboBox familyComboBox;

	/**
	 * Holds UIConstants.UserFontStyle values whose mask is passed as the style argument of new
	 * Font in apply.
	 */
	private JComboBox styleComboBox;

	/**
	 * Label color for the whole plot, written by apply through setPlotLabelColor rather than
	 * through the working copy.
	 */
	private JComboBox fgColorComboBox; 

	/**
	 * Font size, bounded 1..100 by the SpinnerNumberModel built in buildFontPanel.
	 */
	private JSpinner szSpinner;



	/**
	 * The widgets are built before initialize fills them, because initialize writes into fields
	 * that buildDisplay creates; initialize reads currHistogram's info directly, so the histogram
	 * passed in must be usable.
	 */
	public HistogramControlDialog(HistogramWindow plotWinIn, Histogram currHistogramIn, Project modelIn){
		// Starts hidden; exit hides it again before handing it back to the parent window.
		this.setVisible(false);
		histogramWin = plotWinIn;
		model = modelIn;
		actionHandler = new ActionHandler();
		eventFlagger = new EventFlagger(this);
		currHistogram = currHistogramIn;

		buildDisplay();
		initialize();
		// With no traces yet, one is added through the handler so the Selections tab has something
		// to edit; because the trace count is zero, addTrace runs initialize again for the new
		// trace.
		if(currHistogram!=null && traceComboBox.getItemCount()==0) actionHandler.addTrace();
	}
	/**
	 * build the dialog display
	 */
	private void buildDisplay(){

		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		add(panel);

		attribTabbedPane = new JTabbedPane();

		// build the panels
		attribTabbedPane.add(buildSelectionPanel());
		attribTabbedPane.add(buildParamAttribPanel());
		attribTabbedPane.add(buildTraceAttribPanel());
		attribTabbedPane.add(buildHistogramAttribPanel());
		attribTabbedPane.setSelectedIndex(0);
		// Titles are set by index, so they must follow the order in which the four panels were
		// added above: selections, parameter, trace, labels.
		attribTabbedPane.setTitleAt(0, "Selections");
		attribTabbedPane.setTitleAt(1, "Parameter");
		attribTabbedPane.setTitleAt(2, "Trace");
		attribTabbedPane.setTitleAt(3, "Labels");
		gbc.xSpanRem().add(attribTabbedPane).horizontalFilled().setWeight(1.0, 0.0).
		add(Box.createVerticalStrut(4)).
		add(buildButtonPanel());
		
		// The own layout is set only after the children are built; re-adding panel with these
		// constraints moves it into a GridBagLayout cell.
		setLayout(new GridBagLayout());
		// Weights of 1.0 with BOTH fill let the inner panel take all extra space, anchored at the
		// top; insets are zero because the inner panel already has its own empty border.
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
	            GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		add(panel, gc);
	}//end buildDisplay

	/**
	 * build the data selection panel of dialog display
	 * @return the selection panel
	 */
	private JPanel buildSelectionPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		add(panel);
		
		// A small sub-panel puts the Trace label and the Add Trace button in one cell: the label
		// stretches with weight 1.0, and the button keeps its size at the line end.
		JPanel traceLabelPanel = new JPanel(new GridBagLayout());
		GridBagConstraints tgbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
	            GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0);
		traceLabelPanel.add(new JLabel("Trace"), tgbc);
		
		tgbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
	            GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0);
		// Routed by actionPerformed to ActionHandler.addTrace, which grows both the reference and
		// the working info by one trace.
		addTraceButton = GUIToolkit.getPrefButton("Add Trace", "Add Trace", actionHandler);
		traceLabelPanel.add(addTraceButton, tgbc);
		
		// The trace, data set, correlation model and phase combos report to actionHandler and
		// drive the cascade of refills. ciParamComboBox gets no listener, so a new parameter
		// choice is only read when apply runs or the Selections trace changes.
		gbc.horizontalFilled().setWeight(1.0, 0.0).
		add(traceLabelPanel).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(GUIToolkit.getPrefLabel("Data Set")).
		resetSpan().add(traceComboBox=GUIToolkit.getPrefComboBox(false, "Trace", actionHandler)).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(dataSetComboBox=GUIToolkit.getPrefComboBox(false, "Trace Data Set", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("CorrModel of Indep Param")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(GUIToolkit.getPrefLabel("Phase of Indep Param")).
		resetSpan().add(corrModelComboBox=GUIToolkit.getPrefComboBox(false, "Correlation model of independent parameter", actionHandler)).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(phaseComboBox=GUIToolkit.getPrefComboBox(false, "Phase of independent parameter", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Indep Param")).
		xSpanRem().add(Box.createHorizontalGlue()).setWeight(1.0, 0.0).
		resetSpan().add(ciParamComboBox=GUIToolkit.getPrefComboBox(false, "Independent parameter")).
		xSpanRem().add(Box.createHorizontalGlue()).
		resetFill().resetWeight().add(Box.createGlue());
		return panel;
	}//end buildSelectionPanel


	/**
	 * build the Independent Scaling panel of dialog display
	 * @return the Independent Scaling panel
	 */
	private JPanel buildParamAttribPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		UserGBConstraints gbc = new UserGBConstraints(panel);
		// Shared starting formatter for both min and max fields; if NUMBER cannot be created it
		// stays null and the failure is only logged. initialize later installs the formatter that
		// matches the bin parameter.
		EncodingFormatter numFormatter=null;
		try{ numFormatter=EncodingFormatter.newInstance("NUMBER"); } catch(Exception ex){ if(log.isLoggable(Level.FINE))log.fine("Default number formatter missing!!"); }
		
		
		// The grid and bin fields are created with bounds 0..MAX_GRID_LINES and 0..MAX_BINS.
		// Combine Bin Data toggles whether the scaling-trace combo is enabled, because combined
		// settings are copied to every trace in apply.
		gbc.horizontalFilled().setWeight(1.0, 0.0).
		xSpanRem().add(combinedTracesCheckBox=GUIToolkit.getPrefCheckBox(" Combine Bin Data", "Combine bin data for independent parameters", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Num Frequency Grid (Horizontal) Lines")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		add(numFreqGridField=GUIToolkit.getIntegerTextField("Number Frequency Grid Lines", 0, MAX_GRID_LINES)).
		xSpanRem().add(Box.createHorizontalGlue()).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Indep Scaling Trace")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		add(traceComboBoxForCIParam=GUIToolkit.getPrefComboBox(false, "Independent scaling trace", actionHandler)).
		xSpanRem().add(Box.createHorizontalGlue()).setWeight(0.0).add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Num Bins")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		add(numBinsField=GUIToolkit.getIntegerTextField("Num Bins for Histogram", 0, MAX_BINS)).
		xSpanRem().add(Box.createHorizontalGlue()).
		setWeight(0.0).add(Box.createVerticalStrut(4)).
		resetSpan().setWeight(1.0, 0.0).
		add(ciParamScaleAutoCheckBox=GUIToolkit.getPrefCheckBox(" Auto Scale Indep", "Auto scale the independent parameter", actionHandler)).
		xSpanRem().add(Box.createHorizontalGlue()).
		resetSpan().setWeight(1.0, 0.0).
		add(GUIToolkit.getPrefLabel("Minimum Indep Value")).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		add(ciParamMinField=GUIToolkit.getEncodingFormatterTextField("Minimum independent value", numFormatter)).
		xSpanRem().add(Box.createHorizontalGlue()).
		setWeight(0.0).add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Maximum Indep Value")).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		add(ciParamMaxField=GUIToolkit.getEncodingFormatterTextField("Maximum independent value", numFormatter)).
		xSpanRem().add(Box.createHorizontalGlue()).
		add(Box.createVerticalStrut(4)).
		resetFill().resetWeight().add(Box.createGlue());

		return panel;
	}//end buildParamAttribPanel

	/**
	 * build the Trace Attribution panel of dialog display
	 * @return the trace attribution panel
	 */
	private JPanel buildTraceAttribPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		UserGBConstraints gbc = new UserGBConstraints(panel);
		// Every control on this tab reports to actionHandler except the legend text field; its
		// text is read only when the Trace-tab trace changes or apply runs.
		gbc.horizontalFilled().setWeight(1.0, 0.0).add(GUIToolkit.getPrefLabel("Trace")).setWeight(0.0).add(Box.createHorizontalStrut(4)).
		setWeight(1.0, 0.0).add(GUIToolkit.getPrefLabel("Trace Style")).setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem()
		.add(GUIToolkit.getPrefLabel("Trace Color")).resetSpan().
		add(traceComboBoxForTraceAttrib=GUIToolkit.getPrefComboBox(false, "Trace", actionHandler)).setWeight(0.0).add(Box.createHorizontalStrut(4)).
		setWeight(1.0, 0.0).add(traceStyleComboBox=GUIToolkit.getPrefComboBox(false, "Style", actionHandler)).setWeight(0.0).add(Box.createHorizontalStrut(4)).
		setWeight(1.0, 0.0).xSpanRem().add(traceColorComboBox=GUIToolkit.getPrefComboBox(false, "Color", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().setWeight(1.0, 0.0).add(traceXLabelShowCheckBox=GUIToolkit.getPrefCheckBox("Show Bin Value on X Axis", "Show Bin Value on X Axis", actionHandler)).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
		add(traceLabelAutoCheckBox=GUIToolkit.getPrefCheckBox("Auto Label", "Auto label", actionHandler)).add(Box.createVerticalStrut(4)).
		add(GUIToolkit.getPrefLabel("Legend Label")).add(this.traceLegendLabelField=GUIToolkit.getPrefTextField("Legend label")).
		resetFill().resetWeight().add(Box.createGlue());
		return panel;
	}//end buildTraceAttribPanel


	/**
	 * build the Labels panel of dialog display
	 * @return the labels panel
	 */
	private JPanel buildHistogramAttribPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		UserGBConstraints gbc = new UserGBConstraints(panel);
		// The legend check box and the three label text fields have no listener; the auto check
		// box enables or disables all three label fields together in actionPerformed.
		gbc.horizontalFilled().setWeight(1.0, 0.0).add(legendShowedCheckBox=GUIToolkit.getPrefCheckBox(" Show Legends", "Show legends")).
		setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).xSpanRem().
		add(histogramLabelAutoCheckBox=GUIToolkit.getPrefCheckBox(" Auto Label", "Auto Label", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Indep Axis Label")).setWeight(0.0).add(Box.createHorizontalStrut(4)).
		setWeight(1.0, 0.0).xSpanRem().add(GUIToolkit.getPrefLabel("Dep Axis Label")).resetSpan().
		add(classIntervalLabelField=GUIToolkit.getPrefTextField("Independent axis label")).setWeight(0.0).add(Box.createHorizontalStrut(4)).
		setWeight(1.0, 0.0).xSpanRem().add(freqLabelField=GUIToolkit.getPrefTextField("Dep axis label")).
		add(Box.createVerticalStrut(4)).
		add(GUIToolkit.getPrefLabel("Histogram Label")).add(histogramLabelField=GUIToolkit.getPrefTextField("Histogram label")).
		resetFill().resetWeight().add(Box.createVerticalStrut(4)).
		add(buildFontPanel()).
		add(Box.createGlue());
		return panel;
	}//end buildHistogramAttribPanel

	/**
	 * build the font panel of dialog display
	 * @return the font panel
	 */
	private JPanel buildFontPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Display Font"));

		// The spinner starts at 50 within 1..100 in steps of 1; initialize replaces the value with
		// the current plot font size.
		Integer value         = new Integer(50);
		Integer min           = new Integer(1);
		Integer max           = new Integer(100);
		Integer step          = new Integer(1);
		szSpinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));

		gbc.horizontalFilled().setWeight(1.0, 0.0).
		resetSpan().add(GUIToolkit.getPrefLabel("Font")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(GUIToolkit.getPrefLabel("Style")).
		resetSpan().add(familyComboBox=GUIToolkit.getPrefComboBox(false, "Font family", actionHandler)).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(styleComboBox=GUIToolkit.getPrefComboBox(false, "Font style", actionHandler)).
		add(Box.createVerticalStrut(4)).
		resetSpan().add(GUIToolkit.getPrefLabel("Foreground Color")).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(GUIToolkit.getPrefLabel("Size")).
		resetSpan().add(fgColorComboBox=GUIToolkit.getPrefComboBox(false, "Foreground color", actionHandler)).setWeight(0.0).
		add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0).
		xSpanRem().add(szSpinner).
		resetFill().resetWeight().add(Box.createGlue());
		return panel;
	}//end buildFontPanel

	/**
	 * build the control dialog buttons
	 * @return the button panel
	 */
	private JPanel buildButtonPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		gbc.noneFilled().setWeight(0.0).add(applyButton=GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler)).add(Box.createHorizontalStrut(4)).
		add(okButton=GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler)).add(Box.createHorizontalStrut(4)).
		add(cancelButton=GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler)).
		add(Box.createHorizontalStrut(4)).
		add(helpButton=GUIToolkit.getPrefButton("Help", "Open help window"));
		// The help button is not given actionHandler; HTMLHelp wires it to the Histograms help
		// topic instead.
		HTMLHelp.enableHelpOnButton(helpButton, "Histograms");
		return panel;
	}//end buildButtonPanel


	/**
	 * initialized the dialog
	 */
	private void initialize(){
		// Events stay muted for the whole refill, so setting selections does not run
		// traceSelChanged and the other handlers; the finally at the end turns them back on even
		// if a getter throws.
		eventFlagger.disableEvents();
		HistogramInfo histogramInfo = currHistogram.getHistogramInfo();
		// Every later edit goes into this working copy; the reference info is left as it is until
		// apply copies the trace specs back.
		this.uiHistogramInfo = clonePlotInfo(histogramInfo);

		// Fills the four Selections combos for trace 0 before the other tabs are filled.
		initializeSelections();
		try{
			ArrayList<String> traces=new ArrayList<String>();
			// Trace names are positional, from "Trace 0" to "Trace n-1", so a combo index equals
			// the trace index everywhere in this class.
			for(int i=0; i<histogramInfo.getMaxNumTraces(); i++) traces.add("Trace "+i);
			

			// All three cursor indexes restart at trace 0 to match the combo selections made
			// below.
			selTIndx=0;
			scTIndxIndep=0;
			trTIndx=0;
			int tIndx=0; // just want the first trace
			combinedTracesCheckBox.setSelected(histogramInfo.isBinAttribCombined());
			int numGrids = histogramInfo.getFreqAttribNumGrids();
			numFreqGridField.setValue(numGrids);

			// With zero traces the per-trace controls stay unfilled; only the plot-wide labels and
			// font below are loaded.
			if(traces.size()>0){
				GUIToolkit.refillComboBox(traceComboBoxForCIParam,traces);
				traceComboBoxForCIParam.setSelectedIndex(tIndx);
				traceComboBoxForCIParam.setEnabled(!combinedTracesCheckBox.isSelected());
				int numBins = histogramInfo.getNumBins(tIndx);
				// A stored bin count of 0 is shown as 50, so a fresh trace opens with 50 bins;
				// apply then stores 50 unless the user changes it.
				if(numBins==0) numBins=50;
				numBinsField.setValue(numBins);
				ciParamScaleAutoCheckBox.setSelected(histogramInfo.isBinAttribScaleAuto(tIndx));
				indepFormatter=null;
				indepDataType=null;
				// The min/max formatter comes from the bin parameter. For a Signal it uses the
				// tag's encoding and data type, falling back to NUMBER with Double when that fails
				// and the tag type is numeric. Any other parameter gets NUMBER with Double. Any
				// failure leaves the formatter null.
				Object indepParam = histogramInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN);
				if(indepParam instanceof Signal){
					Signal indepSig = (Signal)indepParam;
					try{ 
						indepFormatter = EncodingFormatter.newInstance(indepSig.getTag().getEncoding());
						indepDataType = indepSig.getTag().getDataType();
					}catch(Throwable t){
						if(Number.class.isAssignableFrom(indepSig.getTag().getDataType())){
							try{indepFormatter=EncodingFormatter.newInstance("NUMBER"); indepDataType=Double.class;}catch(Throwable tx){}
						}
					}
				}
				else{
					try{ indepFormatter=EncodingFormatter.newInstance("NUMBER"); indepDataType=Double.class;}catch(Throwable tx){}					
				}
				// The formatter is installed before the values are set, so the fields show the
				// stored min and max in the new encoding.
				GUIToolkit.updatedEncodingFormatter(ciParamMinField, indepFormatter);
				GUIToolkit.updatedEncodingFormatter(ciParamMaxField, indepFormatter);

				ciParamMinField.setValue(histogramInfo.getBinAttribMin(tIndx));
				ciParamMaxField.setValue(histogramInfo.getBinAttribMax(tIndx));
				// Min and max can be edited only under manual scaling; actionPerformed keeps the
				// same rule when the auto box is toggled.
				ciParamMinField.setEnabled(!histogramInfo.isBinAttribScaleAuto(tIndx));
				ciParamMaxField.setEnabled(!histogramInfo.isBinAttribScaleAuto(tIndx));

				GUIToolkit.refillComboBox(traceComboBoxForTraceAttrib, traces);
				traceComboBoxForTraceAttrib.setSelectedIndex(tIndx);
				GUIToolkit.refillComboBox(traceStyleComboBox, HistogramSpec.Style.values());
				traceStyleComboBox.setSelectedItem(histogramInfo.getTraceAttribTraceStyle(tIndx));
				GUIToolkit.refillComboBox(traceColorComboBox, UIConstants.UserColor.values());
				// The index found in UserColor.colors() is used in a combo filled from
				// UserColor.values(), so both lists must have the same order.
				traceColorComboBox.setSelectedIndex(UserToolkit.indexOf(UIConstants.UserColor.colors(),histogramInfo.getTraceAttribTraceColor(tIndx)));
				traceLabelAutoCheckBox.setSelected(histogramInfo.isTraceAttribLabelAuto(tIndx));
				traceXLabelShowCheckBox.setSelected(histogramInfo.isBinAttribShown(tIndx));
				traceLegendLabelField.setText(histogramInfo.getTraceAttribLegendLabel(tIndx));
				traceLegendLabelField.setEnabled(!histogramInfo.isTraceAttribLabelAuto(tIndx));
			}
			legendShowedCheckBox.setSelected(histogramInfo.isHistogramAttribLegendShowed());
			histogramLabelAutoCheckBox.setSelected(histogramInfo.isHistogramAttribLabelAuto());
			histogramLabelField.setText(histogramInfo.getHistogramAttribHistogramLabel());
			classIntervalLabelField.setText(histogramInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN));
			freqLabelField.setText(histogramInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ));
			// The plot label, the independent axis label and the dependent axis label share one
			// auto flag; while it is on, all three fields are read-only.
			histogramLabelField.setEnabled(!histogramInfo.isHistogramAttribLabelAuto());
			classIntervalLabelField.setEnabled(!histogramInfo.isHistogramAttribLabelAuto());
			freqLabelField.setEnabled(!histogramInfo.isHistogramAttribLabelAuto());

			// set the font
			int indx;
			Font font = histogramInfo.getPlotFont();
			ArrayList<String> familyNames = GUIToolkit.getAvailableFontFamilyNames();
			Collections.sort(familyNames);
			GUIToolkit.refillComboBox(this.familyComboBox, familyNames);
			// The family lookup tries four steps: the exact family name, then the family ignoring
			// case, then the font name ignoring case, then the logical name. With no match it
			// picks the first sorted family. For example, a family "dialog" matches the entry
			// "Dialog" at the second step.
			if((indx=familyNames.indexOf(font.getFamily()))==-1){
				ArrayList<String> v = UserToolkit.toLower(familyNames);
				if((indx=v.indexOf(font.getFamily().toLowerCase()))==-1){
					if((indx=v.indexOf(font.getFontName().toLowerCase()))==-1){
						if((indx=v.indexOf(font.getName().toLowerCase()))==-1){
							indx=0;
						}
					}
				}
			}
			this.familyComboBox.setSelectedIndex(indx);
			int[] styleMasks = UIConstants.UserFontStyle.masks();
			GUIToolkit.refillComboBox(this.styleComboBox, UIConstants.UserFontStyle.values());
			// The style is matched by AWT style mask; a mask missing from UserFontStyle falls back
			// to the first entry.
			if((indx=UserToolkit.indexOf(styleMasks,font.getStyle()))==-1) indx=0;
			this.styleComboBox.setSelectedIndex(indx);
			// check that the color is valid
			Color[] colors = UIConstants.UserColor.colors();
			GUIToolkit.refillComboBox(this.fgColorComboBox, UIConstants.UserColor.values());
			// A label color not in the UserColor palette selects the first entry rather than
			// leaving the combo empty.
			if((indx=UserToolkit.indexOf(colors,histogramInfo.getPlotLabelColor()))==-1) indx=0;
			this.fgColorComboBox.setSelectedIndex(indx);
			// Boxed as Integer because apply casts the spinner value back to Integer.
			this.szSpinner.setValue(new Integer(font.getSize()));
		}finally{eventFlagger.enableEvents();}
	}//end initialize

	/**
	 * Fills the four cascading Selections combos for trace 0 from the project model. Each list is
	 * narrowed by the choice above it: data set, then correlation model, then phase, then
	 * parameter.
	 */
	private void initializeSelections(){
		try{
			eventFlagger.disableEvents();

			// fill in the traces
			ArrayList<String> traces=new ArrayList<String>();
			HistogramInfo plotInfo = currHistogram.getHistogramInfo();
			for(int i=0; i<plotInfo.getMaxNumTraces(); i++) traces.add("Trace "+i);
			GUIToolkit.refillComboBox(this.traceComboBox, traces);
			// With no traces only the empty trace list is set; the early return still passes
			// through finally, so events are enabled again.
			if (traces.isEmpty()) return;

			int tIndx = 0;
			this.traceComboBox.setSelectedIndex(tIndx);

			// Each list is sorted by toString, so entries appear in alphabetical order of their
			// displayed text.
			ArrayList<Object> dSets = Histogram.getTraceDataSets(model);
			Collections.sort(dSets, new ToStringComparator());
			GUIToolkit.refillComboBox(this.dataSetComboBox, dSets);
			Object dSet = plotInfo.getTraceDataSet(tIndx);
			this.dataSetComboBox.setSelectedItem(dSet);

			// The stored data set, not the combo's current item, drives the next lookup, so the
			// cascade follows the saved configuration.
			ArrayList<Object> indepCorrModels = Histogram.getTraceDataCorrModels(model, dSet);
			Collections.sort(indepCorrModels, new ToStringComparator());
			GUIToolkit.refillComboBox(this.corrModelComboBox, indepCorrModels);
			Object indepCorrModel = plotInfo.getTraceDataCorrModel(tIndx);
			this.corrModelComboBox.setSelectedItem(indepCorrModel);

			ArrayList<Object> indepPhases = Histogram.getTraceDataPhases(model, dSet, indepCorrModel);
			Collections.sort(indepPhases, new ToStringComparator());
			GUIToolkit.refillComboBox(this.phaseComboBox, indepPhases);
			Object indepPhase = plotInfo.getTraceDataPhase(tIndx);
			this.phaseComboBox.setSelectedItem(indepPhase);

			ArrayList<Object> indepParams = Histogram.getTraceDataParams(model, dSet, indepCorrModel, indepPhase);
			// Parameters pass through getSeparatedParams, so they are grouped by kind with
			// separator entries between groups.
			GUIToolkit.refillComboBox(this.ciParamComboBox, getSeparatedParams(indepParams));
			Object indepParam = plotInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN);
			this.ciParamComboBox.setSelectedItem(indepParam);
		}finally{eventFlagger.enableEvents();}
	}//end initializeSelections

	/**
	 * Rebuilds the list in group order: String, ObservedSignal, PredictedSignal, ResidualSignal,
	 * FaultDetector, each group sorted by toString. Items of any other type are dropped. For
	 * example, [resB, "x", obsA] becomes ["x", obsA, green separator, resB].
	 */
	private ArrayList<Object> getSeparatedParams(ArrayList<Object> params){
		ArrayList<Object> sepParams = new ArrayList<Object>();
		ArrayList<Object> nxtParams = new ArrayList<Object>();
		// Strings come first and are followed directly by observed signals, with no separator
		// between those two groups.
		for(Object param:params) if(param instanceof String) nxtParams.add(param);
		Collections.sort(nxtParams, new Comparator<Object>(){
			public int compare(Object ds1, Object ds2){
				return ds1.toString().compareTo(ds2.toString());
			}
		});
		sepParams.addAll(nxtParams); nxtParams = new ArrayList<Object>();

		for(Object param:params) if(param instanceof ObservedSignal) nxtParams.add(param);
		Collections.sort(nxtParams, new Comparator<Object>(){
			public int compare(Object ds1, Object ds2){
				return ds1.toString().compareTo(ds2.toString());
			}
		});
		sepParams.addAll(nxtParams); nxtParams = new ArrayList<Object>();

		for(Object param:params) if(param instanceof PredictedSignal) nxtParams.add(param);
		// A separator (red here, dark green for residuals, blue for fault detectors) is added only
		// when both the list so far and the new group are non-empty; a list of only predicted
		// signals gets none.
		if(sepParams.size()>0 && nxtParams.size()>0){
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.red);
			sepParams.add(separator);
		}
		Collections.sort(nxtParams, new Comparator<Object>(){
			public int compare(Object ds1, Object ds2){
				return ds1.toString().compareTo(ds2.toString());
			}
		});
		sepParams.addAll(nxtParams); nxtParams = new ArrayList<Object>();

		for(Object param:params)if(param instanceof ResidualSignal) nxtParams.add(param);
		if(sepParams.size()>0 && nxtParams.size()>0){
			JSeparator separator = new JSeparator();
			separator.setForeground(UIConstants.UserColor.DARK_GREEN.color);
			sepParams.add(separator);
		}
		Collections.sort(nxtParams, new Comparator<Object>(){
			public int compare(Object ds1, Object ds2){
				return ds1.toString().compareTo(ds2.toString());
			}
		});
		sepParams.addAll(nxtParams); nxtParams = new ArrayList<Object>();

		for(Object param:params)if(param instanceof FaultDetector) nxtParams.add(param);
		if(sepParams.size()>0 && nxtParams.size()>0){
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.blue);
			sepParams.add(separator);
		}
		Collections.sort(nxtParams, new Comparator<Object>(){
			public int compare(Object ds1, Object ds2){
				return ds1.toString().compareTo(ds2.toString());
			}
		});
		sepParams.addAll(nxtParams);

		return sepParams;
	}//end getSeparatedParams

	/**
	 * apply the changes
	 * @return true if okay; otherwise false.
	 */
	public boolean apply(){
		// first, commit any pending editor changes
		try  { EditorPanel.elementChanged(); } catch(Exception ex) {ErrorDialog.showErrorDialog(this, "Cannot update Histogram Format", ex); return false;}

		// Apply is refused while the parent window reports a plot in progress; the caller gets
		// false and nothing is copied to the reference.
		if(histogramWin.isHistogramRunning()){
			ErrorDialog.showErrorDialog(this, "Busy plotting", "Still plotting.  Cannot update at this time.");
			return false;
		}
		// Every exception thrown below, including the explicit bin and min/max messages, lands in
		// the catch, is shown to the user and yields false. Values already written into
		// uiHistogramInfo before the throw stay there.
		try{
			HistogramInfo histogramInfo = currHistogram.getHistogramInfo();
			// changed and otherChanged track the data selections of the Selections trace and of
			// all other traces; together with the sa, ta and pa flags they decide whether to
			// replot and how much.
			boolean changed=false;
			boolean otherChanged=false;

			// Only the trace shown on the Selections tab is read from widgets; the other traces'
			// selections were saved into the working copy when the user switched away from them.
			int tIndx = traceComboBox.getSelectedIndex();
			Object traceDataSet=dataSetComboBox.getSelectedItem();
			// Objects are compared with !=, so a selection counts as changed only when it is a
			// different object reference from the stored one.
			changed = changed || traceDataSet!=histogramInfo.getTraceDataSet(tIndx);
			uiHistogramInfo.setTraceDataSet(traceDataSet, tIndx);
			Object indepCorrModel=corrModelComboBox.getSelectedItem();
			changed = changed || indepCorrModel!=histogramInfo.getTraceDataCorrModel(tIndx);
			uiHistogramInfo.setTraceDataCorrModel(indepCorrModel, tIndx);
			Object indepPhase=phaseComboBox.getSelectedItem();
			changed = changed || indepPhase!=histogramInfo.getTraceDataPhase(tIndx);
			uiHistogramInfo.setTraceDataPhase(indepPhase, tIndx);
			Object indepParam=ciParamComboBox.getSelectedItem();
			changed = changed || indepParam!=histogramInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN);
			uiHistogramInfo.setTraceDataParam(indepParam, tIndx, Histogram.HISTOGRAM_BIN);
			// check whether the data selections of any other trace changed
			for(int t=0; t<uiHistogramInfo.getMaxNumTraces(); t++){
				if(t==tIndx) continue;
				otherChanged = otherChanged || uiHistogramInfo.getTraceDataSet(t)!=histogramInfo.getTraceDataSet(t);
				otherChanged = otherChanged || uiHistogramInfo.getTraceDataCorrModel(t)!=histogramInfo.getTraceDataCorrModel(t);
				otherChanged = otherChanged || uiHistogramInfo.getTraceDataPhase(t)!=histogramInfo.getTraceDataPhase(t);
				otherChanged = otherChanged || uiHistogramInfo.getTraceDataParam(t, Histogram.HISTOGRAM_BIN)!=histogramInfo.getTraceDataParam(t, Histogram.HISTOGRAM_BIN);
				otherChanged = otherChanged || uiHistogramInfo.getTraceDataParam(t, Histogram.HISTOGRAM_FREQ)!=histogramInfo.getTraceDataParam(t, Histogram.HISTOGRAM_FREQ);
			}


			boolean saChanged=false;
			boolean saOtherChanged=false;
			boolean saIndepCombined = combinedTracesCheckBox.isSelected();
			saChanged = saChanged || saIndepCombined!=histogramInfo.isBinAttribCombined();
			uiHistogramInfo.setBinAttribCombined(saIndepCombined);
			int saNumDepGrids = ((Integer)numFreqGridField.getValue()).intValue();
			saChanged = saChanged || saNumDepGrids!=histogramInfo.getFreqAttribNumGrids();
			uiHistogramInfo.setFreqAttribNumGrids(saNumDepGrids);

			// Bin count and scaling are read for the trace chosen on the Parameter tab, which can
			// differ from the Selections trace.
			int saIndepTIndx=traceComboBoxForCIParam.getSelectedIndex();
			int saNumBins=0;
			// A bin entry that does not parse aborts apply with a message instead of storing a
			// value.
			if(!numBinsField.isEditValid()) throw new Exception("Please specify number of bins");
			saNumBins = ((Integer)numBinsField.getValue()).intValue();
			saChanged = saChanged || saNumBins!=histogramInfo.getNumBins(saIndepTIndx);
			uiHistogramInfo.setNumBins(saNumBins, saIndepTIndx);

			saIndepTIndx=traceComboBoxForCIParam.getSelectedIndex();
			boolean saIndepScaleAuto = ciParamScaleAutoCheckBox.isSelected();
			saChanged = saChanged || saIndepScaleAuto!=histogramInfo.isBinAttribScaleAuto(saIndepTIndx);
			uiHistogramInfo.setBinAttribScaleAuto(saIndepScaleAuto, saIndepTIndx);
			// Manual scaling checks both ends. Numeric bounds must satisfy min < max, so min 10
			// and max 10 is rejected. Other values are compared as Comparable and only need min <=
			// max.
			if(!saIndepScaleAuto){
				if(!ciParamMinField.isEditValid()) throw new Exception("Please specify min val");
				Object saIndepMinVal = ciParamMinField.getValue();
				if(!ciParamMaxField.isEditValid()) throw new Exception("Please specify max val");
				Object saIndepMaxVal = ciParamMaxField.getValue();
				if(saIndepMinVal instanceof Number){
					double minVal=((Number)saIndepMinVal).doubleValue();
					double maxVal=((Number)saIndepMaxVal).doubleValue();
					// The stored bounds are cast to indepDataType and formatted with
					// indepFormatter; a change is detected by comparing that text with the field
					// text, so a value that formats the same as the stored one counts as
					// unchanged.
					String minTxt=indepFormatter.format(UserToolkit.cast(((Number)histogramInfo.getBinAttribMin(saIndepTIndx)).doubleValue(), indepDataType));
					String maxTxt=indepFormatter.format(UserToolkit.cast(((Number)histogramInfo.getBinAttribMax(saIndepTIndx)).doubleValue(), indepDataType));
					if(minVal>=maxVal) throw new Exception("Independent minimum scaling value>= maximum scaling value");
					saChanged = saChanged || !ciParamMinField.getText().equals(minTxt);
					uiHistogramInfo.setBinAttribMin(saIndepMinVal, saIndepTIndx);
					saChanged = saChanged || !ciParamMaxField.getText().equals(maxTxt);
					uiHistogramInfo.setBinAttribMax(saIndepMaxVal, saIndepTIndx);
				}else{
					if(((Comparable<Object>)saIndepMinVal).compareTo((Comparable<Object>)saIndepMaxVal)>0) throw new Exception("Independent minimum scaling value> maximum scaling value");
					saChanged = saChanged || saIndepMinVal!=histogramInfo.getBinAttribMin(saIndepTIndx);
					uiHistogramInfo.setBinAttribMin(saIndepMinVal, saIndepTIndx);
					saChanged = saChanged || saIndepMaxVal!=histogramInfo.getBinAttribMax(saIndepTIndx);
					uiHistogramInfo.setBinAttribMax(saIndepMaxVal, saIndepTIndx);
				}
				// With Combine Bin Data on, the manual min, max and bin count are copied to every
				// trace and each trace is set to manual scaling.
				if(saIndepCombined){
					int maxTraces=uiHistogramInfo.getMaxNumTraces();
					for(int i=0; i<maxTraces; i++){
						uiHistogramInfo.setBinAttribScaleAuto(false, i);
						uiHistogramInfo.setBinAttribMin(saIndepMinVal, i);
						uiHistogramInfo.setBinAttribMax(saIndepMaxVal, i);
						uiHistogramInfo.setNumBins(saNumBins, i);
					}
				}
			}else{
				// In auto mode, combining copies only the auto flag and the bin count to every
				// trace; each trace's own stored min and max are left as they are.
				if(saIndepCombined){
					int maxTraces=uiHistogramInfo.getMaxNumTraces();
					for(int i=0; i<maxTraces; i++){
						uiHistogramInfo.setBinAttribScaleAuto(true, i);
						uiHistogramInfo.setNumBins(saNumBins, i);
					}					
				}
			}
			// Other traces count as changed when their scaling differs from the reference, which
			// includes values the combine loop has just written.
			for(int t=0; t<uiHistogramInfo.getMaxNumTraces(); t++){
				if(t==saIndepTIndx) continue;
				saOtherChanged = saOtherChanged || uiHistogramInfo.isBinAttribScaleAuto(t)!=histogramInfo.isBinAttribScaleAuto(t); 
				saOtherChanged = saOtherChanged || uiHistogramInfo.getBinAttribMin(t)!=histogramInfo.getBinAttribMin(t); 
				saOtherChanged = saOtherChanged || uiHistogramInfo.getBinAttribMax(t)!=histogramInfo.getBinAttribMax(t); 
				saOtherChanged = saOtherChanged || uiHistogramInfo.getFreqAttribMin(t)!=histogramInfo.getFreqAttribMin(t); 
				saOtherChanged = saOtherChanged || uiHistogramInfo.getFreqAttribMax(t)!=histogramInfo.getFreqAttribMax(t); 
			}

			// Trace attribute edits are read for the trace chosen on the Trace tab, tracked
			// separately from the Selections and Parameter traces.
			boolean taChanged=false; 
			boolean taOtherChanged=false;
			int taTIndx=traceComboBoxForTraceAttrib.getSelectedIndex();
			boolean taLabelAuto=traceLabelAutoCheckBox.isSelected();
			taChanged = taChanged || taLabelAuto!=histogramInfo.isTraceAttribLabelAuto(taTIndx);
			uiHistogramInfo.setTraceAttribLabelAuto(taLabelAuto, taTIndx);
			boolean taXLabelShow=traceXLabelShowCheckBox.isSelected();
			taChanged = taChanged || taXLabelShow!=histogramInfo.isBinAttribShown(taTIndx);
			uiHistogramInfo.setBinAttribShown(taXLabelShow, taTIndx);
			String taLegendLabel=traceLegendLabelField.getText();
			taChanged = taChanged || !taLegendLabel.equals(histogramInfo.getTraceAttribLegendLabel(taTIndx));
			uiHistogramInfo.setTraceAttribLegendLabel(taLegendLabel, taTIndx);
			HistogramSpec.Style taTraceStyle=(HistogramSpec.Style)traceStyleComboBox.getSelectedItem();
			taChanged = taChanged || taTraceStyle!=histogramInfo.getTraceAttribTraceStyle(taTIndx);
			uiHistogramInfo.setTraceAttribTraceStyle(taTraceStyle, taTIndx);
			UIConstants.UserColor taTraceColor=(UIConstants.UserColor)traceColorComboBox.getSelectedItem();
			// Colors are compared with equals, unlike the selections above, so an equal Color
			// built separately is not a change.
			taChanged = taChanged || !taTraceColor.color.equals(histogramInfo.getTraceAttribTraceColor(taTIndx));
			uiHistogramInfo.setTraceAttribTraceColor(taTraceColor.color, taTIndx);
			
			// Other traces' attributes were saved into the working copy by updateTraces on each
			// trace switch; here they are compared with the reference.
			for(int t=0; t<uiHistogramInfo.getMaxNumTraces(); t++){
				if(t==taTIndx) continue;
				taOtherChanged = taOtherChanged || uiHistogramInfo.isBinAttribShown(t)!=histogramInfo.isBinAttribShown(t);
				taOtherChanged = taOtherChanged || uiHistogramInfo.isTraceAttribLabelAuto(t)!=histogramInfo.isTraceAttribLabelAuto(t);
				taOtherChanged = taOtherChanged || !uiHistogramInfo.getTraceAttribLegendLabel(t).equals(histogramInfo.getTraceAttribLegendLabel(t));
				taOtherChanged = taOtherChanged || uiHistogramInfo.getTraceAttribTraceStyle(t)!=histogramInfo.getTraceAttribTraceStyle(t);
				taOtherChanged = taOtherChanged || !uiHistogramInfo.getTraceAttribTraceColor(t).equals(histogramInfo.getTraceAttribTraceColor(t));
			}

			// Plot-wide settings: legend, auto labels, the three label texts, then font and label
			// color.
			boolean paChanged=false;
			boolean paLegendShowed=legendShowedCheckBox.isSelected();
			paChanged= paChanged|| paLegendShowed!=histogramInfo.isHistogramAttribLegendShowed();
			uiHistogramInfo.setHistogramAttribLegendShowed(paLegendShowed);
			boolean paLabelAuto=histogramLabelAutoCheckBox.isSelected();
			paChanged= paChanged || paLabelAuto!=histogramInfo.isHistogramAttribLabelAuto();
			uiHistogramInfo.setHistogramAttribLabelAuto(paLabelAuto);
			String paHistogramLabel = histogramLabelField.getText();
			paChanged= paChanged || !paHistogramLabel.equals(histogramInfo.getHistogramAttribHistogramLabel());
			uiHistogramInfo.setHistogramAttribHistogramLabel(paHistogramLabel);
			String paIndepLabel = classIntervalLabelField.getText();
			paChanged= paChanged || !paIndepLabel.equals(histogramInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN));
			uiHistogramInfo.setHistogramAttribXLabel(paIndepLabel, Histogram.HISTOGRAM_BIN);
			String paDepLabel = freqLabelField.getText();
			paChanged= paChanged || !paDepLabel.equals(histogramInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ));
			uiHistogramInfo.setHistogramAttribXLabel(paDepLabel, Histogram.HISTOGRAM_FREQ);
			String family = (String)familyComboBox.getSelectedItem();
			int style = ((UIConstants.UserFontStyle)this.styleComboBox.getSelectedItem()).mask;
			int sz = ((Integer)(this.szSpinner.getValue())).intValue();
			Color c = ((UIConstants.UserColor)(fgColorComboBox.getSelectedItem())).color;
			// A font change is judged on family, style and size separately against the current
			// plot font, plus the label color.
			paChanged= paChanged || !histogramInfo.getPlotFont().getFamily().equals(family) ||
			histogramInfo.getPlotFont().getStyle()!=style || histogramInfo.getPlotFont().getSize()!=sz ||
			!histogramInfo.getPlotLabelColor().equals(c);

			// The edited copy is pushed into the reference info only when any trace or the labels
			// differ, or nothing has been plotted yet. Font and label color are written
			// straight into the reference, since the copy does not carry them.
			if(changed || otherChanged || saChanged || saOtherChanged || taChanged || taOtherChanged || paChanged || !plotted){
				histogramInfo.copyTraceSpecs(uiHistogramInfo, -1);

				histogramInfo.setPlotFont(new Font(family, style, sz));				
				histogramInfo.setPlotLabelColor(c);

				// now update the current plot
				currHistogram.autoLabelHistogram();
				// The wait cursor and the disabled Apply/OK buttons stay until plotChanged, which
				// re-enables the buttons and restores the cursor once a plot exists.
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				applyButton.setEnabled(false);
				okButton.setEnabled(false);
				// The first apply and any scaling change always redraw every trace, because bins
				// and ranges can be shared across traces.
				if(!plotted) histogramWin.plotInfoChanged(true, true, this);
				else if(saChanged || saOtherChanged)histogramWin.plotInfoChanged(true, true, this);
				else if(taChanged || taOtherChanged){
					// One trace is redrawn only when no other trace's attributes changed and the
					// selection changes do not touch other traces. For example, if only trace 2's
					// color and trace 2's data set changed with both tabs on trace 2, only trace 2
					// is redrawn; if trace 1's data set also changed, the third test fails and all
					// traces are redrawn.
					if(!taOtherChanged && (!changed || taTIndx==tIndx) && (!otherChanged  || taTIndx!=tIndx)) histogramWin.plotInfoChanged(taTIndx, true, true, this);
					else histogramWin.plotInfoChanged(true, true, this);
				}else if(changed || otherChanged){
					// Reached only when no trace attributes changed; trace tIndx alone is redrawn
					// unless another trace's selection changed as well.
					if(!otherChanged && (!taOtherChanged || taTIndx!=tIndx)) histogramWin.plotInfoChanged(tIndx, true, true, this);
					else  histogramWin.plotInfoChanged(true, true, this);
				}else{
					// Only plot-wide labels, legend or font changed, so the window is notified
					// with both flags false.
					histogramWin.plotInfoChanged(false, false, this);
				}
			}	  
			// Returns true even when nothing changed and no replot was asked for, which lets OK
			// close the dialog.
			return true;
		}catch(Throwable t){
			ErrorDialog.showErrorDialog(this, "Cannot Update Histogram", new Exception("Unable to plot ", t));
			return false;
		}
	}//end apply

	/**
	 * notify the plot has changed.
	 * @param plottedIn flag to indicate if is plotted or not
	 */
	public void plotChanged(boolean plottedIn){
		// Records whether a plot now exists; once it does, the next apply skips the copy-back and
		// replot when no setting differs.
		plotted = plottedIn;
		applyButton.setEnabled(true);
		okButton.setEnabled(true);

		if(plotted){
			// The refresh is posted to the event queue and runs after the current event; the wait
			// cursor set by apply is cleared there. When nothing was plotted, the cursor is left
			// as it is.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					refreshUIFromPlot();
					setCursor(Cursor.getDefaultCursor());
				}
			});
		}
	}//end plotChanged

	/**
	 * refresh the ui from the plot. This only refreshes Independent Parameter
	 * information and labels.
	 */
	private void refreshUIFromPlot(){
		// Reads the reference info after a replot, after autoLabelHistogram and the plot may have
		// changed auto ranges and labels.
		HistogramInfo cpi = currHistogram.getHistogramInfo();

		// first, update the indep scaling param min/max field encoding formatter
		this.indepFormatter=null;
		this.indepDataType=null;
		// The formatter is rebuilt for the trace shown on the Parameter tab (scTIndxIndep), using
		// the same fallback rules as initialize.
		Object indepParam = cpi.getTraceDataParam(this.scTIndxIndep, Histogram.HISTOGRAM_BIN);
		if(indepParam instanceof Signal){
			Signal indepSig = (Signal)indepParam;
			try{ 
				this.indepFormatter = EncodingFormatter.newInstance(indepSig.getTag().getEncoding());
				indepDataType = indepSig.getTag().getDataType();
			}catch(Throwable t){
				if(Number.class.isAssignableFrom(indepSig.getTag().getDataType())){
					try{indepFormatter=EncodingFormatter.newInstance("NUMBER"); indepDataType=Double.class;}catch(Throwable tx){}
				}
			}
		}
		else{
			try{ indepFormatter=EncodingFormatter.newInstance("NUMBER"); indepDataType=Double.class;}catch(Throwable tx){}					
		}
		GUIToolkit.updatedEncodingFormatter(this.ciParamMinField, this.indepFormatter);
		GUIToolkit.updatedEncodingFormatter(this.ciParamMaxField, this.indepFormatter);
		// The min/max fields are overwritten from the plot only in auto mode; a range typed by the
		// user is kept. A null formatter also skips the update.
		if(this.ciParamScaleAutoCheckBox.isSelected() && this.indepFormatter!=null){
			Object indepMin = cpi.getBinAttribMin(this.scTIndxIndep);
			this.ciParamMinField.setValue(indepMin);
			Object indepMax = cpi.getBinAttribMax(this.scTIndxIndep);
			this.ciParamMaxField.setValue(indepMax);
		}

		if(traceLabelAutoCheckBox.isSelected()) traceLegendLabelField.setText(cpi.getTraceAttribLegendLabel(trTIndx));

		if(histogramLabelAutoCheckBox.isSelected()){
			histogramLabelField.setText(cpi.getHistogramAttribHistogramLabel());
			classIntervalLabelField.setText(cpi.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN));
			freqLabelField.setText(cpi.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ));
		}

		// Auto-derived labels and ranges are copied into the working copy so that it stays equal
		// to the reference for untouched traces. Otherwise the other-trace checks in apply would
		// report changes the user never made.
		if(cpi.isHistogramAttribLabelAuto()){
			uiHistogramInfo.setHistogramAttribHistogramLabel(cpi.getHistogramAttribHistogramLabel());
			uiHistogramInfo.setHistogramAttribXLabel(cpi.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN),Histogram.HISTOGRAM_BIN);
			uiHistogramInfo.setHistogramAttribXLabel(cpi.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ),Histogram.HISTOGRAM_FREQ);
		}

		for(int i=0; i<uiHistogramInfo.getMaxNumTraces(); i++){
			if(cpi.isBinAttribScaleAuto(i)){
				uiHistogramInfo.setBinAttribMin(cpi.getBinAttribMin(i),i);
				uiHistogramInfo.setBinAttribMax(cpi.getBinAttribMax(i),i);
			}
			if(cpi.isTraceAttribLabelAuto(i)) uiHistogramInfo.setTraceAttribLegendLabel(cpi.getTraceAttribLegendLabel(i),i);
		}
	}//end refreshUIFromPlot
	
	/**
	 * clone the histogram info
	 * @param orig the original
	 * @return the clone 
	 */
	public HistogramInfo clonePlotInfo(HistogramInfo orig){
		// Builds a new HistogramInfo with the same trace and parameter capacity, then copies each
		// plot-wide and per-trace setting through setters, including every parameter slot of every
		// trace.
		HistogramInfo clone = new HistogramInfo(orig.getMaxNumTraces(), orig.getMaxNumParams());
		// clone the plot
		clone.setBinAttribCombined(orig.isBinAttribCombined());
		clone.setFreqAttribNumGrids(orig.getFreqAttribNumGrids());
		clone.setHistogramAttribLabelAuto(orig.isHistogramAttribLabelAuto());
		clone.setHistogramAttribLegendShowed(orig.isHistogramAttribLegendShowed());
		clone.setHistogramAttribHistogramLabel(orig.getHistogramAttribHistogramLabel());
		for(int tIndx=0; tIndx<orig.getMaxNumTraces(); tIndx++){
			clone.setTraceDataSet(orig.getTraceDataSet(tIndx), tIndx);
			clone.setTraceDataCorrModel(orig.getTraceDataCorrModel(tIndx), tIndx);
			clone.setTraceDataPhase(orig.getTraceDataPhase(tIndx), tIndx);
			clone.setBinAttribScaleAuto(orig.isBinAttribScaleAuto(tIndx), tIndx);
			clone.setBinAttribShown(orig.isBinAttribShown(tIndx), tIndx);
			clone.setBinAttribMin(orig.getBinAttribMin(tIndx), tIndx);
			clone.setBinAttribMax(orig.getBinAttribMax(tIndx), tIndx);
			clone.setFreqAttribMin(orig.getFreqAttribMin(tIndx), tIndx);
			clone.setFreqAttribMax(orig.getFreqAttribMax(tIndx), tIndx);
			clone.setNumBins(orig.getNumBins(tIndx), tIndx);
			clone.setTraceAttribLabelAuto(orig.isTraceAttribLabelAuto(tIndx), tIndx);
			clone.setTraceAttribLegendLabel(orig.getTraceAttribLegendLabel(tIndx), tIndx);
			clone.setTraceAttribTraceColor(orig.getTraceAttribTraceColor(tIndx), tIndx);
			clone.setTraceAttribTraceStyle(orig.getTraceAttribTraceStyle(tIndx), tIndx);
			for(int pIndx=0; pIndx<orig.getMaxNumParams(); pIndx++) clone.setTraceDataParam(orig.getTraceDataParam(tIndx, pIndx), tIndx, pIndx);
		}
		// Axis labels are indexed by parameter slot, the same index space as
		// Histogram.HISTOGRAM_BIN and HISTOGRAM_FREQ.
		for(int pIndx=0; pIndx<orig.getMaxNumParams(); pIndx++){
			clone.setHistogramAttribXLabel(orig.getHistogramAttribXLabel(pIndx), pIndx);
		}
		return clone;
	}//end clonePlotInfo

	/**
	 * inner class that contains the event listeners for all components of the dialog
	 *
	 */
	class ActionHandler extends WindowAdapter implements ActionListener{

		/**
		 * Closing the window takes the same path as Cancel, so unapplied edits are not applied.
		 */
		public void windowClosing(WindowEvent event){exit();}

		public void actionPerformed(ActionEvent e){
			Object source = e.getSource();
			// Events raised while the code itself updates widgets are ignored, which stops the
			// cascade handlers from re-entering one another.
			if(!eventFlagger.isEventsEnabled(source)) return;


			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// OK closes only when apply returns true, so a validation error keeps the dialog open
			// with the user's edits.
			if(source==applyButton) apply();
			else if(source==okButton){if(apply()) exit();}
			else if(source==cancelButton) exit();
			else if(source==addTraceButton) addTrace();
			else if(source==traceComboBox) traceSelChanged();
			else if(source==dataSetComboBox) dataSetChanged();
			else if(source==corrModelComboBox) indepCorrModelChanged();
			else if(source==phaseComboBox) indepPhaseChanged();
			else if(source==traceComboBoxForCIParam) indepParamTraceChanged();
			else if(source==ciParamScaleAutoCheckBox){
				ciParamMinField.setEnabled(!ciParamScaleAutoCheckBox.isSelected());
				ciParamMaxField.setEnabled(!ciParamScaleAutoCheckBox.isSelected());
			}
			else if(source==traceComboBoxForTraceAttrib) traceChanged();
			else if(source==traceLabelAutoCheckBox)traceLegendLabelField.setEnabled(!traceLabelAutoCheckBox.isSelected());
			else if(source==histogramLabelAutoCheckBox){
				histogramLabelField.setEnabled(!histogramLabelAutoCheckBox.isSelected());
				classIntervalLabelField.setEnabled(!histogramLabelAutoCheckBox.isSelected());
				freqLabelField.setEnabled(!histogramLabelAutoCheckBox.isSelected());
			}else if(source==combinedTracesCheckBox) traceComboBoxForCIParam.setEnabled(!combinedTracesCheckBox.isSelected());
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));		
		}//end actionPerformed

		/**
		 * remove the dialog
		 */
		private void exit(){
			// Hides the panel and passes it to the parent window's closeHistogramDialog; edits
			// held only in uiHistogramInfo are not applied.
			setVisible(false);
			histogramWin.closeHistogramDialog(HistogramControlDialog.this);
		}//end exit

		/**
		 * add a trace
		 */
		public void addTrace(){
			eventFlagger.disableEvents();
			try{
				// The current item count becomes the new trace's index; with two traces, the new
				// one is named "Trace 2".
				int numTraces = traceComboBox.getItemCount();

				HistogramInfo histogramInfo = currHistogram.getHistogramInfo();
				// The reference and the working copy both grow by one, so their trace counts stay
				// equal; apply loops over the copy's count and reads both.
				histogramInfo.addTraces(1);
				uiHistogramInfo.addTraces(1);

				// the first trace is initialized by a refresh
				if(numTraces==0) initialize();
				else{
					// The new name is added to all three trace combos so their indexes stay in
					// step; only the Selections combo switches to it.
					traceComboBoxForCIParam.addItem("Trace "+numTraces);
					traceComboBoxForTraceAttrib.addItem("Trace "+numTraces);
					traceComboBox.addItem("Trace "+numTraces);
					traceComboBox.setSelectedIndex(traceComboBox.getItemCount()-1);
				}

				// Saves the Selections widgets under the old selTIndx, then loads the selections
				// of the trace now chosen.
				traceSelChanged();
			}finally{eventFlagger.enableEvents();}
		}//end addTrace

		/**
		 * updates the independent scaling with the selected trace information
		 * this is called just before the selected trace for independent scaling
		 * changes.
		 */
		private void updateIndepScalingState(){
			// store the current gui fields into current independent scaling for the
			// current trace about to be changed
			try{if(numBinsField.isEditValid()) uiHistogramInfo.setNumBins(((Integer)numBinsField.getValue()).intValue(), scTIndxIndep);}catch(Exception ex){}
			// Must run before scTIndxIndep changes, since it stores the fields under the old
			// index. An invalid bin entry is skipped rather than failing. Min and max are kept
			// only under manual scaling; numeric values are stored as doubles.
			uiHistogramInfo.setBinAttribScaleAuto(ciParamScaleAutoCheckBox.isSelected(), scTIndxIndep);
			if(!ciParamScaleAutoCheckBox.isSelected()){
				Object val = ciParamMinField.getValue();
				// A null field value leaves the stored bound for that trace unchanged.
				if(val instanceof Number) uiHistogramInfo.setBinAttribMin(((Number)val).doubleValue(), scTIndxIndep);
				else if(val!=null) uiHistogramInfo.setBinAttribMin(val, scTIndxIndep);
				val = ciParamMaxField.getValue();
				if(val instanceof Number) uiHistogramInfo.setBinAttribMax(((Number)val).doubleValue(), scTIndxIndep);
				else if(val!=null) uiHistogramInfo.setBinAttribMax(val, scTIndxIndep);
			}
		}//end updateIndepScalingState
		
		/**
		 * refresh the gui fields when the indep scaling trace selection has changed
		 */
		private void indepParamTraceChanged(){
			try{
				eventFlagger.disableEvents();
				// save the state of the previously selected trace
				updateIndepScalingState();

				// scTIndxIndep moves to the new trace only after the old trace's fields have been
				// saved above.
				int tIndx = traceComboBoxForCIParam.getSelectedIndex();
				scTIndxIndep=tIndx;
				// The bin count is shown exactly as stored in the working copy, with no substitute
				// for 0.
				numBinsField.setValue(uiHistogramInfo.getNumBins(tIndx));
				ciParamScaleAutoCheckBox.setSelected(uiHistogramInfo.isBinAttribScaleAuto(tIndx));
				
				// first, update the indep scaling param min/max field encoding formatter
				indepFormatter=null;
				// The formatter comes from the working copy's bin parameter for the new trace,
				// with the same fallbacks as initialize.
				Object indepParam = uiHistogramInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN);
				if(indepParam instanceof Signal){
					Signal indepSig = (Signal)indepParam;
					try{ 
						indepFormatter = EncodingFormatter.newInstance(indepSig.getTag().getEncoding());
					}catch(Throwable t){
						if(Number.class.isAssignableFrom(indepSig.getTag().getDataType())){
							try{indepFormatter=EncodingFormatter.newInstance("NUMBER");}catch(Throwable tx){}
						}
					}
				}
				else{
					try{ indepFormatter=EncodingFormatter.newInstance("NUMBER");}catch(Throwable tx){}					
				}
				GUIToolkit.updatedEncodingFormatter(ciParamMinField, indepFormatter);
				GUIToolkit.updatedEncodingFormatter(ciParamMaxField, indepFormatter);

				// Loaded from the working copy, so values edited for this trace earlier in the
				// session come back even before apply.
				ciParamMinField.setValue(uiHistogramInfo.getBinAttribMin(tIndx));
				ciParamMaxField.setValue(uiHistogramInfo.getBinAttribMax(tIndx));
				ciParamMinField.setEnabled(!uiHistogramInfo.isBinAttribScaleAuto(tIndx));
				ciParamMaxField.setEnabled(!uiHistogramInfo.isBinAttribScaleAuto(tIndx));
			}finally{eventFlagger.enableEvents();}			
		}//end indepParamTraceChanged

		/**
		 * update the current trace state for the trace attributes
		 */
		private void updateTraces(){
			// Writes the Trace tab widgets under trTIndx, which must still be the previous trace;
			// traceChanged moves trTIndx only after this call.
			uiHistogramInfo.setTraceAttribTraceStyle((HistogramSpec.Style)traceStyleComboBox.getSelectedItem(), trTIndx);
			uiHistogramInfo.setTraceAttribTraceColor(((UIConstants.UserColor)traceColorComboBox.getSelectedItem()).color, trTIndx);
			uiHistogramInfo.setTraceAttribLabelAuto(traceLabelAutoCheckBox.isSelected(), trTIndx);
			// An auto-labelled trace keeps its stored legend text, because in auto mode the field
			// only displays the generated label.
			if(!traceLabelAutoCheckBox.isSelected()) uiHistogramInfo.setTraceAttribLegendLabel(traceLegendLabelField.getText(), trTIndx);
			uiHistogramInfo.setBinAttribShown(traceXLabelShowCheckBox.isSelected(), trTIndx);
		}//end updateTraces


		/**
		 * refresh gui fields when the current trace has changed
		 */
		private void traceChanged(){
			try{
				eventFlagger.disableEvents();
				updateTraces();

				int tIndx = traceComboBoxForTraceAttrib.getSelectedIndex();
				trTIndx = tIndx;
				traceStyleComboBox.setSelectedItem(uiHistogramInfo.getTraceAttribTraceStyle(tIndx));
				// The color is found by position in UserColor.colors(), the same order assumption
				// initialize relies on.
				traceColorComboBox.setSelectedIndex(UserToolkit.indexOf(UIConstants.UserColor.colors(), uiHistogramInfo.getTraceAttribTraceColor(tIndx)));
				traceLabelAutoCheckBox.setSelected(uiHistogramInfo.isTraceAttribLabelAuto(tIndx));
				traceXLabelShowCheckBox.setSelected(uiHistogramInfo.isBinAttribShown(tIndx));
				traceLegendLabelField.setText(uiHistogramInfo.getTraceAttribLegendLabel(tIndx));
				// The legend field can be edited only when the trace's label is not automatic.
				traceLegendLabelField.setEnabled(!uiHistogramInfo.isTraceAttribLabelAuto(tIndx));
			}finally{eventFlagger.enableEvents();}			
		}//end traceChanged

		/**
		 * update the current selections
		 */
		private void updateSelectionsState(){
			// Saves the four Selections combos under selTIndx; it must run before selTIndx moves
			// to another trace.
			uiHistogramInfo.setTraceDataSet(dataSetComboBox.getSelectedItem(), selTIndx);
			uiHistogramInfo.setTraceDataCorrModel(corrModelComboBox.getSelectedItem(), selTIndx);		
			uiHistogramInfo.setTraceDataPhase(phaseComboBox.getSelectedItem(), selTIndx);		
			uiHistogramInfo.setTraceDataParam(ciParamComboBox.getSelectedItem(), selTIndx, Histogram.HISTOGRAM_BIN);
		}//end updateSelectionsState

		/**
		 * refresh gui fields when the selected trace has changed
		 */
		private void traceSelChanged(){
			try{
				eventFlagger.disableEvents();
				updateSelectionsState();

				int tIndx = traceComboBox.getSelectedIndex();
				selTIndx = tIndx;
				// The stored data set is compared by reference with the "UNDEF" literal; when it
				// is that literal, the first data set is chosen instead.
				if(uiHistogramInfo.getTraceDataSet(tIndx)!="UNDEF") dataSetComboBox.setSelectedItem(uiHistogramInfo.getTraceDataSet(tIndx));
				else dataSetComboBox.setSelectedIndex(0);
				// dataSetChanged cascades to indepCorrModelChanged and then indepPhaseChanged,
				// refilling each dependent combo in turn.
				dataSetChanged(); // force a refill for this trace
			}finally{eventFlagger.enableEvents();}
		}//end traceSelChanged

		/**
		 * refresh gui fields when the selected data set has changed
		 */
		private void dataSetChanged(){
			try{
				eventFlagger.disableEvents();
				// The index comes from the Selections combo, so after each refill that trace's
				// stored value is selected again where the new list still contains it.
				int tIndx = traceComboBox.getSelectedIndex();

				Object dSet = dataSetComboBox.getSelectedItem();
				// Correlation models are narrowed to the data set now selected and sorted by their
				// display text.
				ArrayList<Object> corrModels = Histogram.getTraceDataCorrModels(model, dSet);
				Collections.sort(corrModels, new ToStringComparator());
				GUIToolkit.refillComboBox(corrModelComboBox, corrModels);
				// An "UNDEF" model, matched by reference, falls back to the first listed model.
				if(uiHistogramInfo.getTraceDataCorrModel(tIndx)!="UNDEF") corrModelComboBox.setSelectedItem(uiHistogramInfo.getTraceDataCorrModel(tIndx));
				else corrModelComboBox.setSelectedIndex(0);
				indepCorrModelChanged(); // force a refill for this trace
			}finally{eventFlagger.enableEvents();}
		}//end dataSetChanged

		/**
		 * refresh gui fields when the selected correlation model has changed
		 */
		private void indepCorrModelChanged(){
			try{
				eventFlagger.disableEvents();
				int tIndx = traceComboBox.getSelectedIndex();

				Object dSet = dataSetComboBox.getSelectedItem();
				Object corrModel = corrModelComboBox.getSelectedItem();
				// Phases depend on both the data set and the correlation model currently shown.
				ArrayList<Object> phases = Histogram.getTraceDataPhases(model, dSet, corrModel);
				Collections.sort(phases, new ToStringComparator());
				GUIToolkit.refillComboBox(phaseComboBox, phases);
				// An "UNDEF" phase, matched by reference, falls back to the first listed phase
				// before the parameter refill.
				if(uiHistogramInfo.getTraceDataPhase(tIndx)!="UNDEF") phaseComboBox.setSelectedItem(uiHistogramInfo.getTraceDataPhase(tIndx));
				else phaseComboBox.setSelectedIndex(0);
				indepPhaseChanged(); // force a refill for this trace
			}finally{eventFlagger.enableEvents();}
		}//end indepCorrModelChanged

		/**
		 * refresh gui fields when the selected phase has changed
		 */
		private void indepPhaseChanged(){
			try{
				eventFlagger.disableEvents();
				int tIndx = traceComboBox.getSelectedIndex();

				Object dSet = dataSetComboBox.getSelectedItem();
				Object corrModel = corrModelComboBox.getSelectedItem();
				Object phase = phaseComboBox.getSelectedItem();
				// Parameters depend on all three selections above; the refill groups them by kind
				// through getSeparatedParams.
				ArrayList<Object> params = Histogram.getTraceDataParams(model, dSet, corrModel, phase);
				GUIToolkit.refillComboBox(ciParamComboBox, getSeparatedParams(params));
				// An "UNDEF" parameter falls back to index 0, which is the first entry in grouped
				// order, a String when one exists.
				if(uiHistogramInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN)!="UNDEF") ciParamComboBox.setSelectedItem(uiHistogramInfo.getTraceDataParam(tIndx, Histogram.HISTOGRAM_BIN));
				else ciParamComboBox.setSelectedIndex(0);
			}finally{eventFlagger.enableEvents();}
		}//end indepPhaseChanged
	}//end ActionHandler


}
