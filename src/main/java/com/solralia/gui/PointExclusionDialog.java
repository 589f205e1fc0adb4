/*
 * Lets the user mark points of an offline data set as excluded, by time, and writes the new
 * exclusion list back to the data set. The constructor opens the data set, orders its tags and
 * builds a table that shows one block of at most 100 points, plus a list of excluded times. Block
 * moves run in a SwingWorker, which loads the block through getDataBlock (seek, then read) off the
 * event thread and rebuilds the table in done(). Ticking or clearing the Excluded column updates a
 * sorted time list and the list model together. Apply writes the times back, and for a calibration
 * set with a phase it deletes that phase's data and fault events; exit closes the data set and
 * notifies the project.
 */
package com.solralia.gui;

import com.solralia.core.DefaultTable;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Observed point exclusion dialog.
 * 
 */
public class PointExclusionDialog extends JDialog {

    /**
     * Max number of data points loaded at any one time
     */
    private final static int DATA_BLOCK_SIZE = 100;

    /*
     * Formatter for converting Timestamps to times in table cells
     */
    private EncodingFormatter tFormatter = null;
    /*
     * Formatters for converting data point values to strings
     */
    private EncodingFormatter dFormatters[] = null;
    /*
     * start/stop indices on data set of current data block
     */
    private int startIndx = -1;
    /**
     * getDataBlock sets this to startIndx - 1 plus the number of points read, so an empty block
     * leaves it one below startIndx; e.g. start 200 with 37 points read gives 236.
     */
    private int stopIndx = -1;

    /**
     * apply button
     */
    private JButton applyButton;
    /**
     * ok button
     */
    private JButton okButton;
    /**
     * cancel button
     */
    private JButton cancelButton;
    /**
     * help button
     */
    private JButton helpButton;
    /**
     * Display fist block button
     */
    private JButton firstBlockButton;
    /**
     * Display previous block button
     */
    private JButton prevBlockButton;
    /**
     * Display next block button
     */
    private JButton nextBlockButton;
    /**
     * Display last block button
     */
    private JButton lastBlockButton;
    /**
     * Go to block button
     */
    private JButton gotoBlockButton;
    /**
     * Go to time field
     */
    private JFormattedTextField gotoTimeField;
    /**
     * List data model
     */
    private DefaultListModel excludedTimeListModel;
    /**
     * Excluded time list
     */
    private JList excludedTimeList;
    /**
     * Data block table
     */
    private DefaultTable dataBlockTable;
    /**
     * Data block scroll pane
     */
    private JScrollPane dataBlockScrollPane;
    /**
     * Caller window
     */
    private JFrame callerWin;
    /**
     * Design window
     */
    private DesignWindow designWin;
    /**
     * Action handler
     */
    private ActionHandler actionHandler;
    /**
     * Table model change listener
     */
    private TableModelHandler tableModelHandler;
    /*
     * List mouse listener
     */
    private MouseHandler mouseHandler;
    /**
     * Open data
     */
    private OfflineDataSet dSet;
    /**
     * Indicates if data has ended for the file.
     */
    private boolean dataEnded;
    /**
     * Current data block. Contains at most DATA_BLOCK_SIZE elements.
     */
    private ArrayList<DataPoint> dataBlock;
    /*
     * Time of excluded points
     */
    private ArrayList<Long> excludedTimes;

    /*
     * Fetch types
     */
    public static enum FETCH_TYPE {

        /**
         * FIRST, PREV, NEXT and LAST load their block in the worker's background step; TIME loads
         * nothing there and does all of its work in done() on the event thread.
         */
        FIRST, PREV, NEXT, LAST, TIME
    };
    /**
     * Logger
     */
    private final static Logger log = Logger.getLogger(PointExclusionDialog.class.getName());

    /**
     * Data point exclusion dialog
     * @param designWinIn Design window
     * @param dSetIn Data set
     * @exception Exception Data set access failure
     */
    public PointExclusionDialog(DesignWindow designWinIn, OfflineDataSet dSetIn) throws Exception {
        // The design window also serves as the caller window, so it owns the dialog and is the
        // fallback parent for error dialogs.
        this(designWinIn, designWinIn, dSetIn);
    }

