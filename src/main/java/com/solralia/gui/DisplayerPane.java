/*
 * Hosts the design canvas, a scrolling JLayeredPane on which every label, component and signal
 * display of the design window's project is drawn as figures, with each kind stacked in its own
 * fixed layer. displayChanged rebuilds all figures from the model, and MouseHandler receives
 * canvas mouse and key events plus figure callbacks to run rubber-band and Control-click
 * selection, group dragging and popups. On each right-click the signal popup is rebuilt together
 * with several index-matched lists of menu items, signals and phases, which ActionHandler later
 * reads to turn a clicked item back into a signal and phase. selDisplays, lastX/lastY, currLabel
 * and currComp are state shared by the two handlers.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.ImageFigure;
import com.solralia.gui.utils.LabelFigure;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.Display;
import com.solralia.project.gui.LabelDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.MLabel;
import com.solralia.project.gui.SignalDisplay;
import com.solralia.project.gui.StateDisplay;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ResidualSignalManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class DisplayerPane extends JScrollPane
{
  private static final Logger log = Logger.getLogger(DisplayerPane.class.getName());
  /**
   * Layer for any display kind not matched in setLayer; the static block sets it from
   * JLayeredPane.DEFAULT_LAYER, which is 0 and so lies below every named layer here.
   */
  private static final int DEFAULT_LAYER;
  private static final int LINE_LAYER = 10;
  /**
   * Higher layer numbers paint above lower ones, so labels sit over states, states over signals,
   * and signals over component images. JLayeredPane.DRAG_LAYER, used for selected and dragged
   * figures, is above all of them.
   */
  private static final int COMPONENT_LAYER = 20;
  private static final int SIGNAL_LAYER = 30;
  private static final int STATE_LAYER = 40;
  private static final int LABEL_LAYER = 50;
  static
  {
    DEFAULT_LAYER = JLayeredPane.DEFAULT_LAYER;
  }
  /**
   * Margin added past the furthest figure edge when sizing the canvas, both in getDisplayableSize
   * and in boundsChanged when a figure moves beyond the current size.
   */
  public final static Dimension DELTA_SIZE = new Dimension(25, 25);
  /**
   * Lower bound per axis for getPrintableSize, so a sparse layout still yields at least 600 x 600.
   */
  public final static Dimension MIN_PRINTABLE_SIZE = new Dimension(600, 600);
  public final static Color BG_COLOR = Color.white;
  public final static Color FG_COLOR = Color.black;
  /**
   * Displays currently selected by rubber band or Control-click. Their figures sit disabled in
   * DRAG_LAYER until unselect or figureSelected puts them back. The arrange dialogs read this
   * list, and ActionHandler drops a display from it before moving or restacking that display
   * alone.
   */
  private ArrayList<Display> selDisplays = new ArrayList<>();
  /**
   * True while arrangeSelRows or arrangeSelCols is inside the dialog's setVisible call;
   * boundsChanged then only grows the canvas and scrolls, skipping group moves and drag-layer
   * changes.
   */
  private boolean arranging = false;
  private JPopupMenu bgPopupMenu;
  private JPopupMenu selPopupMenu;
  private JPopupMenu labelPopupMenu;
  private JPopupMenu compPopupMenu;
  private JPopupMenu sigPopupMenu;
  private JMenu allPhasesMenu;
  private JMenu plotRULMenu;
  private JMenuItem createLabelBGMenuItem;
  private JMenuItem createCompBGMenuItem;
  private JMenuItem lockDisplayBGMenuItem;
  /**
   * Not added to bgPopupMenu at build time; showPopup and the lock and unlock actions swap it with
   * lockDisplayBGMenuItem, so only the item that fits the current lock state is listed.
   */
  private JMenuItem unlockDisplayBGMenuItem;
  private JMenuItem rowSelMenuItem;
  private JMenuItem columnSelMenuItem;
  private JMenuItem editLabelMenuItem;
  private JMenuItem deleteLabelMenuItem;
  private JMenuItem posLabelMenuItem;
  private JMenuItem reportCompMenuItem;
  private JMenuItem renameCompMenuItem;
  private JMenuItem editCompMenuItem;
  private JMenuItem deleteCompMenuItem;
  private JMenuItem backCompMenuItem;
  private JMenuItem frontCompMenuItem;
  private JMenuItem posCompMenuItem;
  private JMenuItem allPhasesPlotMenuItem;
  private JMenuItem allPhasesHistogramMenuItem;
  private JMenuItem posSigMenuItem;
  private JMenuItem rulPlotMenuItem;
  private JMenuItem rulRangeLimitMenuItem;
  private JMenuItem rulFaultDetMenuItem;
  private JSeparator fontBackCompSep;
  /**
   * Rebuilt on every non-RUL signal popup. Item k of plotSigMenuItems, histogramSigMenuItems,
   * reportSigMenuItems and plotRangeSigMenuItems matches popupSigs.get(k) and
   * popupSigPhases.get(k), and ActionHandler maps a clicked item back to its signal and phase
   * through that shared index.
   */
  private ArrayList<JMenuItem> plotSigMenuItems;
  private ArrayList<JMenuItem> histogramSigMenuItems;
  private ArrayList<JMenuItem> reportSigMenuItems;
  private ArrayList<JMenuItem> plotRangeSigMenuItems;
  /**
   * Combination plot items: item k of each list pairs with element k of the phase list of the same
   * prefix (obsPredPhases and so on). A phase gets an item only if it offers that combination.
   */
  private ArrayList<JMenuItem> obsPredMenuItems;
  private ArrayList<JMenuItem> obsResMenuItems;
  private ArrayList<JMenuItem> obsFaultDetMenuItems;
  private ArrayList<JMenuItem> predResMenuItems;
  private ArrayList<JMenuItem> predFaultDetMenuItems;
  private ArrayList<JMenuItem> resFaultDetMenuItems;
  private JLayeredPane layeredPane;
  private DesignWindow designWin;
  private ActionHandler actionHandler;
  private MouseHandler mouseHandler;
  /**
   * Phase of each popupSigs entry at the same index. An observed signal is listed once for every
   * enabled phase, while predicted and residual signals are listed only under their own phase.
   */
  private ArrayList<Phase> popupSigPhases;
  private ArrayList<Phase> obsPredPhases;
  private ArrayList<Phase> obsResPhases;
  private ArrayList<Phase> obsFaultDetPhases;
  private ArrayList<Phase> predResPhases;
  private ArrayList<Phase> predFaultDetPhases;
  private ArrayList<Phase> resFaultDetPhases;
  /**
   * Signals from the most recent signal popup. For an RUL display it holds just that signal; if no
   * other entry qualified it falls back to the display's first signal, so Set Position always has
   * a target at index 0.
   */
  private ArrayList<Signal> popupSigs;
  /**
   * Popup anchor in canvas coordinates; also the place where New Label and New Component create
   * their element.
   */
  private int lastX, lastY;
  /**
   * Targets of the label and component popups, recorded by showPopup before the menu is shown and
   * used by the matching actions.
   */
  private MLabel currLabel;
  private MComponent currComp;
  /**
   * Leaves the handlers, menus and canvas null; only the DesignWindow constructor produces a
   * working pane.
   */
  public DisplayerPane()
  {
  }
  /**
   * The menus are built before the canvas because their items need actionHandler. The same
   * mouseHandler listens on the canvas and is later handed to every display's figures, so figure
   * callbacks and canvas events share one selection and one Control-key state.
   */
  public DisplayerPane(DesignWindow designWinIn)
  {
    designWin = designWinIn;
    actionHandler = new ActionHandler();
    mouseHandler = new MouseHandler();
    buildPopupMenus();
    layeredPane = new JLayeredPane();
    layeredPane.setAutoscrolls(true);
    // The canvas must be focusable for the key listener to track the Control key; mouseEntered
    // requests focus.
    layeredPane.setFocusable(true);
    layeredPane.setBackground(BG_COLOR);
    layeredPane.setForeground(FG_COLOR);
    layeredPane.addMouseListener(mouseHandler);
    layeredPane.addMouseMotionListener(mouseHandler);
    layeredPane.addKeyListener(mouseHandler);
    setViewportView(layeredPane);
    // The viewport copies the canvas colours so any area outside the canvas bounds looks the same.
    getViewport().setBackground(layeredPane.getBackground());
    getViewport().setForeground(layeredPane.getForeground());
    setWheelScrollingEnabled(true);
    setViewportBorder(BorderFactory.createLoweredBevelBorder());
  }
  public JLayeredPane getLayeredPane()
  {
    return layeredPane;
  }
  /**
   * Creates the fixed popups once. The signal popup is only seeded here: showPopup clears and
   * refills it, and it re-adds the persistent All Phases and RUL submenus and the Set Position
   * item as needed.
   */
  private void buildPopupMenus()
  {
    bgPopupMenu = new JPopupMenu("Displayer Actions");
    bgPopupMenu.add(createLabelBGMenuItem = GUIToolkit.getPrefMenuItem("New Label", actionHandler));
    bgPopupMenu.add(createCompBGMenuItem = GUIToolkit.getPrefMenuItem("New Component", actionHandler));
    bgPopupMenu.add(lockDisplayBGMenuItem = GUIToolkit.getPrefMenuItem("Lock Display", actionHandler));
    unlockDisplayBGMenuItem = GUIToolkit.getPrefMenuItem("Unlock Display", actionHandler);
    // Selection Popup
    selPopupMenu = new JPopupMenu("Selection Actions");
    selPopupMenu.add(rowSelMenuItem = GUIToolkit.getPrefMenuItem("Arrange by Rows", actionHandler));
    selPopupMenu.add(columnSelMenuItem = GUIToolkit.getPrefMenuItem("Arrange by Columns", actionHandler));
    // Label Popup
    labelPopupMenu = new JPopupMenu("Label Actions");
    labelPopupMenu.add(editLabelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler));
    labelPopupMenu.add(deleteLabelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
    labelPopupMenu.add(posLabelMenuItem = GUIToolkit.getPrefMenuItem("Set Position", actionHandler));
    // Component Popup
    compPopupMenu = new JPopupMenu("Component Actions");
    compPopupMenu.add(renameCompMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler));
    compPopupMenu.add(editCompMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler));
    compPopupMenu.add(deleteCompMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
    // The separator and both stacking items are removed and then re-added only for components
    // whose position is not locked, in showPopup.
    compPopupMenu.add(fontBackCompSep = new JSeparator());
    compPopupMenu.add(frontCompMenuItem = GUIToolkit.getPrefMenuItem("Bring to Front", actionHandler));
    compPopupMenu.add(backCompMenuItem = GUIToolkit.getPrefMenuItem("Send to Back", actionHandler));
    compPopupMenu.add(posCompMenuItem = GUIToolkit.getPrefMenuItem("Set Position", actionHandler));
    // Signal Popup
    sigPopupMenu = new JPopupMenu("Signal Actions");
    sigPopupMenu.add(posSigMenuItem = GUIToolkit.getPrefMenuItem("Set Position", actionHandler));
    allPhasesMenu = new JMenu("All Phases");
    allPhasesPlotMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
    allPhasesHistogramMenuItem = GUIToolkit.getPrefMenuItem("Histogram", actionHandler);
    allPhasesMenu.add(allPhasesPlotMenuItem);
    plotRULMenu = new JMenu("RUL");
    rulPlotMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
    // Check box for the RUL signal's plot-range flag; showPopup sets its state from the signal
    // each time the menu opens.
    rulRangeLimitMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Plot Range Limits", actionHandler);
    // Kept out of the RUL submenu; showPopup adds it directly to the signal popup after that
    // submenu.
    rulFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Plot RUL/Fault Detector", actionHandler);
    plotRULMenu.add(rulPlotMenuItem);
    plotRULMenu.add(rulRangeLimitMenuItem);
  }
  /**
   * Adds the figure to the canvas, then assigns its layer and, for component figures, their saved
   * stacking position within the layer.
   */
  private void addFigure(Component figure, Display display)
  {
    layeredPane.add(figure);
    setLayer(figure, display);
  }
  private void setLayer(Component figure, Display display)
  {
    // The layer is chosen from the display kind, tested in the order component, signal, state,
    // label; any other kind falls to DEFAULT_LAYER. unselect and boundsChanged also call this to
    // bring figures back from DRAG_LAYER.
    layeredPane.setLayer(figure, (display instanceof ComponentDisplay) ? COMPONENT_LAYER : (display instanceof SignalDisplay) ? SIGNAL_LAYER : (display instanceof StateDisplay) ? STATE_LAYER : (display instanceof LabelDisplay) ? LABEL_LAYER : DEFAULT_LAYER);
    // A component display stores separate stacking indexes for its image figure and its label
    // figure, set by Bring to Front and Send to Back, so a canvas rebuild restores their order
    // within each layer.
    if (display instanceof ComponentDisplay)
    {
      ComponentDisplay d = (ComponentDisplay)display;
      if (figure instanceof ImageFigure)
        layeredPane.setPosition(figure, d.getPositionInImageLayer());
      if (figure instanceof LabelFigure)
        layeredPane.setPosition(figure, d.getPositionInLabelLayer());
    }
  }
  /**
   * Label displays come first, then component displays, then signal displays; displayChangedEDT
   * adds figures in this order and select scans displays in it.
   */
  public ArrayList<Display> getDisplays()
  {
    ArrayList<Display> displays = new ArrayList<>();
    displays.addAll(getLabelDisplays());
    displays.addAll(getCompDisplays());
    displays.addAll(getSignalDisplays());
    return displays;
  }
  public ArrayList<Display> getLabelDisplays()
  {
    ArrayList<Display> displays = new ArrayList<>();
    // contains skips a display already listed, so a display shared by several labels appears once;
    // labels with no display are skipped.
    ArrayList<MLabel> labels = designWin.getElement().getLabelManager().getElements();
    for (MLabel label : labels)
      if (label.getLabelDisplay() != null)
        if (!displays.contains(label.getLabelDisplay()))
          displays.add(label.getLabelDisplay());
    return displays;
  }
  public ArrayList<Display> getCompDisplays()
  {
    ArrayList<Display> displays = new ArrayList<>();
    ArrayList<MComponent> comps = designWin.getElement().getCompManager().getElements();
    for (MComponent comp : comps)
      if (comp.getCompDisplay() != null)
        if (!displays.contains(comp.getCompDisplay()))
          displays.add(comp.getCompDisplay());
    return displays;
  }
  /**
   * Walks each correlation model: its observed signals, then the predicted and residual signals of
   * every phase, then the project's RUL signals. A signal without a display contributes nothing.
   */
  public ArrayList<Display> getSignalDisplays()
  {
    ArrayList<Display> displays = new ArrayList<>();
    CorrelationModelManager corrModelMngr = designWin.getElement().getCorrModelManager();
    ArrayList<CorrelationModel> corrModels = corrModelMngr.getElements();
    for (CorrelationModel corrModel : corrModels)
    {
      ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
      ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
      for (ObservedSignal obsSig : obsSigs)
        if (obsSig.getSignalDisplay() != null)
          if (!displays.contains(obsSig.getSignalDisplay()))
            displays.add(obsSig.getSignalDisplay());
      // Iterates getElements rather than getEnabledPhases, so signals of disabled phases still
      // have their displays drawn.
      for (Phase phase : corrModel.getPhaseManager().getElements())
      {
        PredictiveModelManager predModelMngr = phase.getPredModelManager();
        PredictedSignalManager predSigMngr = predModelMngr.getPredSignalManager();
        ArrayList<PredictedSignal> predSigs = predSigMngr.getElements();
        for (PredictedSignal predSig : predSigs)
          if (predSig.getSignalDisplay() != null)
            if (!displays.contains(predSig.getSignalDisplay()))
              displays.add(predSig.getSignalDisplay());
        ResidualSignalManager resSigMngr = predModelMngr.getResSignalManager();
        ArrayList<ResidualSignal> resSigs = resSigMngr.getElements();
        for (ResidualSignal resSig : resSigs)
          if (resSig.getSignalDisplay() != null)
            if (!displays.contains(resSig.getSignalDisplay()))
              displays.add(resSig.getSignalDisplay());
      }
    }
    // RUL displays are appended without the contains check used for the other signal kinds.
    for (RULSignal sig : designWin.getElement().getProgModelManager().getRULSigManager().getElements())
      if (sig.getSignalDisplay() != null)
        displays.add(sig.getSignalDisplay());
    return displays;
  }
  /**
   * Smallest size, measured from the origin, that reaches the far right and bottom edge of every
   * figure bound reported by every display.
   */
  public Dimension getFittableSize()
  {
    // rBounds keeps x and y at 0, and only width and height are set to a far corner, so each union
    // extends fBounds from the origin. For example, image bounds (100, 40, 50, 30) give rBounds
    // 150 x 70.
    Rectangle rBounds = new Rectangle();
    Rectangle fBounds = new Rectangle();
    ArrayList<Display> displays = getDisplays();
    for (int i = 0;i < displays.size();i++)
    {
      Display display = displays.get(i);
      if (display instanceof ComponentDisplay)
      {
        ComponentDisplay cDisplay = (ComponentDisplay)display;
        Rectangle imageBounds = cDisplay.getImageBounds();
        rBounds.width = imageBounds.x + imageBounds.width;
        rBounds.height = imageBounds.y + imageBounds.height;
        fBounds = fBounds.union(rBounds);
        Rectangle labelBounds = cDisplay.getLabelBounds();
        rBounds.width = labelBounds.x + labelBounds.width;
        rBounds.height = labelBounds.y + labelBounds.height;
        fBounds = fBounds.union(rBounds);
      }
      else if (display instanceof SignalDisplay)
      {
        SignalDisplay sDisplay = (SignalDisplay)display;
        Rectangle valueBounds = sDisplay.getValueBounds();
        rBounds.width = valueBounds.x + valueBounds.width;
        rBounds.height = valueBounds.y + valueBounds.height;
        fBounds = fBounds.union(rBounds);
        Rectangle labelBounds = sDisplay.getLabelBounds();
        rBounds.width = labelBounds.x + labelBounds.width;
        rBounds.height = labelBounds.y + labelBounds.height;
        fBounds = fBounds.union(rBounds);
      }
      else if (display instanceof StateDisplay)
      {
        StateDisplay sDisplay = (StateDisplay)display;
        Rectangle labelBounds = sDisplay.getLabelBounds();
        rBounds.width = labelBounds.x + labelBounds.width;
        rBounds.height = labelBounds.y + labelBounds.height;
        fBounds = fBounds.union(rBounds);
      }
      else if (display instanceof LabelDisplay)
      {
        LabelDisplay lDisplay = (LabelDisplay)display;
        Rectangle labelBounds = lDisplay.getLabelBounds();
        rBounds.width = labelBounds.x + labelBounds.width;
        rBounds.height = labelBounds.y + labelBounds.height;
        fBounds = fBounds.union(rBounds);
      }
    }
    // Since every union starts at (0, 0), the size equals the furthest right and bottom edges;
    // with no displays it is 0 x 0.
    return fBounds.getSize();
  }
  /**
   * Fittable size raised to at least MIN_PRINTABLE_SIZE on each axis; for example, 800 x 400
   * becomes 800 x 600.
   */
  public Dimension getPrintableSize()
  {
    Dimension fSize = getFittableSize();
    return new Dimension(Math.max(MIN_PRINTABLE_SIZE.width, fSize.width), Math.max(MIN_PRINTABLE_SIZE.height, fSize.height));
  }
  /**
   * Fittable size plus DELTA_SIZE; for example, 800 x 400 becomes 825 x 425. displayChangedEDT
   * uses it as the canvas preferred size.
   */
  public Dimension getDisplayableSize()
  {
    Dimension fSize = getFittableSize();
    return new Dimension(fSize.width + DELTA_SIZE.width, fSize.height + DELTA_SIZE.height);
  }
  /**
   * Shows the popup for the display that raised it. For signal displays it first rebuilds
   * sigPopupMenu and all the index-matched lists that ActionHandler reads; for component and label
   * displays it records the target element. A state display gets no popup.
   */
  public void showPopup(Display display, Point offset)
  {
    // If EditorPanel.elementChanged throws, the method returns without showing any popup and
    // without touching lastX, lastY or the lists.
    try
    {
      EditorPanel.elementChanged();
    }
    catch (Exception e)
    {
      return;
    }
    lastX = offset.x;
    lastY = offset.y;
    if (display instanceof SignalDisplay)
    {
      // The first signal decides the menu shape: an RUL signal gets only the RUL menu, and
      // anything else gets phase menus built from observed, predicted and residual signals. get(0)
      // requires the display to hold at least one signal.
      ArrayList<Signal> rSignals = ((SignalDisplay)display).getSignals();
      sigPopupMenu.removeAll();
      popupSigs = new ArrayList<>();
      if (rSignals.get(0) instanceof RULSignal)
      {
        popupSigs.add(rSignals.get(0));
        sigPopupMenu.add(plotRULMenu);
        // The check box is synced to the signal's current flag every time the popup opens.
        rulRangeLimitMenuItem.setSelected(rSignals.get(0).isPlotRangeLimits());
        sigPopupMenu.add(rulFaultDetMenuItem);
      }
      else
      {
        // Fresh lists each time, so items from an earlier popup can no longer match an action
        // source.
        reportSigMenuItems = new ArrayList<>();
        plotSigMenuItems = new ArrayList<>();
        histogramSigMenuItems = new ArrayList<>();
        plotRangeSigMenuItems = new ArrayList<>();
        obsPredMenuItems = new ArrayList<>();
        obsResMenuItems = new ArrayList<>();
        obsFaultDetMenuItems = new ArrayList<>();
        predResMenuItems = new ArrayList<>();
        predFaultDetMenuItems = new ArrayList<>();
        resFaultDetMenuItems = new ArrayList<>();
        popupSigPhases = new ArrayList<>();
        obsPredPhases = new ArrayList<>();
        obsResPhases = new ArrayList<>();
        obsFaultDetPhases = new ArrayList<>();
        predResPhases = new ArrayList<>();
        predFaultDetPhases = new ArrayList<>();
        resFaultDetPhases = new ArrayList<>();
        // corrModel is the model whose enabled phases become the submenus. The first qualifying
        // signal fixes it, and signals of any other model are skipped.
        CorrelationModel corrModel = null;
        ArrayList<Phase> enabledPhases = new ArrayList<>();
        JMenu sigPhaseMenus[] = null;
        boolean obsAvails[] = null;
        boolean predAvails[] = null;
        boolean resAvails[] = null;
        boolean obsFaultDetAvails[] = null;
        boolean predFaultDetAvails[] = null;
        boolean resFaultDetAvails[] = null;
        // Three passes in a fixed order, observed then predicted then residual, so within a phase
        // menu the observed signal submenus come first. Any pass can be the one that first sets
        // corrModel and creates the phase menus and availability arrays.
        for (int i = 0;i < rSignals.size();i++)
          if (rSignals.get(i) instanceof ObservedSignal)
          {
            CorrelationModel sigCorrModel = UserToolkit.getParent(CorrelationModel.class, rSignals.get(i));
            if (sigCorrModel != null)
            {
              if (sigCorrModel != corrModel)
              {
                if (corrModel != null) // Must be in same Model
                  continue;
                corrModel = sigCorrModel;
                // The phase menus and the six availability arrays are all sized to the enabled
                // phases; index j in each of them refers to enabledPhases.get(j).
                enabledPhases = corrModel.getPhaseManager().getEnabledPhases();
                obsAvails = new boolean[enabledPhases.size()];
                predAvails = new boolean[enabledPhases.size()];
                resAvails = new boolean[enabledPhases.size()];
                obsFaultDetAvails = new boolean[enabledPhases.size()];
                predFaultDetAvails = new boolean[enabledPhases.size()];
                resFaultDetAvails = new boolean[enabledPhases.size()];
                sigPhaseMenus = new JMenu[enabledPhases.size()];
                for (int j = 0;j < enabledPhases.size();j++)
                {
                  sigPopupMenu.add(sigPhaseMenus[j] = new JMenu("" + enabledPhases.get(j)));
                  obsAvails[j] = false;
                  predAvails[j] = false;
                  resAvails[j] = false;
                  obsFaultDetAvails[j] = false;
                  predFaultDetAvails[j] = false;
                  resFaultDetAvails[j] = false;
                }
                // The All Phases submenu is added only here, and only when more than one phase is
                // enabled; the predicted and residual passes do not add it.
                if (enabledPhases.size() > 1)
                  sigPopupMenu.add(allPhasesMenu);
              }
              // An observed signal belongs to every phase, so it gets a submenu under each enabled
              // phase and one popupSigs entry per phase. With two enabled phases and one observed
              // signal, that signal sits at indexes 0 and 1, paired with the first and second
              // phase.
              for (int j = 0;j < enabledPhases.size();j++)
              {
                JMenu sigPhaseMenu = sigPhaseMenus[j];
                popupSigPhases.add(enabledPhases.get(j));
                popupSigs.add(rSignals.get(i));
                JMenu sigMenu = null;
                // The submenu title is the string form of the signal just appended to popupSigs.
                sigPhaseMenu.add(sigMenu = new JMenu("" + popupSigs.get(popupSigs.size() - 1)));
                reportSigMenuItems.add(GUIToolkit.getPrefMenuItem("Report", actionHandler));
                sigMenu.add(reportSigMenuItems.get(reportSigMenuItems.size() - 1));
                plotSigMenuItems.add(GUIToolkit.getPrefMenuItem("Plot", actionHandler));
                sigMenu.add(plotSigMenuItems.get(plotSigMenuItems.size() - 1));
                histogramSigMenuItems.add(GUIToolkit.getPrefMenuItem("Histogram", actionHandler));
                sigMenu.add(histogramSigMenuItems.get(histogramSigMenuItems.size() - 1));
                JCheckBoxMenuItem plotRangeMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Plot Range Limits", actionHandler);
                plotRangeMenuItem.setSelected(rSignals.get(i).isPlotRangeLimits());
                plotRangeSigMenuItems.add(plotRangeMenuItem);
                sigMenu.add(new JSeparator());
                sigMenu.add(plotRangeSigMenuItems.get(plotRangeSigMenuItems.size() - 1));
                obsAvails[j] = true;
              }
            }
          }
        // Predicted and residual signals are listed only when the project is calibrated; otherwise
        // those two passes add nothing.
        boolean projectCalibrated = designWin.getElement().isCalibrated();
        for (int i = 0;i < rSignals.size();i++)
          if (projectCalibrated && rSignals.get(i) instanceof PredictedSignal)
          {
            CorrelationModel sigCorrModel = UserToolkit.getParent(CorrelationModel.class, rSignals.get(i));
            if (sigCorrModel != null)
            {
              if (sigCorrModel != corrModel)
              {
                if (corrModel != null) // Must be in same Model
                  continue;
                corrModel = sigCorrModel;
                enabledPhases = corrModel.getPhaseManager().getEnabledPhases();
                obsAvails = new boolean[enabledPhases.size()];
                predAvails = new boolean[enabledPhases.size()];
                resAvails = new boolean[enabledPhases.size()];
                obsFaultDetAvails = new boolean[enabledPhases.size()];
                predFaultDetAvails = new boolean[enabledPhases.size()];
                resFaultDetAvails = new boolean[enabledPhases.size()];
                sigPhaseMenus = new JMenu[enabledPhases.size()];
                for (int j = 0;j < enabledPhases.size();j++)
                {
                  sigPopupMenu.add(sigPhaseMenus[j] = new JMenu("" + enabledPhases.get(j)));
                  obsAvails[j] = false;
                  predAvails[j] = false;
                  resAvails[j] = false;
                  obsFaultDetAvails[j] = false;
                  predFaultDetAvails[j] = false;
                  resFaultDetAvails[j] = false;
                }
              }
              // A predicted signal is listed only under its own phase, and only if that phase is
              // enabled; in any other case no entry is made for it.
              Phase sigPhase = UserToolkit.getParent(Phase.class, rSignals.get(i));
              for (int j = 0;j < enabledPhases.size();j++)
                if (sigPhase == enabledPhases.get(j))
                {
                  JMenu sigPhaseMenu = sigPhaseMenus[j];
                  popupSigPhases.add(enabledPhases.get(j));
                  popupSigs.add(rSignals.get(i));
                  JMenu sigMenu = null;
                  sigPhaseMenu.add(sigMenu = new JMenu("" + popupSigs.get(popupSigs.size() - 1)));
                  reportSigMenuItems.add(GUIToolkit.getPrefMenuItem("Report", actionHandler));
                  sigMenu.add(reportSigMenuItems.get(reportSigMenuItems.size() - 1));
                  plotSigMenuItems.add(GUIToolkit.getPrefMenuItem("Plot", actionHandler));
                  sigMenu.add(plotSigMenuItems.get(plotSigMenuItems.size() - 1));
                  histogramSigMenuItems.add(GUIToolkit.getPrefMenuItem("Histogram", actionHandler));
                  sigMenu.add(histogramSigMenuItems.get(histogramSigMenuItems.size() - 1));
                  JCheckBoxMenuItem plotRangeMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Plot Range Limits", actionHandler);
                  plotRangeMenuItem.setSelected(rSignals.get(i).isPlotRangeLimits());
                  plotRangeSigMenuItems.add(plotRangeMenuItem);
                  sigMenu.add(new JSeparator());
                  sigMenu.add(plotRangeSigMenuItems.get(plotRangeSigMenuItems.size() - 1));
                  predAvails[j] = true;
                }
            }
          }
        for (int i = 0;i < rSignals.size();i++)
          if (projectCalibrated && rSignals.get(i) instanceof ResidualSignal)
          {
            CorrelationModel sigCorrModel = UserToolkit.getParent(CorrelationModel.class, rSignals.get(i));
            if (sigCorrModel != null)
            {
              if (sigCorrModel != corrModel)
              {
                if (corrModel != null) // Must be in same Model
                  continue;
                corrModel = sigCorrModel;
                enabledPhases = corrModel.getPhaseManager().getEnabledPhases();
                obsAvails = new boolean[enabledPhases.size()];
                predAvails = new boolean[enabledPhases.size()];
                resAvails = new boolean[enabledPhases.size()];
                obsFaultDetAvails = new boolean[enabledPhases.size()];
                predFaultDetAvails = new boolean[enabledPhases.size()];
                resFaultDetAvails = new boolean[enabledPhases.size()];
                sigPhaseMenus = new JMenu[enabledPhases.size()];
                for (int j = 0;j < enabledPhases.size();j++)
                {
                  sigPopupMenu.add(sigPhaseMenus[j] = new JMenu("" + enabledPhases.get(j)));
                  obsAvails[j] = false;
                  predAvails[j] = false;
                  resAvails[j] = false;
                  obsFaultDetAvails[j] = false;
                  predFaultDetAvails[j] = false;
                  resFaultDetAvails[j] = false;
                }
              }
              // As with predicted signals, a residual signal is listed only under its own enabled
              // phase.
              Phase sigPhase = UserToolkit.getParent(Phase.class, rSignals.get(i));
              for (int j = 0;j < enabledPhases.size();j++)
                if (sigPhase == enabledPhases.get(j))
                {
                  JMenu sigPhaseMenu = sigPhaseMenus[j];
                  popupSigPhases.add(enabledPhases.get(j));
                  popupSigs.add(rSignals.get(i));
                  JMenu sigMenu = null;
                  sigPhaseMenu.add(sigMenu = new JMenu("" + popupSigs.get(popupSigs.size() - 1)));
                  reportSigMenuItems.add(GUIToolkit.getPrefMenuItem("Report", actionHandler));
                  sigMenu.add(reportSigMenuItems.get(reportSigMenuItems.size() - 1));
                  plotSigMenuItems.add(GUIToolkit.getPrefMenuItem("Plot", actionHandler));
                  sigMenu.add(plotSigMenuItems.get(plotSigMenuItems.size() - 1));
                  histogramSigMenuItems.add(GUIToolkit.getPrefMenuItem("Histogram", actionHandler));
                  sigMenu.add(histogramSigMenuItems.get(histogramSigMenuItems.size() - 1));
                  JCheckBoxMenuItem plotRangeMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Plot Range Limits", actionHandler);
                  plotRangeMenuItem.setSelected(rSignals.get(i).isPlotRangeLimits());
                  plotRangeSigMenuItems.add(plotRangeMenuItem);
                  sigMenu.add(new JSeparator());
                  sigMenu.add(plotRangeSigMenuItems.get(plotRangeSigMenuItems.size() - 1));
                  resAvails[j] = true;
                }
            }
          }
        // For each enabled phase, flags which signal kinds listed in that phase feed an enabled
        // fault detector, then adds the combination items whose two parts are available. Each
        // added item appends its phase to the matching list, so item k and phase k stay paired.
        for (int j = 0;j < enabledPhases.size();j++)
        {
          Phase phase = enabledPhases.get(j);
          for (FaultDetector faultDet : phase.getFaultDetManager().getEnabledFaultDets())
          {
            for (int i = 0;i < popupSigs.size();i++)
              if (popupSigPhases.get(i) == phase)
              {
                Signal popupSig = popupSigs.get(i);
                // Identity comparison: the detector's input must be the very signal object listed
                // in the popup.
                if (popupSig == faultDet.getInputSignal())
                  if (popupSig instanceof ObservedSignal)
                    obsFaultDetAvails[j] = true;
                  else if (popupSig instanceof PredictedSignal)
                    predFaultDetAvails[j] = true;
                  else if (popupSig instanceof ResidualSignal)
                    resFaultDetAvails[j] = true;
                // Stops scanning once all three kinds are flagged, since no later signal can
                // change the result.
                if (obsFaultDetAvails[j] && predFaultDetAvails[j] && resFaultDetAvails[j])
                  break;
              }
            if (obsFaultDetAvails[j] && predFaultDetAvails[j] && resFaultDetAvails[j])
              break;
          }
          // Example: a phase listing an observed and a predicted signal, with no residual and a
          // detector fed by the predicted one, gets the Observation/Prediction and
          // Prediction/Fault Detector items.
          if (obsAvails[j])
          {
            if (predAvails[j])
            {
              obsPredPhases.add(phase);
              obsPredMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Observation/Prediction", actionHandler));
              sigPhaseMenus[j].add(obsPredMenuItems.get(obsPredMenuItems.size() - 1));
            }
            if (resAvails[j])
            {
              obsResPhases.add(phase);
              obsResMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Observation/Residual", actionHandler));
              sigPhaseMenus[j].add(obsResMenuItems.get(obsResMenuItems.size() - 1));
            }
            if (obsFaultDetAvails[j])
            {
              obsFaultDetPhases.add(phase);
              obsFaultDetMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Observation/Fault Detector", actionHandler));
              sigPhaseMenus[j].add(obsFaultDetMenuItems.get(obsFaultDetMenuItems.size() - 1));
            }
          }
          if (predAvails[j])
          {
            if (resAvails[j])
            {
              predResPhases.add(phase);
              predResMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Prediction/Residual", actionHandler));
              sigPhaseMenus[j].add(predResMenuItems.get(predResMenuItems.size() - 1));
            }
            if (predFaultDetAvails[j])
            {
              predFaultDetPhases.add(phase);
              predFaultDetMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Prediction/Fault Detector", actionHandler));
              sigPhaseMenus[j].add(predFaultDetMenuItems.get(predFaultDetMenuItems.size() - 1));
            }
          }
          // The residual/fault detector item needs a listed residual signal and a detector fed by
          // one.
          if (resAvails[j] && resFaultDetAvails[j])
          {
            resFaultDetPhases.add(phase);
            resFaultDetMenuItems.add(GUIToolkit.getPrefMenuItem("Plot Residual/Fault Detector", actionHandler));
            sigPhaseMenus[j].add(resFaultDetMenuItems.get(resFaultDetMenuItems.size() - 1));
          }
        }
      }
      // Keeps popupSigs non-empty for Set Position, which reads index 0. This applies, for
      // example, to a display of predicted signals in an uncalibrated project.
      if (popupSigs.isEmpty() && !rSignals.isEmpty())
        popupSigs.add(rSignals.get(0));
      // Set Position is always placed last, after the phase or RUL menus.
      sigPopupMenu.add(posSigMenuItem);
      sigPopupMenu.show(layeredPane, lastX, lastY);
    }
    else if (display instanceof ComponentDisplay)
    {
      currComp = ((ComponentDisplay)display).getComp();
      // The stacking items are removed first so that repeated popups do not add them twice. They
      // are re-added only when the component's position is not locked.
      compPopupMenu.remove(fontBackCompSep);
      compPopupMenu.remove(frontCompMenuItem);
      compPopupMenu.remove(backCompMenuItem);
      if (!((ComponentDisplay)display).isPositionLocked())
      {
        compPopupMenu.add(fontBackCompSep);
        compPopupMenu.add(frontCompMenuItem);
        compPopupMenu.add(backCompMenuItem);
      }
      compPopupMenu.show(layeredPane, lastX, lastY);
    }
    else if (display instanceof StateDisplay)
    {
    }
    else if (display instanceof LabelDisplay)
    {
      currLabel = ((LabelDisplay)display).getLabel();
      labelPopupMenu.show(layeredPane, lastX, lastY);
    }
  }
  /**
   * Background popup. Removing one lock item and adding the other leaves exactly the item that
   * fits the project's display-locked setting, whatever the menu held before.
   */
  public void showPopup(Point offset)
  {
    lastX = offset.x;
    lastY = offset.y;
    if (designWin.getElement().getProjectSettings().isDisplayLocked())
    {
      bgPopupMenu.remove(lockDisplayBGMenuItem);
      bgPopupMenu.add(unlockDisplayBGMenuItem);
    }
    else
    {
      bgPopupMenu.remove(unlockDisplayBGMenuItem);
      bgPopupMenu.add(lockDisplayBGMenuItem);
    }
    bgPopupMenu.show(layeredPane, lastX, lastY);
  }
  /**
   * The selection popup is shown only when the display is unlocked; otherwise nothing happens and
   * lastX and lastY keep their old values.
   */
  public void showSelPopup(Point offset)
  {
    if (!designWin.getElement().getProjectSettings().isDisplayLocked())
    {
      lastX = offset.x;
      lastY = offset.y;
      selPopupMenu.show(layeredPane, lastX, lastY);
    }
  }
  /**
   * Looks up the private displayChangedEDT by reflection, makes it accessible and hands it to
   * EDTExecThread.invokeEDTandWait. If the lookup fails, the request is silently dropped and no
   * rebuild happens.
   */
  public void displayChanged()
  {
    try
    {
      Method m = DisplayerPane.class.getDeclaredMethod("displayChangedEDT");
      m.setAccessible(true);
      EDTExecThread.invokeEDTandWait(this, m, new Object[0]);
    }
    catch (NoSuchMethodException e)
    {
    }
  }
  /**
   * Full rebuild: sets the preferred size from the model, discards every figure and asks each
   * display to create new ones wired to mouseHandler. An exception is logged, and the canvas is
   * still repainted with the figures added before it.
   */
  private void displayChangedEDT()
  {
    try
    {
      Dimension size = getDisplayableSize();
      layeredPane.setPreferredSize(size);
      layeredPane.removeAll();
      ArrayList<Display> displays = getDisplays();
      for (int i = 0;i < displays.size();i++)
      {
        Display display = displays.get(i);
        ArrayList<Component> figures = display.createFigures(mouseHandler);
        for (int j = 0;j < figures.size();j++)
          addFigure(figures.get(j), display);
      }
    }
    catch (Exception ex)
    {
      log.severe(UserToolkit.getDetailedErrorMessage(ex));
    }
    repaint();
  }
  /**
   * One listener for every popup item, matching the event source against stored items by identity.
   * A first if/else chain handles the fixed items; later independent checks handle per-popup items
   * and return once one matches, which skips the final repaint. Any throwable is shown in an error
   * dialog.
   */
  class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      Object source = event.getSource();
      try
      {
        if (source == rowSelMenuItem)
          arrangeSelRows();
        else if (source == columnSelMenuItem)
          arrangeSelCols();
        else if (source == createLabelBGMenuItem)
          designWin.createLabel(lastX, lastY);
        else if (source == editLabelMenuItem)
          designWin.edit(currLabel);
        else if (source == deleteLabelMenuItem)
          designWin.delete(currLabel);
        else if (source == createCompBGMenuItem)
          designWin.createComp(lastX, lastY);
        else if (source == reportCompMenuItem)
          designWin.report(currComp);
        else if (source == renameCompMenuItem)
          designWin.rename(currComp);
        else if (source == editCompMenuItem)
          designWin.edit(currComp);
        else if (source == deleteCompMenuItem)
          designWin.delete(currComp);
        else if (source == deleteCompMenuItem)
          designWin.delete(currComp);
        else if (source == frontCompMenuItem)
        {
          // The display leaves the selection so it is restacked on its own; its figures return
          // from DRAG_LAYER to their normal layers and are re-enabled, because selected figures
          // sit disabled.
          ComponentDisplay d = currComp.getCompDisplay();
          if (selDisplays != null)
            if (selDisplays.contains(d))
              selDisplays.remove(d);
          for (Component fig : d.getFigures())
          {
            if (fig instanceof ImageFigure)
              layeredPane.setLayer(fig, COMPONENT_LAYER);
            if (fig instanceof LabelFigure)
              layeredPane.setLayer(fig, LABEL_LAYER);
            // moveToFront changes order only within the figure's layer. The resulting index is
            // saved on the display so the next canvas rebuild restores it through setLayer.
            layeredPane.moveToFront(fig);
            if (fig instanceof ImageFigure)
              d.setPositionInImageLayer(layeredPane.getPosition(fig));
            if (fig instanceof LabelFigure)
              d.setPositionInLabelLayer(layeredPane.getPosition(fig));
            fig.setEnabled(true);
          }
        }
        else if (source == backCompMenuItem)
        {
          ComponentDisplay d = currComp.getCompDisplay();
          if (selDisplays != null)
            if (selDisplays.contains(d))
              selDisplays.remove(d);
          for (Component fig : d.getFigures())
          {
            if (fig instanceof ImageFigure)
              layeredPane.setLayer(fig, COMPONENT_LAYER);
            if (fig instanceof LabelFigure)
              layeredPane.setLayer(fig, LABEL_LAYER);
            // Same as Bring to Front, but the figure goes to the bottom of its layer and that
            // index is saved instead.
            layeredPane.moveToBack(fig);
            if (fig instanceof ImageFigure)
              d.setPositionInImageLayer(layeredPane.getPosition(fig));
            if (fig instanceof LabelFigure)
              d.setPositionInLabelLayer(layeredPane.getPosition(fig));
            fig.setEnabled(true);
          }
        }
        else if (source == posCompMenuItem)
        {
          // Removed from the selection before the dialog so it is positioned alone; the dialog
          // gets mouseHandler as its listener.
          ComponentDisplay d = currComp.getCompDisplay();
          if (selDisplays != null)
            if (selDisplays.contains(d))
              selDisplays.remove(d);
          SizePositionDialog dialog = new SizePositionDialog(designWin, d, mouseHandler);
          dialog.setVisible(true);
        }
        else if (source == posSigMenuItem)
        {
          // Uses the first popup signal, which for a multi-signal display is the first entry
          // showPopup built.
          Object sigObj = popupSigs.get(0);
          if (sigObj instanceof Signal)
          {
            SignalDisplay d = ((Signal)sigObj).getSignalDisplay();
            if (selDisplays != null)
              if (selDisplays.contains(d))
                selDisplays.remove(d);
            SizePositionDialog dialog = new SizePositionDialog(designWin, d, mouseHandler);
            dialog.setVisible(true);
          }
        }
        else if (source == posLabelMenuItem)
        {
          LabelDisplay d = currLabel.getLabelDisplay();
          if (selDisplays != null)
            if (selDisplays.contains(d))
              selDisplays.remove(d);
          SizePositionDialog dialog = new SizePositionDialog(designWin, d, mouseHandler);
          dialog.setVisible(true);
        }
        else if (source == lockDisplayBGMenuItem)
        {
          lockDisplay();
          bgPopupMenu.remove(lockDisplayBGMenuItem);
          bgPopupMenu.add(unlockDisplayBGMenuItem);
        }
        else if (source == unlockDisplayBGMenuItem)
        {
          unlockDisplay();
          bgPopupMenu.remove(unlockDisplayBGMenuItem);
          bgPopupMenu.add(lockDisplayBGMenuItem);
        }
        // Independent checks from here on; the chain above has no return, but these sources are
        // distinct items, so at most one branch matches.
        if (source == allPhasesPlotMenuItem)
        {
          // Acts only when the first popup signal is observed, and passes the text All Phases in
          // place of a Phase.
          Object sigObj = popupSigs.get(0);
          if (sigObj instanceof ObservedSignal)
          {
            ArrayList<Object> plotParams = new ArrayList<>();
            plotParams.add(sigObj);
            designWin.plot(plotParams, "All Phases");
            return;
          }
        }
        if (source == allPhasesHistogramMenuItem)
        {
          Object sigObj = popupSigs.get(0);
          if (sigObj instanceof ObservedSignal)
          {
            ArrayList<Object> plotParams = new ArrayList<>();
            plotParams.add(sigObj);
            designWin.histogram(plotParams, "All Phases");
            return;
          }
        }
        if (source == rulPlotMenuItem)
        {
          Object sigObj = popupSigs.get(0);
          if (sigObj instanceof RULSignal)
          {
            ArrayList<Object> plotParams = new ArrayList<>();
            plotParams.add(sigObj);
            designWin.plot(plotParams, "All Phases");
            return;
          }
        }
        // RUL Plot Range Limits
        if (source == rulRangeLimitMenuItem)
        {
          // Forwards the check box's new state as the RUL signal's plot-range setting.
          designWin.editPlotRangeLimits(popupSigs.get(0), ((JCheckBoxMenuItem)source).isSelected());
          return;
        }
        // RUL Plot Fault Detector
        if (source == rulFaultDetMenuItem)
        {
          // Plots only when a fault detector was chosen, so the parameters are exactly the RUL
          // signal and that detector; otherwise nothing is plotted.
          ArrayList<Object> plotParams = new ArrayList<>();
          Object sigObj = popupSigs.get(0);
          if (sigObj instanceof RULSignal)
          {
            plotParams.add(sigObj);
            Object plotParam;
            if ((plotParam = selectPlotFaultDetParam((RULSignal)sigObj)) != null)
              plotParams.add(plotParam);
            if (plotParams.size() == 2)
            {
              designWin.plot(plotParams, "All Phases");
              return;
            }
          }
          return;
        }
        // An item's position in its list is the index into popupSigs and popupSigPhases, the
        // pairing built by showPopup. With one observed signal and two enabled phases, the Plot
        // item at index 1 plots that signal for the second phase.
        if (plotSigMenuItems != null)
          for (int i = 0;i < plotSigMenuItems.size();i++)
          {
            JMenuItem menuItem = plotSigMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              plotParams.add(popupSigs.get(i));
              designWin.plot(plotParams, popupSigPhases.get(i));
              return;
            }
          }
        if (histogramSigMenuItems != null)
          for (int i = 0;i < histogramSigMenuItems.size();i++)
          {
            JMenuItem menuItem = histogramSigMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              plotParams.add(popupSigs.get(i));
              designWin.histogram(plotParams, popupSigPhases.get(i));
              return;
            }
          }
        if (reportSigMenuItems != null)
          for (int i = 0;i < reportSigMenuItems.size();i++)
          {
            JMenuItem menuItem = reportSigMenuItems.get(i);
            if (source == menuItem)
            {
              designWin.report(popupSigs.get(i), popupSigPhases.get(i));
              return;
            }
          }
        // Every item in this list comes from getPrefCheckBoxMenuItem; the instanceof check guards
        // the cast.
        if (plotRangeSigMenuItems != null)
          for (int i = 0;i < plotRangeSigMenuItems.size();i++)
          {
            JMenuItem menuItem = plotRangeSigMenuItems.get(i);
            if (source == menuItem && menuItem instanceof JCheckBoxMenuItem)
            {
              designWin.editPlotRangeLimits(popupSigs.get(i), ((JCheckBoxMenuItem)source).isSelected());
              return;
            }
          }
        if (obsPredMenuItems != null)
          for (int i = 0;i < obsPredMenuItems.size();i++)
          {
            JMenuItem menuItem = obsPredMenuItems.get(i);
            if (source == menuItem)
            {
              // Each selector may return null for an uncalibrated project or a cancelled choice;
              // the plot runs with whatever parameters remain, even just one.
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotObsParam(obsPredPhases.get(i))) != null)
                plotParams.add(plotParam);
              if ((plotParam = selectPlotPredParam(obsPredPhases.get(i))) != null)
                plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, obsPredPhases.get(i));
              return;
            }
          }
        if (obsResMenuItems != null)
          for (int i = 0;i < obsResMenuItems.size();i++)
          {
            JMenuItem menuItem = obsResMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotObsParam(obsResPhases.get(i))) != null)
                plotParams.add(plotParam);
              if ((plotParam = selectPlotResParam(obsResPhases.get(i))) != null)
                plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, obsResPhases.get(i));
              return;
            }
          }
        if (obsFaultDetMenuItems != null)
          for (int i = 0;i < obsFaultDetMenuItems.size();i++)
          {
            JMenuItem menuItem = obsFaultDetMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotObsParam(obsFaultDetPhases.get(i))) != null)
                plotParams.add(plotParam);
              // The detector is looked up for the signal just chosen. If that choice was null,
              // instanceof fails and only a non-null first step would have been added.
              if (plotParam instanceof Signal)
                if ((plotParam = selectPlotFaultDetParam((Signal)plotParam, obsFaultDetPhases.get(i))) != null)
                  plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, obsFaultDetPhases.get(i));
              return;
            }
          }
        if (predResMenuItems != null)
          for (int i = 0;i < predResMenuItems.size();i++)
          {
            JMenuItem menuItem = predResMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotPredParam(predResPhases.get(i))) != null)
                plotParams.add(plotParam);
              if ((plotParam = selectPlotResParam(predResPhases.get(i))) != null)
                plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, predResPhases.get(i));
              return;
            }
          }
        if (predFaultDetMenuItems != null)
          for (int i = 0;i < predFaultDetMenuItems.size();i++)
          {
            JMenuItem menuItem = predFaultDetMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotPredParam(predFaultDetPhases.get(i))) != null)
                plotParams.add(plotParam);
              if (plotParam instanceof Signal)
                if ((plotParam = selectPlotFaultDetParam((Signal)plotParam, predFaultDetPhases.get(i))) != null)
                  plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, predFaultDetPhases.get(i));
              return;
            }
          }
        if (resFaultDetMenuItems != null)
          for (int i = 0;i < resFaultDetMenuItems.size();i++)
          {
            JMenuItem menuItem = resFaultDetMenuItems.get(i);
            if (source == menuItem)
            {
              ArrayList<Object> plotParams = new ArrayList<>();
              Object plotParam;
              if ((plotParam = selectPlotResParam(resFaultDetPhases.get(i))) != null)
                plotParams.add(plotParam);
              if (plotParam instanceof Signal)
                if ((plotParam = selectPlotFaultDetParam((Signal)plotParam, resFaultDetPhases.get(i))) != null)
                  plotParams.add(plotParam);
              if (plotParams.size() > 0)
                designWin.plot(plotParams, resFaultDetPhases.get(i));
              return;
            }
          }
      }
      catch (Throwable lastThrowable)
      {
        ErrorDialog.showErrorDialog(designWin, "Displayer Error", lastThrowable);
      }
      repaint();
    }
    /**
     * Sets size and position locks on observed and predicted signal displays and on component,
     * label and RUL displays, then stores the locked state that showPopup and showSelPopup read.
     * Each of these elements must have a display, since the getter's result is used directly.
     */
    private void lockDisplay()
    {
      for (CorrelationModel cm : designWin.getElement().getCorrModelManager().getElements())
      {
        for (ObservedSignal sig : cm.getObsSignalManager().getElements())
        {
          sig.getSignalDisplay().setSizeLocked(true);
          sig.getSignalDisplay().setPositionLocked(true);
        }
        for (Phase phase : cm.getPhaseManager().getElements())
        {
          for (PredictedSignal sig : phase.getPredModelManager().getPredSignalManager().getElements())
          {
            sig.getSignalDisplay().setSizeLocked(true);
            sig.getSignalDisplay().setPositionLocked(true);
          }
        }
      }
      for (MComponent comp : designWin.getElement().getCompManager().getElements())
      {
        comp.getCompDisplay().setSizeLocked(true);
        comp.getCompDisplay().setPositionLocked(true);
      }
      for (MLabel l : designWin.getElement().getLabelManager().getElements())
      {
        l.getLabelDisplay().setSizeLocked(true);
        l.getLabelDisplay().setPositionLocked(true);
      }
      for (RULSignal rsig : designWin.getElement().getProgModelManager().getRULSigManager().getElements())
      {
        rsig.getSignalDisplay().setSizeLocked(true);
        rsig.getSignalDisplay().setPositionLocked(true);
      }
      designWin.getElement().getProjectSettings().setDisplayLocked(true);
    }
    /**
     * Clears the same locks that lockDisplay sets and stores the unlocked state.
     */
    private void unlockDisplay()
    {
      for (CorrelationModel cm : designWin.getElement().getCorrModelManager().getElements())
      {
        for (ObservedSignal sig : cm.getObsSignalManager().getElements())
        {
          sig.getSignalDisplay().setSizeLocked(false);
          sig.getSignalDisplay().setPositionLocked(false);
        }
        for (Phase phase : cm.getPhaseManager().getElements())
        {
          for (PredictedSignal sig : phase.getPredModelManager().getPredSignalManager().getElements())
          {
            sig.getSignalDisplay().setSizeLocked(false);
            sig.getSignalDisplay().setPositionLocked(false);
          }
        }
      }
      for (MComponent comp : designWin.getElement().getCompManager().getElements())
      {
        comp.getCompDisplay().setSizeLocked(false);
        comp.getCompDisplay().setPositionLocked(false);
      }
      for (MLabel l : designWin.getElement().getLabelManager().getElements())
      {
        l.getLabelDisplay().setSizeLocked(false);
        l.getLabelDisplay().setPositionLocked(false);
      }
      for (RULSignal rsig : designWin.getElement().getProgModelManager().getRULSigManager().getElements())
      {
        rsig.getSignalDisplay().setSizeLocked(false);
        rsig.getSignalDisplay().setPositionLocked(false);
      }
      designWin.getElement().getProjectSettings().setDisplayLocked(false);
    }
    /**
     * Needs at least two selected displays, otherwise shows an error and stops.
     */
    private void arrangeSelRows()
    {
      if (selDisplays.size() < 2)
      {
        ErrorDialog.showErrorDialog(designWin, "Number of Figures Error", "Number of selected figures must be greater than 1");
        return;
      }
      // arranging stays true from before setVisible until it returns, so boundsChanged callbacks
      // raised during that call skip group moves.
      arranging = true;
      ArrangeDisplayDialog dialog = new ArrangeDisplayDialog(designWin, ArrangeDisplayDialog.Arrangement.ROW, selDisplays, mouseHandler);
      dialog.setVisible(true);
      arranging = false;
    }
    private void arrangeSelCols()
    {
      if (selDisplays.size() < 2)
      {
        ErrorDialog.showErrorDialog(designWin, "Number of Figures Error", "Number of selected figures must be greater than 1");
        return;
      }
      arranging = true;
      ArrangeDisplayDialog dialog = new ArrangeDisplayDialog(designWin, ArrangeDisplayDialog.Arrangement.COLUMN, selDisplays, mouseHandler);
      dialog.setVisible(true);
      arranging = false;
    }
    /**
     * Collects the observed signals listed under the phase: one is returned directly, and several
     * prompt the user, a cancel giving null. The items that call this exist only for phases with
     * an observed entry, so the list is not empty.
     */
    private Object selectPlotObsParam(Phase phase)
    {
      ArrayList<Object> plotParams = new ArrayList<>();
      for (int i = 0;i < popupSigs.size();i++)
        if (phase == popupSigPhases.get(i))
          if (popupSigs.get(i) instanceof ObservedSignal)
            plotParams.add(popupSigs.get(i));
      if (plotParams.size() == 1)
        return plotParams.get(0);
      return JOptionPane.showInputDialog(designWin, "Select an observed signal?", "Plot Observed Signal", JOptionPane.QUESTION_MESSAGE, null, plotParams.toArray(), plotParams.get(0));
    }
    /**
     * Returns null after an information message when the project is not calibrated; otherwise
     * applies the same one-or-prompt rule as selectPlotObsParam to the predicted signals of the
     * phase.
     */
    private Object selectPlotPredParam(Phase phase)
    {
      if (!designWin.getElement().isCalibrated())
      {
        JOptionPane.showMessageDialog(designWin, "Predictions are not available since the model is not calibrated. \nPlease calibrate the model before plotting predictions.", "Prediction will not be plotted", JOptionPane.INFORMATION_MESSAGE);
        return null;
      }
      ArrayList<Object> plotParams = new ArrayList<>();
      for (int i = 0;i < popupSigs.size();i++)
        if (phase == popupSigPhases.get(i))
          if (popupSigs.get(i) instanceof PredictedSignal)
            plotParams.add(popupSigs.get(i));
      if (plotParams.size() == 1)
        return plotParams.get(0);
      return JOptionPane.showInputDialog(designWin, "Select a predicted signal?", "Plot Predicted Signal", JOptionPane.QUESTION_MESSAGE, null, plotParams.toArray(), plotParams.get(0));
    }
    /**
     * Returns null after an information message when the project is not calibrated; otherwise
     * applies the same one-or-prompt rule to the residual signals of the phase.
     */
    private Object selectPlotResParam(Phase phase)
    {
      if (!designWin.getElement().isCalibrated())
      {
        JOptionPane.showMessageDialog(designWin, "Residuals are not available since the model is not calibrated. \nPlease calibrate the model before plotting predictions.", "Residual will not be plotted", JOptionPane.INFORMATION_MESSAGE);
        return null;
      }
      ArrayList<Object> plotParams = new ArrayList<>();
      for (int i = 0;i < popupSigs.size();i++)
        if (phase == popupSigPhases.get(i))
          if (popupSigs.get(i) instanceof ResidualSignal)
            plotParams.add(popupSigs.get(i));
      if (plotParams.size() == 1)
        return plotParams.get(0);
      return JOptionPane.showInputDialog(designWin, "Select a residual signal?", "Plot Residual Signal", JOptionPane.QUESTION_MESSAGE, null, plotParams.toArray(), plotParams.get(0));
    }
    /**
     * Finds the project-level enabled fault detectors whose input is this RUL signal. None shows
     * an error and returns null, one is returned directly, and several prompt the user. Returns
     * null without a message when the project is not calibrated.
     */
    private Object selectPlotFaultDetParam(RULSignal faultDetSigIn)
    {
      if (!designWin.getElement().isCalibrated())
        return null;
      ArrayList<Object> plotParams = new ArrayList<>();
      for (FaultDetector faultDet : designWin.getElement().getProgModelManager().getFaultDetManager().getEnabledFaultDets())
        if (faultDetSigIn == faultDet.getInputSignal())
          plotParams.add(faultDet);
      // After the single-match case, a size below 2 means no detector matched.
      if (plotParams.size() == 1)
        return plotParams.get(0);
      else if (plotParams.size() < 2)
      {
        ErrorDialog.showErrorDialog(designWin, "Plot Fault Detector Error", "No fault detector available");
        return null;
      }
      return JOptionPane.showInputDialog(designWin, "Select a fault detector?", "Plot Fault Detector", JOptionPane.QUESTION_MESSAGE, null, plotParams.toArray(), plotParams.get(0));
    }
    /**
     * Phase-level variant: with a given signal, only detectors fed by that signal count; with
     * null, detectors fed by any signal listed under the phase count. The same none, one or
     * several rule then applies.
     */
    private Object selectPlotFaultDetParam(Signal faultDetSigIn, Phase phase)
    {
      if (!designWin.getElement().isCalibrated())
        return null;
      ArrayList<Signal> faultDetSigs = new ArrayList<>();
      if (faultDetSigIn != null)
        faultDetSigs.add(faultDetSigIn);
      else
        for (int i = 0;i < popupSigs.size();i++)
          if (phase == popupSigPhases.get(i))
            faultDetSigs.add(popupSigs.get(i));
      ArrayList<Object> plotParams = new ArrayList<>();
      for (FaultDetector faultDet : phase.getFaultDetManager().getEnabledFaultDets())
        for (Signal faultDetSig : faultDetSigs)
          if (faultDetSig == faultDet.getInputSignal())
            plotParams.add(faultDet);
      if (plotParams.size() == 1)
        return plotParams.get(0);
      else if (plotParams.size() < 2)
      {
        ErrorDialog.showErrorDialog(designWin, "Plot Fault Detector Error", "No fault detector available");
        return null;
      }
      return JOptionPane.showInputDialog(designWin, "Select a fault detector?", "Plot Fault Detector", JOptionPane.QUESTION_MESSAGE, null, plotParams.toArray(), plotParams.get(0));
    }
  }
  /**
   * Shared listener for canvas mouse, motion and key events and for figure callbacks. A left press
   * records the rubber-band origin and clears the selection, each drag redraws the band and
   * reselects, and release keeps the selection only if one was made. While Control is held, figure
   * clicks toggle displays in and out of the selection.
   */
  class MouseHandler extends MouseAdapter implements MouseMotionListener, DisplayerListener, KeyListener
  {
    /**
     * Display whose figures were last raised to DRAG_LAYER by a single-display bounds change; its
     * figures go back to their normal layers when another display takes its place.
     */
    private Display dragDisplay = null;
    /**
     * True while Control is the last key pressed; set by keyPressed and cleared only by the
     * Control key's release.
     */
    private boolean controlled;
    /**
     * True once select has run during the current drag; mouseReleased keeps the selection only
     * then.
     */
    private boolean selecting;
    private int dragStartX;
    private int dragStartY;
    /**
     * Last drawn rubber-band rectangle, kept so the next drag event can erase it.
     */
    private int selMinX;
    private int selMinY;
    private int selWidth;
    private int selHeight;
    /**
     * Takes focus when the pointer enters so the Control key events reach this listener.
     */
    public void mouseEntered(MouseEvent e)
    {
      layeredPane.requestFocusInWindow();
    }
    /**
     * A right press shows the background popup at the press point; a left press starts a rubber
     * band.
     */
    public void mousePressed(MouseEvent e)
    {
      if (SwingUtilities.isRightMouseButton(e))
        showPopup(e.getPoint());
      else if (SwingUtilities.isLeftMouseButton(e))
      {
        dragStartX = e.getX();
        dragStartY = e.getY();
        unselect();
        // Reset so the first drag erases only a zero-size rectangle at the origin.
        selMinX = selMinY = selWidth = selHeight = 0;
      }
    }
    public void mouseReleased(MouseEvent e)
    {
      // A press and release without dragging leaves selecting false, so a plain click clears any
      // selection.
      if (!selecting)
        unselect();
      repaint();
    }
    public void mouseDragged(MouseEvent e)
    {
      // Scrolls the view to follow the pointer while dragging.
      layeredPane.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
      // Draws straight onto the canvas Graphics: the previous rectangle is overdrawn in the
      // background colour, then the new one is drawn in the current colour. The band is not part
      // of painting, so a repaint removes it, which mouseReleased triggers.
      Graphics G = layeredPane.getGraphics();
      Color color = G.getColor();
      G.setColor(layeredPane.getBackground());
      G.drawRect(selMinX, selMinY, selWidth, selHeight);
      G.setColor(color);
      // Normalises the corners so dragging up or left still gives a positive size; a start of
      // (100, 80) and a pointer at (40, 120) give x 40, y 80, size 60 x 40.
      int minX = Math.min(dragStartX, e.getX());
      int minY = Math.min(dragStartY, e.getY());
      int maxX = Math.max(dragStartX, e.getX());
      int maxY = Math.max(dragStartY, e.getY());
      selMinX = minX;
      selMinY = minY;
      G.drawRect(minX, minY, selWidth = (maxX - minX), selHeight = (maxY - minY));
      // The selection is rebuilt from scratch on every drag event, so displays that leave the
      // rectangle are dropped.
      unselect();
      select(new Rectangle(selMinX, selMinY, selWidth, selHeight));
    }
    public void mouseMoved(MouseEvent e)
    {
    }
    /**
     * Returns each selected figure to its normal layer, with saved stacking for components,
     * re-enables it, then empties the selection.
     */
    private void unselect()
    {
      for (Display display : selDisplays)
      {
        ArrayList<Component> figs = display.getFigures();
        for (Component fig : figs)
        {
          setLayer(fig, display);
          fig.setEnabled(true);
        }
      }
      selDisplays.clear();
      selecting = false;
    }
    /**
     * A display is selected when any of its figures intersects the rectangle, and the break adds
     * it only once. Its figures then move to DRAG_LAYER and are disabled.
     */
    private void select(Rectangle bounds)
    {
      ArrayList<Display> displays = getDisplays();
      for (Display display : displays)
      {
        ArrayList<Component> figs = display.getFigures();
        for (Component fig : figs)
          if (bounds.intersects(fig.getBounds()))
          {
            selDisplays.add(display);
            break;
          }
      }
      for (Display display : selDisplays)
      {
        ArrayList<Component> figs = display.getFigures();
        for (Component fig : figs)
        {
          layeredPane.setLayer(fig, JLayeredPane.DRAG_LAYER);
          fig.setEnabled(false);
        }
      }
      selecting = true;
    }
    /**
     * Acts only while Control is held: toggles the display in or out of the selection, moving its
     * figures between a disabled DRAG_LAYER state and their enabled normal layer.
     */
    public void figureSelected(Display display, Component figIn)
    {
      if (controlled)
      {
        if (!selDisplays.contains(display))
        {
          ArrayList<Component> figs = display.getFigures();
          for (Component fig : figs)
          {
            layeredPane.setLayer(fig, JLayeredPane.DRAG_LAYER);
            fig.setEnabled(false);
          }
          selDisplays.add(display);
        }
        else
        {
          ArrayList<Component> figs = display.getFigures();
          for (Component fig : figs)
          {
            setLayer(fig, display);
            fig.setEnabled(true);
          }
          selDisplays.remove(display);
        }
      }
    }
    /**
     * Opens the editor for a component display; other display kinds are ignored.
     */
    public void figureInquired(Display display, Component figIn)
    {
      if (display instanceof ComponentDisplay)
      {
        ComponentDisplay compDisplay = (ComponentDisplay)display;
        designWin.edit(compDisplay.getComp());
      }
    }
    /**
     * Called after a figure moves or resizes. It grows the canvas so the figure fits with
     * DELTA_SIZE margin and scrolls it into view. Outside arranging, a pure move of a selected
     * display shifts every other selected figure by the same offset; any other change raises the
     * display to DRAG_LAYER.
     */
    public void boundsChanged(Display display, Component figIn, Rectangle oldFigBounds)
    {
      Rectangle newFigBounds = figIn.getBounds();
      Dimension paneSize = layeredPane.getSize();
      int reqPaneWidth = newFigBounds.x + newFigBounds.width;
      int reqPaneHeight = newFigBounds.y + newFigBounds.height;
      // Each axis grows only when the figure's far edge passes the current size; with a width of
      // 800 and a figure reaching 810, the new width is 835. The canvas never shrinks here.
      Dimension newPaneSize = new Dimension((reqPaneWidth > paneSize.width) ? (reqPaneWidth + DELTA_SIZE.width) : paneSize.width, (reqPaneHeight > paneSize.height) ? (reqPaneHeight + DELTA_SIZE.height) : paneSize.height);
      if (!paneSize.equals(newPaneSize))
        layeredPane.setPreferredSize(newPaneSize);
      Rectangle visibleBounds = layeredPane.getVisibleRect();
      if (!visibleBounds.contains(newFigBounds))
        layeredPane.scrollRectToVisible(newFigBounds);
      if (arranging)
        return;
      Dimension sizeOffset = new Dimension(newFigBounds.width - oldFigBounds.width, newFigBounds.height - oldFigBounds.height);
      Point locOffset = new Point(newFigBounds.x - oldFigBounds.x, newFigBounds.y - oldFigBounds.y);
      // A group move happens only for a selected display whose size did not change and whose
      // location did; for example, a move of (10, -5) at the same size.
      if (selDisplays.contains(display) && sizeOffset.width == 0 && sizeOffset.height == 0 && (locOffset.x != 0 || locOffset.y != 0))
      {
        // Figures left out of the shift because they already moved with the drag.
        ArrayList<Component> draggedFigs = display.getFigures();
        // If moving a selected LabelFigure, then discard all other selected Figure of the same SignalFigure.
        if ((figIn instanceof LabelFigure) && draggedFigs.size() > 0)
          for (Component fig : new ArrayList<>(draggedFigs))
            if (fig != figIn)
              draggedFigs.remove(fig);
        for (Display selDisplay : selDisplays)
        {
          ArrayList<Component> figs = selDisplay.getFigures();
          for (Component fig : figs)
            if (draggedFigs.contains(fig))
              continue;
            else
            {
              // Every other selected figure gets the same offset, and the required canvas extent
              // grows to cover it.
              Point oldLoc = fig.getLocation();
              Point newLoc = new Point(oldLoc.x + locOffset.x, oldLoc.y + locOffset.y);
              fig.setLocation(newLoc);
              reqPaneWidth = Math.max(newLoc.x + fig.getWidth(), reqPaneWidth);
              reqPaneHeight = Math.max(newLoc.y + fig.getHeight(), reqPaneHeight);
            }
        }
        paneSize = layeredPane.getSize();
        newPaneSize = new Dimension((reqPaneWidth > paneSize.width) ? (reqPaneWidth + DELTA_SIZE.width) : paneSize.width, (reqPaneHeight > paneSize.height) ? (reqPaneHeight + DELTA_SIZE.height) : paneSize.height);
        if (!paneSize.equals(newPaneSize))
          layeredPane.setPreferredSize(newPaneSize);
        visibleBounds = layeredPane.getVisibleRect();
        // If any selected figure lies outside the visible area, the view scrolls to the dragged
        // figure's bounds.
        for (Display selDisplay : selDisplays)
        {
          ArrayList<Component> figs = selDisplay.getFigures();
          for (Component fig : figs)
            if (!visibleBounds.contains(fig.getBounds()))
              layeredPane.scrollRectToVisible(newFigBounds);
        }
      }
      else
      {
        // Single-display change: the previous drag display returns to its normal layers and this
        // one is raised to DRAG_LAYER. Unlike selection, its figures stay enabled.
        if (dragDisplay != null)
        {
          ArrayList<Component> figs = dragDisplay.getFigures();
          for (Component fig : figs)
            setLayer(fig, dragDisplay);
        }
        dragDisplay = display;
        if (dragDisplay != null)
        {
          ArrayList<Component> figs = dragDisplay.getFigures();
          for (Component fig : figs)
            layeredPane.setLayer(fig, JLayeredPane.DRAG_LAYER);
        }
      }
    }
    /**
     * Only a negative x or y counts as out of bounds; the right and bottom have no limit because
     * boundsChanged enlarges the canvas.
     */
    public boolean isOutOfBounds(Rectangle newFigBounds)
    {
      return (newFigBounds.x < 0 || newFigBounds.y < 0);
    }
    /**
     * While anything is selected, the selection popup replaces the display's own popup.
     */
    public void popupTriggered(Display display, Component fig, Point loc)
    {
      if (selDisplays.size() > 0)
        showSelPopup(loc);
      else
        showPopup(display, loc);
    }
    public void setCursor(Cursor cursor)
    {
      layeredPane.setCursor(cursor);
    }
    public Cursor getCursor()
    {
      return layeredPane.getCursor();
    }
    /**
     * Figures take their font and foreground colour from the project settings rather than from the
     * canvas.
     */
    public Font getFont()
    {
      return designWin.getElement().getProjectSettings().getDisplayFont();
    }
    public Color getForeground()
    {
      return designWin.getElement().getProjectSettings().getDisplayForeground();
    }
    /**
     * Repaints the canvas itself; unqualified repaint calls inside this handler, such as the one
     * in mouseReleased, resolve to this method.
     */
    public void repaint()
    {
      layeredPane.repaint();
    }
    public void keyPressed(KeyEvent e)
    {
      // Any other key press clears controlled, so Control must be the last key pressed for
      // Control-click toggling to work.
      controlled = (e.getKeyCode() == KeyEvent.VK_CONTROL);
    }
    public void keyReleased(KeyEvent e)
    {
      // Only the release of Control clears the flag; releasing another key leaves it set.
      if (controlled)
        controlled = !(e.getKeyCode() == KeyEvent.VK_CONTROL);
    }
    public void keyTyped(KeyEvent e)
    {
    }
  }
}
