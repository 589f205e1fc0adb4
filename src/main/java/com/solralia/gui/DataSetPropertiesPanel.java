/*
 * Shows a data set's details in two tabs: a Properties tab with the sorted unbound observed tags
 * and a name/value timing table, and an Excluded Points tab with excluded data windows and single
 * excluded times. setElement calls populate, which clears the shared list and table models on the
 * calling thread. For offline data sets it then starts two SwingWorkers that read start/stop times
 * and exclusions in the background and hand results back through process and done. Workers from
 * the previous call are cancelled first, and their process and done methods check isCancelled so
 * stale results are dropped. Both workers register with and unregister from RunPHM's UI thread
 * registry.
 */
package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class DataSetPropertiesPanel extends JTabbedPane {

    /**
     * The ordinals of these constants are used as column indices, so their order must match the
     * header array of exPtTableModel and the five-element rows published by ExPtQueryThread.
     */
    private enum EXPT_TABLE_COLUMN {

        START, STOP, MIN, MAX, TAG
    };
    /**
     * The ordinals index the two columns of timeTable: the row label and its value.
     */
    private enum TIME_TABLE_COLUMN {

        NAME, VALUE
    };

    JPanel propertiesPanel;
    JPanel excludedPtsPanel;

    JLabel tagsLabel;
    JList tagsList;
    JScrollPane tagsListPane;
    DefaultListModel tagsListModel;

    JTable timeTable;
    JScrollPane timeTablePane;
    DefaultTableModel timeTableModel;

    JLabel exByPlotLabel;
    JLabel exLabel;
    JTable exPtTable;
    JScrollPane exPtTablePane;
    DefaultTableModel exPtTableModel;
    JList exPtList;
    JScrollPane exPtListPane;
    DefaultListModel exPtListModel;

    /**
     * Kept so that the next populate call can cancel a worker still running for the previously
     * shown data set.
     */
    private TimeQueryThread timeQueryThread;
    private ExPtQueryThread exPtQueryThread;

    /**
     * All components and theme colours are set up once here; later data sets only refill the
     * models.
     */
    public DataSetPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(436, 200));
    }

    /**
     * populate changes model contents and visibility, and validate then lays the panel out again.
     */
    public void setElement(DataSet<? extends DataReader> dataSet) {
        populate(dataSet);
        validate();
    }

    /**
     * Tabs are added in a fixed order, Properties at index 0 and Excluded Points at index 1, and
     * populate and ExPtQueryThread.done enable or disable the second tab by that index.
     */
    private void initComponents(Constants.COLOR_THEME theme) {
        //GUI component initialization  
        propertiesPanel = new JPanel();
        excludedPtsPanel = new JPanel();
        tagsLabel = new JLabel();
        tagsList = new JList();
        tagsListPane = new JScrollPane();
        tagsListModel = new DefaultListModel();
        timeTable = new JTable();
        timeTablePane = new JScrollPane();
        exByPlotLabel = new JLabel();
        exLabel = new JLabel();
        exPtList = new JList();
        exPtListPane = new JScrollPane();
        exPtListModel = new DefaultListModel();
        exPtTable = new JTable();
        exPtTablePane = new JScrollPane();
        GridBagConstraints gbc = null;

        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        excludedPtsPanel.setLayout(new GridBagLayout());
        excludedPtsPanel.setBackground(theme.panelBackGround);
        excludedPtsPanel.setForeground(theme.panelForeGround);

        tagsLabel.setText("Unbound Tags");
        tagsLabel.setBackground(theme.panelBackGround);
        tagsLabel.setForeground(theme.panelForeGround);
        // Labels get weighty 0.0 so they keep their natural height, while the list and table below
        // them use weighty 1.0 and share the extra vertical space.
        gbc = new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(tagsLabel, gbc);

        tagsList.setModel(tagsListModel);
        tagsList.setBackground(theme.panelBackGround);
        tagsList.setForeground(theme.panelForeGround);
        tagsList.setAutoscrolls(false);
        tagsListPane.getViewport().add(tagsList);
        tagsListPane.setBackground(theme.panelBackGround);
        tagsListPane.setForeground(theme.panelForeGround);
        tagsListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        gbc = new GridBagConstraints(0, 1, 1, 1,
                1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(tagsListPane, gbc);

        // Read-only model with two untitled columns. For offline data sets rows 0 and 1 hold start
        // and stop time, because TimeQueryThread writes into those fixed cells.
        timeTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"", ""}) {

            Class[] types = new Class[]{
                String.class, Object.class
            };

            boolean[] canEdit = new boolean[]{
                false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                // types and canEdit each have two entries, one per column of this model.
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        timeTable.setModel(timeTableModel);
        timeTable.getTableHeader().setReorderingAllowed(false);
        timeTable.setBackground(theme.panelBackGround);
        timeTable.setForeground(theme.componentForeGround);
        timeTable.setGridColor(theme.panelBackGround);
        timeTable.setCellSelectionEnabled(false);
        timeTable.setShowGrid(false);
        CustomTableCellRenderer cellRenderer = new CustomTableCellRenderer(theme);
        TableHeaderRenderer headerRenderer = new TableHeaderRenderer(theme);
        // The same cell and header renderer instances are shared by both columns.
        timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cellRenderer);
        timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cellRenderer);
        timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(headerRenderer);
        timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(headerRenderer);
        timeTablePane.setBackground(theme.panelBackGround);
        timeTablePane.setForeground(theme.panelForeGround);
        timeTablePane.getViewport().setBackground(theme.panelBackGround);
        timeTablePane.getViewport().setForeground(theme.panelForeGround);
        timeTablePane.setViewportView(timeTable);
        timeTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        timeTablePane.setBorder(BorderFactory.createEmptyBorder());

        gbc = new GridBagConstraints(0, 2, 1, 1,
                1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 10, 1), 0, 0);
        propertiesPanel.add(timeTablePane, gbc);

        exByPlotLabel.setText("Excluded Data Windows");
        exByPlotLabel.setBackground(theme.panelBackGround);
        exByPlotLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        excludedPtsPanel.add(exByPlotLabel, gbc);

        // Every column is declared String and none is editable; the column order matches
        // EXPT_TABLE_COLUMN.
        exPtTableModel = new DefaultTableModel(new Object[][]{},
                new String[]{"Start Time", "Stop Time", "Min Val", "Max Val", "Tag"}) {

            Class[] types = new Class[]{
                String.class, String.class, String.class, String.class, String.class
            };

            boolean[] canEdit = new boolean[]{
                false, false, false, false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        exPtTable.setModel(exPtTableModel);
        exPtTable.getTableHeader().setReorderingAllowed(false);
        exPtTable.setBackground(theme.panelBackGround);
        exPtTable.setForeground(theme.componentForeGround);
        exPtTable.setCellSelectionEnabled(false);
        exPtTable.setShowGrid(false);
        cellRenderer = new CustomTableCellRenderer(theme, true);
        headerRenderer = new TableHeaderRenderer(theme);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.START.ordinal()).setCellRenderer(cellRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.STOP.ordinal()).setCellRenderer(cellRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.MIN.ordinal()).setCellRenderer(cellRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.MAX.ordinal()).setCellRenderer(cellRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.TAG.ordinal()).setCellRenderer(cellRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.START.ordinal()).setHeaderRenderer(headerRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.STOP.ordinal()).setHeaderRenderer(headerRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.MIN.ordinal()).setHeaderRenderer(headerRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.MAX.ordinal()).setHeaderRenderer(headerRenderer);
        exPtTable.getColumnModel().getColumn(EXPT_TABLE_COLUMN.TAG.ordinal()).setHeaderRenderer(headerRenderer);

        exPtTablePane.setBackground(theme.panelBackGround);
        exPtTablePane.setForeground(theme.panelForeGround);
        exPtTablePane.getViewport().setBackground(theme.panelBackGround);
        exPtTablePane.getViewport().setForeground(theme.panelForeGround);
        exPtTablePane.setViewportView(exPtTable);
        exPtTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        exPtTablePane.setBorder(BorderFactory.createEmptyBorder());
        gbc = new GridBagConstraints(0, 1, 1, 1,
                1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 10, 1), 0, 0);
        excludedPtsPanel.add(exPtTablePane, gbc);

        exLabel.setText("Excluded Data Points");
        exLabel.setBackground(theme.panelBackGround);
        exLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1,
                1.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        excludedPtsPanel.add(exLabel, gbc);

        exPtList.setModel(exPtListModel);
        exPtList.setBackground(theme.panelBackGround);
        exPtList.setForeground(theme.panelForeGround);
        exPtList.setAutoscrolls(false);
        exPtListPane.getViewport().add(exPtList);
        exPtListPane.setBackground(theme.panelBackGround);
        exPtListPane.setForeground(theme.panelForeGround);
        exPtListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        gbc = new GridBagConstraints(0, 3, 1, 1,
                1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);
        excludedPtsPanel.add(exPtListPane, gbc);

        // Adding order fixes the tab indices used by setEnabledAt(1, ...).
        this.add("Properties", propertiesPanel);
        this.add("Excluded Points", excludedPtsPanel);
    }

    /**
     * Populates the fields of the JTabbedPane with the values in dataSet.
     */
    private void populate(DataSet<? extends DataReader> dataSet) {
        // cancel(false) does not interrupt a running background task, so the old worker may keep
        // reading, but its process and done then return early because isCancelled is true.
        if (timeQueryThread != null) {
            timeQueryThread.cancel(false);
            timeQueryThread = null;
        }
        if (exPtQueryThread != null) {
            exPtQueryThread.cancel(false);
            exPtQueryThread = null;
        }
        tagsListModel.removeAllElements();
        // The parent Project supplies every tag known to its observed tag manager, and the data
        // set returns the subset it leaves unbound.
        ArrayList<ObservedTag> tags = dataSet.getUnboundObsTags(UserToolkit.getParent(Project.class, dataSet).getObsTagManager().getElements());
        Collections.sort(tags, new NamableComparator());
        for (ObservedTag tag : tags) {
            tagsListModel.addElement(tag);
        }
        // With no unbound tags the list holds one placeholder String instead, so the list model
        // can hold either ObservedTag objects or a String.
        if (tags.isEmpty()) {
            tagsListModel.addElement("All tags bound");
        }

        //Remove all the rows from the table before adding
        timeTable.setVisible(true);
        // Removing from the last row downward keeps each remaining index valid as rows are
        // deleted.
        for (int i = timeTableModel.getRowCount() - 1; i >= 0; i--) {
            timeTableModel.removeRow(i);
        }

        // The Excluded Points tab stays disabled for any data set that is not an OfflineDataSet.
        setEnabledAt(1, false);

        if (dataSet instanceof OfflineDataSet) {
            setEnabledAt(1, true);
            // The two placeholder rows must be added before any other row so they sit at indices 0
            // and 1, where TimeQueryThread writes its results.
            timeTableModel.addRow(new Object[]{"Start Time", ""});
            timeTableModel.addRow(new Object[]{"Stop Time", ""});
            timeQueryThread = new TimeQueryThread((OfflineDataSet) dataSet);
            timeQueryThread.execute();

            //Call the correct thread to populate the exPtList
            setEnabledAt(1, true);
            // Rows and list entries from the previously shown data set are cleared before the new
            // worker starts adding to the same models.
            for (int i = exPtTableModel.getRowCount() - 1; i >= 0; i--) {
                exPtTableModel.removeRow(i);
            }
            exPtListModel.clear();
            ExPtQueryThread exptQueryThread = new ExPtQueryThread((OfflineDataSet) dataSet);
            exPtQueryThread = exptQueryThread;
            // This worker is registered before execute, while TimeQueryThread registers itself
            // inside doInBackground.
            RunPHM.runphm.getUIThreadReg().register(exptQueryThread);
            exptQueryThread.execute();
        }

        // These rows follow the placeholders. An offline set with a sync source ends up with Start
        // Time, Stop Time, Sampling Period, Sync Source and Auto Time Range; another kind of set
        // has only Sampling Period and possibly Sync Source.
        timeTableModel.addRow(new Object[]{"Sampling Period", dataSet.getSamplePeriod() + " data points"});
        DataReader syncSrc = dataSet.getSyncSource();
        if (syncSrc != null) {
            timeTableModel.addRow(new Object[]{"Sync Source", syncSrc.getName()});
        }
        if (dataSet instanceof OfflineDataSet) {
            // The value is the boolean itself, placed in the Object-typed value column.
            timeTableModel.addRow(new Object[]{"Auto Time Range", ((OfflineDataSet) dataSet).isAutoTimeRange()});
        }
    }

    /**
     * Publishes five-element rows for excluded windows and one-element rows for single excluded
     * times; process tells them apart by array length, and done decides which widgets to show.
     */
    public class ExPtQueryThread extends SwingWorker<Object, Object[]> {

        private OfflineDataSet dSet;

        public ExPtQueryThread(OfflineDataSet dataSet) {
            this.dSet = dataSet;
        }

        @Override
        protected void done() {
            // Unregistering comes before the cancel check so that cancelled workers also leave the
            // registry.
            RunPHM.runphm.getUIThreadReg().unregister(this);
            if (isCancelled()) {
                return;
            }

            // Visibility is taken from the data set rather than from the rows added. For example,
            // no windows but some excluded times shows only the points label and list and keeps
            // the tab enabled; both empty disables the tab.
            boolean showTable = !dSet.getExcludedPoints().getWindows().isEmpty();
            boolean showList = !dSet.getExcludedTimes().isEmpty();

            setEnabledAt(1, showTable || showList);
            exLabel.setVisible(showList);
            exPtListPane.setVisible(showList);
            exByPlotLabel.setVisible(showTable);
            exPtTable.setVisible(showTable);
            exPtTablePane.setVisible(showTable);
        }

        @Override
        protected void process(List<Object[]> rows) {
            if (isCancelled()) {
                return;
            }
            for (Object[] row : rows) {
                // Window rows go to the table, and single-time rows add their only element to the
                // list.
                if (row.length > 1) {
                    exPtTableModel.addRow(row);
                } else {
                    exPtListModel.addElement(row[0]);
                }
            }
        }

        @Override
        protected Object doInBackground() {
            //Look up all the point increments and add to the list
            HashMap<String, EncodingFormatter> formatters = new HashMap<>();
            EncodingFormatter timeFormatter = null;
            try {
                // The time formatter comes from the project's GMT date format name. If that fails,
                // a "NUMBER" formatter is tried; if both fail, times are shown as raw numbers by
                // string concatenation.
                timeFormatter = EncodingFormatter.newInstance(UserToolkit.getParent(Project.class, dSet).getProjectSettings().getGMTDateFormatName());
            } catch (Exception e) {
                try {
                    timeFormatter = EncodingFormatter.newInstance("NUMBER");
                } catch (Exception ee) {
                }
            }
            String format = "";
            EncodingFormatter valueFormatter = null;
            // The loop stops at the first cancel check that sees a cancellation, so no further
            // window rows are formatted.
            for (ExcludedDataWindow win : dSet.getExcludedPoints().getWindows()) {
                if (isCancelled()) {
                    break;
                }
                // A tag without an encoding is treated as "NUMBER".
                format = win.getTag().getEncoding();
                if (format == null) {
                    format = "NUMBER";
                }
                // Formatters are cached by encoding name, so each encoding is built once per run.
                // When an encoding fails, the "NUMBER" fallback is cached under the failing name
                // and that encoding is not tried again; if the fallback also fails, nothing is
                // cached and the next window retries.
                valueFormatter = formatters.get(format);
                if (valueFormatter == null) {
                    try {
                        valueFormatter = EncodingFormatter.newInstance(format);
                    } catch (Exception e) {
                        try {
                            valueFormatter = EncodingFormatter.newInstance("NUMBER");
                        } catch (Exception ee) {
                        }
                    }
                    if (valueFormatter != null) {
                        formatters.put(format, valueFormatter);
                    }
                }
                // Element order follows EXPT_TABLE_COLUMN. Without a value formatter, min and max
                // go in as the raw values returned by the window rather than as formatted text.
                publish(new Object[]{timeFormatter != null ? timeFormatter.format(win.getStartTime()) : win.getStartTime() + "",
                            timeFormatter != null ? timeFormatter.format(win.getStopTime()) : win.getStopTime() + "",
                            valueFormatter != null ? valueFormatter.format(win.getMinVal()) : win.getMinVal(),
                            valueFormatter != null ? valueFormatter.format(win.getMaxVal()) : win.getMaxVal(),
                            win.getTag().getName()});
            }
            // Single times are published after all windows and are skipped when the list is null
            // or empty. After a cancel break they are still published, but process discards them.
            ArrayList<Long> times = dSet.getExcludedTimes();
            if (times != null && !times.isEmpty()) {

                for (Long time : times) {
                    publish(new Object[]{timeFormatter != null ? timeFormatter.format(time) : time + ""});
                }
            }
            return null;
        }
    }

    /**
     * Reads the offline data set's start and stop times in the background and fills the first two
     * value cells of timeTable, showing "Reading..." until the result arrives.
     */
    public class TimeQueryThread extends SwingWorker<String[], String[]> {

        private OfflineDataSet dSet;

        public TimeQueryThread(OfflineDataSet dataSet) {
            this.dSet = dataSet;
        }

        @Override
        protected void done() {
            // A cancelled worker must still leave the registry, because the finally block below is
            // not reached on this path.
            if (isCancelled()) {
                RunPHM.runphm.getUIThreadReg().unregister(this);
                return;
            }
            try {
                // get() returns the array from doInBackground. If it throws, the cells keep their
                // last published text, and the finally block unregisters the worker on both paths.
                timeTableModel.setValueAt(get()[0], 0, 1);
                timeTableModel.setValueAt((get())[1], 1, 1);
            } catch (Exception e) {
                return;
            } finally {
                RunPHM.runphm.getUIThreadReg().unregister(this);
            }
        }

        @Override
        protected void process(List<String[]> times) {
            if (isCancelled()) {
                return;
            }
            // Several publish calls can arrive in one batch, so only the last pair is shown.
            timeTableModel.setValueAt((times.get(times.size() - 1))[0], 0, 1);
            timeTableModel.setValueAt((times.get(times.size() - 1))[1], 1, 1);
        }

        @Override
        protected String[] doInBackground() {
            // Registration happens on the background thread when the task starts running.
            RunPHM.runphm.getUIThreadReg().register(this);
            EncodingFormatter timeFormatter = null;
            try {
                timeFormatter = EncodingFormatter.newInstance(UserToolkit.getParent(Project.class, dSet).getProjectSettings().getGMTDateFormatName());
            } catch (Exception e) {
                try {
                    timeFormatter = EncodingFormatter.newInstance("NUMBER");
                } catch (Exception ee) {
                }
            }
            // This placeholder pair reaches the table through process while the times are read.
            publish(new String[]{"Reading...", "Reading..."});
            // Long.MIN_VALUE marks a read that threw. For example, if getStopTime fails, times[1]
            // becomes "Unable to read" while the start time is still formatted; a real time equal
            // to Long.MIN_VALUE is shown the same way.
            long start = Long.MIN_VALUE;
            try {
                start = dSet.getStartTime();
            } catch (Exception e) {
            }
            long stop = Long.MIN_VALUE;
            try {
                stop = dSet.getStopTime();
            } catch (Exception e) {
            }
            String[] times = new String[2];
            if (start == Long.MIN_VALUE) {
                times[0] = "Unable to read";
            } else {
                // Without a formatter the raw millisecond-style long is shown as text by string
                // concatenation.
                times[0] = timeFormatter != null ? timeFormatter.format(start) : start + "";
            }
            if (stop == Long.MIN_VALUE) {
                times[1] = "Unable to read";
            } else {
                times[1] = timeFormatter != null ? timeFormatter.format(stop) : stop + "";
            }
            return times;
        }
    }
}
