/*
 * Edits one calibration data reducer in a Swing panel. The panel shows which reducer, correlation
 * model and phase are being edited, a configuration panel supplied by the reducer plugin, an
 * enable checkbox and three integer fields. setElement checks the element, fills the labels and
 * calls initialize, which swaps in the plugin panel and loads the field values. Apply and OK call
 * apply(), which checks and writes the fields, installs any pending replacement reducer and then
 * calls update() to notify the project. projectChanged reloads the panel when a change touches the
 * reducer being edited, or closes the editor.
 */
package com.solralia.gui;

import com.solralia.core.ConfigPanel;
import com.solralia.core.DataReducer;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.Pluggable;
import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public final class TrainingDataReducerEditorPanel extends EditorPanel<CalibrationDataReducer>
		implements ProjectAccessingListener
{
	/**
	 * Created by the first constructor call from the default locale's number format, then shared
	 * by the formatters of every instance.
	 */
	static NumberFormat INT_FORMAT = null;
	
	private JPanel mainPanel;
	private JPanel selectPanel;
	/**
	 * Sits in column 1 of row 0 beside selectPanel. It is null while the plugin supplies no config
	 * panel, and selectPanel then spans both columns.
	 */
	private JPanel wrapperConfigPanel;
	private JPanel bindingPanel;
	private JPanel buttonPanel;

	private JLabel dReducerTypeLabel;
	private JLabel corrModelLabel;
	private JLabel phaseLabel;

	private JButton applyButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;

	private JCheckBox enabledCheckBox;
	
	private JFormattedTextField oldPortionField;
	private JFormattedTextField newPortionField;
	private JFormattedTextField trainingBlockSizeField;
	
	private GridBagConstraints mainPanelConstraints;
	private GridBagLayout mainPanelLayout;
	/**
	 * The plugin panel currently shown. It is null when the plugin returned none or creating it
	 * threw; apply() only calls into it when non-null.
	 */
	private ConfigPanel<?> configPanel;

	private DesignWindow designWin;
	private ActionHandler actionHandler;
	
	/**
	 * Pending replacement reducer from setNewDataReducer. While it is non-null it is the one
	 * labelled and configured instead of the element's own reducer. apply() installs it into the
	 * element and then clears it.
	 */
	private DataReducer newDataReducer;

	public TrainingDataReducerEditorPanel(DesignWindow designWinIn)
	{
		super(designWinIn);
		setVisible(false);

		designWin = designWinIn;

		mainPanel = new JPanel();

		actionHandler = new ActionHandler();
      
		if (INT_FORMAT == null)
			INT_FORMAT = NumberFormat.getNumberInstance();
		// Each of the three fields gets its own formatter, as a formatter serves one field at a
		// time. The Integer value class makes getValue() return an Integer, which apply() checks
		// for.
		Supplier<NumberFormatter> intFormatter = () ->
		{
			NumberFormatter numFormatter = new NumberFormatter(INT_FORMAT);
			numFormatter.setFormat(INT_FORMAT);
			numFormatter.setOverwriteMode(false);
			numFormatter.setValueClass(Integer.class);
			numFormatter.setMinimum(0);
			// Half of Integer.MAX_VALUE, so the sum oldPortion + newPortion in apply() cannot
			// overflow: 1073741823 + 1073741823 = 2147483646.
			numFormatter.setMaximum(Integer.MAX_VALUE/2);
			return numFormatter;
		};
		// Rejects decimal input and anything the formatter cannot parse
		InputVerifier verifier = new InputVerifier()
		{
			// Components other than formatted fields always pass. Text holding the locale's
			// decimal separator, such as "2.5" where the separator is '.', is refused even if the
			// format could parse it. Returning false keeps focus in the field.
			public boolean verify(JComponent input)
			{
				if (!(input instanceof JFormattedTextField ))
					return true;
				String txt = ((JFormattedTextField )input).getText();
				if (txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >= 0)
					return false;
				return ((JFormattedTextField )input).isEditValid();
			}
		};

		oldPortionField = new JFormattedTextField();
		TextFieldFocusListener eventHandler = new TextFieldFocusListener(oldPortionField);
		oldPortionField.addFocusListener(eventHandler);
		oldPortionField.addMouseListener(eventHandler);
		oldPortionField.setToolTipText("Portion of old calibration data");
		oldPortionField.setFormatterFactory(new DefaultFormatterFactory(intFormatter.get()));
		oldPortionField.setValue(1);
		oldPortionField.setHorizontalAlignment(SwingConstants.LEADING);
		// On focus loss, valid text becomes the value and invalid text reverts to the last value,
		// so getValue() never returns unparsed input.
		oldPortionField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		oldPortionField.setInputVerifier(verifier);

		newPortionField = new JFormattedTextField();
		TextFieldFocusListener eventHandler2 = new TextFieldFocusListener(newPortionField);
		newPortionField.addFocusListener(eventHandler2);
		newPortionField.addMouseListener(eventHandler2);
		newPortionField.setToolTipText("Portion of new good data");
		newPortionField.setFormatterFactory(new DefaultFormatterFactory(intFormatter.get()));
		newPortionField.setValue(1);
		newPortionField.setHorizontalAlignment(SwingConstants.LEADING);
		newPortionField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		newPortionField.setInputVerifier(verifier);

		trainingBlockSizeField = new JFormattedTextField();
		TextFieldFocusListener eventHandler3 = new TextFieldFocusListener(trainingBlockSizeField);
		trainingBlockSizeField.addFocusListener(eventHandler3);
		trainingBlockSizeField.addMouseListener(eventHandler3);
		trainingBlockSizeField.setToolTipText("Target size of new calibration data");
		NumberFormatter blockSizeFormatter = intFormatter.get();
		// Unlike a portion, a block size of 0 is never valid
		blockSizeFormatter.setMinimum(1);
		trainingBlockSizeField.setFormatterFactory(new DefaultFormatterFactory(blockSizeFormatter));
		trainingBlockSizeField.setValue(1000);
		trainingBlockSizeField.setHorizontalAlignment(SwingConstants.LEADING);
		trainingBlockSizeField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		trainingBlockSizeField.setInputVerifier(verifier);
		
		selectPanel = buildSelectPanel();
		wrapperConfigPanel = new JPanel();
		bindingPanel = buildBindingPanel();
		buttonPanel = buildButtonPanel();

		// Grid: row 0 holds selectPanel (weightx 0.5) and the config wrapper (weightx 1.0). Rows 1
		// and 2 hold the binding and button panels spanning both columns, and buttons get weighty
		// 0 to keep their height. GridBagLayout.setConstraints stores a copy, so reusing one
		// constraints object between calls is safe.
		mainPanel.setLayout(mainPanelLayout = new GridBagLayout());
		mainPanelConstraints = createInitializedConstraints();

		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
		mainPanelConstraints.weightx = 0.5;
		mainPanelConstraints.weighty = 1.0;
		mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
		
		mainPanelConstraints.gridx = 1;
		mainPanelConstraints.weightx = 1.0;
		mainPanelConstraints.weighty = 1.0;
		mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);

		mainPanelConstraints.gridx = 0;
		mainPanelConstraints.gridy = 1;
		mainPanelConstraints.gridwidth = 2;
		mainPanelConstraints.weightx = 1.0;
		mainPanelConstraints.weighty = 1.0;
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);

		mainPanelConstraints.gridy = 2;
		mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		mainPanelConstraints.weighty = 0.0;
		mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);
		
		// The layout already holds constraints for these components, so plain add() places them in
		// their cells.
		mainPanel.add(selectPanel);
		mainPanel.add(wrapperConfigPanel);
		mainPanel.add(bindingPanel);
		mainPanel.add(buttonPanel);
		
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1,
			1, GridBagConstraints.PAGE_START,
			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		add(mainPanel, gc);
		
		setMinimumSize(new Dimension(356, 310));
	}

	/**
	 * Always reports success once the editor has been exited.
	 */
	public boolean closeEditor()
	{
		boolean b = true;
		exit();
		return b;
	}

	/**
	 * One cell at the grid origin that fills both ways with weight 1. Callers adjust copies of
	 * this default per component.
	 */
	private GridBagConstraints createInitializedConstraints()
	{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1;
		constraints.weighty = 1;

		return constraints;
	}

	private JPanel buildSelectPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Data Reducer"));
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		// The three labels are kept in fields so setElement can replace their placeholder text.
		gbc
			.xSpanRem()
			.horizontalFilled().setWeight(1, 0)
			
			.add(dReducerTypeLabel = GUIToolkit.getPrefLabel("Data Reducer Type Name"))
			.add(Box.createVerticalStrut(4))
			
			.add(corrModelLabel = GUIToolkit.getPrefLabel("Correlation Model Name"))
			.add(Box.createVerticalStrut(4))
			
			.add(phaseLabel = GUIToolkit.getPrefLabel("Phase Name"))
			
			.resetFill().resetWeight()
			.add(Box.createGlue())
		;

		return panel;
	}

	private JPanel buildBindingPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));

		UserGBConstraints gbc = new UserGBConstraints(panel);
		gbc
			.xSpanRem()
			.setWeight(1, 0)
			
			.add(enabledCheckBox = GUIToolkit.getPrefCheckBox("Enable Reducer", "Enable data reducer",   actionHandler))
			.add(Box.createVerticalStrut(4))
			
			.add(GUIToolkit.getPrefLabel("Old Portion"))
			.add(oldPortionField)
			.add(Box.createVerticalStrut(4))

			.add(GUIToolkit.getPrefLabel("New Portion"))
			.add(newPortionField)
			.add(Box.createVerticalStrut(4))

			.add(GUIToolkit.getPrefLabel("Calibration Target Size"))
			.add(trainingBlockSizeField)
			
			.resetWeight()
			.add(Box.createGlue())
			;

		return panel;
	}

	private JPanel buildButtonPanel()
	{
		JPanel panel = new JPanel();

		applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
		okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
		cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
		// No actionHandler is passed, so actionPerformed never receives clicks from this button.
		helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
		HTMLHelp.enableHelpOnButton(helpButton, "Configuring a Data Reducer");
		
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = createInitializedConstraints();

		constraints.fill = GridBagConstraints.NONE;

		layout.setConstraints(applyButton, constraints);
		constraints.gridx = 1;
		layout.setConstraints(okButton, constraints);
		constraints.gridx = 2;
		layout.setConstraints(cancelButton, constraints);
		constraints.gridx = 3;
		layout.setConstraints(helpButton, constraints);

		panel.setLayout(layout);

		panel.add(applyButton);
		panel.add(okButton);
		panel.add(cancelButton);
		panel.add(helpButton);

		return panel;
	}

	/**
	 * Ends in one of three layouts. With no plugin panel, the wrapper is removed and selectPanel
	 * widens to both columns with weighty 0. With a panel, or with an error label when creating it
	 * throws (including a ClassCastException for a non-JPanel), a fresh wrapper goes into column
	 * 1. In those two cases selectPanel is narrowed back first if the wrapper had been removed.
	 * The finally block validates even on the early return.
	 */
	private void replaceConfigPanel(Pluggable pluggable)
	{
		JPanel pluggablePanel = null;
		try
		{
			configPanel = pluggable.createConfigPanel();
			if (configPanel == null)
			{
				if (wrapperConfigPanel != null)
				{
					mainPanel.remove(wrapperConfigPanel);
					wrapperConfigPanel = null;

					mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
					mainPanelConstraints.gridx = 0;
					mainPanelConstraints.gridy = 0;
					mainPanelConstraints.gridwidth = 2;
					mainPanelConstraints.gridheight = 1;
					mainPanelConstraints.weightx = 1.0;
					mainPanelConstraints.weighty = 0.0;
					mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
				}
				return;
			}

			if (wrapperConfigPanel == null)
			{
				mainPanelConstraints.fill = GridBagConstraints.BOTH;
				mainPanelConstraints.gridx = 0;
				mainPanelConstraints.gridy = 0;
				mainPanelConstraints.gridwidth = 1;
				mainPanelConstraints.gridheight = 1;
				mainPanelConstraints.weightx = 0.5;
				mainPanelConstraints.weighty = 1.0;
				mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
			}
			
			// A config panel that is not a JPanel throws here and takes the error-label path
			// below.
			pluggablePanel = (JPanel )configPanel;
		}
		catch (Throwable t)
		{
			configPanel = null;
			JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
			errorLabel.setForeground(Color.red);
			errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			
			pluggablePanel = new JPanel(new GridBagLayout());
			pluggablePanel.add(errorLabel);
			
			if (wrapperConfigPanel == null)
			{
				mainPanelConstraints.fill = GridBagConstraints.BOTH;
				mainPanelConstraints.gridx = 0;
				mainPanelConstraints.gridy = 0;
				mainPanelConstraints.gridwidth = 1;
				mainPanelConstraints.gridheight = 1;
				mainPanelConstraints.weightx = 0.5;
				mainPanelConstraints.weighty = 1.0;
				mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
			}
		}
		finally
		{
			validate();
		}

		JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);

		// A DefaultConfigPanel is added directly; any other panel is placed in a scroll pane.
		Component configPanelComp = pluggablePanel;
		if (!(pluggablePanel instanceof DefaultConfigPanel))
			configPanelComp = new JScrollPane(pluggablePanel);
		
		// Only a non-empty panel is added and titled, so an empty plugin panel leaves a blank,
		// borderless wrapper in column 1. The error panel holds one label, so it is always shown.
		if (pluggablePanel.getComponentCount() > 0)
		{
			gbc.xSpanRem().add(configPanelComp);
			newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Data Reducer"));
		}
			
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelConstraints.gridx = 1;
		mainPanelConstraints.gridy = 0;
		mainPanelConstraints.gridwidth = 1;
		mainPanelConstraints.gridheight = 1;
		mainPanelConstraints.weightx = 1.0;
		mainPanelConstraints.weighty = 1.0;
		mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);

		// The old wrapper is dropped only after the new one's constraints are set, and is then
		// replaced in the same cell.
		if (wrapperConfigPanel != null)
			mainPanel.remove(wrapperConfigPanel);
		mainPanel.add(newWrapperConfigPanel);

		wrapperConfigPanel = newWrapperConfigPanel;
		wrapperConfigPanel.repaint();
		validate();
	}
	
	public void projectOpened(Project proj) throws Exception
	{
	}

	public void projectClosed(Project proj) throws Exception
	{
	}

	/**
	 * Only reducer-type sources matter. The source is resolved to its CalibrationDataReducer; if
	 * none is found, nothing happens. With no pending replacement, a change to a different reducer
	 * is ignored, and an element that no longer resolves to a reducer closes the editor. With a
	 * replacement pending, any resolved reducer change reloads the panel without the identity
	 * check.
	 */
	public void projectChanged(Object source) throws Exception
	{
		if (source instanceof CalibrationDataReducer || 
			source instanceof DataReducer)
		{
			CalibrationDataReducer sourceTDReducer = UserToolkit.getParent(
				CalibrationDataReducer.class, source);
			if (sourceTDReducer == null)
				return;
				
			if (newDataReducer == null)
			{
				CalibrationDataReducer tdReducer = UserToolkit.getParent(
					CalibrationDataReducer.class, getElement());
				if (tdReducer != null)
				{
					if  (tdReducer != sourceTDReducer)
						return;
				}
				else
				{
					exit();
					return;
				}
			}

			setElement(getElement());
		}
	}

	/**
	 * Only stored here. It takes effect in the labels and config panel at the next setElement or
	 * initialize, and in the model at the next successful apply().
	 */
	public void setNewDataReducer(DataReducer newDataReducerIn)
	{
		newDataReducer = newDataReducerIn;
	}
	
	/**
	 * A null element throws a FixableException carrying two suggested fixes and leaves the panel
	 * unchanged. The correlation model and phase are found through the element's parents, and
	 * their names are read directly.
	 */
	public void setElement(CalibrationDataReducer tdReducer) throws Exception
	{
		if (tdReducer == null)
		{
			ArrayList<String> fixes = new ArrayList<String>();
			fixes.add("First check if the data reducer plugin is available");
			fixes.add("Next contact tech support to check if the data reducer plugin is corrrupted");
			fixes.trimToSize();
			throw new FixableException(
				"Calibration data reducer is invalid.", this, fixes);
		}

		super.setElement(tdReducer);
		
		CorrelationModel corrModel = UserToolkit.getParent(
			CorrelationModel.class, getElement());
		Phase phase = UserToolkit.getParent(Phase.class, getElement());

		dReducerTypeLabel.setText("Type : " + 
			UserToolkit.getClassName(newDataReducer != null ? newDataReducer : tdReducer.getDataReducer()));
		corrModelLabel.setText("Correlation Model : " + corrModel.getName());
		phaseLabel.setText("Phase : " + phase.getName());

		initialize();
	}
	
	/**
	 * Reads every value from the current element, discarding any field edits that were not
	 * applied. Fields are enabled only when the reducer is enabled, matching what the checkbox
	 * handler does.
	 */
	private void initialize()
	{
		CalibrationDataReducer tdReducer = getElement();

		try
		{
			replaceConfigPanel(newDataReducer != null ? 
				newDataReducer : tdReducer.getDataReducer());
		} catch (Throwable t) {}; // already handled exception

		enabledCheckBox.setSelected(tdReducer.isEnabled());
		
		oldPortionField.setValue(tdReducer.getOldPortion());
		oldPortionField.setEnabled(tdReducer.isEnabled());

		newPortionField.setValue(tdReducer.getNewPortion());
		newPortionField.setEnabled(tdReducer.isEnabled());

		trainingBlockSizeField.setValue(tdReducer.getCalibrationBlockSize());
		trainingBlockSizeField.setEnabled(tdReducer.isEnabled());

		repaint();
	}

	/**
	 * Returns true only if every step and the final update() succeed. If elementChanged fails,
	 * nothing is written. Fields are checked and written only while the reducer is enabled;
	 * otherwise only the enabled flag is set and the stored portions stay. Each value is set as
	 * soon as it passes, so a later failure leaves the earlier setters already applied.
	 */
	private boolean apply()
	{
		CalibrationDataReducer tdReducer = getElement();

		try
		{
			EditorPanel.elementChanged();
		}
		catch (Exception e)
		{
			ErrorDialog.showErrorDialog(this, "Cannot update Calibration Data Reducer", e);
			return false;
		}
		
		try
		{
			int oldPortion;
			int newPortion;
			Object nobj;
			
			boolean enabled = enabledCheckBox.isSelected();
			tdReducer.setEnabled(enabled);
			if (enabled)
			{
				if (!oldPortionField.isEditValid())
					throw new Exception("Invalid old portion value");
				nobj = oldPortionField.getValue();
				if ((nobj == null) || !(nobj instanceof java.lang.Integer ))
					throw new Exception("Invalid old portion value");
				oldPortion = ((Integer )nobj).intValue();
				if (oldPortion < 0)
					throw new Exception("Old portion must be at least 0");
				tdReducer.setOldPortion(oldPortion);

				if (!newPortionField.isEditValid())
					throw new Exception("Invalid new portion value");
				nobj = newPortionField.getValue();
				if ((nobj == null) || !(nobj instanceof java.lang.Integer ))
					throw new Exception("Invalid new portion value");
				newPortion = ((Integer )nobj).intValue();
				if (newPortion < 0)
					throw new Exception("New portion must be at least 0");
				// Both portions may be 0 separately but not together: old 0 and new 0 is refused,
				// while old 0 and new 1 passes. The checks run before setNewPortion, so the new
				// portion is stored only after the sum passes.
				if (oldPortion + newPortion < 1)
					throw new Exception("Sum of the old and new portions must be greater than 0");
				tdReducer.setNewPortion(newPortion);

				if (!trainingBlockSizeField.isEditValid())
					throw new Exception("Invalid calibration block size");
				nobj = trainingBlockSizeField.getValue();
				if ((nobj == null) || !(nobj instanceof java.lang.Integer ))
					throw new Exception("Invalid new portion value");
				int trainingBlockSize = ((Integer )nobj).intValue();
				if (trainingBlockSize < 1)
					throw new Exception("Calibration block size must be at least 1 ");
				tdReducer.setCalibrationBlockSize(trainingBlockSize);
			}
			
			// The returned element is not used here. An exception from the call is reported like a
			// field error and stops apply() before the replacement reducer is installed and
			// update() runs.
			if (configPanel != null)
				configPanel.getConfiguredElement();
			
			if (newDataReducer != null)
			{
				tdReducer.setDataReducer(newDataReducer);
				DataReducer dataReducer = newDataReducer;
				// Cleared before the notification, so from then on initialize and setElement take
				// the reducer from the element itself.
				newDataReducer = null;
				RunPHM.runphm.projectChanged(dataReducer);
			}
			
			// OK closes the editor only when this notification also succeeds.
			return update();
		}
		catch (Throwable lastThrowable)
		{
			ErrorDialog.showErrorDialog(
				this, "Unable to apply changes",lastThrowable);
		}
		return false;
	}

	/**
	 * Unlike apply(), a failing elementChanged here returns false without showing a dialog. A
	 * failing project notification is reported against the design window.
	 */
	private boolean update()
	{
		CalibrationDataReducer tdReducer = getElement();
		
		try
		{
			EditorPanel.elementChanged();
		}
		catch (Exception e)
		{
			return false;
		}

		try
		{
			RunPHM.runphm.projectChanged(tdReducer);
			return true;
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
		}

		return false;
	}
	
	private void exit()
	{
		super.exitEditor();
	}
	
	public void setVisible(boolean b)
	{
		super.setVisible(b);
	}

	/*
	 * ActionHandler implementation
	 */
	class ActionHandler extends WindowAdapter implements ActionListener
	{
		/**
		 * If this handler is registered on a window, closing the window exits like Cancel, without
		 * applying edits.
		 */
		public void windowClosing(WindowEvent event)
		{
			exit();
		}

		public void actionPerformed(ActionEvent event)
		{
			Object source = event.getSource();

			// Buttons and checkbox are matched by identity with this panel's own components.
			if (source == TrainingDataReducerEditorPanel.this.applyButton)
			{
				apply();
			}
			else if (source == TrainingDataReducerEditorPanel.this.okButton)
			{
				// When apply() fails it has already shown an error dialog, and the editor stays
				// open so the input can be corrected.
				if (apply())
					exit();
			}
			else if (source == TrainingDataReducerEditorPanel.this.cancelButton)
			{
				exit();
			}
			else if (source == TrainingDataReducerEditorPanel.this.enabledCheckBox)
			{
				// Toggling only changes whether the fields can be edited. The enabled flag reaches
				// the element only through apply().
				oldPortionField.setEnabled(enabledCheckBox.isSelected());
				newPortionField.setEnabled(enabledCheckBox.isSelected());
				trainingBlockSizeField.setEnabled(enabledCheckBox.isSelected());
			}
		}
	}
}
