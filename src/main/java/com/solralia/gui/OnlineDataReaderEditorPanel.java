/*
 * Builds a Swing editor for an online data reader: labels for the reader's name, type and data
 * set, the reader's own configuration panel, a two-column table that binds data streams to
 * observed tags, and a buffer size. setElement fills the labels and calls initialize, which
 * rebuilds the configuration panel, clears the table and starts a StreamQueryThread. That worker
 * fetches streams off the event thread, then fills the table and the stream and tag combo boxes in
 * done. TableModelHandler keeps those combo boxes in step with table edits, and apply writes the
 * rows back as stream bindings. One shared EventFlagger mutes the handlers while the code itself
 * writes to components.
 */
package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.Pluggable;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * The panel used to edit an online data reader.
 *
 */
public class OnlineDataReaderEditorPanel extends EditorPanel<OnlineDataReader> implements ProjectAccessingListener {

	/**
	 * Used in the shown code only to log a warning when the project cannot be notified after tags
	 * were auto-bound.
	 */
	private static final Logger log = Logger.getLogger(OnlineDataReaderEditorPanel.class.getName());
	/*
	 * Maximum buffer size
	 */
	static final int MAX_BUFFER_SIZE = 1000;
	
	/**
	 * Set to true by apply, and set by setNewReaderDataSet to whether no pending data set is
	 * given. While false, setElement swallows load failures instead of rethrowing them.
	 */
	private boolean applied = false;

	/*
	 * Main panel
	 */
	private JPanel mainPanel;

	/*
	 * Reader panel
	 */
	private JPanel selectPanel;

	/*
	 * Config panel for this reader
	 */
	private JPanel wrapperConfigPanel;

	/*
	 * Binding panel
	 */
	private JPanel bindingPanel;

	/*
	 * Button panel
	 */
	private JPanel buttonPanel;

	/*
	 * Configuration panel for current reader
	 */
	private ConfigPanel<?> configPanel;

	/*
	 * Reader info components
	 */
	private JLabel readerLabel;
	private JLabel readerTypeLabel;
	private JLabel dataSetLabel;

	/*
	 * Stream components
	 */
	private JComboBox streamCB;
	private JComboBox tagCB;
	private DefaultTable streamTable;
	private JScrollBar vertStreamScrollBar;
	private JFormattedTextField bufferTextField;

	/*
	 * Buttons
	 */
	private JButton applyButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;
	private JButton configButton;

	/*
	 * Main panel layout components
	 */
	private GridBagConstraints mainPanelConstraints;
	private GridBagLayout mainPanelLayout;

	/*
	 * Designer window
	 */
	private final DesignWindow designWin;

	/*
	 * Streams border
	 */
	TitledBorder dataStreamsBorder;
	/**
	 * Repainted by the worker's done after it restores the border title.
	 */
	JPanel streamPanel;

	/**
	 * Shared by the constructor, the loaders, the worker and both handlers. Handlers return early
	 * when it reports events disabled for their source, and each disable call here is paired with
	 * an enable in a finally block, or in the worker's done.
	 */
	private final EventFlagger eventFlagger;
	private final ActionHandler actionHandler;
	private final TableModelHandler tableModelHandler;
	/**
	 * Data set that a newly created reader will join on apply. While non-null, it stands in for
	 * the reader's parent data set in every lookup. apply clears it once the reader has been
	 * added.
	 */
	private OnlineDataSet newReaderDataSet;

