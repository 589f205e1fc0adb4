/*
 * Shows a plot of project data in a window with a status bar and an optional plot-control panel
 * below it, and manages named plot templates stored in the design window's project. Plot requests
 * go through plotInfoChanged, which checks that nothing is busy and launches a PlotThread that
 * fetches data off the event thread and draws into plotPanel in done. Data export runs the same
 * way through DataExportThread. Both kinds of worker share the numActivePlots counter, and
 * testPlotSaveUpdate uses it to refuse template, image, export and plot requests until the
 * callbacks decrement it. Template saves and deletes are pushed to the other open PlotWindows
 * through projectChanged.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.model.Plot;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.plot.PlotPanel;
import com.solralia.plot.PlotParam;
import com.solralia.project.model.Project;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.ApplicationConstants;
import com.solralia.utils.CompositeSignal;
import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codecimpl.BMPImageEncoder;
import com.sun.media.jai.codecimpl.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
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
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * PlotWindow provides a user interface for viewing plots
 */

public class PlotWindow extends ToolWindow<Plot> 
	implements ProjectAccessingListener, PlotPanelWithStatusBar {
    /* Related to plotting */
    private static final Logger log = Logger.getLogger("Plotting");
    /**
     * Shared by every PlotWindow: buildDisplay opens windows at this 600 x 400 size, and Reset
     * Size restores it as the plot area, adding the options panel height when that panel is shown.
     */
    static Dimension DEFAULT_SIZE = new Dimension(600, 400);
    /**
     * Static, so the folder of the last saved image is remembered across all plot windows;
     * savePlotAsImageFile falls back to the default documents directory while it is null or empty.
     */
    static String lastPlotImagePath = null;

    /**
     * The control panel embedded in optionsPanel, created lazily by the Plot Control action and
     * dropped by projectChanged and exit. It is distinct from rPlotControlDialog, which is used
     * only to report the outcome of a finished plot.
     */
    private PlotControlDialog plotControlDialog;
    /**
     * When false, the busy, no-trace, printing and missing-data dialogs are suppressed, repaint
     * skips redrawing the plot, and a title-bar close does not run exit.
     */
    boolean userInputAvailable = true;

    /** Plot control dialog notified when the current plot finishes. */
    private PlotControlDialog rPlotControlDialog = null;

    /** Stores pointers to most recently used plot data */
    private ArrayList<PlotParam> prevPlotParams = null;

    /** Stores pointers to most recently used plot data */
    private ArrayList<Integer> prevPlotParamIndices = null;

    /**
     * Reset to true when a PlotThread starts its background work and set to false if fetching data
     * throws, so it describes the latest started plot; it is written on the worker thread and read
     * through isCurrentPlotSuccessful.
     */
    private transient boolean currentPlotSuccessful = false;

    /**
     * Number of plot and export workers started but not yet reported done by their callbacks;
     * IsPlotActive treats any value above zero as busy.
     */
    private transient AtomicInteger numActivePlots = new AtomicInteger(0);

    /* Related to template management */
    private String templateName = "";

    /**
     * Items of the Delete Plot Template menu; actionPerformed recognises a delete request by
     * membership in this list rather than by a named field.
     */
    private List<JMenuItem> deleteTemplateMenuItems = new ArrayList<JMenuItem>();
    private List<JMenuItem> openTemplateMenuItems = new ArrayList<JMenuItem>();

    /*
     * Menus
     */
    private JMenu fileMenu;
    private JMenu plotMenu;
    private JMenu openPlotTemplateMenu;
    private JMenu deletePlotTemplateMenu;
    private JMenuItem createMenuItem;
    private JMenuItem printMenuItem;
    private JMenuItem exitMenuItem;
    private JMenuItem plotControlMenuItem;
    private JMenuItem zoomResetMenuItem;
    private JMenuItem sizeResetMenuItem;
    private JMenuItem exportDataMenuItem;
    private JMenuItem saveAsImageMenuItem;
    private JMenuItem refreshPlotMenuItem;
    private JMenuItem savePlotTemplateMenuItem;
    private JMenuItem saveAsPlotTemplateMenuItem;
    private JMenuItem helpMenuItem;

    /* This is our status bar */
    private JLabel statusLabel;

    /** This is the backing JPanels for all trends */
    private PlotPanel plotPanel;

    private JPanel topPanel;
    private JSplitPane mainPanel;
    private JPanel optionsPanel;
    private GridBagConstraints optionsPanelConstraints;
    private DesignWindow designWin;

    private ActionHandler actionHandler;
    private ComponentHandler componentHandler;

    /**
     * Builds nothing: the menus, panels, handlers and designWin stay null, so methods that touch
     * them cannot be used on an instance made this way.
     */
    public PlotWindow() {
    }

    public PlotWindow(DesignWindow designWinIn) {
	this(designWinIn, true);
    }

    public PlotWindow(DesignWindow designWinIn, boolean userInputAvailableIn) {
	this(designWinIn, userInputAvailableIn, null);
    }

	public PlotWindow(DesignWindow designWinIn, boolean userInputAvailableIn, Graphics g) {
		
		super("Plot Window");

		// designWin must be assigned before buildDisplay, because building the menus reads
		// template names from its project.
		designWin = designWinIn;
		
		userInputAvailable = userInputAvailableIn;

		// The handlers must exist before buildDisplay, since buildMenus hands actionHandler to
		// each menu item; created later, the items would receive a null handler.
		actionHandler = new ActionHandler();
		componentHandler = new ComponentHandler();

		/* this will build the window */
		buildDisplay();

		/* now create options panel layout */
		optionsPanel.setLayout(new GridBagLayout());
		// Anchors the control panel at the top of optionsPanel and lets it fill both directions
		// with full weight; the Plot Control action reuses this object each time it adds the
		// dialog.
		optionsPanelConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);

		addWindowListener(actionHandler);
		addComponentListener(componentHandler);
	}

    public static boolean drawPlot(Plot p, Project model, Graphics g, Dimension d) {
	return drawPlot(p, model, g, d, false);
    }

    /**
     * Renders a plot synchronously on the calling thread into a fresh PlotPanel of size d, then
     * hands that panel and g to the generator's plotInfoChanged. The generator gets trace index
     * -1, both change flags set and no previous parameters or owning window, and its last flag is
     * the inverse of noPrompt. Any Throwable while fetching data yields false and is logged only
     * at FINE level.
     */
    public static boolean drawPlot(Plot p, Project model, Graphics g, Dimension d, boolean noPrompt) {

		/* create a plot panel */
		PlotPanel pp = new PlotPanel();
		// The panel is not placed in any container here, so this explicit size is the only sizing
		// it receives.
		pp.setSize(d);

		PlotGenerator pgen = new PlotGenerator(-1, true, true, p, model,
			null, null, null, !noPrompt);

		try {
			pgen.getPlotData();
		} catch (Throwable t) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error generating plot");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t,
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			return false;
		}
		pgen.plotInfoChanged(pp, g);

		return true;
	}

    public PlotPanel getPlotPanel() {
	return plotPanel;
    }

    public boolean isCurrentPlotSuccessful() {
	return currentPlotSuccessful;
    }

    /* ---------------------- Private Methods ---------------------- */
    private void buildDisplay() {

		/* give us a menu with basic commands, etc */
		setJMenuBar(new JMenuBar());
		buildMenus();

		/* now build the plot component */
		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		// The plot fills the center of topPanel with the status bar below it; the assignment keeps
		// plotPanel pointing at this instance for drawing, printing, export and image saving.
		topPanel.add(plotPanel = new PlotPanel(), BorderLayout.CENTER);

		/* create a bottom panel with status bar */
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
				Color.gray));
		UserGBConstraints gbc = new UserGBConstraints(bottomPanel);
		// Anchored west with horizontal weight 1, so the status text stays left-aligned and the
		// label takes the spare width of the bottom bar.
		gbc.setAnchor(GridBagConstraints.WEST).horizontalFilled()
				.setWeight(1.0, 0.0)
				.add(statusLabel = GUIToolkit.getPrefLabel("Ready."));

		topPanel.add(bottomPanel, BorderLayout.SOUTH);

		optionsPanel = new JPanel();
		// The options panel starts hidden and empty; the Plot Control action fills and shows it.
		optionsPanel.setVisible(false);

		/* build main panel with split plane */
		mainPanel = GUIToolkit.getPrefSplitPane("top", topPanel, optionsPanel);
		mainPanel.setOneTouchExpandable(false);
		mainPanel.setDividerSize(1);
		// Resize weight 1 gives all extra height to the plot side, so growing the window leaves
		// the options panel at its size; the 1-pixel divider without one-touch buttons leaves only
		// a thin line between them.
		mainPanel.setResizeWeight(1.);
		getContentPane().add(mainPanel);
		// pack lays out the components, then the explicit size below replaces the packed size, so
		// the window opens at DEFAULT_SIZE whatever its contents prefer.
		pack();

		/* set background */
		setBackground(Color.white);

		/* set size to something reasonable */
		setSize(DEFAULT_SIZE);

		/* put window at center of screen */
		GUIToolkit.centerOnScreen(this);
	}

	/** Build the menu bar */
	private void buildMenus() {

		// file operations
		fileMenu = new JMenu("File");
		fileMenu.add(createMenuItem = GUIToolkit.getPrefMenuItem("New",
				actionHandler));
		fileMenu.add(saveAsImageMenuItem = GUIToolkit.getPrefMenuItem(
				"Save As Image", actionHandler));
		fileMenu.add(savePlotTemplateMenuItem = GUIToolkit.getPrefMenuItem(
				"Save Plot Template", actionHandler));
		fileMenu.add(saveAsPlotTemplateMenuItem = GUIToolkit.getPrefMenuItem(
				"Save Plot Template As", actionHandler));
		fileMenu.add(openPlotTemplateMenu = new JMenu("Open Plot Template"));
		fileMenu.add(deletePlotTemplateMenu = new JMenu("Delete Plot Template"));
		fileMenu.addSeparator();
		fileMenu.add(printMenuItem = GUIToolkit.getPrefMenuItem("Print",
				actionHandler));
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem = GUIToolkit.getPrefMenuItem("Exit",
				actionHandler));
		getJMenuBar().add(fileMenu);

		// tools operations
		plotMenu = new JMenu("Plot");
		plotMenu.add(plotControlMenuItem = GUIToolkit.getPrefMenuItem(
				"Plot Control", actionHandler));
		plotMenu.add(zoomResetMenuItem = GUIToolkit.getPrefMenuItem(
				"Reset Zoom", actionHandler));
		plotMenu.add(sizeResetMenuItem = GUIToolkit.getPrefMenuItem(
				"Reset Size", actionHandler));
		plotMenu.add(refreshPlotMenuItem = GUIToolkit.getPrefMenuItem(
				"Refresh", actionHandler));
		plotMenu.add(exportDataMenuItem = GUIToolkit.getPrefMenuItem(
				"Export Plot Data", actionHandler));
		getJMenuBar().add(plotMenu);

		JMenu helpMenu = new JMenu("Help");
        // Help is wired through HTMLHelp instead of actionHandler, so actionPerformed has no
        // branch for this item.
        helpMenu.add(helpMenuItem = new JMenuItem("Help Topics"));
        HTMLHelp.enableHelpOnButton(helpMenuItem, "Data Plots");
		getJMenuBar().add(helpMenu);

		/* build the open and delete plot menus*/
		refreshTemplateOpenDeleteMenus();
	}

	/** Refresh plot templates from project into the open/delete menus */
	private void refreshTemplateOpenDeleteMenus() {

		Project proj = designWin.getElement();

		// clear map
		openTemplateMenuItems.clear();
		// Both lists are rebuilt from scratch so items for deleted templates stop matching in
		// actionPerformed.
		deleteTemplateMenuItems.clear();

		// add in rest
		for (String name : proj.getPlotTemplateNames()) {
			// Two items are made per name because one JMenuItem cannot sit in both menus; the item
			// text is the template name that actionPerformed passes on to open or delete.
			openTemplateMenuItems.add(GUIToolkit.getPrefMenuItem(name,
					actionHandler));
			deleteTemplateMenuItems.add(GUIToolkit.getPrefMenuItem(name,
					actionHandler));
		}

		// now set these to the menu items
		openPlotTemplateMenu.removeAll();
		deletePlotTemplateMenu.removeAll();
		for (JMenuItem mi : openTemplateMenuItems)
			openPlotTemplateMenu.add(mi);
		for (JMenuItem mi : deleteTemplateMenuItems)
			deletePlotTemplateMenu.add(mi);
	}

	/**
	 * Defined to make sure title is set to the template name.
	 * 
	 * @param plot
	 */
	public void setElement(Plot plot) throws Exception {
		// The plot is installed first because initialize reads it through getElement; the title
		// then comes from templateName, which this method leaves unchanged.
		super.setElement(plot);
		initialize();

		// set title
		if (!UserToolkit.isNullOrEmpty(templateName))
			setTitle(templateName);
		else
			setTitle("New Plot");
	}

	/** Initialize with defaults. */
	private void initialize() {
		// Trace index -1 with both flags true asks for a full refetch and redraw, through the
		// overload that leaves rPlotControlDialog as it is.
		plotInfoChanged(-1, true, true);
	}

	/**
	 * Defined as convenient method so that others can easily push out plot
	 * information
	 */
	public void plotInfoChanged(boolean dataChanged, boolean minMaxChanged) {
		// Unless a plot is running, this overload clears rPlotControlDialog, so no control dialog
		// is notified when the plot finishes.
		if (!isPlotRunning())
			rPlotControlDialog = null;
		plotInfoChanged(-1, dataChanged, minMaxChanged);
	}

	/**
	 * Defined as convenient method so that others can easily push out plot
	 * information
	 */
	public void plotInfoChanged(boolean dataChanged, boolean minMaxChanged,
			PlotControlDialog plotControlDialog1) {
		plotInfoChanged(-1, dataChanged, minMaxChanged, plotControlDialog1);
	}

	public void plotInfoChanged(int currTraceIndx, boolean dataChanged,
			boolean minMaxChanged, PlotControlDialog plotControlDialog1) {
		// Assigned before the busy check in the overload below, so even a request that is refused
		// replaces the dialog that a running plot will notify in done.
		rPlotControlDialog = plotControlDialog1;
		plotInfoChanged(currTraceIndx, dataChanged, minMaxChanged);
	}

	/**
	 * Defined as convenient method so that others can easily push out plot
	 * information
	 */
	public void plotInfoChanged(int currTraceIndx, boolean dataChanged,
			boolean minMaxChanged) {
	// Refuses while any plot or export is active; traceCheck is false, so a plot with no traces
	// defined still gets a worker.
	if (!testPlotSaveUpdate("Cannot Update Plot", false))
	    return;

	/* check here if plot template is acceptable as per current design */
	if (!Plot.canPlotTemplate(designWin.getElement(), getElement().getPlotInfo())) {
	    if (userInputAvailable)
		JOptionPane.showMessageDialog(
					this,
					"One or more selected data sets are not available for plotting. Application might be busy.",
					"Plot data not available", JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

		// Incremented on the calling side and decremented in PlotThreadCallBack.doneRunningThread,
		// which done calls on both success and failure.
		numActivePlots.incrementAndGet();
	// A data change forces the min/max flag on: (true, false) becomes (true, true), while (false,
	// true) and (false, false) pass through unchanged. The PlotThread constructor also shows a
	// wait cursor and locks resizing.
	PlotThread execThread = new PlotThread(currTraceIndx, dataChanged,
			dataChanged ? true : minMaxChanged, new PlotThreadCallBack());
	// Registering lets exit cancel the worker through the UI thread registry; doInBackground
	// registers it once more when it starts.
	RunPHM.runphm.getUIThreadReg().register(execThread);
	execThread.execute();
    }

    /**
     * Besides the normal repaint, a showing plot panel is reset and redrawn and the design window
     * repainted, but only when user input is available. This runs after menu actions and on
     * resizes; plotPanel is null after exit, which the check covers.
     */
    public void repaint() {
	super.repaint();
		if(userInputAvailable) {
			if (plotPanel != null && plotPanel.isShowing()) {
				// this is when we have a valid panel and that panel is being diplayed
				// we want to refresh the plot
				plotPanel.reset(false);
				plotPanel.draw();

		designWin.repaint();
	    }
	}
    }

	/**
	 * Updates the status bar with given value
	 * 
	 * @param val
	 */
	public void setStatusBarText(String val) {
		// Copied into a final local so the anonymous Runnable can capture it.
		final String valStr = val;
		// The label is updated on the event dispatch thread, directly if already there and queued
		// otherwise, so workers may call this from their own threads.
		Runnable update = new Runnable() {
			public void run() {
				statusLabel.setText(valStr);
				Dimension prefSize = statusLabel.getPreferredSize();
				statusLabel.setSize(prefSize);
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			update.run();
		else
			SwingUtilities.invokeLater(update);
	}

    /**
     * Returns true if user has initiated plotting.
     *
     * @return true if user has initiated a plot.
     */
    public boolean isPlotRunning() {
	// Covers exports as well as plots, since both share numActivePlots.
	return IsPlotActive();
    }

    public void closePlotDialog(JComponent comp) {
	// Heights are read before hiding because the panel's size is zeroed just below.
	int oh = optionsPanel.getHeight();
	int wh = getHeight();
	optionsPanel.removeAll();
	optionsPanel.setVisible(false);
	optionsPanel.setSize(0, 0);
	optionsPanel.setMinimumSize(new Dimension(0, 0));
	mainPanel.resetToPreferredSizes();
	// The window shrinks by the panel's former height: a 700-pixel window with a 300-pixel panel
	// becomes 400 pixels tall, undoing the 300 pixels the Plot Control action adds.
	setSize(getWidth(), wh - oh);

	validate();
	repaint();
    }

    /**
     * Refused while busy; traceCheck is false, so a template can be opened even when the current
     * plot has no traces.
     */
    public void openPlotTemplate(String name) {
	if (!testPlotSaveUpdate("Cannot Open Plot Template", false))
	    return;

	Project proj = designWin.getElement();
	PlotInfo pinfo = proj.getPlotTemplate(name);
	// When the project returns no template for the name, the menus are rebuilt from the project's
	// current names instead.
	if (pinfo != null) {
	    // set it to plot info
	    getElement().setPlotInfo(pinfo.clonePlotInfo());
	    initialize();
	    templateName = name;
	    setTitle(templateName);
	} else
			refreshTemplateOpenDeleteMenus();
	}

	public void savePlotTemplate() {
		// traceCheck is true, so a plot with no traces cannot be stored as a template.
		if (!testPlotSaveUpdate("Cannot Save Plot Template", true))
			return;

		// attempt saving
		Project proj = designWin.getElement();

		// A window without a template name goes to the Save As prompt, which repeats the same
		// checks.
		if (UserToolkit.isNullOrEmpty(templateName))
			saveAsPlotTemplate();
		else {
			// After the update, template menus here, in the other plot windows and in the design
			// window are refreshed before the confirmation appears.
			proj.updatePlotTemplate(templateName, getElement().getPlotInfo()
					.clonePlotInfo());
			refreshTemplateOpenDeleteMenus();
			notifyOtherWindows();
			JOptionPane.showMessageDialog(this, "Plot template saved");
		}
	}

    public void saveAsPlotTemplate() {
	if (!testPlotSaveUpdate("Cannot Save Plot Template", true))
	    return;

	// get name
	String name = "";
	Project proj = designWin.getElement();
	// The names are read once before prompting, so the duplicate test uses the templates as they
	// stood when the prompt opened.
	List<String> names = proj.getPlotTemplateNames();

	// Loops until a name is accepted or the input dialog is cancelled, which returns null and
	// saves nothing. Whitespace-only names and names over 80 characters after trimming repeat the
	// prompt; an accepted name is stored as typed, untrimmed.
	while ((name = JOptionPane.showInputDialog(this, "Template Name")) != null) {
	    String msg;

	    // check validity of this name
	    if (name.trim().length() == 0) {
		msg = "Empty name not allowed";
		JOptionPane.showMessageDialog(this, msg, "Invalid name",
					JOptionPane.ERROR_MESSAGE);
	    } else if (name.trim().length() > 80) {
		msg = "Name should not contain more than 80 characters";
		JOptionPane.showMessageDialog(this, msg, "Invalid name",
					JOptionPane.ERROR_MESSAGE);
	    } else if (names.contains(name)
					&& !name.equalsIgnoreCase(templateName)) {
		// Only a name already in the project that differs, ignoring case, from this window's
		// template asks for confirmation; contains is case-sensitive, so with 'Flow' stored,
		// typing 'flow' is accepted silently. Yes keeps the name, Cancel aborts, and No or closing
		// the dialog repeats the prompt.
		msg = "Plot template with the same name already exists. Do you want to update it?";
		int choice = JOptionPane.showConfirmDialog(this, msg);
		if (choice == JOptionPane.YES_OPTION)
		    break;
		else if (choice == JOptionPane.CANCEL_OPTION) {
		    name = null;
		    break;
		}

	    } else
		break;
	}

	if (name != null) {
	    proj.updatePlotTemplate(name, getElement().getPlotInfo()
				    .clonePlotInfo());
	    // The window adopts the saved name, so later Save Plot Template overwrites it without
	    // prompting.
	    templateName = name;
			refreshTemplateOpenDeleteMenus();
	    notifyOtherWindows();
	    setTitle(templateName);
	    JOptionPane.showMessageDialog(this, "Plot template saved");
	}
    }

    public void deletePlotTemplate(String name) {
	if (!testPlotSaveUpdate("Cannot Delete Plot Template", false))
	    return;

	Project proj = designWin.getElement();
	proj.deletePlotTemplate(name);
		refreshTemplateOpenDeleteMenus();
	notifyOtherWindows();
	// templateName is kept after deletion, so the title shows it marked '(Unsaved)' and a later
	// Save Plot Template stores the template again under that name.
	if (name.equals(templateName))
	    setTitle(templateName + "(Unsaved)");

	JOptionPane.showMessageDialog(this, "Plot template deleted");
    }

	/**
	 * Calls projectChanged on each other registered PlotWindow with this window as source, then
	 * refreshes the design window's template menu items; exceptions are caught and discarded.
	 */
	private void notifyOtherWindows() {
		// notify rest about updation of template to all PlotWindow's and
		// DesignWindow
		try {
			// notify all other windows
			for (Window win : RunPHM.runphm.getWinReg().getElements(
					PlotWindow.class)){
				// This window is skipped so it does not process its own change.
				if(win != PlotWindow.this)
					((PlotWindow)win).projectChanged(PlotWindow.this);
			}

			// design window
			designWin.refreshPlotTemplateMenuItems();
	    } catch (Exception e) { // this should never occur
	    }
	}

    public void savePlotAsImageFile() {
	if (!testPlotSaveUpdate("Cannot Export Plot", true))
	    return;

	// The panel's current rendering is what gets saved; a null image ends the export with an error
	// dialog.
	RenderedImage ri = plotPanel.getRenderedImage();
	if (ri == null) {
	    ErrorDialog.showErrorDialog(this, "Cannot Export Plot",
				"No rendered image.");
	    return;
	}

	File defaultFolder = UserToolkit.isNullOrEmpty(lastPlotImagePath) ? ApplicationConstants
				.getDefaultDocsDir() : new File(lastPlotImagePath);

	JFileChooser fileChooser = new JFileChooser(defaultFolder);
	fileChooser.setDialogTitle("Save Plot As");
	fileChooser.setApproveButtonText("Save");
	fileChooser.setFileFilter(new FileNameExtensionFilter(
				"BMP and JPG files", "bmp", "jpg"));
	// An open dialog relabelled 'Save' is used; the filter only narrows what is listed and does
	// not add an extension.
	int returnVal = fileChooser.showOpenDialog(this);

	if (returnVal == JFileChooser.APPROVE_OPTION) {
	    File f = fileChooser.getSelectedFile();
	    // Remembered before the name is adjusted, so the next chooser opens in this folder even if
	    // writing fails.
	    lastPlotImagePath = f.getParent();
	    String fname = f.getName();
	    // compare extensions case-insensitively but keep the name as typed
	    String upperName = fname.toUpperCase();
	    // Only a .jpg ending, in any case, selects JPEG; every other name is written as BMP, with
	    // '.bmp' appended unless it already ends that way. 'trend.JPG' stays as typed and is
	    // JPEG-encoded, while 'trend.png' becomes 'trend.png.bmp'.
	    boolean isJPG = upperName.endsWith(".JPG");
	    if (!(isJPG || upperName.endsWith(".BMP")))
		fname += ".bmp";
	    f = new File(f.getParent(), fname);

	    // create the image file
	    try {
		// The stream is closed in the finally block even if encoding throws; an IOException from
		// opening, encoding or closing reaches the error dialog below.
		FileOutputStream out = new FileOutputStream(f);
		try {
		ImageEncoderImpl o = isJPG ? new JPEGImageEncoder(out,
					new JPEGEncodeParam()) : new BMPImageEncoder(out,
					new BMPEncodeParam());
		if (o instanceof JPEGImageEncoder)
		    ((JPEGEncodeParam) ((JPEGImageEncoder) o).getParam()).setQuality(1.0F);
		o.encode(ri);
		} finally {
		    out.close();
		}

		JOptionPane.showMessageDialog(this, "Image file created");
	    } catch (IOException ioe) {
		ErrorDialog
					.showErrorDialog(
						this,
						"Cannot Export Plot",
						("Unable to create file " + UserToolkit
								.getDetailedErrorMessage(ioe)));
	    }
	}
    }

    /**
     * Common gate for plotting, template, image and export actions. A null or empty title
     * suppresses its dialogs, as the silent replot in projectChanged needs; otherwise they show
     * only when user input is available. Returns false while any plot or export is active, and
     * with traceCheck also when the plot info has zero traces.
     */
    private boolean testPlotSaveUpdate(String title, boolean traceCheck) {
		boolean showDialog = !UserToolkit.isNullOrEmpty(title);

		if (isPlotRunning()) {
			if (userInputAvailable && showDialog)
				ErrorDialog.showErrorDialog(PlotWindow.this, title,
					"Still in process of plotting.");
			return false;
    }

		if (traceCheck
				&& getElement().getPlotInfo().getMaxNumTraces() == 0) {
			if (userInputAvailable && showDialog) {
				ErrorDialog
					.showErrorDialog(
								PlotWindow.this,
								title,
							"No traces defined.\nPlease define one or more traces by selecting the Plot>>PlotControl menu item.");
		    }
			return false;
		}

	return true;
    }

    public void exportData() {
	if (!testPlotSaveUpdate("Cannot Export Plot Data", true))
	    return;

	// get export file, file type and which trace
	PlotDataExportDialog.ExportFileMetaData exportInfo = PlotDataExportDialog
				.getExportFile(
					this,
					designWin.getElement().getProjectSettings()
								.getDataDirPath(), getElement().getPlotInfo()
								.getMaxNumTraces());

	// check
	if (exportInfo.exportFile == null || exportInfo.selectedTrace == -1)
	    return;

	// create a thread to write this to the file
	ArrayList<Object> configs = new ArrayList<Object>(1);
	// A null file or trace index -1 from the export dialog means the user backed out, handled
	// above; the writer gets its configuration as a one-element list holding the chosen file.
	configs.add(exportInfo.exportFile);
	// The constructor throws when the writer type cannot be instantiated or the panel has no
	// PlotParam for the chosen trace; both end in the error dialog below before the counter is
	// touched.
	try {
	    // initiate the exporter thread
	    DataExportThread dataExportThread = new DataExportThread(
					exportInfo.writerType,
					configs,
					getPlotPanel().getPlotParam(exportInfo.selectedTrace),
					getElement().getPlotInfo().getTraceDataParam(
								exportInfo.selectedTrace,Plot.DEP),
					getElement().getPlotInfo().getTraceDataParam(
								exportInfo.selectedTrace,Plot.INDEP), 
								new DataExportThreadCallBack());
	    RunPHM.runphm.getUIThreadReg().register(dataExportThread);
	    dataExportThread.execute();
	    // Counted as active like a plot, so plotting and template actions are refused until
	    // DataExportThreadCallBack decrements it.
	    numActivePlots.incrementAndGet();

	} catch (Exception e) {
	    ErrorDialog.showErrorDialog(this, "Cannot Export Plot Data", e);
	}
    }

    /**
     * Does nothing.
     *
     * @param model
     */
    public void projectOpened(Project model) throws Exception {
    }

    /**
     * Does nothing.
     *
     * @param model
     */
    public void projectClosed(Project model) throws Exception {
    }

    /**
     * Defined to synchronize with new project. Projects do not change but might
     * be revised and saved
     *
     * @param source
     */
    public void projectChanged(Object source) throws Exception {
	// An open control panel is emptied, hidden and its dialog dropped, so the next Plot Control
	// builds one against the changed project; unlike closePlotDialog, the window height stays the
	// same.
	if (optionsPanel.isVisible()) {
	    optionsPanel.removeAll();
	    plotControlDialog = null;
	    optionsPanel.setVisible(false);
	    mainPanel.resetToPreferredSizes();
	    validate();
	    repaint();
	}

		/* react to template updates made by other plot windows */
	if (source instanceof PlotWindow && source != this) {
	    // refresh template menus
			refreshTemplateOpenDeleteMenus();
	    // A change to the template this window shows leads to a silent replot, but only when the
	    // name is non-empty, still exists in the project, and no worker is active with at least
	    // one trace defined; the empty title keeps the gate from showing dialogs.
	    if (((PlotWindow) source).getTemplateName().equals(getTemplateName())) {

		// re-plot with the updated template
				if (!UserToolkit.isNullOrEmpty(templateName)
						&& designWin.getElement()
								.getPlotTemplateNames().contains(templateName)
						&& testPlotSaveUpdate("", true))
		    initialize();
	    }

	}
    }

    public boolean IsPlotActive() {
	return (numActivePlots.longValue() > 0);
    }

    public String getTemplateName() {
	return templateName;
    }

    /**
     * Only stores the name; the title and menus are not updated here.
     */
    public void setTemplateName(String templateName) {
	this.templateName = templateName;
    }

    /* --------------------- Thread Classes ----------------------- */
	public class PlotThread extends SwingWorker<Object, Object> {
		/**
		 * Built in the constructor, used to fetch data in doInBackground and to draw in done, so
		 * this one generator carries the data from the worker thread to the event thread.
		 */
		PlotGenerator pgen;
		ThreadCallBack callBack;

		/**
		 * Runs on the thread that calls plotInfoChanged. The generator receives the previous run's
		 * params and indices, and the window gets a wait cursor and a fixed size until
		 * PlotThreadCallBack restores both.
		 */
		public PlotThread(int currTraceIndxIn, boolean dataChangedIn,
				boolean minMaxChangedIn, ThreadCallBack callBack) {
			pgen = new PlotGenerator(currTraceIndxIn, dataChangedIn,
					minMaxChangedIn, getElement(),
					designWin.getElement(), prevPlotParams,
					prevPlotParamIndices, PlotWindow.this);
			this.callBack = callBack;
		setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
		setResizable(false);
		}

		/**
		 * Runs on the event thread after the background step. A result that is not a Throwable
		 * means success: the panel is drawn, this run's params are kept for the next PlotThread,
		 * and the control dialog and callback are told. A Throwable result notifies the dialog
		 * with false, reports the error and signals failure to the callback.
		 */
		public void done() {

			if (isCancelled())
				return;

		try {
			// doInBackground returns its Throwable instead of throwing it, so a failure arrives
			// here as a result rather than as an ExecutionException from get.
			if (!(get() instanceof Throwable)) {

			// no need to plot if plot was never ran successfully
			pgen.plotInfoChanged(plotPanel, null);

			// store the current plot information
			prevPlotParams = pgen.getPrevPlotParams();
			prevPlotParamIndices = pgen.getPrevPlotParamIndices();

			if (rPlotControlDialog != null)
			    rPlotControlDialog.plotChanged(true);

			if (callBack != null)
			    callBack.doneRunningThread(false);

			} else {
		if (rPlotControlDialog != null)
		    rPlotControlDialog.plotChanged(false);

		if (callBack instanceof PlotThreadCallBack)
		    ((PlotThreadCallBack) callBack).reportError((Throwable) get());

		if (callBack != null)
		    callBack.doneRunningThread(true);
			} // else

			setStatusBarText("Ready.");
			// not setting this to null is resulting in a bug
			// if a plot thread ends with error and you click refresh again (at least for this plot code)
			// it will re-use plotcontroldialog variable to assign to plotChanged on the CONTROL DIALOG
			// when it should reset to null because control dialog
			// might have been closed!
			rPlotControlDialog = null;
			} catch (InterruptedException | ExecutionException e) {
				// The done method is called even though the task is canceled
				// So this is not an error
			} finally {
		// Unregistering happens on success, failure and the InterruptedException or
		// ExecutionException path alike, but not after the early return for cancellation.
		RunPHM.runphm.getUIThreadReg().unregister(this);
	    }
		}

		/**
		 * currentPlotSuccessful is reset to true first so an earlier failure does not linger, and
		 * it is cleared again if fetching data throws.
		 */
		public Object doInBackground() {
			RunPHM.runphm.getUIThreadReg().register(this);
			currentPlotSuccessful = true;
			try {
				pgen.getPlotData();
				return true;
			} catch (Throwable th) {
				currentPlotSuccessful = false;
				return th;
			}
		}
	}



    /**
     * Ends a plot for PlotThread: it undoes the busy state set in the PlotThread constructor and
     * reports failures to the user and the log.
     */
    public class PlotThreadCallBack implements ThreadCallBack
    {
	public PlotThreadCallBack(){}
	
	/**
	 * Called from done; the counter drops immediately while the cursor and resizable restore are
	 * queued, so isPlotRunning turns false before the cursor changes back.
	 */
	public void doneRunningThread(boolean error){
	    SwingUtilities.invokeLater(new Runnable() { 
		public void run(){
			setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
			setResizable(true);
		    }
		});
	    numActivePlots.decrementAndGet();
	}
	
	/**
	 * The dialog is queued on the event thread; the summary is logged at WARNING and the stack
	 * trace only at FINE.
	 */
	public void reportError(final Throwable t)
	{
	    SwingUtilities.invokeLater(new Runnable() { 
		public void run(){
		    ErrorDialog.showErrorDialog(PlotWindow.this, "Error Getting Plot Data", t);
		}
	    });

	    if (log.isLoggable(Level.WARNING))
		{
		    log.warning("Error getting plot data");
		    log.warning(UserToolkit.getDetailedErrorMessage(t));
		}
	    if (log.isLoggable(Level.FINE))
	    {
		log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    }
	}
    }

    /**
     * Counterpart of PlotThreadCallBack for exports, which also confirms a successful export to
     * the user.
     */
    public class DataExportThreadCallBack implements ThreadCallBack
    {
	public DataExportThreadCallBack(){}
	
	/**
	 * The flag is copied to a final local for the queued Runnable; the success message appears
	 * only when error is false, and the counter drops immediately as for plots.
	 */
	public void doneRunningThread(boolean error){
	    final boolean err = error;
	    SwingUtilities.invokeLater(new Runnable() { 
		public void run(){
		    if(!err)
			JOptionPane.showMessageDialog(PlotWindow.this, "Plot data exported successfully");
		    setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
		    setResizable(true);
		}
	    });
	    numActivePlots.decrementAndGet();
	}
	
	public void reportError(final Throwable t)
	{
	    SwingUtilities.invokeLater(new Runnable() { 
		public void run(){
		    ErrorDialog.showErrorDialog(PlotWindow.this, "Error Exporting Plot Data", t);
		}
	    });

	    if (log.isLoggable(Level.WARNING))
		{
		    log.warning("Error exporting plot data");
		    log.warning(UserToolkit.getDetailedErrorMessage(t));
		}
	    if (log.isLoggable(Level.FINE))
	    {
		log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
	    }
	}
    }

    /**
     * Writes one trace's x and y data through an OfflineDataWriter plugin on a worker thread. The
     * writer is created and configured in the constructor, so a missing plugin or missing trace
     * fails before the worker starts; the data is written in doInBackground and the outcome
     * reported through the callback in done.
     */
    public class DataExportThread extends SwingWorker<Object, Object> {
	private OfflineDataWriter writer = null;
	private PlotParam plotParam=null;
	/**
	 * Either parameter may be the string 'Time' instead of a signal; that axis then supplies
	 * timestamps rather than a data stream.
	 */
	private Object depParam;
	private Object indepParam;
	DataExportThreadCallBack callBack;

	public DataExportThread(String writerTypeIn, ArrayList<Object> configsIn, PlotParam plotParamIn, Object depParamIn, Object indepParamIn, DataExportThreadCallBack callBackIn) throws Exception{
	    try {
		// The original cause is kept inside the new exception while its message points at the
		// plugin.
		writer = OfflineDataWriter.newInstance(writerTypeIn);
	    } catch (Exception e) {
		throw new Exception(
				    "Please check if the DataWriter plugin is available."
				    , e);
	    }

	    writer.setConfigs(configsIn);

	    if(plotParamIn==null)
		throw new Exception("No trace selected for export.");
	    plotParam = plotParamIn;
	    depParam = depParamIn;
	    indepParam = indepParamIn;
	    callBack = callBackIn;
	    setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
	}

	/**
	 * Same result convention as PlotThread.done: a Throwable result is reported before
	 * doneRunningThread(true), and cancellation returns before the callback and unregistering.
	 */
	public void done() {

	    if (isCancelled())
		return;

			try {
				if (!(get() instanceof Throwable)) {

					if (callBack != null)
						callBack.doneRunningThread(false);

				} else {

					if (callBack != null)
						callBack.reportError((Throwable) get());

					if (callBack != null)
						callBack.doneRunningThread(true);
				}
			} catch (InterruptedException | ExecutionException e) {
				// The done method is called even though the task is canceled So
				// this is not an error
			} finally {
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
	}

	public Object doInBackground() {
	    RunPHM.runphm.getUIThreadReg().register(this);

	    // Records whether open succeeded, so the error path closes only a writer that was opened.
	    boolean opened = false;
	    try {
	    // set data stream descriptions
	    ArrayList<DataStream> dataStreams = new ArrayList<DataStream>();
	    DataStream stream;

	    String unit = "ND";

	    // set up data streams as required
	    if(!depParam.equals("Time")){
		stream = new DataStream();
		stream.setDataType(plotParam.getYDataType());
		stream.setDescription(plotParam.getPlotSpec().getYLabel());
		stream.setEncoding(plotParam.getYEncoding());
		stream.setName(depParam.toString());
		unit = "ND";
		// The unit comes from the signal's tag, from the first member of a composite signal, or
		// stays 'ND' for any other parameter.
		if(depParam instanceof Signal)
		    unit = ((Signal)depParam).getTag().getUnit();
		else if(depParam instanceof CompositeSignal)
		    unit = ((Signal)(((CompositeSignal)depParam).getSignals().get(0))).getTag().getUnit();
		stream.setUnit(unit);
		dataStreams.add(stream);
	    }

	    if(!indepParam.equals("Time")){
		stream = new DataStream();
		stream.setDataType(plotParam.getXDataType());
		stream.setDescription(plotParam.getPlotSpec().getXLabel());
		stream.setEncoding(plotParam.getXEncoding());
		stream.setName(indepParam.toString());
		unit = "ND";
		if(indepParam instanceof Signal)
		    unit = ((Signal)indepParam).getTag().getUnit();
		else if(indepParam instanceof CompositeSignal)
		    unit = ((Signal)(((CompositeSignal)indepParam).getSignals().get(0))).getTag().getUnit();
		stream.setUnit(unit);
		dataStreams.add(stream);
	    }
	    writer.setDataDescription(plotParam.getLegendLabel());
	    writer.setDataStreams(dataStreams);

	    // plot parameters
	    int numPoints = plotParam.getNumPoints();
	    writer.setNumDataPoints(numPoints);

	    writer.open(false);
	    opened = true;
	    DataPoint pt;

	    // Fewer than two streams means one axis, or both, is Time.
	    boolean timePresent = dataStreams.size()<2;

	    // time is 0 when x is Time, 1 when y is Time, and -1 when both axes are data. With x =
	    // Time and y a signal there is one stream and time 0, so a point with x 1500.7 is written
	    // with timestamp 1500 and its y value in slot 0.
	    int time = timePresent ? (indepParam.equals("Time")? 0 : (depParam.equals("Time") ? 1 : -1)) : -1;
	    for (int i = 0; i < numPoints; i++) {

		if(time == 1){
		    pt = new DataPoint(1);
		    Double d = new Double(plotParam.getYData(i));
		    pt.setTime(d.longValue());
		    pt.setVal(plotParam.getXData(i), 0);
		} else if(time == 0){
		    pt = new DataPoint(1);
		    Double d = new Double(plotParam.getXData(i));
		    pt.setTime(d.longValue());
		    pt.setVal(plotParam.getYData(i), 0);		    
		}else{ 
		    // With two data streams the sample index serves as the timestamp: point 3 gets time 3,
		    // y in slot 0 and x in slot 1.
		    pt = new DataPoint(2);
		    pt.setTime(new Double(i).longValue());
		    pt.setVal(plotParam.getYData(i), 0);
		    pt.setVal(plotParam.getXData(i), 1);
		}
		writer.write(pt);
	    }
	    // Closed before returning true; failures after open go to the catch below, which closes
	    // the writer instead.
	    writer.close();
	    return true;	
	    } catch (Throwable t) {
		// A failure while closing on the error path is ignored, so the first Throwable is the one
		// returned to done.
		if (opened) {
		    try {
			writer.close();
		    } catch (Throwable t2) {
		    }
		}
		return t;
	    }
	}
    }

    /* --------------------- Handlers ----------------------- */
    public class ActionHandler extends WindowAdapter implements ActionListener {

		/** Invoked upon pressing "x" button in title bar */
		public void windowClosing(WindowEvent e) {
			if (userInputAvailable)
				exit();
		}

		/** Handle menu actions */
		public void actionPerformed(ActionEvent e) {
			// Branches match the clicked item by identity, except template items, which are found
			// by membership in the open and delete lists and named by their text.
			Object source = e.getSource();
			// The finally block restores the default cursor, including after the early returns
			// below, unless a plot or export is still running.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			try {
				if (source instanceof JMenuItem) {
					JMenuItem item = (JMenuItem) source;

					// A new plot starts by firing EditorPanel.elementChanged, and if that throws
					// nothing else happens. The new Plot is installed with setElement, which
					// replots it, and an open control panel is pointed at it even if installing
					// failed.
					if (item == createMenuItem) {
						try {
							// fire an event
							EditorPanel.elementChanged();
						} catch (Exception e2) {
							ErrorDialog.showErrorDialog(PlotWindow.this,
									"Cannot create new Plot", e2);
							return;
						}

						// create a new plot
						Plot newPlot = new Plot(designWin
								.getElement());
						newPlot.setName("New Plot");
						try {
							setElement(newPlot);
						} catch (Throwable t) {
							ErrorDialog.showErrorDialog(
									PlotWindow.this,
									"Opening New Plot Error", t);
						}

						// reset the view of plot control
						if (plotControlDialog != null)
							plotControlDialog.set(
									designWin.getElement(),
									getElement());
					} else if (item == printMenuItem) {
						try {
							GUIToolkit.printContainer(plotPanel);
						} catch (Throwable throwable) {
							if (userInputAvailable)
								ErrorDialog.showErrorDialog(
										PlotWindow.this,
										"Printing Error", throwable);
						}
					} else if (item == exitMenuItem) {
						exit();
					} else if (item == plotControlMenuItem) {
						// repaint window
						boolean repaintPlot = false;

						ArrayList<Object> dsets = Plot
								.getTraceDataSets(designWin
										.getElement());
						// With no data sets the panel is not opened; the early return skips the
						// repaint below, while the finally block still restores the cursor.
						if (dsets.isEmpty()) {
							// inform the user that no plot can be done since
							// tags are not available
							JOptionPane
									.showMessageDialog(
											PlotWindow.this,
											"There are no data sets available to plot",
											"No Plot data",
											JOptionPane.INFORMATION_MESSAGE);
							return;
						}

						// The dialog is created once and reused through set on later opens, until
						// projectChanged or exit clears it.
						if (plotControlDialog == null)
							plotControlDialog = new PlotControlDialog(
									PlotWindow.this, getElement(),
									designWin.getElement());
						else
							plotControlDialog.set(
									designWin.getElement(),
									getElement());

						// place our dialog if not done
						if (!optionsPanel.isVisible()) {
							optionsPanel.add(plotControlDialog,
									optionsPanelConstraints);
							repaintPlot = true;
							plotControlDialog.setVisible(true);
							optionsPanel.setVisible(true);
						}

						if (repaintPlot) {
							int w = topPanel.getWidth();
							int h = topPanel.getHeight();
							int oh = optionsPanel.getSize().height;
							// Height choice: the panel's current height, else its minimum height
							// if one was set, else 300 with the window grown by 300 pixels. After
							// closePlotDialog the minimum is 0 x 0, so a reopen takes 300 again;
							// after projectChanged the 300-pixel minimum set on an earlier open
							// remains, so the window is not grown again.
							if (oh == 0 && optionsPanel.isMinimumSizeSet())
								oh = optionsPanel.getMinimumSize().height;
							if (oh == 0) {
								oh = 300;
								setSize(getWidth(), oh + getHeight());
								// topPanel keeps its size so the added height goes to the options
								// panel.
								topPanel.setSize(w, h);
								optionsPanel.setMinimumSize(new Dimension(w,
										oh));
								optionsPanel.setSize(w, oh);
								mainPanel.resetToPreferredSizes();
							}
							validate();
						}
					} else if (item == zoomResetMenuItem) {
						// Zoom and size resets are ignored while a plot or export is running.
						if (!isPlotRunning()) {
							plotPanel.resetZoom();
						}
					} else if (item == sizeResetMenuItem) {
						if (!isPlotRunning()) {
							int oh = optionsPanel.isVisible() ? optionsPanel
									.getHeight() : 0;
							// With a 250-pixel options panel showing, the window becomes 600 x 650
							// and the plot area 600 x 400.
							setSize(DEFAULT_SIZE.width, DEFAULT_SIZE.height
									+ oh);
							topPanel.setSize(DEFAULT_SIZE);
							validate();
						}
					} else if (item == refreshPlotMenuItem) {
						// Refresh requests new data; minimum and maximum are recomputed as well,
						// because a data change forces that flag on.
						if (!isPlotRunning())
							plotInfoChanged(true, false);
					} else if (item == exportDataMenuItem) {
						exportData();
					} else if (item == saveAsImageMenuItem) {
						savePlotAsImageFile();
					} else if (openTemplateMenuItems.contains(item)) {
						// open plot template
						openPlotTemplate(item.getText());
					} else if (item == savePlotTemplateMenuItem) {
						savePlotTemplate();
					} else if (item == saveAsPlotTemplateMenuItem) {
						saveAsPlotTemplate();
					} else if (deleteTemplateMenuItems.contains(item)) {
						// Only Yes deletes; No, Cancel or closing the confirmation leaves the
						// template in place.
						if (JOptionPane
								.showConfirmDialog(
										PlotWindow.this,
										"Do you really want to delete '"
												+ item.getText() + "'") == JOptionPane.YES_OPTION)
							deletePlotTemplate(item.getText());
					}

					// Runs after each menu action that does not return early, redrawing the plot
					// when user input is available.
					repaint();
				}

			} finally {
				// While a plot or export is running the wait cursor stays, and the worker's
				// callback restores it instead.
				if (!isPlotRunning())
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

	/**
	 * Hides the window through the window registry, drops the dialog, panel and previous plot
	 * params, disposes the window, then cancels registered plot and export workers. A cancelled
	 * worker's done returns early, so it neither draws into the cleared panel nor calls its
	 * callback.
	 */
	private void exit() {

	    // hide us and return
		RunPHM.runphm.getWinReg().hide(PlotWindow.this, true);

	    // clean up
	    plotControlDialog = null;
	    plotPanel = null;
	    prevPlotParamIndices = null;
	    prevPlotParams = null;
	    dispose();
	    
	    // cancel any thread which might be running
	    RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(PlotThread.class);
	    RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(DataExportThread.class);
	}
    }

	/**
	 * Redraws the plot when the window itself is resized; PlotThread makes the window
	 * non-resizable while plotting, so resize events arriving then are ignored here.
	 */
	public class ComponentHandler extends ComponentAdapter {
		/**
		 * Invoked upon moment of Component resize. Repaints the plot window.
		 * 
		 * @param e
		 */
		public void componentResized(ComponentEvent e) {

	    Component c = e.getComponent();
			if (c == PlotWindow.this && PlotWindow.this.isResizable()) {
		PlotWindow.this.repaint();
	    }
	}
    }

}
