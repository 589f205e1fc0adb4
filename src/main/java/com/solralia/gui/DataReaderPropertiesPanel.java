/*
 * Shows the properties of one DataReader on three pages, Properties, Configs and Bindings, each
 * holding a read-only table. setElement hands the reader to populate, which empties and refills
 * the description and the three table models, and enables or disables the Configs and Bindings
 * pages by index. For an offline reader, the start time, stop time and point count can need the
 * reader to be opened, so a TimeQueryThread worker computes them off the Swing event thread. The
 * worker writes its strings into column 1 of rows 0 to 2 of the time table. Only the latest worker
 * may write: populate cancels the previous one, and the worker's callbacks do nothing once
 * cancelled.
 */
package com.solralia.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * Property panel for DataReader elements; all its widgets and table models are built once in the
 * constructor and reused for every reader shown.
 */
public class DataReaderPropertiesPanel extends PluggablePropertiesPanel<DataReader>{

	JPanel propertiesPanel;
	JPanel bindingsPanel;
	JPanel configsPanel;
	
	JTextArea readerDesc;
	JScrollPane readerDescPane;
	
	JTable timeTable;
	JScrollPane timeTablePane;
	DefaultTableModel timeTableModel;
	
	JTable configsTable;
	JScrollPane configsTablePane;
	DefaultTableModel configsTableModel;
	
	JTable bindingsTable;
	JScrollPane bindingsTablePane;
	DefaultTableModel bindingsTableModel;
	
	/**
	 * Worker still computing the times for the reader shown last, or null; populate cancels it so
	 * that results for an earlier reader never land in the rows of the current one.
	 */
	TimeQueryThread timeQueryThread;
	
	/**
	 * Creates a new properties panel for DataReaders.
	 * Shows the reader's description, its start and stop times
	 * or buffer size, its configurations and its stream bindings.
	 * 
	 * @param theme
	 */
	public DataReaderPropertiesPanel(Constants.COLOR_THEME theme){
		// Must run first, since populate relies on the three table models it creates.
		initComponents(theme);
		
		super.setMinimumSize(new Dimension(270,160));
	}
	
	@Override
	public void setElement(DataReader obj) {
		// The element is stored in the superclass before populate fills the widgets, and validate
		// then lays out again the tables whose row counts may have changed.
		super.setElement(obj);
		populate(obj);
		super.validate();
	}
	
	/**
	 * Builds the three pages and their tables. The add calls at the end fix the page order, so
	 * Configs is index 1 and Bindings is index 2 for setEnabledAt in populate.
	 */
	private void initComponents(Constants.COLOR_THEME theme){
		propertiesPanel = new JPanel();
        configsPanel = new JPanel();
        bindingsPanel = new JPanel();
        readerDesc = new JTextArea();
        readerDescPane = new JScrollPane();
        timeTable = new JTable();
        timeTablePane = new JScrollPane();
        configsTable = new JTable();
        configsTablePane = new JScrollPane();
        bindingsTable = new JTable();
        bindingsTablePane = new JScrollPane();
        // A single constraints variable is reused; each add call gets a new instance, so the
        // layouts never share one.
        GridBagConstraints gbc = null;
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);
        
        bindingsPanel.setLayout(new GridBagLayout());
        bindingsPanel.setBackground(theme.panelBackGround);
        bindingsPanel.setForeground(theme.panelForeGround);
        
        configsPanel.setLayout(new GridBagLayout());
        configsPanel.setBackground(theme.panelBackGround);
        configsPanel.setForeground(theme.panelForeGround);
        
        readerDesc.setBackground(theme.panelBackGround);
        readerDesc.setForeground(theme.panelForeGround);
        // Disabled so the description can't be edited; the line-wrap settings keep long
        // descriptions inside the panel's width.
        readerDesc.setEnabled(false);
        readerDesc.setLineWrap(true);
        readerDesc.setWrapStyleWord(true);
        readerDesc.setAutoscrolls(false);
        readerDescPane.getViewport().add(readerDesc);
        readerDescPane.setBackground(theme.panelBackGround);
        readerDescPane.setForeground(theme.panelForeGround);
        readerDescPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        // Description in cell (0,0) with weights 1,1 and fill BOTH, so it shares spare height with
        // the time table placed below it.
        gbc = new GridBagConstraints(
        		0,0,
        		1,1,
        		1,1,
        		GridBagConstraints.PAGE_START,
        		GridBagConstraints.BOTH,
        		new Insets(1,1,1,1),0,0);
        propertiesPanel.add(readerDescPane, gbc);

