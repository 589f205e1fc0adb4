/*
 * Shows a histogram of an element's traces in a window, builds it on a background thread, and
 * offers a control panel under the plot, printing, resizing and export to BMP or JPG. Every
 * refresh goes through the plotInfoChanged overloads, which start a HistogramThread only when
 * execThread is null. That thread collects one HistogramParam per usable trace, builds a
 * HistogramSpec and hands it to the panel. HistogramThreadCallBack then clears execThread and
 * re-enables resizing. The cached prevHistogramParams and prevHistogramParamIndices carry trace
 * data between runs, and setElement must come before any plotting because the thread reads
 * getElement().
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.HistogramPanelWithStatusBar;
import com.solralia.model.Histogram;
import com.solralia.model.HistogramInfo;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.plot.histogram.Bin;
import com.solralia.plot.histogram.HistogramPanel;
import com.solralia.plot.histogram.HistogramParam;
import com.solralia.plot.histogram.HistogramSpec;
import com.solralia.project.model.Project;
import com.solralia.utils.ApplicationConstants;
import com.solralia.utils.UserThread;
import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codecimpl.BMPImageEncoder;
import com.sun.media.jai.codecimpl.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class HistogramWindow extends ToolWindow<Histogram> implements HistogramPanelWithStatusBar {
	/**
	 * Shared by every window and not final: used for the initial size and by Reset Size, which
	 * adds the options panel height to it.
	 */
	static Dimension DEFAULT_SIZE = new Dimension(600, 400);

	/**
	 * Folder of the last saved image, shared by all windows; the save dialog starts here, or in
	 * the default docs folder while it is null or empty.
	 */
	static String lastHistogramImagePath = null;

	/**
	 * When false, the dialogs guarded by this flag are skipped, so the window can refresh without
	 * asking the user anything.
	 */
	boolean userInputAvailable = true;

	/**
	 * Created on the first Histogram Control command and then reused; exit drops it.
	 */
	private HistogramControlDialog histogramControlDialog;

	/**
	 * Dialog told through plotChanged(true or false) when a run ends. The four-argument overload
	 * sets it, and the two-boolean overload clears it when no run is active.
	 */
	private HistogramControlDialog rHistogramControlDialog = null;

	/**
	 * Non-null exactly while a run is active; it is set in plotInfoChanged and cleared by the
	 * callback on the worker thread, so it is volatile and every thread sees the latest value.
	 */
	private volatile HistogramThread execThread = null;

	/**
	 * Parameters from the last build that had data, matched by position with
	 * prevHistogramParamIndices; reused when data is unchanged or when only one trace is
	 * refreshed. Both are null before the first such build and after an empty histogram is shown.
	 */
	private ArrayList<HistogramParam> prevHistogramParams = null;

	private ArrayList<Integer> prevHistogramParamIndices = null;

	/** True if the last histogram run succeeded */
	private transient boolean currentHistogramSuccessful = false;

	private javax.swing.JMenu fileMenu;

	private javax.swing.JMenu plotMenu;

	private javax.swing.JMenuItem createMenuItem;

	private javax.swing.JMenuItem printMenuItem;

	private javax.swing.JMenuItem exitMenuItem;

	private javax.swing.JMenuItem histogramControlMenuItem;

	private javax.swing.JMenuItem sizeResetMenuItem;

	private javax.swing.JMenuItem saveAsImageMenuItem;

	private javax.swing.JMenuItem helpMenuItem;

	private javax.swing.JLabel statusLabel;

	private HistogramPanel histogramPanel;

	private javax.swing.JPanel topPanel;

	/**
	 * Split pane with the plot above and the options panel below.
	 */
	private javax.swing.JSplitPane mainPanel;

	private javax.swing.JPanel optionsPanel;

	/**
	 * Used when the control dialog is put into the options panel, so that it fills the whole cell.
	 */
	private GridBagConstraints optionsPanelConstraints;

	/**
	 * Supplies the model element for the calibration check and as the parent of new histograms,
	 * and is repainted together with the plot.
	 */
	private DesignWindow designWin;

	private ActionHandler actionHandler;

	private ComponentHandler componentHandler;

	public HistogramWindow(DesignWindow designWinIn) {
		this(designWinIn, true);
	}

	/**
	 * The handlers are created before buildDisplay because buildMenus attaches actionHandler to
	 * the menu items. The options layout is set afterwards because buildDisplay is what creates
	 * optionsPanel.
	 */
	public HistogramWindow(DesignWindow designWinIn, boolean userInputAvailableIn) {
		super("Histogram Window");
		designWin = designWinIn;
		actionHandler = new ActionHandler();
		componentHandler = new ComponentHandler();
		buildDisplay();
		optionsPanel.setLayout(new GridBagLayout());
		optionsPanelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		addWindowListener(actionHandler);
		addComponentListener(componentHandler);
		userInputAvailable = userInputAvailableIn;
	}

	public HistogramPanel getHistogramPanel() {
		return histogramPanel;
	}

	/**
	 * Returns null when no run is in progress.
	 */
	public UserThread getHistogramThread() {
		return execThread;
	}

	public boolean isCurrentHistogramSuccessful() {
		return currentHistogramSuccessful;
	}

	private void buildDisplay() {
		setJMenuBar(new JMenuBar());
		buildMenus();
		topPanel = new javax.swing.JPanel();
		topPanel.setLayout(new java.awt.BorderLayout());
		topPanel.add(histogramPanel = new HistogramPanel(), java.awt.BorderLayout.CENTER);
		javax.swing.JPanel bottomPanel = new javax.swing.JPanel(new GridBagLayout());
		bottomPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, java.awt.Color.gray));
		UserGBConstraints gbc = new UserGBConstraints(bottomPanel);
		gbc.setAnchor(GridBagConstraints.WEST).horizontalFilled().setWeight(1, 0).add(
				statusLabel = GUIToolkit.getPrefLabel("Ready."));
		topPanel.add(bottomPanel, java.awt.BorderLayout.SOUTH);
		optionsPanel = new javax.swing.JPanel();
		optionsPanel.setVisible(false);
		// The options panel stays hidden until the control dialog is opened.
		mainPanel = GUIToolkit.getPrefSplitPane("top", topPanel, optionsPanel);
		mainPanel.setOneTouchExpandable(false);
		mainPanel.setDividerSize(1);
		// A resize weight of 1 gives all extra height to the plot, not to the options panel.
		mainPanel.setResizeWeight(1);
		getContentPane().add(mainPanel);
		// pack lays out the components first; the size is then overridden with DEFAULT_SIZE and
		// the window is centred.
		pack();
		setBackground(Color.white);
		setSize(DEFAULT_SIZE);
		GUIToolkit.centerOnScreen(this);
	}

	private void buildMenus() {
		fileMenu = new JMenu("File");
		fileMenu.add(createMenuItem = GUIToolkit.getPrefMenuItem("New", actionHandler));
		fileMenu.addSeparator();
		fileMenu.add(printMenuItem = GUIToolkit.getPrefMenuItem("Print", actionHandler));
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem = GUIToolkit.getPrefMenuItem("Exit", actionHandler));
		getJMenuBar().add(fileMenu);

		plotMenu = new JMenu("Histogram");
		plotMenu.add(histogramControlMenuItem = GUIToolkit.getPrefMenuItem("Histogram Control", actionHandler));
		plotMenu.add(sizeResetMenuItem = GUIToolkit.getPrefMenuItem("Reset Size", actionHandler));
		plotMenu.add(saveAsImageMenuItem = GUIToolkit.getPrefMenuItem("Save As Image", actionHandler));
		getJMenuBar().add(plotMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.add(helpMenuItem = new JMenuItem("Help Topics"));
		HTMLHelp.enableHelpOnButton(helpMenuItem, "Histograms");
		getJMenuBar().add(helpMenu);
	}

	/**
	 * After the base class stores the element, a full rebuild runs for all traces (index -1), with
	 * data and min/max both marked changed.
	 */
	public void setElement(Histogram plot) throws Exception {
		super.setElement(plot);
		initialize();
	}

	private void initialize() {
		plotInfoChanged(-1, true, true);
	}

	/**
	 * Trace index -1 means every trace.
	 */
	public void plotInfoChanged(boolean dataChanged, boolean minMaxChanged) {
		// Unless a run is in progress, this overload forgets any registered control dialog, so no
		// plotChanged notification follows the run.
		if (!isHistogramRunning()) {
			rHistogramControlDialog = null;
		}
		plotInfoChanged(-1, dataChanged, minMaxChanged);
	}

	public void plotInfoChanged(boolean dataChanged, boolean minMaxChanged, HistogramControlDialog plotControlDialog) {
		plotInfoChanged(-1, dataChanged, minMaxChanged, plotControlDialog);
	}

	public void plotInfoChanged(int currTraceIndx, boolean dataChanged, boolean minMaxChanged,
			HistogramControlDialog plotControlDialog) {
		rHistogramControlDialog = plotControlDialog;
		plotInfoChanged(currTraceIndx, dataChanged, minMaxChanged);
	}

	/**
	 * Only one run at a time: a second request is dropped, with an error shown only when user
	 * input is allowed.
	 */
	public void plotInfoChanged(int currTraceIndx, boolean dataChanged, boolean minMaxChanged) {
		if (isHistogramRunning()) {
			if (userInputAvailable) {
				ErrorDialog.showErrorDialog(this, "Cannot Update Histogram", "Still in process of plotting.");
			}
			return;
		}

		// A data change forces a min/max change, so (true, false) becomes (true, true) and the
		// panel rescales its axes. execThread is assigned before the registry starts the thread,
		// so isHistogramRunning is already true when the worker begins.
		execThread = new HistogramThread(currTraceIndx, dataChanged, (dataChanged ? true : minMaxChanged),
				new HistogramThreadCallBack());
		// Priority 4 is one below the default of 5; urun raises it only while drawing.
		execThread.setPriority(4);
		RunPHM.runphm.getThreadReg().start(execThread);
	}

	/**
	 * Redraws without rescaling (reset(false)) and also repaints the design window. The null check
	 * matters because exit sets histogramPanel to null.
	 */
	public void repaint() {
		super.repaint();
		if (histogramPanel != null && histogramPanel.isShowing()) {
			histogramPanel.reset(false);
			histogramPanel.draw();
			designWin.repaint();
		}
	}

	/**
	 * Causes the given text to be displayed in this HistogramWindow's status
	 * bar.
	 */
	public void setStatusBarText(final String val) {
		// must ensure this method always run on the swing thread
		final String valStr = val;
		final Runnable update = new Runnable() {
			public void run() {
				// Sizing the label to its preferred size lets longer text show at once, without
				// waiting for a relayout.
				statusLabel.setText(valStr);
				Dimension prefSize = statusLabel.getPreferredSize();
				statusLabel.setSize(prefSize);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	public boolean isHistogramRunning() {
		return (execThread != null);
	}

	/**
	 * Close the histogram dialog shown in the options panel
	 */
	public void closeHistogramDialog(JComponent comp) {
		// Heights are read before the panel is cleared, and the window shrinks by the old panel
		// height; for example, a 700-pixel window with a 300-pixel panel becomes 400.
		int oh = this.optionsPanel.getHeight();
		int wh = this.getHeight();

		this.optionsPanel.removeAll();
		this.optionsPanel.setVisible(false);
		this.optionsPanel.setSize(0, 0);
		// The zero minimum size is later seen by the Histogram Control handler, which then falls
		// back to its 300-pixel default.
		this.optionsPanel.setMinimumSize(new Dimension(0, 0));
		this.mainPanel.resetToPreferredSizes();
		this.setSize(this.getWidth(), wh - oh);
		this.validate();
		this.repaint();
	}

	/**
	 * Save currently displayed histogram as an image file.
	 */
	public void saveHistogramAsImageFile() {
		// Export is refused while the thread may still be replacing the panel's spec.
		if (isHistogramRunning()) {
			if (userInputAvailable) {
				ErrorDialog.showErrorDialog(this, "Cannot Export Histogram",
						"Still in process of generating the histogram.");
			}
			return;
		}

		if (getElement().getHistogramInfo().getMaxNumTraces() == 0) {
			ErrorDialog.showErrorDialog(this, "Cannot Export Histogram", "No traces defined.");
			return;
		}

		RenderedImage ri = histogramPanel.getRenderedImage();
		if (ri == null) {
			ErrorDialog.showErrorDialog(this, "Cannot Export Histogram", "No rendered image.");
			return;
		}

		// The chooser starts in the folder of the last save, or in the default docs folder when
		// none is known yet.
		File defaultFolder = (UserToolkit.isNullOrEmpty(lastHistogramImagePath) ? ApplicationConstants
				.getDefaultDocsDir() : new File(lastHistogramImagePath));
		JFileChooser fileChooser = new JFileChooser(defaultFolder);
		fileChooser.setDialogTitle("Save Plot As");
		fileChooser.setApproveButtonText("Save");
		fileChooser.setFileFilter(new FileNameExtensionFilter("BMP and JPG files", "bmp", "jpg"));
		// An open dialog is used with its button relabelled "Save"; only the approve result leads
		// to writing a file.
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			lastHistogramImagePath = f.getParent();
			// The name is uppercased so the extension test ignores case, and it is written back in
			// that form: "plot.jpg" becomes "PLOT.JPG" (JPEG), "plot" becomes "PLOT.bmp", and
			// "plot.png" becomes "PLOT.PNG.bmp" (BMP).
			String fname = f.getName().toUpperCase();
			boolean isJPG = fname.endsWith(".JPG");
			if (!isJPG && !fname.endsWith(".BMP")) {
				fname += ".bmp";
			}
			f = new File(f.getParent(), fname);

			try {
				// The stream is closed in finally even when encoding fails. IOExceptions from
				// opening, encoding or closing all reach the error dialog below.
				FileOutputStream out = new FileOutputStream(f);
				try {
					Object o = (isJPG ? new JPEGImageEncoder(out, new JPEGEncodeParam()) : new BMPImageEncoder(out,
							new BMPEncodeParam()));
					// Sets JPEG quality to 1, the top of the encoder's 0 to 1 scale.
					if (o instanceof JPEGImageEncoder) {
						((JPEGEncodeParam) ((JPEGImageEncoder) o).getParam()).setQuality(1f);
					}
					((ImageEncoderImpl) o).encode(ri);
				} finally {
					out.close();
				}
				JOptionPane.showMessageDialog(this, "Image file created");
			} catch (IOException ioe) {
				ErrorDialog.showErrorDialog(this, "Cannot Export Histogram", "Unable to create file "
						+ UserToolkit.getDetailedErrorMessage(ioe));
			}
		}
	}

	public class ActionHandler extends WindowAdapter implements ActionListener {

		public void windowClosing(WindowEvent e) {
			exit();
		}

		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			// A wait cursor is shown for the whole command and restored in finally, including
			// after the early return when New fails.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				if (source instanceof JMenuItem) {
					JMenuItem item = (JMenuItem) source;

					// New first runs EditorPanel.elementChanged; if that fails, no histogram is
					// created. Otherwise setElement starts a full run for the new histogram.
					if (item == createMenuItem) {
						try {
							EditorPanel.elementChanged();
						} catch (Exception e2) {
							ErrorDialog.showErrorDialog(HistogramWindow.this, "Cannot create new Histogram", e2);
							return;
						}
						Histogram newHistogram = new Histogram(designWin.getElement());
						newHistogram.setName("New Histogram");
						try {
							setElement(newHistogram);
						} catch (Throwable t) {
							ErrorDialog.showErrorDialog(HistogramWindow.this, "Opening New Histogram Error", t);
						}
					} else if (item == printMenuItem) {
						try {
							GUIToolkit.printContainer(histogramPanel);
						} catch (Throwable throwable) {
							if (userInputAvailable) {
								ErrorDialog.showErrorDialog(HistogramWindow.this, "Printing Error", throwable);
							}
						}
					} else if (item == exitMenuItem) {
						exit();
					} else if (item == histogramControlMenuItem) {
						boolean repaintPlot = false;
						// The control dialog is built once and then reused. It is added only while
						// the options panel is hidden, so a second click while it is shown adds
						// nothing.
						if (histogramControlDialog == null) {
							histogramControlDialog = new HistogramControlDialog(HistogramWindow.this, getElement(),
									designWin.getElement());
						}

						if (optionsPanel.isVisible() == false) {
							optionsPanel.add(histogramControlDialog, optionsPanelConstraints);
							repaintPlot = true;
							histogramControlDialog.setVisible(true);
							optionsPanel.setVisible(true);
						}

						if (repaintPlot) {
							int w = topPanel.getWidth();
							int h = topPanel.getHeight();
							// The panel height comes from its current size, then from a minimum
							// set earlier, and otherwise defaults to 300. After
							// closeHistogramDialog set the minimum to 0, the height is 300 and a
							// 400-pixel window grows to 700, so the plot keeps its height.
							int oh = optionsPanel.getSize().height;
							if (oh == 0 && optionsPanel.isMinimumSizeSet()) {
								oh = optionsPanel.getMinimumSize().height;
							}
							if (oh == 0) {
								oh = 300;
								setSize(getWidth(), oh + getHeight());
								topPanel.setSize(w, h);
								optionsPanel.setMinimumSize(new Dimension(w, oh));
								optionsPanel.setSize(w, oh);
								mainPanel.resetToPreferredSizes();
							}
							validate();
						}
					} else if (item == sizeResetMenuItem) {
						// Ignored while a run is active. The options panel keeps its height: with
						// a 300-pixel panel the window becomes 600 by 700.
						if (isHistogramRunning() == false) {
							int oh = (optionsPanel.isVisible() ? optionsPanel.getHeight() : 0);
							setSize(DEFAULT_SIZE.width, DEFAULT_SIZE.height + oh);
							topPanel.setSize(DEFAULT_SIZE);
							validate();
						}
					} else if (item == saveAsImageMenuItem) {
						saveHistogramAsImageFile();
					}

					// Runs after every menu item, including Exit; by then histogramPanel is null,
					// which repaint checks for.
					repaint();
				}
			} finally {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

		/**
		 * Hides the window through the window registry, drops the cached dialog, panel and
		 * parameters, and disposes the frame.
		 */
		private void exit() {
			RunPHM.runphm.getWinReg().hide(HistogramWindow.this, true);
			histogramControlDialog = null;
			histogramPanel = null;
			prevHistogramParamIndices = null;
			prevHistogramParams = null;
			dispose();
		}
	}

	public class ComponentHandler extends ComponentAdapter {

		public void componentResized(ComponentEvent e) {
			Component c = e.getComponent();
			// Resizing is turned off while a run is active, so this redraw happens only between
			// runs.
			if (c == HistogramWindow.this && HistogramWindow.this.isResizable()) {
				HistogramWindow.this.repaint();
			}
		}
	}

	/**
	 * One histogram build; it is created on the caller's thread and run through urun on a worker.
	 */
	public class HistogramThread extends UserThread {
		private int currTraceIndx = -1;
		private boolean dataChanged = false;
		private boolean minMaxChanged = false;
		private boolean maxNumHistogramPointsProcessed = false;
		private int numHistogramData = 0;

		/**
		 * Parameters and trace indices built during this run, kept in parallel; they become the
		 * window's cache only when the draw step has data.
		 */
		private ArrayList<HistogramParam> plotParams = new ArrayList<HistogramParam>();
		private ArrayList<Integer> plotParamIndices = new ArrayList<Integer>();

		ThreadCallBack callBack;

		public HistogramThread(int currTraceIndxIn, boolean dataChangedIn, boolean minMaxChangedIn,
				ThreadCallBack callBackIn) {
			currTraceIndx = currTraceIndxIn;
			dataChanged = dataChangedIn;
			minMaxChanged = minMaxChangedIn;
			callBack = callBackIn;
			// These steps run on the constructing thread. The wait cursor and the disabled
			// resizing stay until the callback restores them on the Swing thread.
			HistogramWindow.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			HistogramWindow.this.setResizable(false);
		}

		/**
		 * Flags success before starting, so the flag reads true during the run. The order is:
		 * collect data, draw at maximum priority, drop back to 4, then notify the dialog. Failures
		 * from data collection or the notification mark the run as failed and report the error.
		 * Deregistration and the callback always run in finally, and the callback is what makes
		 * isHistogramRunning false.
		 */
		public void urun() {
			currentHistogramSuccessful = true;
			try {
				getHistogramData();
				execThread.setPriority(Thread.MAX_PRIORITY);
				// This calls the thread's own private draw method, not the window's overloads.
				plotInfoChanged();
				execThread.setPriority(4);
				if (rHistogramControlDialog != null) {
					rHistogramControlDialog.plotChanged(true);
				}
			} catch (Throwable th) {
				currentHistogramSuccessful = false;
				if (rHistogramControlDialog != null) {
					rHistogramControlDialog.plotChanged(false);
				}
				if (callBack instanceof HistogramThreadCallBack) {
					((HistogramThreadCallBack) callBack).reportError(th);
				}
				setStatusBarText("Ready.");
				return;
			} finally {
				RunPHM.runphm.getThreadReg().stopping(this);
				if (callBack != null) {
					callBack.doneRunningThread(false);
				}
			}
		}

		public void getHistogramData() throws Exception {
			// Single-element arrays act as in/out holders: getData replaces their contents with
			// the actual arrays and type and encoding values.
			Object[] xData = new Object[1];
			Object[] yData = new Object[1];
			Class<?>[] xDataType = new Class[] { Double.class };
			String[] xEncoding = new String[] { "" };
			maxNumHistogramPointsProcessed = false;
			numHistogramData = 0;
			plotParams = new ArrayList<HistogramParam>();
			plotParamIndices = new ArrayList<Integer>();
			HistogramInfo plotInfo = getElement().getHistogramInfo();

			try {
				// check if it is allowed to show histogram
				// Without calibration, every fully defined trace must use
				// observed data
				if (designWin.getElement().isCalibrated() == false) {
					for (int i = 0; i < plotInfo.getMaxNumTraces(); i++) {
						if (plotInfo.getTraceDataSet(i).equals("UNDEF")
								|| plotInfo.getTraceDataCorrModel(i).equals("UNDEF")
								|| plotInfo.getTraceDataPhase(i).equals("UNDEF")
								|| plotInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN).equals("UNDEF")
								|| (plotInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN) instanceof ObservedSignal)) {
							continue;
						}
						throw new Exception("Histogram requires that the model is calibrated");
					}
				}

				// For each trace, one of three things happens: the selected trace (or every trace
				// when the index is -1) is fetched again or restyled from the cache, and the other
				// traces are copied unchanged from the cache. The running checks end the loop
				// early once execThread is cleared.
				for (int i = 0; i < plotInfo.getMaxNumTraces(); i++) {
					if (isHistogramRunning() == false) {
						return;
					}

					if (i == currTraceIndx || currTraceIndx == -1) {
						// Fresh data is read when the data changed or nothing is cached yet;
						// otherwise the cached data is only restyled.
						if (dataChanged || prevHistogramParams == null) {
							setStatusBarText("Getting plot data for trace " + i + "...");
							// Traces with any undefined field add no parameter and drop out of
							// this build.
							if (plotInfo.getTraceDataSet(i).equals("UNDEF")
									|| plotInfo.getTraceDataCorrModel(i).equals("UNDEF")
									|| plotInfo.getTraceDataCorrModel(i).equals("UNDEF")
									|| plotInfo.getTraceDataPhase(i).equals("UNDEF")
									|| plotInfo.getTraceDataPhase(i).equals("UNDEF")
									|| plotInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN).equals("UNDEF")
									|| plotInfo.getTraceDataParam(i, Histogram.HISTOGRAM_FREQ).equals("UNDEF")) {
								continue;
							}

							if (isHistogramRunning() == false) {
								return;
							}

							// placeholder bins, replaced by the histogram data
							numHistogramData = 2;
							Bin[] xDataVals = new Bin[numHistogramData];
							int[] yDataVals = new int[numHistogramData];
							xDataVals[0] = new Bin(-1, -1, -1);
							yDataVals[0] = 1;
							xDataVals[1] = new Bin(1, 1, 1);
							yDataVals[1] = 1;
							xData[0] = xDataVals;
							yData[0] = yDataVals;
							getElement().getData(i, xData, xDataType, xEncoding, yData, HistogramWindow.this);
							xDataVals = (Bin[]) xData[0];
							int numXData = (xDataVals != null ? xDataVals.length : 0);
							yDataVals = (int[]) yData[0];
							int numYData = (yDataVals != null ? yDataVals.length : 0);

							// Uses the shorter of the two arrays; for example, 10 bins with 0
							// frequencies gives 0, and the trace is skipped.
							numHistogramData = Math.min(numXData, numYData);
							if (numHistogramData > 0) {
								HistogramParam plotParam = new HistogramParam(plotInfo.getTraceAttribLegendLabel(i),
										plotInfo.getTraceAttribTraceStyle(i), plotInfo.getTraceAttribTraceColor(i),
										(Bin[]) xData[0], xDataType[0], xEncoding[0], (int[]) yData[0]);
								// A manual scale copies min and max from the plot info. An
								// automatic scale writes the computed range back into the plot
								// info, so the stored values match the drawn ones.
								plotParam.setXAxisAuto(true);
								if (plotInfo.isBinAttribScaleAuto(i) == false) {
									plotParam.setXAMin(plotInfo.getBinAttribMin(i));
									plotParam.setXAMax(plotInfo.getBinAttribMax(i));
									plotParam.setXAxisAuto(false);
								} else { // update plot info values with
									// auto values
									plotInfo.setBinAttribMin(plotParam.getXVMin(), i);
									plotInfo.setBinAttribMax(plotParam.getXVMax(), i);
								}
								plotParam.setBinValueShown(plotInfo.isBinAttribShown(i));
								// The frequency axis is always fixed to start at 0.
								plotParam.setYAxisAuto(false);
								plotParam.setYAMin(0);

								plotParams.add(plotParam);
								plotParamIndices.add(new Integer(i));
							}
						} else {
							// If the plot params are already obtained, then use
							// them to plot the set legend label and style
							HistogramParam plotParam = null;
							// Looks up the cached parameter for trace i. If there is none, the
							// trace is skipped; if there is one, only its label, style, colour and
							// range are refreshed and its data is kept.
							for (int j = 0; j < prevHistogramParamIndices.size(); j++) {
								if (prevHistogramParamIndices.get(j).intValue() == i) {
									plotParam = prevHistogramParams.get(j);
									break;
								}
							}

							if (plotParam == null) {
								continue;
							}

							plotParam.setLegendLabel(plotInfo.getTraceAttribLegendLabel(i));
							plotParam.setHistogramStyle(plotInfo.getTraceAttribTraceStyle(i));
							plotParam.setLineColor(plotInfo.getTraceAttribTraceColor(i));
							plotParam.setXAxisAuto(true);
							if (plotInfo.isBinAttribScaleAuto(i) == false) {
								plotParam.setXAMin(plotInfo.getBinAttribMin(i));
								plotParam.setXAMax(plotInfo.getBinAttribMax(i));
								plotParam.setXAxisAuto(false);
							} else { // update plot info values with auto values
								plotInfo.setBinAttribMin(plotParam.getXVMin(), i);
								plotInfo.setBinAttribMax(plotParam.getXVMax(), i);
							}
							plotParam.setBinValueShown(plotInfo.isBinAttribShown(i));
							plotParam.setYAxisAuto(false);
							plotParam.setYAMin(0);

							plotParams.add(plotParam);
							plotParamIndices.add(new Integer(i));
							continue;
						}
					}

					// When one trace is refreshed, each other trace reuses its cached parameter
					// unchanged, so the list keeps trace order.
					if (currTraceIndx != -1 && currTraceIndx != i && prevHistogramParams != null) {
						// Get previous histogram param since we are
						// plotting only one trace.
						for (int j = 0; j < prevHistogramParamIndices.size(); j++) {
							if (prevHistogramParamIndices.get(j).intValue() == i) {
								plotParams.add(prevHistogramParams.get(j));
								plotParamIndices.add(new Integer(i));
								break;
							}
						}
					}
				}
			} catch (Throwable th) { // catch any errors
				// The dialog appears only when the error has a non-empty message. A new Exception
				// without a message is then thrown so that urun takes its failure path.
				if (th.getMessage() != null && th.getMessage().equals("") == false && userInputAvailable) {
					ErrorDialog.showErrorDialog(HistogramWindow.this, "Error Getting Histogram Data", th);
				}
				throw new Exception();
			}
		}

		/**
		 * Three cases. If parameters were collected, a new spec is built and they become the
		 * cache. If none were collected and the data is unchanged, the current spec's fonts,
		 * labels and grids are updated in place. If none were collected and the data changed, a
		 * two-bin placeholder labelled UNDEF is shown and the cache is cleared, so the next run
		 * reads fresh data.
		 */
		private void plotInfoChanged() {
			try {
				HistogramInfo plotInfo = getElement().getHistogramInfo();
				setStatusBarText("Starting to plot...");

				if (plotParams.size() > 0) {
					HistogramSpec plotSpec = new HistogramSpec(plotInfo.isHistogramAttribLegendShowed(), true, false,
							plotInfo.isBinAttribCombined(), true, Color.white, Color.black, Color.lightGray,
							plotInfo.getPlotLabelColor(), 1 // numXGrids
							, plotInfo.getFreqAttribNumGrids(), plotInfo.getPlotFont().getSize(),
							plotInfo.getPlotFont().getStyle(), plotInfo.getPlotFont().getFamily(),
							plotInfo.getHistogramAttribHistogramLabel(), plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN),
							plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ), plotParams);
					prevHistogramParams = plotParams;
					prevHistogramParamIndices = plotParamIndices;
					histogramPanel.set(plotSpec);
				} else if (dataChanged == false) {
					HistogramSpec plotSpec = histogramPanel.getHistogramSpec();
					plotSpec.setFontFamily(plotInfo.getPlotFont().getFamily());
					plotSpec.setFontSize(plotInfo.getPlotFont().getSize());
					plotSpec.setFontStyle(plotInfo.getPlotFont().getStyle());
					plotSpec.setLabelColor(plotInfo.getPlotLabelColor());
					plotSpec.setLegendShowed(plotInfo.isHistogramAttribLegendShowed());
					plotSpec.setXAxisCombined(plotInfo.isBinAttribCombined());
					plotSpec.setYAxisCombined(true);
					plotSpec.setHistogramLabel(plotInfo.getHistogramAttribHistogramLabel());
					plotSpec.setXLabel(plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN));
					plotSpec.setYLabel(plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ));
					plotSpec.setNumXGrids(1);
					plotSpec.setNumYGrids(plotInfo.getFreqAttribNumGrids());
				} else { // show an empty histogram
					maxNumHistogramPointsProcessed = false;
					numHistogramData = 2;
					Bin[] xData = new Bin[numHistogramData];
					int[] yData = new int[numHistogramData];
					xData[0] = new Bin(0, 2, 1);
					yData[0] = 1;
					xData[1] = new Bin(2, 4, 3);
					yData[1] = 1;
					HistogramParam plotParam = new HistogramParam("UNDEF", HistogramSpec.Style.FILLED, Color.BLUE,
							xData, Integer.class,"", yData, 2);
					plotParams.add(plotParam);
					plotParamIndices.add(new Integer(-1));
					HistogramSpec plotSpec = new HistogramSpec(plotInfo.isHistogramAttribLegendShowed(), true, false,
							plotInfo.isBinAttribCombined(), true, Color.white, Color.black, Color.lightGray,
							plotInfo.getPlotLabelColor(), 1 // numXGrids
							, plotInfo.getFreqAttribNumGrids(), plotInfo.getPlotFont().getSize(),
							plotInfo.getPlotFont().getStyle(), plotInfo.getPlotFont().getFamily(),
							plotInfo.getHistogramAttribHistogramLabel(), plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_BIN),
							plotInfo.getHistogramAttribXLabel(Histogram.HISTOGRAM_FREQ), plotParams);
					prevHistogramParams = null;
					prevHistogramParamIndices = null;
					histogramPanel.set(plotSpec);
				}

				// Axes are rescaled only when min/max changed; both branches that build a new spec
				// pass through here too.
				histogramPanel.reset(minMaxChanged);
				histogramPanel.draw();
				setStatusBarText("Ready.");

				// Give feedback to the user that we did not use
				// all content in the histogram data.
				if (maxNumHistogramPointsProcessed && userInputAvailable) {
					JOptionPane.showMessageDialog(HistogramWindow.this, "Only " + numHistogramData
									+ " points are processed for plotting.",
									"Histogram Data Sampled", JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Throwable t) {
				// Errors are caught here, so urun still treats the run as successful. The dialog
				// appears only while the window is showing and user input is allowed.
				if (isShowing() && userInputAvailable) {
					ErrorDialog.showErrorDialog(HistogramWindow.this, "Cannot Create Histogram",
						t);
				}
			}
		}
	}

	public class HistogramThreadCallBack implements ThreadCallBack {
		/**
		 * Cursor and resizing are restored later on the Swing thread, but execThread is cleared at
		 * once on the worker, so a new run can start right away.
		 */
		public void doneRunningThread(boolean error) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					HistogramWindow.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					HistogramWindow.this.setResizable(true);
				}
			});
			execThread = null;
		}

		public void reportError(final Throwable t) {
			// must guarantee the error is reported in the swing thread
			final Throwable th = t;
			// Without user input the error is dropped; otherwise the dialog is queued on the Swing
			// thread.
			if (!userInputAvailable) {
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ErrorDialog.showErrorDialog(HistogramWindow.this, "Error Getting Histogram Data", th);
				}
			});
		}
	}

}