	/**
	 * Creates a new OnlineDataReaderEditorPanel object.
	 *
	 * @param designWinIn DesignWindow
	 */
	public OnlineDataReaderEditorPanel(DesignWindow designWinIn) {
		super(designWinIn);
		setVisible(false);
		designWin = designWinIn;
		mainPanel = new JPanel();
		eventFlagger = new EventFlagger(this);
		actionHandler = new ActionHandler();
		tableModelHandler = new TableModelHandler();

		// Events stay muted while the panels are built, and the finally block turns them back on
		// even if building throws.
		try {
			eventFlagger.disableEvents();
			selectPanel = buildSelectPanel();
			wrapperConfigPanel = new JPanel();
			bindingPanel = buildBindingPanel();
			buttonPanel = buildButtonPanel();
			mainPanelLayout = new GridBagLayout();
			mainPanel.setLayout(mainPanelLayout);
			// The shared constraints object is mutated between calls. This works because
			// GridBagLayout stores a copy at each setConstraints call. The select panel takes cell
			// (0,0) at half weight and the config wrapper takes (1,0). The binding panel spans
			// both columns in the next row, and the buttons sit in row 2 with no vertical growth.
			mainPanelConstraints = createInitializedConstraints();
			mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
			mainPanelConstraints.fill = GridBagConstraints.BOTH;
			mainPanelConstraints.weightx = 0.5;
			mainPanelConstraints.weighty = 1.0;
			mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
			mainPanelConstraints.weightx = 1.0;
			mainPanelConstraints.gridx = 1;
			mainPanelConstraints.weighty = 1.0;
			mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);
			mainPanelConstraints.fill = GridBagConstraints.BOTH;
			mainPanelConstraints.gridx = 0;
			mainPanelConstraints.gridy = GridBagConstraints.RELATIVE;
			mainPanelConstraints.gridwidth = 2;
			mainPanelConstraints.weightx = 1.0;
			mainPanelConstraints.weighty = 1.0;
			mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);
			mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
			mainPanelConstraints.gridy = 2;
			mainPanelConstraints.weighty = 0.0;
			mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);
			mainPanel.add(selectPanel);
			mainPanel.add(wrapperConfigPanel);
			mainPanel.add(bindingPanel);
			mainPanel.add(buttonPanel);
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
			add(mainPanel, gc);
			setMinimumSize(new Dimension(435, 363));
		} finally {
			eventFlagger.enableEvents();
		}
	}

	/**
	 * Always closes without pushing updates to the project and always reports success.
	 */
	@Override
	public boolean closeEditor() {
		boolean b = true;
		exit(false);
		return b;
	}

	/**
	 * Stacks the three info labels with 4-pixel gaps. Their placeholder texts are replaced by
	 * setElement.
	 */
	private JPanel buildSelectPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Reader"));
		UserGBConstraints gbc = new UserGBConstraints(panel);

		gbc.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).add(readerLabel = GUIToolkit.getPrefLabel("Reader Name"))
				.add(Box.createVerticalStrut(4)).add(readerTypeLabel = GUIToolkit.getPrefLabel("Reader Type Name"))
				.add(Box.createVerticalStrut(4)).add(dataSetLabel = GUIToolkit.getPrefLabel("Data Set Name"))
				.resetFill().resetWeight().add(Box.createGlue());
		return panel;
	}

	/**
	 * Places the stream table and the buffer field side by side. The table's vertical scroll bar
	 * reports to tableModelHandler, so it can jump to the bottom after the last filled row is
	 * edited.
	 */
	private JPanel buildBindingPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		streamPanel = new JPanel(new GridBagLayout());
		UserGBConstraints streamGBC = new UserGBConstraints(streamPanel);
		streamPanel.setBorder(dataStreamsBorder = GUIToolkit.getPrefTitledBorder("Data Streams"));
		JScrollPane streamScrollPane = GUIToolkit.getPrefScrollPane(streamTable = buildStreamTable());
		vertStreamScrollBar = streamScrollPane.getVerticalScrollBar();
		vertStreamScrollBar.addAdjustmentListener(tableModelHandler);
		streamGBC.add(streamScrollPane);
		gbc.add(streamPanel);
		JPanel othersPanel = new JPanel(new GridBagLayout());
		UserGBConstraints othersGBC = new UserGBConstraints(othersPanel);
		othersPanel.setBorder(GUIToolkit.getPrefTitledBorder("Other Properties"));
		othersGBC.xSpanRem().setWeight(1.0,0.0).add(GUIToolkit.getPrefLabel("Buffer Size"))
				.add(bufferTextField = GUIToolkit.getIntegerTextField("Specify buffer size in number of observations",
						1, OnlineDataReaderEditorPanel.MAX_BUFFER_SIZE)).resetWeight().add(Box.createGlue());
		gbc.add(othersPanel);
		// Default shown until initialize loads the data set's queue size for the reader.
		bufferTextField.setValue(10);
		return panel;
	}

	/**
	 * Both columns are edited through combo boxes. streamCB lists streams not yet bound and tagCB
	 * lists tags still free; the worker refills both and the table handler updates them.
	 */
	private DefaultTable buildStreamTable() {
		DefaultTable table = GUIToolkit.getPrefTable(
				new String[] { "Stream", "Tag" },
				new Class[] { DataStream.class, ObservedTag.class },
				new boolean[] { true, true },
				new Dimension(200, 100),
				false);
		table.setColumnComboBox(0, streamCB = GUIToolkit.getPrefComboBox(true, "Stream"));
		table.setColumnComboBox(1, tagCB = GUIToolkit.getPrefComboBox(true, "Tag"));
		// Column reordering is off because both handlers read the stream at column index 0 and the
		// tag at index 1.
		table.getTableHeader().setReorderingAllowed(false);
		table.getModel().addTableModelListener(tableModelHandler);
		return table;
	}

	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel();
		applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
		okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
		cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
		// Unlike the other three buttons, Help gets no action handler here; its behaviour comes
		// from HTMLHelp.
		helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
		HTMLHelp.enableHelpOnButton(helpButton, "Configuring Online Data Sets");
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
	 * Returns a fresh constraints object for cell (0,0) with both fills and full weights. Callers
	 * then override the fields they need.
	 */
	private GridBagConstraints createInitializedConstraints() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		return constraints;
	}

	/**
	 * Swaps the right-hand cell for the pluggable's configuration panel. When the pluggable
	 * returns null, the cell is removed and the select panel widens to both columns. When it
	 * throws, a red error label takes the panel's place. Otherwise the select panel is put back
	 * into the left half if it had been widened. A fresh wrapper is built on every call that does
	 * not return early, and it replaces the old one in mainPanel.
	 */
	private void replaceConfigPanel(Pluggable pluggable) {
		JPanel pluggablePanel = null;
		try {
			configPanel = pluggable.createConfigPanel();

			// With no configuration panel, the select panel spans two columns, fills horizontally
			// and gets no vertical weight. The method returns before a new wrapper is built, so
			// wrapperConfigPanel stays null until a later reader supplies a panel.
			if (configPanel == null) {
				if (wrapperConfigPanel != null) {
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
			} else {
				// A null wrapper means an earlier reader had no panel, so the select panel must
				// shrink back to the left half.
				if (wrapperConfigPanel == null) {
					mainPanelConstraints.fill = GridBagConstraints.BOTH;
					mainPanelConstraints.gridx = 0;
					mainPanelConstraints.gridy = 0;
					mainPanelConstraints.gridwidth = 1;
					mainPanelConstraints.gridheight = 1;
					mainPanelConstraints.weightx = 0.5;
					mainPanelConstraints.weighty = 1.0;
					mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
				}
				pluggablePanel = configPanel;
			}
		} catch (Throwable t) {
			JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
			errorLabel.setForeground(Color.red);
			errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
			pluggablePanel = new JPanel(new GridBagLayout());
			pluggablePanel.add(errorLabel);
			if (wrapperConfigPanel == null) {
				mainPanelConstraints.fill = GridBagConstraints.BOTH;
				mainPanelConstraints.gridx = 0;
				mainPanelConstraints.gridy = 0;
				mainPanelConstraints.gridwidth = 1;
				mainPanelConstraints.gridheight = 1;
				mainPanelConstraints.weightx = 0.5;
				mainPanelConstraints.weighty = 1.0;
				mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
			}
		} finally {
			// Runs on every path, including the early return for a null panel.
			validate();
		}

		JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);
		Component configPanelComp = pluggablePanel;
		// Panels that are not DefaultConfigPanel are wrapped in a scroll pane; DefaultConfigPanel
		// instances are added directly.
		if (!(pluggablePanel instanceof DefaultConfigPanel))
			configPanelComp = new JScrollPane(pluggablePanel);
		// An empty panel gets neither a border nor a button. A ConfigPanel with content gets a new
		// Configure button wired to actionHandler, which replaces the configButton field used by
		// actionPerformed.
		if (pluggablePanel.getComponentCount() > 0) {
			if(pluggablePanel instanceof ConfigPanel<?>) {
				configButton = GUIToolkit.getPrefButton("Configure", "Configures and access the reader");
				gbc.xSpanRem().add(configPanelComp).setWeight(0.0).add(Box.createVerticalStrut(4))
				.noneFilled().add(configButton);	
				configButton.addActionListener(actionHandler);
			} else {
				gbc.xSpanRem().add(configPanelComp);	
			}
			newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Reader"));			
		}
		mainPanelConstraints.fill = GridBagConstraints.BOTH;
		mainPanelConstraints.gridx = 1;
		mainPanelConstraints.gridy = 0;
		mainPanelConstraints.gridwidth = 1;
		mainPanelConstraints.gridheight = 1;
		mainPanelConstraints.weightx = 1.0;
		mainPanelConstraints.weighty = 1.0;
		mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);

		// The old wrapper is removed only after the new one's constraints are set, so the cell is
		// empty for as short a time as possible.
		if (wrapperConfigPanel != null) {
			mainPanel.remove(wrapperConfigPanel);
		}

		mainPanel.add(newWrapperConfigPanel);
		wrapperConfigPanel = newWrapperConfigPanel;
		wrapperConfigPanel.repaint();
		validate();
	}

	@Override
	public void projectOpened(Project model) throws Exception {
	}

	@Override
	public void projectClosed(Project model) throws Exception {
	}

	/**
	 * Reacts according to the kind of source. For manager sources, the editor only ever closes,
	 * when the reader's data set, or the pending one, has no OnlineDataSetManager parent; it never
	 * reloads. For data set or reader sources, it reloads through setElement when the source's
	 * data set matches the reader's. For tag or tag-manager sources, it reloads when the projects
	 * match. A missing parent closes the editor, and an unrelated source is ignored.
	 */
	@Override
	public void projectChanged(Object source) throws Exception {
		// The source's own manager is resolved first. If it has none, the event is ignored before
		// the editor's side is checked.
		if (source instanceof OnlineDataSetManager) {
			OnlineDataSetManager sourceDataSetMngr = UserToolkit.getParent(OnlineDataSetManager.class, source);
			if (sourceDataSetMngr == null)
				return;
			if (newReaderDataSet == null) {
				OnlineDataSetManager dataSetMngr = 
						UserToolkit.getParent(OnlineDataSetManager.class, getElement());
				if (dataSetMngr == null || dataSetMngr != sourceDataSetMngr) {
					if(dataSetMngr == null) {
						exit(false);
					}
					return;
				}
			} else {
				OnlineDataSetManager dataSetMngr = 
						UserToolkit.getParent(OnlineDataSetManager.class, newReaderDataSet);
				if (dataSetMngr == null || dataSetMngr != sourceDataSetMngr) {
					if(dataSetMngr == null) {
						exit(false);
					}
					return;
				}
			}
		} else if (source instanceof OnlineDataSet || source instanceof OnlineDataReader) {
			// With a pending data set, the reader is not yet under any set. So only events from
			// that very set are considered: the editor closes if the set does not contain the
			// reader and reloads otherwise.
			OnlineDataSet sourceDataSet = UserToolkit.getParent(OnlineDataSet.class, source);
			if (sourceDataSet == null)
				return;
			if (newReaderDataSet == null) {
				OnlineDataSet dataSet = 
						UserToolkit.getParent(OnlineDataSet.class, getElement());
				if (dataSet == null || dataSet != sourceDataSet) {
					if(dataSet == null) {
						exit(false);
					}
					return;
				}
			} else if (newReaderDataSet == sourceDataSet) {
				if(!sourceDataSet.contains(getElement())) {
					exit(false);
					return;
				}
			} else {
				return;
			}
			setElement(getElement());
		} else if (source instanceof ObservedTagManager || source instanceof ObservedTag) {
			// Tag changes matter only within the same Project, because the tag combo box is drawn
			// from the project's ObservedTagManager.
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			if (sourceModel == null)
				return;
			Project model;
			if (newReaderDataSet == null) {
				model = UserToolkit.getParent(Project.class, getElement());
				if(model == null || model != sourceModel) {
					if (model == null) {
						exit(false);
					}
					return;
				}
			} else {
				model = UserToolkit.getParent(Project.class, newReaderDataSet);
				if(model == null || model != sourceModel) {
					if (model == null) {
						exit(false);
					}
					return;
				}
			}
			setElement(getElement());
		} else {
			return;
		}
	}

	/**
	 * Passing null marks the editor as applied, so later load failures in setElement are rethrown.
	 */
	public void setNewReaderDataSet(OnlineDataSet newReaderDataSetIn) {
		newReaderDataSet = newReaderDataSetIn;
		applied = newReaderDataSet == null;
	}

	/**
	 * Fills the labels and reloads everything through initialize with events muted. A null parent
	 * data set or any failure in loading is caught here. It is rethrown wrapped in an Exception
	 * only when applied is true, and is silently dropped otherwise.
	 */
	@Override
	public void setElement(OnlineDataReader dReader) throws Exception {
		try {
			eventFlagger.disableEvents();
			super.setElement(dReader);

			OnlineDataSet dSet = newReaderDataSet != null ? newReaderDataSet :
				UserToolkit.getParent(OnlineDataSet.class, getElement());
				readerLabel.setText("Name : " + getElement().getName());
			readerTypeLabel.setText("Type : " + UserToolkit.getClassName(getElement()));
			dataSetLabel.setText("Data Set : " + dSet.getName());
			initialize();
		} catch (Throwable t) {
			if (applied) {
				throw new Exception(t);
			}
		} finally {
			eventFlagger.enableEvents();
		}
	}

	/**
	 * Reloads the configuration panel, the table and the buffer size for the current reader. If
	 * the reader fails verify, it stops there and leaves the table empty with no worker started.
	 * Otherwise it shows a loading title and starts the worker; the worker's done restores the
	 * title.
	 */
	private void initialize() throws Exception {
		try {
			eventFlagger.disableEvents();
			OnlineDataReader dReader = getElement();
			OnlineDataSet dSet = newReaderDataSet != null ? newReaderDataSet :
				UserToolkit.getParent(OnlineDataSet.class, dReader);
			// Any failure while building the configuration panel is ignored here, so the stream
			// table still loads.
			try {
				replaceConfigPanel(dReader);
			} catch (Throwable e) {
			}
			// Pending cell edits are ended before clearData, so a half-edited value cannot be
			// written into the emptied table.
			GUIToolkit.stopCellEditing(streamTable);
			streamTable.clearData();
			bufferTextField.setValue(dSet.getQueueSize(dReader));

			try {
				dReader.verify();
			} catch (Exception ex) {
				return;
			}
			dataStreamsBorder.setTitle("Loading data stream information...");
			StreamQueryThread t = new StreamQueryThread(dReader, dSet);
			// Registering with the UI thread registry lets exit cancel this worker by its type.
			RunPHM.runphm.getUIThreadReg().register(t);
			t.execute();
			return;
		} catch (Throwable t) {
			throw new Exception(t);
		} finally {
			eventFlagger.enableEvents();
		}
	}

	/**
	 * Turns the table into stream bindings and writes them to the data set. Each row needs a
	 * DataStream in column 0 and either an ObservedTag or typed text in column 1. Typed names
	 * resolve to existing tags or create new ones, and aliases named after each stream are moved
	 * to its new tag. Returns true only if every step, including update, succeeds. Every failure
	 * shows a dialog and returns false.
	 */
	private boolean apply() {
		if (!applied) {
			applied = true;
		}

		try {
			elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot update Data Reader", e);
			return false;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			int[] eIndices;
			// stopCellEditing yields the row and column of an invalid cell, or null. The outer
			// finally still resets the cursor on this early return.
			if ((eIndices = GUIToolkit.stopCellEditing(streamTable)) != null) {
				ErrorDialog.showErrorDialog(this, "Apply Error", "Invalid stream binding table value at row "
						+ eIndices[0] + ", column " + eIndices[1]);
				return false;
			}
			boolean newTagAllowed = false;
			ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
			OnlineDataReader dReader = getElement();
			OnlineDataSet dSet = newReaderDataSet != null ? newReaderDataSet :
				UserToolkit.getParent(OnlineDataSet.class, dReader);
				try {
					eventFlagger.disableEvents();
					ArrayList<StreamBinding> oldStreamBindings = dSet.getStreamBindings(dReader);
					ArrayList<StreamBinding> newStreamBindings = new ArrayList<StreamBinding>();
					boolean invalidateTrainWarned = false;
					// A model counts as trained only if it is calibrated and has at least one
					// correlation model. Only then does creating a new tag ask the user to
					// confirm.
					boolean trainedModel = designWin.getElement().isCalibrated();
					if(trainedModel && designWin.getElement().getCorrModelManager().getElements().isEmpty()) {
						trainedModel = false;
					}
					for (int i = 0; i < streamTable.getRowCount(); i++) {
						DataStream stream = null;
						Object streamObj = streamTable.getValueAt(i, 0);
						if (streamObj instanceof DataStream) {
							stream = (DataStream) streamObj;
						}
						ObservedTag tag = null;
						Object tagObj = streamTable.getValueAt(i, 1);
						if (tagObj instanceof ObservedTag) {
							tag = (ObservedTag) tagObj;
						}
						// Rows without a named stream, such as the trailing empty row, are
						// skipped.
						if (stream == null || stream.getName() == null)
							continue;
						// A row with a stream but no tag object needs typed text. For example, a
						// null tag cell next to a stream throws "Invalid tag name", which the
						// catch below shows as an apply error.
						if(tag == null || tag.getName() == null) {
							// User-defined
							if (!(tagObj instanceof String))
								throw new Exception("Invalid tag name for " + streamObj);
							String tname = ((String)tagObj).trim();
							tag = designWin.getElement().getObsTagManager().getElement(tname);
							if(tag == null) {
								// New tag - warn user about calibration
								if(!newTagAllowed) {
									// The checks short-circuit, so the confirm dialog appears at
									// most once per apply. It is skipped when the model is
									// untrained, and the assignment inside the expression records
									// a Yes answer. Answering No returns false right away. Aliases
									// already changed for earlier rows stay changed.
									boolean changeAllowed = invalidateTrainWarned || !trainedModel ||
											(invalidateTrainWarned = JOptionPane.showConfirmDialog(designWin,
													"Change in tag bindings will invalidate the project calibration. Do you want to continue?") == JOptionPane.YES_OPTION);
									if(!changeAllowed) {
										return false;
									} else {
										newTagAllowed = true;
									}
								}
								// The new tag copies description, unit, data type and encoding
								// from its stream. It is added to the tag manager and written back
								// into the cell, so a later apply finds it by object rather than
								// by name.
								tag = new ObservedTag();
								tag.setName(tname);
								tag.setDescription(stream.getDescription());
								tag.setUnit(stream.getUnit());
								tag.setDataType(stream.getDataType());
								tag.setEncoding(stream.getEncoding());
								obsTagMngr.addElement(tag);
								streamTable.setValueAt(tag, i, 1);
							}
						} 
						// Remove old alias
						ObservedTag oldTag = null;
						// Streams are matched by identity. If several old bindings share the
						// stream, the last one decides oldTag.
						if (oldStreamBindings != null) {
							for(int j=0; j<oldStreamBindings.size(); j++) {
								if(stream == oldStreamBindings.get(j).getDataStream()) {
									oldTag = oldStreamBindings.get(j).getObservedTag();
								}
							}
						}
						// When a stream moves to a different tag, the alias carrying the stream's
						// name is taken off the old tag.
						if (oldTag != null && oldTag != tag) {
							Alias oldAlias;
							if ((oldAlias = oldTag.getAliasManager().getElement(stream.getName())) != null) {
								oldTag.getAliasManager().removeElement(oldAlias);
							}
						}
						// Add new alias
						if (!stream.equals(tag)) {
							Alias newAlias = new Alias();
							newAlias.setName(stream.getName());
							tag.getAliasManager().addElement(newAlias);
						}
						StreamBinding streamBinding = new StreamBinding(stream, tag);
						newStreamBindings.add(streamBinding);
					}
					if (!bufferTextField.isEditValid())
						throw new Exception("Please specify buffer size");
					assert (bufferTextField.getValue() instanceof Number);
					dSet.setQueueSize(dReader, ((Number) bufferTextField.getValue()).intValue());
					// Rejects only the case where the table has no bound rows and the reader had
					// no bindings before. Example: zero table rows with two old bindings gives 0 +
					// 2, which passes, and the bindings below become an empty list.
					if (newStreamBindings.size() + (oldStreamBindings != null ? oldStreamBindings.size() : 0) == 0)
						throw new Exception("Please select atleast one data stream");
					// For a new reader, the reader is added to the pending set before its bindings
					// are set. The field is cleared before projectChanged, so projectChanged's
					// checks then go through the reader's real parent set.
					if (newReaderDataSet != null) {
						newReaderDataSet.addElement(dReader);
						designWin.updateProjectFileDir(dReader);
						newReaderDataSet.setStreamBindings(newStreamBindings, dReader);
						OnlineDataSet readerDataSet = newReaderDataSet;
						newReaderDataSet = null;
						RunPHM.runphm.projectChanged(readerDataSet);
					} else {
						dSet.setStreamBindings(newStreamBindings, dReader);
					}
					boolean updateStatus = update();

					warnUnboundTags();

					return updateStatus;
				} catch (Throwable t) {
					ErrorDialog.showErrorDialog(this, "Applying Error", new Exception("Unable to apply changes", t));
					return false;
				} finally {
					eventFlagger.enableEvents();
				}
		} finally {
				setCursor(Cursor.getDefaultCursor());
		}
	}

    /**
     * Runs auto-binding on every other online data set against the current tags. Sets that still
     * have unbound tags are listed in one dialog, with the first of them preselected. The reader's
     * own data set is skipped by identity.
     */
    private void warnUnboundTags() {
        ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
        OnlineDataReader dReader = getElement();
        OnlineDataSet dSet = UserToolkit.getParent(OnlineDataSet.class, dReader);
        ArrayList<DataSet<?>> unboundDataSets = new ArrayList<DataSet<?>>();
        for (DataSet<OnlineDataReader> dataSet :
                designWin.getElement().getOnlineDataSetManager().getElements()) {
            if (dSet == dataSet) {
                continue;
            }
            dataSet.autoBindTags(obsTagMngr.getElements());
            if (dataSet.getUnboundObsTags(obsTagMngr.getElements()).size() > 0) {
                unboundDataSets.add(dataSet);
            }
        }
        if(unboundDataSets.size() > 0) {
            OptionsPane.showDisplayDialog(this, this, "Unbound Data Sets",
                    "Following data sets are unbound",
                    new ArrayList<Object>(unboundDataSets).toArray(), unboundDataSets.get(0));
        }
    }

	/**
	 * Announces the change to the project: each online data set, then the tag manager. If the
	 * static elementChanged fails, it returns false without a dialog; a failure while notifying
	 * shows one.
	 */
	private boolean update() {
		ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			return false;
		}
		try {
			for (DataSet<OnlineDataReader> dataSet : designWin.getElement().getOnlineDataSetManager().getElements()) {
				RunPHM.runphm.projectChanged(dataSet);
			}
			RunPHM.runphm.projectChanged(obsTagMngr);
			return true;
		} catch (Throwable tt) {
			ErrorDialog.showErrorDialog(designWin, "Updating Error", tt);
			return false;
		}
	}

	/**
	 * Pushes updates only when asked to and only if the reader now sits in an online data set. It
	 * always cancels running stream-query workers and the offline editor's reader-property workers
	 * before closing the editor.
	 */
	private void exit(boolean doUpdate) {
		if(UserToolkit.getParent(OnlineDataSet.class, getElement()) != null) {
			if(doUpdate) {
				update();	
			}
		}
		RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(OfflineDataReaderEditorPanel.AcquireReaderPropsThread.class);
		RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(OnlineDataReaderEditorPanel.StreamQueryThread.class);
		super.exitEditor();
	}

	/**
	 * Serves as both the button listener and a window listener; closing the window acts like
	 * Cancel.
	 */
	class ActionHandler extends WindowAdapter implements ActionListener {

		@Override
		public void windowClosing(WindowEvent event) {
			exit(false);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();

			// Clicks that arrive while events are muted for the source are dropped.
			if (!eventFlagger.isEventsEnabled(source)) {
				return;
			}

			if (source == applyButton) {
				apply();
			} else if (source == okButton) {
				// OK closes the editor only when apply succeeds, so a failed apply keeps the
				// editor open with the user's rows.
				if (apply()) {
					exit(true);
				}
			} else if (source == cancelButton) {
				exit(false);
			} else if(source == configButton) {
				try {
					OnlineDataReaderEditorPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					this.configureReader();
				} finally {
					OnlineDataReaderEditorPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
		
		/**
		 * Asks the current configuration panel to configure its element, then reloads the whole
		 * editor through initialize. Any failure is shown in a dialog instead of being thrown.
		 */
		private void configureReader() {
			try {
				OnlineDataReader dReader = getElement();
				if (dReader == null)
					return;
				configPanel.getConfiguredElement();	
				initialize();
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(designWin, "Configuration Error", t);
			} 
		}
	}

	/**
	 * Fetches the reader's streams in doInBackground and lays them into the table in done on the
	 * event thread. Events muted in doInBackground are re-enabled in done's finally block.
	 */
	public class StreamQueryThread extends SwingWorker<ArrayList<DataStream>, String[]> {

		/**
		 * Holds a failure from getDataStreams so it can be rethrown in done rather than lost in
		 * the background.
		 */
		private ReaderException bgException = null;
		private OnlineDataReader reader;
		private OnlineDataSet dSet;

		public StreamQueryThread(OnlineDataReader r, OnlineDataSet d) {
			this.reader = r;
			this.dSet = d;
		}

		@Override
		protected void done() {
			// A cancelled worker returns here, before the finally block below runs.
			if (isCancelled())
				return;
			try {
				if(bgException != null) {
					throw bgException;
				}
				ArrayList<DataStream> availStreams = get();
				// With no streams available, the table stays empty and the combo boxes are not
				// refilled.
				if (availStreams.size() > 0) {
					ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
					ArrayList<ObservedTag> availTags = dSet.getStreamBindingObsTags(obsTagMngr.getElements(), reader);
					// Get stream bindings
					ArrayList<StreamBinding> streamBindings = dSet.getStreamBindings(reader);
					// Each existing binding whose stream is still offered is written into the row
					// with the binding's own index. Its stream and tag are then taken out of the
					// lists that will fill the combo boxes.
					if (streamBindings != null && streamBindings.size() > 0) {
						for (int i = 0; i < streamBindings.size(); i++) {
							StreamBinding binding = streamBindings.get(i);
							int indx;
							if ((indx = availStreams.indexOf(binding.getDataStream())) >= 0) {
								availStreams.remove(indx);
								streamTable.setValueAt(binding.getDataStream(), i, 0);
								streamTable.setValueAt(binding.getObservedTag(), i, 1);
								availTags.remove(binding.getObservedTag());
							}
						}
					} else {
						// With no bindings, tags are paired with streams: a tag matches a stream
						// it equals, or one whose name is among the tag's aliases. Example: tag B
						// with an alias "x" fills the next row with stream x and tag B. The loops
						// iterate over copies because matches are removed from the original lists.
						int row = 0; // tag row
						ArrayList<ObservedTag> tags = new ArrayList<ObservedTag>(availTags);
						for (int i = 0; i < tags.size(); i++) {
							ObservedTag tag = tags.get(i);
							ArrayList<DataStream> streams = new ArrayList<DataStream>(availStreams);
							for (DataStream stream : streams) {
								if (tag.equals(stream) || tag.getAliasManager().getElement(stream.getName()) != null) {
									streamTable.setValueAt(tag, row, 1);
									streamTable.setValueAt(stream, row, 0);
									row++;
									availTags.remove(tag);
									availStreams.remove(stream);
								}
							}
						}
						// Binding unavailable
						if(row == 0) {
							// List choose dialog for streams
							StreamSelectorDialog selectorDialog = new StreamSelectorDialog(designWin, true, availStreams);
							selectorDialog.setVisible(true);
							List<?> selVals;
							if (!(selVals = selectorDialog.getSelectedStreams()).isEmpty()) {
								Iterator<?> iter = selVals.iterator();
								while (iter.hasNext()) {
									DataStream stream = (DataStream) iter.next();
									ObservedTag tag;
									if ((tag = designWin.getElement().getObsTagManager().getEquivalentTag(stream.getName())) != null) {
										if(availTags.contains(tag)) {
											streamTable.setValueAt(tag, row, 1);
										} else {
											streamTable.setValueAt(null, row, 1);
										}
										
									} else {
										streamTable.setValueAt(stream.getName(), row, 1);
									}
									// Set tag for equivalent stream
									if (tag != null && availTags.contains(tag)) {
										streamTable.setValueAt(tag, row, 1);
									}
									streamTable.setValueAt(stream, row, 0);
									row++;
									availStreams.remove(stream);
								}
							}
						}
					}
					// The leftover streams and tags are sorted by NamableComparator before they
					// refill the combo boxes. An empty row for adding a binding is offered only
					// while some stream is still unbound.
					NamableComparator comp = new NamableComparator();
					Collections.sort(availStreams, comp);
					Collections.sort(availTags, comp);
					GUIToolkit.refillComboBox(streamCB, availStreams);
					GUIToolkit.refillComboBox(tagCB, availTags);

					streamTable.setEmptyRowAdded(streamCB.getItemCount() > 0);
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				ErrorDialog.showErrorDialog(OnlineDataReaderEditorPanel.this, "Error getting data streams", e);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(OnlineDataReaderEditorPanel.this, "Error getting data streams", e);
			} finally {
				// Re-enables the events muted in doInBackground and resets the cursor, title and
				// registry, whatever happened above.
				eventFlagger.enableEvents();
				OnlineDataReaderEditorPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				dataStreamsBorder.setTitle("Data Streams");
				streamPanel.repaint();
				validate();
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
		}

		/**
		 * Registers itself and clears the table on the event thread. If fetching the streams
		 * fails, it returns the partial list with the error recorded. Otherwise, when the reader
		 * has no bindings yet, it auto-binds the current project's tags for the editor's element
		 * alone. The project is notified only if that produced bindings, and a notification
		 * failure is logged rather than thrown.
		 */
		@Override
		protected ArrayList<DataStream> doInBackground() throws Exception {
			RunPHM.runphm.getUIThreadReg().register(this);
			// Events are disabled here and re-enabled in done's finally block, so table writes
			// during loading don't trigger the table handler. The table is cleared on the event
			// thread, which owns it; nothing there waits for this worker.
			eventFlagger.disableEvents();
			SwingUtilities.invokeAndWait(() -> streamTable.clearData());
			ArrayList<DataStream> availStreams = new ArrayList<DataStream>();
			try {
				availStreams.addAll(reader.getDataStreams());
			} catch(ReaderException e) {
				bgException = e;
			}
			if(bgException != null)
				return availStreams;
			// The bindings are changed and the project listeners notified on the event thread, as
			// the user's own edits are.
			SwingUtilities.invokeAndWait(() -> {
				// Get stream bindings
				ArrayList<StreamBinding> streamBindings = dSet.getStreamBindings(reader);
				if (streamBindings == null || 
						streamBindings.isEmpty()) {
					// Autobind
					ArrayList<OnlineDataReader> readers = new ArrayList<OnlineDataReader>();
					readers.add(getElement());
					readers.trimToSize();
					dSet.autoBindTags(designWin.getElement().getObsTagManager().getElements(), readers);
					// Try to set the stream binding
					streamBindings = dSet.getStreamBindings(reader);
					if(streamBindings != null && !streamBindings.isEmpty()) {
						try {
							RunPHM.runphm.projectChanged(dSet);
						} catch(Exception e) {
							log.log(Level.WARNING, "Error auto binding tags: {0}", UserToolkit.getDetailedErrorMessage(e));
						}
					}
				}
			});
			return availStreams;
		}
	}

	/**
	 * Keeps the stream and tag combo boxes consistent with the table, so that each stream and each
	 * tag sits either in a table row or in its combo box. It also fills in a tag guess when a
	 * stream is picked.
	 */
	class TableModelHandler implements TableModelListener, AdjustmentListener {

		/**
		 * Set when the last edited row is the second-to-last table row. It tells the next
		 * scroll-bar adjustment to jump to the bottom.
		 */
		private boolean vertStreamScrollBarMaxValued = false;

		@Override
		public void tableChanged(TableModelEvent event) {
			Object source = event.getSource();
			// Only cell updates are handled. Inserts, deletes and events raised while muted,
			// including those from this handler's own setValueAt calls, are ignored.
			if (!eventFlagger.isEventsEnabled(source)
					|| event.getType() != TableModelEvent.UPDATE) {
				return;
			}
			try {
				// Muting here stops the writes below from re-entering tableChanged.
				eventFlagger.disableEvents();
				if (source == streamTable.getModel()) {
					int selRow = event.getFirstRow();
					int selCol = event.getColumn();
					// A first row of -1 means the whole table changed, not one cell.
					if (selRow == -1)
						return;
					DataStream stream = null;
					Object streamObj = streamTable.getValueAt(selRow, 0);
					if (streamObj instanceof DataStream) {
						stream = (DataStream) streamObj;
					}
					DataStream prevStream = null;
					Object prevStreamObj = streamTable.getPrevValueAt(selRow, 0);
					if (prevStreamObj instanceof DataStream) {
						prevStream = (DataStream) prevStreamObj;
					}
					ObservedTag tag = null;
					Object tagObj = streamTable.getValueAt(selRow, 1);
					if (tagObj instanceof ObservedTag) {
						tag = (ObservedTag) tagObj;
					}
					ObservedTag prevTag = null;
					Object prevTagObj = streamTable.getPrevValueAt(selRow, 1);
					if (prevTagObj instanceof ObservedTag) {
						prevTag = (ObservedTag) prevTagObj;
					}
					if (selCol == 0) {
						/*
						 *  Stream is selected
						 */
						if (stream != null && stream.getName() != null) {
							streamCB.removeItem(stream);
							if (stream != prevStream && prevStream != null && prevStream.getName() != null)
								streamCB.addItem(prevStream);
							if (streamCB.getItemCount() < 1)
								streamTable.setEmptyRowAdded(false);
							if((tag == null || tag.getName() == null) && 
									(tagObj == null || tagObj instanceof ObservedTag || ((String)tagObj).trim().length() < 1)) {
								for(int i=0; i<tagCB.getItemCount(); i++) {
									ObservedTag prefTag = (ObservedTag)tagCB.getItemAt(i);
									if(stream.equals(prefTag) || prefTag.getAliasManager().getElement(stream.getName()) != null) {
										streamTable.setValueAt(prefTag, selRow, 1);
										tagCB.removeItem(prefTag);
										break;
									}
								}
								tagObj = streamTable.getValueAt(selRow, 1);
								if (tagObj instanceof ObservedTag) {
									tag = (ObservedTag) tagObj;
								}
								// No free tag fits, so the stream's name is proposed as text for a
								// new tag. This happens only if no other row's tag matches it
								// ignoring case and the tag manager has no tag with that name.
								// Example: stream "T1" is not proposed if another row holds "t1".
								if(tag == null || tag.getName() == null) {
									// Tag unavailable, but binding possible
									String newTagName = stream.getName();
										boolean unique = true;
										for(int i=0; i<streamTable.getRowCount(); i++) {
											if(i == selRow)
												continue;
											String tagName = null;
											Object tagNameObj = streamTable.getValueAt(i, 1);
											if (tagNameObj instanceof ObservedTag) {
												tagName = ((ObservedTag)tagNameObj).getName();
											} else 
												tagName = (String) tagNameObj;
											if(tagName != null && newTagName.equalsIgnoreCase(tagName)) {
												unique = false;
												break;
											}
										}
										if(unique && designWin.getElement().getObsTagManager().getElement(newTagName) == null) {
											streamTable.setValueAt(newTagName, selRow, 1);
										}
								}
							}
						} else {
							// The stream was cleared, so the row is emptied and its previous
							// stream and current tag go back to the combo boxes.
							streamTable.clearData(selRow);
							if (prevStream != null && prevStream.getName() != null) {
								streamCB.addItem(prevStream);
								if (tag != null && tag.getName() != null) {
									tagCB.addItem(tag);
								}
							}
							if (streamCB.getItemCount() > 0)
								streamTable.setEmptyRowAdded(true);
						}
					} else if (selCol == 1) {
						/*
						 *  Tag is selected
						 */
						if (tag != null && tag.getName() != null) {
							tagCB.removeItem(tag);
							if (tag != prevTag && prevTag != null && prevTag.getName() != null) {
								tagCB.addItem(prevTag);
							}
						}
						else if(stream != null && stream.getName() != null) {
							// Allow only obs tags that match the tag if typed
							// by user
							if(tagObj != null) {
								// Typed text that matches a free tag ignoring case is replaced by
								// that tag object. Otherwise it is kept only if it is unique
								// across the other rows and unknown to the tag manager. A rejected
								// or blank name shows an error and restores the cell's previous
								// value.
								String newTagName = (String)tagObj;
								if(!newTagName.isEmpty()) {
									// User specified tag for stream
									ObservedTag newSelTag = null;
									for(int i=0; i<tagCB.getItemCount(); i++) {
										ObservedTag tmpTag = (ObservedTag)tagCB.getItemAt(i);
										if(newTagName.equalsIgnoreCase(tmpTag.getName())) {
											newSelTag = tmpTag;
											streamTable.setValueAt(newSelTag, selRow, 1);
											tagCB.removeItem(newSelTag);
											if(prevTag != null && prevTag.getName() != null && newSelTag != prevTag && prevTag.getName() != null) {
												tagCB.addItem(prevTag);
											}
											break;
										}
									}
									if(newSelTag == null) {
										// New tag // need to make sure it does not match with others
										boolean unique = true;
										for(int i=0; i<streamTable.getRowCount(); i++) {
											if(i == selRow)
												continue;
											String tagName = null;
											Object tagNameObj = streamTable.getValueAt(i, 1);
											if (tagNameObj instanceof ObservedTag) {
												tagName = ((ObservedTag)tagNameObj).getName();
											} else 
												tagName = (String) tagNameObj;
											if(tagName != null && newTagName.equalsIgnoreCase(tagName)) {
												unique = false;
												break;
											}
										}
										if(!unique) {
											ErrorDialog.showErrorDialog(designWin, "Tag Error", 
													"Tag " + newTagName + " already exists");
											streamTable.setValueAt(prevTagObj, selRow, 1);

										} else if(designWin.getElement().getObsTagManager().getElement(newTagName) != null) {
											ErrorDialog.showErrorDialog(designWin, "Tag Error", 
													"Tag " + newTagName + " is already used by another reader");
											streamTable.setValueAt(prevTagObj, selRow, 1);
										} else {
											streamTable.setValueAt(newTagName, selRow, 1);
											if (prevTag != null && prevTag.getName() != null) {
												tagCB.addItem(prevTag);
											}
										}
									}
								} else {
									ErrorDialog.showErrorDialog(designWin, "Tag Error", "Blank name is not allowed");
									streamTable.setValueAt(prevTagObj, selRow, 1);
								}
							}
						}
						else {
							// No stream in the row, so it is treated like a cleared stream.
							streamTable.clearData(selRow);
							if (prevStream != null && prevStream.getName() != null) {
								streamCB.addItem(prevStream);
								if (tag != null && tag.getName() != null) {
									tagCB.addItem(tag);
								}
							}
							if (streamCB.getItemCount() > 0)
								streamTable.setEmptyRowAdded(true);
						}
					}
					vertStreamScrollBarMaxValued = selRow == streamTable.getRowCount() - 2;
				}
			} finally {
				eventFlagger.enableEvents();
			}
		}

		/**
		 * Fires on every scroll-bar change but acts once per flagged edit, snapping to the maximum
		 * and then clearing the flag.
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Object source = e.getSource();
			if (source == vertStreamScrollBar && vertStreamScrollBarMaxValued) {
				vertStreamScrollBar.setValue(vertStreamScrollBar.getMaximum());
				vertStreamScrollBarMaxValued = false;
			}
		}
	}
}