    /**
     * Data point exclusion dialog
     * @param callerWinIn Caller window
     * @param designWinIn Design window
     * @param dSetIn Data set
     * @exception Exception Data set access failure
     */
    public PointExclusionDialog(JFrame callerWinIn, DesignWindow designWinIn, OfflineDataSet dSetIn) throws Exception {
        super(callerWinIn, "Data Set Point Exclusion Dialog");
        // The constructor never shows the dialog; whoever creates it has to make it visible.
        this.setVisible(false);
        callerWin = callerWinIn;
        designWin = designWinIn;
        dSet = dSetIn;
        
        // open the data set
        try {
        // The data set must be open before its tag order can be read or set; on failure the
        // half-built dialog is disposed and the cause is wrapped.
        dSet.open();
		} 
		catch (Exception e) {
	    	this.dispose();    
	    	throw new Exception("Unable to read data",e);
        }
        // set the ordering to the obsTagOrder
        ArrayList<ObservedTag> obsTagOrder = dSet.getStreamBindingObsTagOrder();
        try {
            // The table columns and the value formatters are both built later from getObsTagOrder,
            // so this order has to be set before either is built.
            dSet.setObsTagOrder(obsTagOrder);
        } catch (Exception e) {
            this.dispose();
            // The data set was opened above, so it is closed before rethrowing; a failure to close
            // is ignored so that the setup error is the one reported.
            try {dSet.close();}
            catch(Exception ex) {}
            throw new Exception("Unable to set up data set", e);           
        }
        // The handlers must exist before the panels are built, because the build methods hand them
        // to the buttons, the excluded-time list and the table model.
        actionHandler = new ActionHandler();
        tableModelHandler = new TableModelHandler();
        mouseHandler = new MouseHandler();
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        this.add(panel); // default is the center panel
        // The data block panel takes the extra width, a 4-pixel strut separates it from the
        // Apply/OK/Cancel/Help row below.
        gbc.xSpanRem().add(buildDataBlockPanel()).horizontalFilled().setWeight(1, 0).add(Box.createVerticalStrut(4)).add(buildButtonPanel());
        // don't let OS handle this
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE, closing the window runs only the listeners: this one closes
        // the data set and disposes the dialog, and the ActionHandler added at the end also
        // receives windowClosing and runs exit().
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                try {
                    dSet.close();
                } catch (Throwable t) {
                }
                PointExclusionDialog.this.setVisible(false);
                PointExclusionDialog.this.dispose();
            }
        });
        this.setSize(552, 505);
        // initialize needs every component above to exist, since it fills the list, updates the
        // goto field and starts the first block fetch.
        initialize();
        GUIToolkit.centerOnScreen(this);
        this.toFront();
        // Registering the action handler as a window listener makes a title-bar close go through
        // exit(), which also notifies the project.
        this.addWindowListener(actionHandler);
    }

    /**
     * Build data block panel
     * @return Returns the built panel
     */
    private JPanel buildDataBlockPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Exclude Data Points"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // The table is stored in dataBlockTable as part of this call; its columns follow the tag
        // order set in the constructor.
        dataBlockScrollPane = GUIToolkit.getPrefScrollPane(dataBlockTable = buildDataBlockTable(dSet.getObsTagOrder()));
        // Starts empty; initialize replaces it with a copy of the data set's excluded times and
        // fills the list model to match.
        excludedTimes = new ArrayList<Long> ();
        excludedTimeListModel = new DefaultListModel<String> ();
        excludedTimeList = GUIToolkit.getPrefList(excludedTimeListModel,"Excluded point times");
        // Single selection, because the mouse handler maps the one selected list index straight to
        // the same index in excludedTimes.
        excludedTimeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        excludedTimeList.addMouseListener(mouseHandler);
        JScrollPane excludeTimeScrollPane = GUIToolkit.getPrefScrollPane(excludedTimeList);
        excludeTimeScrollPane.setPreferredSize(new Dimension(500,75));
        gbc.xSpanRem().add(dataBlockScrollPane).
                horizontalFilled().setWeight(1.0, 0.0).add(Box.createVerticalStrut(4)).
                add(buildDataBlockButtonPanel()).add(Box.createVerticalStrut(4)).
                add(GUIToolkit.getPrefLabel("Excluded Point Times")).bothFilled().resetWeight().add(excludeTimeScrollPane);
        return panel;
    }

    /**
     * Build the data block button panel
     * @return Returns the built panel
     */
    private JPanel buildDataBlockButtonPanel() {
        // get a NUMBER formatter for time
        try {
            // Gives the goto field a number formatter when it is built; initialize later swaps in
            // the project's GMT date format if that can be created.
            tFormatter = EncodingFormatter.newInstance("NUMBER");
        } catch (Exception ex) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Default NUMBER formatter not found!!");
            }
        }
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // One row holds first, previous, next, last and goto buttons, a strut, and the goto time
        // field, which alone gets weight 1 and so takes the spare width.
        gbc.noneFilled().setWeight(0.0).add(firstBlockButton = GUIToolkit.getPrefButton("|<", "View first data block", actionHandler)). // 0,0
                add(prevBlockButton = GUIToolkit.getPrefButton("<", "View previous data block", actionHandler)). // 1,0
                add(nextBlockButton = GUIToolkit.getPrefButton(">", "View next data block", actionHandler)). // 2,0
                add(lastBlockButton = GUIToolkit.getPrefButton(">|", "View last data block", actionHandler)). // 3,0
                add(gotoBlockButton = GUIToolkit.getPrefButton("Goto", "Go to the data block with a given time", actionHandler)). // 4,0
                add(Box.createHorizontalStrut(4)). // 5,0
                setWeight(1.0).setFill(GridBagConstraints.HORIZONTAL).setInsets(5, 5, 5, 5).
                add(gotoTimeField = GUIToolkit.getEncodingFormatterTextField("A time in the current data block", tFormatter)); // 6,0
        gotoTimeField.setColumns(20);
        return panel;

    }

    /**
     * Build the data table
     * @param obsTags Observed tags for colum names 
     * @return The build table
     */
    private DefaultTable buildDataBlockTable(ArrayList<ObservedTag> obsTags) {
        // Three fixed columns (Excluded as an editable Boolean, Index, Time) come before one
        // read-only column per tag; e.g. 4 tags give 7 columns.
        String[] colNames = new String[3 + obsTags.size()];
        Class<?>[] colClasses = new Class[3 + obsTags.size()];
        boolean[] colsEnabled = new boolean[3 + obsTags.size()];
        int colIndx = 0;
        // excluded
        colNames[colIndx] = "Excluded";
        colClasses[colIndx] = Boolean.class;
        colsEnabled[colIndx] = true;
        colIndx++;
        // data point data row index
        colNames[colIndx] = "Index";
        colClasses[colIndx] = String.class;
        colsEnabled[colIndx] = false;
        colIndx++;
        // time
        colNames[colIndx] = "Time";
        colClasses[colIndx] = String.class;
        colsEnabled[colIndx] = false;
        colIndx++;
        // rest in order
        for (ObservedTag obsTag : obsTags) {
            colNames[colIndx] = obsTag.getName();
            colClasses[colIndx] = String.class;
            colsEnabled[colIndx] = false;
            colIndx++;
        }
        // Preferred size allows 100 pixels per column; 7 columns give 700 by 500.
        Dimension dim = new Dimension(colNames.length * 100, 500);
        DefaultTable table = GUIToolkit.getPrefTable(colNames, colClasses, colsEnabled,
                dim, false);
        // format columns
        Component c = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table,
                colNames[0], false, false, -1, 0);
        // Widths below are measured with the font of the first header cell.
        FontMetrics fm = c.getFontMetrics(c.getFont());
        DataPointCellRenderer cr = new DataPointCellRenderer();
        for (int i = 0; i < colNames.length; i++) {
            // Column 0 keeps the table's Boolean checkbox renderer; every other column uses the
            // renderer that greys plot-filtered rows.
            if (i != 0) {
                table.getColumnModel().getColumn(i).setCellRenderer(cr);
            }
            int w = 1;
            // The width comes from the first substring the name contains, tested in the order _IP,
            // _PORT, EVENT, TIME, Time (case-sensitive), else the width of "65,535"; e.g. "SRC_IP"
            // gets the IP width and the fixed "Time" column the date width.
            if (colNames[i].indexOf("_IP") != -1) {
                w = fm.stringWidth("255.255.255.255");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            } else if (colNames[i].indexOf("_PORT") != -1) {
                w = fm.stringWidth("65,535");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            } else if (colNames[i].indexOf("EVENT") != -1) {
                w = fm.stringWidth("NETBIOS:AUDIT:NBNAME-RES-ADDR");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            } else if (colNames[i].indexOf("TIME") != -1) {
                w = fm.stringWidth("dd/mm/yyyy hh:mm:ss");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            } else if (colNames[i].indexOf("Time") != -1) {
                w = fm.stringWidth("dd/mm/yyyy hh:mm:ss");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            } else {
                w = fm.stringWidth("65,535");
                table.getColumnModel().getColumn(i).setPreferredWidth(w);
            }
        }
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setPreferredScrollableViewportSize(new Dimension(500, 250));
        table.doLayout();
        // Reordering is off because the code reads column 0 by fixed index in the view
        // (isCellEditable in the renderer and handler) and in the model event; moving columns
        // would split those apart.
        table.getTableHeader().setReorderingAllowed(false);
        // The listener turns Excluded checkbox edits into changes of excludedTimes and the list.
        table.getModel().addTableModelListener(tableModelHandler);
        return table;
    }

    /**
     * Build button panel
     * @return Button panel
     */
    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Help is not wired to actionHandler; HTMLHelp handles its clicks.
        helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
        HTMLHelp.enableHelpOnButton(helpButton,"Working with Data Sets");
        gbc.noneFilled().setWeight(0.0).
                add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler)). // 0,0
                add(Box.createHorizontalStrut(4)). // 1,0
                add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler)). // 2,0
                add(Box.createHorizontalStrut(4)). // 3,0
                add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler)). // 4,0
                add(Box.createHorizontalStrut(4)). // 5,0
                add(helpButton);

        return panel;
    }

    /**
     * Initialize the table
     */
    private void initialize() {
        ArrayList<ObservedTag> obsTags = dSet.getObsTagOrder();
        // get a formatter for time
        tFormatter = null;
        try {
            // Times are shown in the project's GMT date format; if that formatter cannot be
            // created the NUMBER formatter is used instead.
            tFormatter = EncodingFormatter.newInstance(designWin.getElement().getProjectSettings().getGMTDateFormatName());
        } catch (Throwable t) {
            try {
                tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Throwable e) {
            }
        }
        // Gives the goto field the same time formatter that the table and list use.
        GUIToolkit.updatedEncodingFormatter(gotoTimeField, tFormatter);
        // set up the data point formatters
        dFormatters = new EncodingFormatter[obsTags.size()];
        for (int i = 0; i < obsTags.size(); i++) {
            dFormatters[i] = null;
            ObservedTag obsTag = obsTags.get(i);
            try {
                // The tag's own encoding is tried first; if that fails, number tags fall back to
                // NUMBER and date tags to DATE, and any other tag keeps null and is shown by plain
                // string conversion.
                dFormatters[i] = EncodingFormatter.newInstance(obsTag.getEncoding());
            } catch (Throwable t) {
                if (Number.class.isAssignableFrom(obsTag.getDataType())) {
                    try {
                        dFormatters[i] = EncodingFormatter.newInstance("NUMBER");
                    } catch (Throwable e) {
                    }
                } else if (Date.class.isAssignableFrom(obsTag.getDataType())) {
                    try {
                        dFormatters[i] = EncodingFormatter.newInstance("DATE");
                    } catch (Throwable e) {
                    }
                }
            }
        }
        // set up excluded times
        excludedTimeListModel.removeAllElements();
        // The dialog edits a copy; apply compares this copy with the data set's list and writes it
        // back only if they differ.
        excludedTimes = new ArrayList<Long> (dSet.getExcludedTimes());
        for (Long excludedTime : excludedTimes) {
            // Each entry reads as the formatted time followed by " (GMT Value= " and the raw long,
            // e.g. "... (GMT Value= 1000)"; entries sit at the same index as their time in
            // excludedTimes.
            excludedTimeListModel.addElement(tFormatter.format(excludedTime)+" (GMT Value= "+excludedTime+")");
        }
        excludedTimeList.clearSelection();
        // fetch initial data block
        (new DataBlockFetchThread(FETCH_TYPE.FIRST)).execute();
       
    }

    /**
     * Initialize table with new data (or empty)
     */
    private void initializeDataBlockTable() {
        // set table data
        dataBlockTable.clearData();
        // check for data
        if (dataBlock.isEmpty()) {
            // An empty block only raises a message; the table stays cleared and the buttons below
            // are still reset.
            ErrorDialog.showErrorDialog(PointExclusionDialog.this, "No Data!!", "No Data");
        }
        // add the new data
        int indx = startIndx;
        // Row i shows the point at data set index startIndx + i; the stopIndx bound matches the
        // block size since getDataBlock counts stopIndx per point added.
        for (int i = 0; i < dataBlock.size() && indx <= stopIndx; i++, indx++) {
            int colIndx = 0;
            DataPoint dPt = dataBlock.get(i);
            // excluded
            dataBlockTable.setValueAt(excludedTimes.indexOf(dPt.getTime())!=-1, i, colIndx);
            // Plot-filtered points are made read-only before being forced to checked, so the table
            // event from this setValueAt is skipped by TableModelHandler and these points never
            // enter excludedTimes through the table.
            if(dSet.isPlotFilteredData(dPt)) {
                dataBlockTable.setRowEditable(false, i);
                dataBlockTable.setValueAt(true, i, colIndx);
            }
            colIndx++;
            // dpt data index
            dataBlockTable.setValueAt("" + indx, i, colIndx);
            colIndx++;
            // time
            dataBlockTable.setValueAt(tFormatter.format(dPt.getTime()), i, colIndx);
            colIndx++;
            // rest in order
            for (int j = 0; j < dFormatters.length; j++) {
                // A missing value or a tag without a formatter falls back to string concatenation,
                // so a null value appears as "null".
                dataBlockTable.setValueAt(dFormatters[j] != null && dPt.getVal(j) != null
                        ? dFormatters[j].format(dPt.getVal(j)) : "" + dPt.getVal(j), i, colIndx);
                colIndx++;
            }
        }
        // First and previous are enabled only when the block is not the first one and holds at
        // least one point; e.g. start 100, stop 199 enables them, start 0 does not.
        firstBlockButton.setEnabled(startIndx > 0 && startIndx <= stopIndx);
        prevBlockButton.setEnabled(firstBlockButton.isEnabled());
        // Next and last stay enabled while more data exists; enableButtons never touches these
        // four, so these states last until the next rebuild.
        lastBlockButton.setEnabled(!dataEnded);
        nextBlockButton.setEnabled(lastBlockButton.isEnabled());
        // reset the gotoTime if not valid
        Long gotoTime = (Long) gotoTimeField.getValue();
        Long startTime = (dataBlock.size() > 0 ? dataBlock.get(0).getTime() : null);
        Long stopTime = (dataBlock.size() > 0 ? dataBlock.get(dataBlock.size() - 1).getTime() : null);
        // The goto field is reset to the block's first time when its text is invalid, empty, or
        // outside the block's time span; e.g. a block of 1000..1990 with 2500 typed resets it to
        // 1000.
        if (startTime != null && stopTime != null && (!gotoTimeField.isEditValid()
                || gotoTime == null || gotoTime<startTime || gotoTime > stopTime)) {
            gotoTimeField.setValue(startTime);
        }
    }

    /**
     * Get the data block starting at the specified index
     * @param indx Desired index
     * @return The block (which may be emtpy)
     */
    private ArrayList<DataPoint> getDataBlock(int indx) throws PHMException {
        // The old start is kept so that a failed seek leaves startIndx, stopIndx, dataEnded and
        // dataBlock as they were.
        int currStartIndx = startIndx;
        startIndx = indx;
        try {
            dSet.seek(startIndx);
        } catch (PHMException pe) {
            startIndx = currStartIndx;
            throw pe;
        }
        // Starts one below the new start and rises by one per point read.
        stopIndx = startIndx - 1;
        dataEnded = false;
        dataBlock = new ArrayList<DataPoint>();
        // Reads up to DATA_BLOCK_SIZE points; a null point or any read exception is treated as the
        // end of data.
        while (dataBlock.size() < DATA_BLOCK_SIZE) {
            DataPoint dPt = null;
            try {
                dPt = dSet.getNextInclusiveObs();
            } catch (Throwable e) {
            }
            // if no more data, break out of here!!
            if (dPt == null) {
                dataEnded = true;
                break;
            }
            // add to last data block
            stopIndx++;
            dataBlock.add(dPt);
        }
        // verify data has ended
        if (!dataEnded) {
            try {
                dataEnded = dSet.getNextInclusiveObs() == null;
            } catch (Throwable e) {
            }
        }
        return dataBlock;
    }

    /**
     * Goto data block at specified time
     */
    private void gotoDataBlock() {
        try {
            // load the gotoTime (if nec.)
            boolean found = false;
            // Holds the direction of the first step (-1 back, 1 forward), so a time lying between
            // two blocks cannot make the walk bounce back and forth.
            int dir = 0;
            // The field value is taken once; the walk compares this value against each block it
            // loads.
            Long gotoTime = (Long) gotoTimeField.getValue();
            try {
                // Walks one block at a time toward gotoTime. It stops when the time falls inside
                // the loaded block, when the first block is reached (startIndx below 1), when the
                // data ends, or when the walk would turn back. With no gotoTime, the first time of
                // the current block is used, so it is found at once.
                for (;;) {
                    // see if gotoTime is within interval of curent dataBlock
                    Long startTime = (dataBlock.size() > 0 ? dataBlock.get(0).getTime() : null);
                    Long stopTime = (dataBlock.size() > 0 ? dataBlock.get(dataBlock.size() - 1).getTime() : null);
                    if (startTime != null && stopTime != null) {
                        if (gotoTime == null) {
                            gotoTime = startTime;
                            gotoTimeField.setValue(gotoTime);
                        }
                        if (startTime <= gotoTime && gotoTime<= stopTime) {
                            found = true;
                            break;
                        }
                        if (gotoTime < startTime) {
                            // Going back stops at the block at index 0 or if the walk already
                            // moved forward; e.g. block 200..299 spans 5000..5990 and 3000 is
                            // wanted, so the block at 100 is loaded next.
                            if (startIndx < 1 || dir > 0) {
                                break;
                            }
                            dir = -1;
                            getDataBlock(startIndx - DATA_BLOCK_SIZE);
                        } else if (gotoTime > stopTime) {
                            if (dataEnded || dir < 0) {
                                break;
                            }
                            dir = 1;
                            getDataBlock(stopIndx + 1);
                        }
                    } else { // empty
                        // With no block loaded, the walk restarts from index 0; if that block is
                        // non-empty the loop tests it on the next pass.
                        getDataBlock(0);// get fresh block
                        // no data at all
                        if (dataBlock.isEmpty()) {
                            break;
                        }
                    }
                }
            } catch (PHMException pe) {
                // On a load failure the table is not rebuilt; the finally block still restores the
                // cursor.
                ErrorDialog.showErrorDialog(callerWin, PointExclusionDialog.this, "Unable to load data", pe);
                return;
            }
            // The table is rebuilt from whichever block the walk ended on, found or not.
            initializeDataBlockTable();
            if (found) {
                // Only a point whose time equals gotoTime exactly is selected; a time that falls
                // between two points of the block selects no row.
                int gotoIndx = -1;
                for (int i = 0; i < dataBlock.size(); i++) {
                    if (dataBlock.get(i).getTime().equals(gotoTime)) {
                        gotoIndx = i;
                        break;
                    }
                }
                // make sure we got one and have at least one item in the table (0 to n-1)
                if (gotoIndx != -1 && dataBlock.size() > 0) {
                    // set selection on row
                    dataBlockTable.setRowSelectionInterval(gotoIndx, gotoIndx);
                    // set location in vertical box of actual data
                    JScrollBar bar = dataBlockScrollPane.getVerticalScrollBar();
                    // set to linear time
                    int val = (int) (bar.getMinimum() + ((double) gotoIndx / dataBlock.size()) * (bar.getMaximum() - bar.getMinimum()));
                    bar.setValue(val);
                }
            } else {
                // Shown when the walk stopped at an end of the data or at a turn, without reaching
                // the time.
                JOptionPane.showMessageDialog(PointExclusionDialog.this, "Loaded first or last data block.", "Goto Time Not Within Data Time Interval", JOptionPane.INFORMATION_MESSAGE);
            }
        } finally {
            // Undoes the wait cursor that a fetch worker set before calling this method.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        }
    }

    /**
     * Apply changes to the observation data set
     * @return true if successful; false otherwise
     */
    private boolean apply() {
        try {
            // Any failure here aborts apply before anything is written, and apply returns false.
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot update Data Set", e);
            return false;
        }
        // stop any cell editing
        int[] eIndices;
        // A non-null result holds the row and column of a cell edit that could not be committed;
        // apply stops there and reports it.
        if ((eIndices = GUIToolkit.stopCellEditing(dataBlockTable)) != null) {
            ErrorDialog.showErrorDialog(PointExclusionDialog.this, "Apply Error", "Invalid data block table value at row " + eIndices[0] + ", column " + eIndices[1]);
            return false;
        }
        try {
            ArrayList<Long> oldExcludedTimes = dSet.getExcludedTimes();
            // if the excluded times changed, delete any phase data and events
            if(!oldExcludedTimes.equals(excludedTimes)) {
               // A copy is handed over, so further ticks in the table are not seen by the data set
               // until the next Apply.
               dSet.setExcludedTimes(new ArrayList<Long> (excludedTimes));
               // if training set used by phase, delete the phase data and any events
               if(dSet instanceof CalibrationObsDataSet) {
                   CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet)dSet;
                   Phase p = trainObsDataSet.getPhase();
                   // if used by phase, reset phase data and events
                   if(p != null) { 
                       // A failure to delete stored phase data or events is only logged, and apply
                       // goes on to update the project.
                       try {
                           PhaseDataStorage pds = p.newPhaseDataStorage(dSet);
                           if(pds != null) {
                               pds.deleteData();
                           }
                       }
                       catch(DStoreException ignore) {
                         if(log.isLoggable(Level.WARNING)) {
                             log.log(Level.WARNING,"Data store data could not be deleted to reflect change to the data set : {0}- {1}",new Object[] {dSet,UserToolkit.getDetailedErrorMessage(ignore)});
                         }
                       }       
                       try {
                          FaultEventStorage fes = p.newFaultEventStorage(dSet);
                          if(fes != null) {
                               fes.deleteEvents();
                          }
                       }
                       catch(DStoreException ignore) {
                          if(log.isLoggable(Level.WARNING)) {
                             log.log(Level.WARNING,"Fault events could not be deleted to reflect change to the data set : {0}- {1}",new Object[] {dSet,UserToolkit.getDetailedErrorMessage(ignore)});
                          }
                       }       
                   }
                }
            }
            // The result of update decides whether OK goes on to close the dialog.
            return update();
        } catch (Throwable lastThrowable) {
            ErrorDialog.showErrorDialog(this, "Applying Error",
                    new Exception("Unable to apply changes", lastThrowable));
        }
        return false;
    }

    /**
     * Update project
     * @return true if project changed; false otherwise
     */
    private boolean update() {
        // If elementChanged fails, the project is not notified and false is returned without a
        // message.
        try { EditorPanel.elementChanged();
        }
        catch(Exception e) { 
            return false;
        }
        try {
           RunPHM.runphm.projectChanged(dSet);
           return true;
        } catch (Throwable tt) {
            // The error is shown over the dialog while it is visible; exit hides the dialog first,
            // so errors raised from exit appear over the caller window.
            ErrorDialog.showErrorDialog(PointExclusionDialog.this.isVisible() ? PointExclusionDialog.this : callerWin, "Updating Error", tt);
        }
        return false;

    }

    /**
     * Exit the dialog
     */
    private void exit() {
        // Hidden before closing so that error dialogs from update use the caller window as parent.
        setVisible(false);
        try {
            // A failure to close the data set clears dSet and is not reported.
            dSet.close();
        } catch (Throwable t) {
            dSet = null;
        }
        // The project is notified on every exit, including Cancel and a title-bar close.
        update();
        this.dispose();
    }

    /**
     * Fetch the first data block
     */
    private void getFirstDataBlock() {
        // Loads the block at index 0 and rebuilds the table on the calling thread; a load failure
        // shows an error and keeps the table as it was.
        try {
            getDataBlock(0);
        } catch (PHMException pe) {
            ErrorDialog.showErrorDialog(callerWin, PointExclusionDialog.this, "Unable to load data", pe);
            return;
        }
        initializeDataBlockTable();
    }

    /**
     * Fetch the previous data block
     */
    private void getPrevDataBlock() {
        try {
            // Runs inside the worker's background step; the table is rebuilt later by the worker's
            // done(), not here.
            getDataBlock(startIndx - DATA_BLOCK_SIZE);
        } catch (PHMException pe) {
            ErrorDialog.showErrorDialog(callerWin, PointExclusionDialog.this, "Unable to load data", pe);
            return;
        }
    }

    /**
     * Fetch the next data block
     */
    private void getNextDataBlock() {
        try {
            // Block starts move in steps of 100 from 0, and next is only offered while data has
            // not ended (which means the block is full), so stopIndx + 1 is the next multiple of
            // 100.
            getDataBlock(stopIndx + 1);
        } catch (PHMException pe) {
            ErrorDialog.showErrorDialog(callerWin, PointExclusionDialog.this, "Unable to load data", pe);
            return;
        }
    }

    /**
     * Fetch the last data block
     */
    private void getLastDataBlock() {
        try {
            // Loads each following block in turn until one ends the data; e.g. from the block at 0
            // with 250 points it reads 100..199 and then 200..249.
            while (!dataEnded) {
                getDataBlock(stopIndx + 1);
            }
        } catch (PHMException pe) {
            ErrorDialog.showErrorDialog(callerWin, PointExclusionDialog.this, "Unable to load data", pe);
            return;
        }
    }

    /**
     * Disable all buttons
     */
    private void disableButtons() {
        // Called when a worker is created, so no second fetch, Apply or close can start while a
        // block is loading.
        applyButton.setEnabled(false);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        helpButton.setEnabled(false);
        firstBlockButton.setEnabled(false);
        prevBlockButton.setEnabled(false);
        nextBlockButton.setEnabled(false);
        lastBlockButton.setEnabled(false);
        gotoBlockButton.setEnabled(false);
    }

    /**
     * Enable buttons per constraints
     */
    private void enableButtons() {
        // Only these five are turned back on; the four navigation buttons are set from the loaded
        // block by initializeDataBlockTable.
        applyButton.setEnabled(true);
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        helpButton.setEnabled(true);
        gotoBlockButton.setEnabled(true);
    }

    /**
     * Handler for dialog window events
     */
    class ActionHandler extends WindowAdapter implements ActionListener {

        /**
         * Reached on a title-bar close because the constructor registers this handler as a window
         * listener.
         */
        public void windowClosing(WindowEvent event) {
            exit();
        }

        /**
         * Each navigation button starts a new worker; Apply, OK and Cancel run directly on the
         * event thread.
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == applyButton) {
                apply();
            } else if (source == okButton) {
                // OK closes the dialog only when apply succeeded, so a failed apply leaves the
                // edits open for correction.
                if (apply()) {
                    exit();
                }
            } else if (source == cancelButton) {
                exit();
            } else if (source == firstBlockButton) {
                (new DataBlockFetchThread(FETCH_TYPE.FIRST)).execute();

            } else if (source == prevBlockButton) {
                (new DataBlockFetchThread(FETCH_TYPE.PREV)).execute();

            } else if (source == nextBlockButton) {
                (new DataBlockFetchThread(FETCH_TYPE.NEXT)).execute();

            } else if (source == lastBlockButton) {
                (new DataBlockFetchThread(FETCH_TYPE.LAST)).execute();

            } else if (source == gotoBlockButton) {
                (new DataBlockFetchThread(FETCH_TYPE.TIME)).execute();

            }
        }
    }
    /**
     * Created on the event thread, where its constructor sets the wait cursor and disables the
     * buttons; doInBackground loads the block off that thread, and done() rebuilds the table back
     * on it.
     */
    public class DataBlockFetchThread extends SwingWorker<Object, Object> {

        /**
         * Passes a load failure from doInBackground to done(), where it is shown.
         */
        Throwable readEx = null;
        FETCH_TYPE fetchType = FETCH_TYPE.FIRST;

        public DataBlockFetchThread(FETCH_TYPE fetchTypeIn) {
            fetchType = fetchTypeIn;
            PointExclusionDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            PointExclusionDialog.this.disableButtons();
        }

        /**
         * The finally block restores the buttons and cursor on every path, including cancel and
         * failure.
         */
        public void done() {
            try {
                if (this.isCancelled()) {
                    return;
                }
                if (readEx != null) {
                    ErrorDialog.showErrorDialog(PointExclusionDialog.this.callerWin, PointExclusionDialog.this, "Unable to load data", readEx);
                    return;
                }
                // TIME does its own walk, table rebuild, messages and cursor reset in
                // gotoDataBlock, on the event thread.
                if (fetchType == FETCH_TYPE.TIME) {
                    gotoDataBlock();
                } else {
                    initializeDataBlockTable();
                }
            } finally {
                PointExclusionDialog.this.enableButtons();
                PointExclusionDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

        protected Object doInBackground() throws Exception {
            try {
                // Only FIRST can leave a PHMException for done(). The PREV, NEXT and LAST
                // helpers catch it and show their own error dialog, and done() then rebuilds the
                // table from whatever block is loaded. TIME is carried out in done().
                switch (fetchType) {
                    case FIRST:
                        getDataBlock(0);
                        break;
                    case PREV:
                        getPrevDataBlock();
                        break;
                    case NEXT:
                        getNextDataBlock();
                        break;
                    case TIME:
                        break;
                    default:
                        getLastDataBlock();
                }
            } catch (PHMException pe) {
                readEx = pe;
            }
            return null;
        }
    }
    /**
     * Cell renderer for setting tooltips
     */
    class DataPointCellRenderer extends DefaultTableCellRenderer {

        /**
         * The renderer instance is shared by all cells, so background and tooltip are set on every
         * call; a row counts as filtered when its column 0 is not editable.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focused, int row, int column) {
           if(!table.isCellEditable(row,0)) { 
              setBackground(Color.GRAY);
              setToolTipText("Data filtered using plot filtering feature.");
           }
           else {
              setBackground(Color.WHITE);
              setToolTipText(null);
           }
           // DefaultTableCellRenderer keeps the background set above as the unselected color, so
           // selected rows still use the table's selection color.
           super.getTableCellRendererComponent(table, value, selected, focused, row, column);
           return this;
        }
    }

    class MouseHandler extends MouseAdapter {

        /**
         * A double left click on an excluded time loads the block holding that time and selects
         * its row.
         */
        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                if (e.getClickCount() > 1) {
                    // load block with  time
                    int indx = excludedTimeList.getSelectedIndex();
                    // nothing selected
                    if (indx < 0) {
                        return;
                    }
                    // a block fetch is still running
                    if (!gotoBlockButton.isEnabled()) {
                        return;
                    }
                    // List index and excludedTimes index match because both are filled and changed
                    // at the same positions.
                    Long time = excludedTimes.get(indx);
                    gotoTimeField.setValue(time);
                    // Unlike the Goto button, this walk runs directly on the event thread without
                    // a worker.
                    gotoDataBlock();
                }
            }
        }
    }

    /**
     * Data block table model change handler
     */
    class TableModelHandler implements TableModelListener {

        public void tableChanged(TableModelEvent event) {
            Object source = event.getSource();
            // Only cell updates matter; insert and delete events from refilling the table are
            // skipped.
            if (event.getType() != TableModelEvent.UPDATE) {
                return;
            }
            // excluded change
            if (source == dataBlockTable.getModel()) {
                int selRow = event.getFirstRow();
                int selCol = event.getColumn();
                // Only a single column 0 change on a loaded row is handled; whole-row events carry
                // column -1 and stop here.
                if (selRow == -1 || selCol != 0 || selRow>=dataBlock.size()) {
                    return;
                }
                // Filtered rows are read-only and never change excludedTimes.
                if (!dataBlockTable.isCellEditable(selRow, 0)) {
                    return;
                }
                Boolean excluded = (Boolean) dataBlockTable.getValueAt(selRow,0);
                Long excludedTime = dataBlock.get(selRow).getTime();
                // The binary search relies on excludedTimes being in ascending order; inserting at
                // the insertion point keeps it so, e.g. [100, 300] with 200 gives -2, so position
                // 1 and [100, 200, 300].
                int indx = Collections.binarySearch(excludedTimes, excludedTime);
                if(excluded && indx<0) {
                    indx = -(indx + 1);
                    excludedTimes.ensureCapacity(indx+1);
                    excludedTimes.add(indx, excludedTime);
                    // The list entry goes in at the same index, keeping the list aligned with
                    // excludedTimes.
                    excludedTimeListModel.insertElementAt(tFormatter.format(excludedTime)+" (GMT Value= "+excludedTime+")",indx);
                }
                else if(!excluded && indx >= 0) {
                    // Clearing a checkbox removes the time and its list entry at the same index; a
                    // time not in the list is left alone.
                    excludedTimes.remove(indx);
                    excludedTimeListModel.removeElementAt(indx);
                }
            }
        }
    }
}