        // Two columns with blank headers, label then value, both read-only; populate adds the
        // rows, and the worker later writes into the value column.
        timeTableModel = new DefaultTableModel(
        		new Object [][] {},
                new String [] {
                    "", ""
                }
            ) 
        {
            Class<?>[] types = new Class [] {
                String.class, Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false
            };           
            @Override
			public Class<?> getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
            @Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        };
        timeTable.setModel(timeTableModel);
        timeTable.getTableHeader().setReorderingAllowed(false);
        timeTable.setBackground(theme.panelBackGround);
        // Grid colour equals the background, so the already hidden grid stays invisible either
        // way.
        timeTable.setGridColor(theme.panelBackGround);
        timeTable.setForeground(theme.componentForeGround);
        timeTable.setCellSelectionEnabled(false);
        timeTable.setShowGrid(false);
        
        // One renderer instance serves both columns of this table; each table below gets its own
        // fresh pair.
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);
		// Column indices come from enum ordinals, so each enum's order must match the column order
		// given to its model.
		timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
		timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
		timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
		timeTable.getColumnModel().getColumn(TIME_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);
        
        timeTablePane.setBackground(theme.panelBackGround);
        timeTablePane.setForeground(theme.panelForeGround);
        timeTablePane.getViewport().setBackground(theme.panelBackGround);
        timeTablePane.getViewport().setForeground(theme.panelForeGround);
        timeTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        timeTablePane.setBorder(BorderFactory.createEmptyBorder());
        timeTablePane.setViewportView(timeTable);
        // Time table in row 1, under the description, with a 10-pixel bottom inset.
        gbc = new GridBagConstraints(
        		0,1,
        		1,1,
        		1,1,
        		GridBagConstraints.PAGE_START,
        		GridBagConstraints.BOTH,
        		new Insets(1,1,10,1),0,0);
        propertiesPanel.add(timeTablePane, gbc);
        
        // Configuration name and value pairs, read-only; rows come from populate.
        configsTableModel = new DefaultTableModel(
        		new Object [][] {},
                new String [] {
                    "Name", "Value"
                }
            ) 
        {
            Class<?>[] types = new Class [] {
                String.class, Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false
            };           
            @Override
			public Class<?> getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
            @Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        };
        configsTable.setModel(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);
        
        cr = new CustomTableCellRenderer(theme, true);
		tr = new TableHeaderRenderer(theme);
		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);
        
        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setViewportView(configsTable);
        // Cell (0,0) of the Configs page, which holds only this table.
        gbc = new GridBagConstraints(
        		0,0,
        		1,1,
        		1,1,
        		GridBagConstraints.PAGE_START,
        		GridBagConstraints.BOTH,
        		new Insets(1,1,10,1),0,0);
        configsPanel.add(configsTablePane, gbc);
        
        // One row per stream binding: the stream's name and the observed tag's name.
        bindingsTableModel = new DefaultTableModel(
        		new Object [][] {},
                new String [] {
                    "Stream", "Tag"
                }
            ) 
        {
            Class<?>[] types = new Class [] {
                String.class, Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false
            };           
            @Override
			public Class<?> getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
            @Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        };
        bindingsTable.setModel(bindingsTableModel);
        bindingsTable.getTableHeader().setReorderingAllowed(false);
        bindingsTable.setBackground(theme.panelBackGround);
        bindingsTable.setForeground(theme.componentForeGround);
        bindingsTable.setCellSelectionEnabled(false);
        bindingsTable.setShowGrid(false);
        
        cr = new CustomTableCellRenderer(theme, true);
		tr = new TableHeaderRenderer(theme);
		bindingsTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.STREAM.ordinal()).setCellRenderer(cr);
		bindingsTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.TAG.ordinal()).setCellRenderer(cr);
		bindingsTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.STREAM.ordinal()).setHeaderRenderer(tr);
		bindingsTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.TAG.ordinal()).setHeaderRenderer(tr);
        
        bindingsTablePane.setBackground(theme.panelBackGround);
        bindingsTablePane.setForeground(theme.panelForeGround);
        bindingsTablePane.getViewport().setBackground(theme.panelBackGround);
        bindingsTablePane.getViewport().setForeground(theme.panelForeGround);
        bindingsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        bindingsTablePane.setBorder(BorderFactory.createEmptyBorder());
        bindingsTablePane.setViewportView(bindingsTable);
        gbc = new GridBagConstraints(
        		0,0,
        		1,1,
        		1,1,
        		GridBagConstraints.PAGE_START,
        		GridBagConstraints.BOTH,
        		new Insets(1,1,10,1),0,0);
        bindingsPanel.add(bindingsTablePane, gbc);
        
        add("Properties", propertiesPanel);
        add("Configs", configsPanel);
        add("Bindings", bindingsPanel);
	}
	
	/**
	 * Refills every widget for the given reader, clearing old rows first, so calling it again with
	 * another reader leaves no stale entries.
	 */
	@SuppressWarnings("unchecked")
	private void populate(DataReader reader){
		// Name on the first line, description after the newline.
		String desc = reader.getName()+"\n"+reader.getDescription();
        readerDesc.setText(desc);
        // Moves the caret to the start, so the top of a long description is what shows.
        readerDesc.select(0,0);
        
        // cancel(false) does not interrupt a worker that is already running; its background work
        // may finish, but done and process then see isCancelled and skip the table.
        if(timeQueryThread != null){
        	timeQueryThread.cancel(false);
        	timeQueryThread = null;
        }
        // Rows are removed from last to first, so the indices still to be removed don't shift.
        for(int i=timeTableModel.getRowCount()-1;i>=0;i--){
            timeTableModel.removeRow(i);
        }
        // Three placeholder rows are needed because the worker writes by fixed row index 0, 1 and
        // 2. The third label mirrors the worker's own isOpen test: a closed reader gets a
        // temporary open and its used count, and an open one gets its current count.
        if(reader instanceof OfflineDataReader){
        	timeTableModel.addRow(new Object[]{"Used Start Time", ""});
        	timeTableModel.addRow(new Object[]{"Used Stop Time", ""});
        	if(!reader.isOpen()){
        		timeTableModel.addRow(new Object[]{"Num Data Points Used", ""});
        	} else{
        		timeTableModel.addRow(new Object[]{"Total Num Data Points", ""});
        	}
        	TimeQueryThread t = new TimeQueryThread((OfflineDataReader) reader);
        	timeQueryThread = t;
        	// Registered with the application's UI thread registry before it starts; done
        	// unregisters it whether or not it was cancelled.
        	RunPHM.runphm.getUIThreadReg().register(t);
        	t.execute();
        }else{
        	// Any reader that is not an OfflineDataReader takes this branch and is cast to
        	// OnlineDataReader; the buffer size comes from its parent OnlineDataSet, and the table
        	// gets a single row.
        	int queueSize = UserToolkit.getParent(OnlineDataSet.class, reader).getQueueSize((OnlineDataReader) reader);
        	timeTableModel.addRow(new Object[]{"Buffer Size", Integer.toString(queueSize)});
        }
        
        for(int i=configsTableModel.getRowCount()-1;i>=0;i--){
            configsTableModel.removeRow(i);
        }
        // Names and formatted values are paired by index, so configNames needs at least as many
        // entries as configs.
        ArrayList<String> configNames = reader.getConfigNames();
        List<String> configs = GUIToolkit.getConfigStrings(reader.getConfigs());
        // A null or empty config list disables page 1 and leaves its table empty.
        if(configs != null && configs.size() > 0){
        	super.setEnabledAt(1, true);
	        for(int i=0;i<configs.size();i++){
	        	Object configVal = (Object) configs.get(i);
	        	configsTableModel.addRow(new Object[]{configNames.get(i),configVal});
	        }
        }else{
        	super.setEnabledAt(1, false);
        }
        
        for(int i=bindingsTableModel.getRowCount()-1;i>=0;i--){
        	bindingsTableModel.removeRow(i);
        }
        // The parent data set decides which getStreamBindings overload runs, and the reader is
        // cast to the matching type.
        DataSet<?> ds = UserToolkit.getParent(DataSet.class, reader);
        ArrayList<StreamBinding> bindings = null;
        if(ds instanceof OfflineDataSet){
        	bindings = ((OfflineDataSet) ds).getStreamBindings((OfflineDataReader) reader);
        }else{
        	bindings = ((OnlineDataSet) ds).getStreamBindings((OnlineDataReader) reader);
        }
        // Only a null list disables page 2; an empty list leaves the page enabled with no rows.
        if(bindings == null){
        	super.setEnabledAt(2, false);
        }else{
        	super.setEnabledAt(2, true);
        	for(StreamBinding b : bindings){
        		bindingsTableModel.addRow(new Object[]{b.getDataStream().getName(),b.getObservedTag().getName()});
        	}
        }
	}
	
	/**
	 * Ordinals double as column indices in the matching table.
	 */
	private enum TIME_TABLE_COLUMN{NAME,VALUE}
	private enum CONFIG_TABLE_COLUMN{NAME,VALUE}
	private enum BINDING_TABLE_COLUMN{STREAM, TAG}
	
	/**
	 * Computes the used start time, stop time and point count for an offline reader as three
	 * display strings, in that order, matching rows 0 to 2 of the time table. It first publishes a
	 * "Reading..." placeholder, and done writes the final strings.
	 */
	public class TimeQueryThread extends SwingWorker<String[], String[]>{

		private OfflineDataReader reader;
		public TimeQueryThread(OfflineDataReader reader) {
			this.reader = reader;
		}

		@Override
		protected void done(){
			// A cancelled worker only unregisters itself, so the rows keep whatever a newer
			// populate call put there.
			if(this.isCancelled()){RunPHM.runphm.getUIThreadReg().unregister(this);return;}
			try {
				// get() returns at once inside done. Any exception, including one from the
				// background work, is swallowed, and the rows keep their last published text.
				timeTableModel.setValueAt(this.get()[0], 0, 1);
				timeTableModel.setValueAt(this.get()[1], 1, 1);
				timeTableModel.setValueAt(this.get()[2], 2, 1);
				validate();
			} catch (Exception e) {}finally{RunPHM.runphm.getUIThreadReg().unregister(this);}
		}
		
		@Override
		protected void process(List<String[]> times){
			if(this.isCancelled()){return;}
			// publish calls can be merged into one process call, so only the newest chunk is
			// shown.
			timeTableModel.setValueAt(times.get(times.size()-1)[0], 0, 1);
			timeTableModel.setValueAt(times.get(times.size()-1)[1], 1, 1);
			timeTableModel.setValueAt(times.get(times.size()-1)[2], 2, 1);
		}
		
		@Override
		protected String[] doInBackground() {
			RunPHM.runphm.getUIThreadReg().register(this);
			// Uses the project's GMT date format when it can; if that fails it falls back to
			// "NUMBER". If both fail, tf stays null and the raw long values are printed.
			EncodingFormatter tf = null;
			try {
				tf = EncodingFormatter.newInstance(UserToolkit.getParent(Project.class, reader).getProjectSettings().getGMTDateFormatName());
			} catch (Exception e) {
				try {
					tf = EncodingFormatter.newInstance("NUMBER");
				} catch (Exception e1) {}					
			}
			// MIN_VALUE marks "not read". If getUsedStartTime throws, start keeps Long.MIN_VALUE
			// and row 0 shows "Unable to read". A real value equal to the sentinel would show the
			// same way.
			long start = Long.MIN_VALUE;
        	long stop = Long.MIN_VALUE;
        	int usedNumPoints = Integer.MIN_VALUE;
			// Shown in all three rows while the reader is queried.
			publish(new String[]{"Reading...","Reading...","Reading..."});
			try {
				start = reader.getUsedStartTime();
			} catch (Exception e) {}
			try {
				stop = reader.getUsedStopTime();
			} catch (Exception e) {}
			// A closed reader is opened just for counting, with only its first stream selected,
			// and is closed again in finally even when counting fails. If it has no streams,
			// get(0) throws, the count stays at the sentinel and row 2 reads "Unable to read".
			if(!this.reader.isOpen()){
				try {
					this.reader.open();
					ArrayList<DataStream> selStreams = new ArrayList<DataStream>();
					selStreams.add(this.reader.getDataStreams().get(0));
					this.reader.setSelectedStreams(selStreams);
					usedNumPoints = this.reader.getUsedNumDataPts();
				} catch (Exception e) {
				}finally{
					try{
						this.reader.close();
					}catch(Exception e) {}
				}
			}else{
				// An already open reader is not reopened or closed here; its current count is read
				// as is.
				try {
					usedNumPoints = reader.getCurrNumDataPts();
				} catch (Exception e) {}
			}
			// Each slot holds either the formatted value or "Unable to read"; done copies slots 0,
			// 1 and 2 into the value column of the matching rows.
			String[] retval = new String[3];
			if(start != Long.MIN_VALUE){
				retval[0] = tf != null ? tf.format(start) : start+"";
			}else{
				retval[0] = "Unable to read";
			}
			if(stop != Long.MIN_VALUE){
				retval[1] = tf != null ? tf.format(stop) : stop+"";
			}else{
				retval[1] = "Unable to read";
			}
			if(usedNumPoints != Integer.MIN_VALUE){
				retval[2] = Integer.toString(usedNumPoints);
			}else{
				retval[2] = "Unable to read";
			}
			return retval;
		}
		
	}
}
