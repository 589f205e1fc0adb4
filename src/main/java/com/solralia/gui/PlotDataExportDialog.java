package com.solralia.gui;

import com.solralia.core.FileField;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.daccess.OfflineDataWriter;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for a trace, a file and a writer type for exporting plot data; use
 * getExportFile to show it and read the result.
 */
@SuppressWarnings("serial")
public class PlotDataExportDialog extends JDialog implements ActionListener
{
	/** This data structure holds the meta-data of the file export
	 *  as selected by the user in the form of this dialog. 
	 */
	public static class ExportFileMetaData
	{
		public File    exportFile    = null; // Name of the exported file.
		public int     selectedTrace = -1;   // Trace to save the data for.
		public String  writerType    = "";   // Type of the exported file.
	}
	
	/**
	 * Static, so the directory passed to the most recent dialog is the one every instance uses.
	 */
	private static String DATA_DIR   = ".";	
	
	private ArrayList<String> writers = null;
	private ExportFileMetaData exportInfo = new ExportFileMetaData();
	
	// Dialog elements.
	private JComboBox     traceComboBox;
	private JButton       okButton, cancelButton;
	private JLabel        traceLabel;
	private FileField     exportFileField;
	
	private PlotDataExportDialog(PlotWindow parent, String dataDir, int numTraces) 
	{
		super(parent);
		
		this.setVisible(false);
		
		setTitle("Export Plot Data");
		this.setModal(true);
		
		// The data directory is shared by all instances of the dialog.
		DATA_DIR = dataDir;
		
		initComponents();
		populate(numTraces);
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// Default close will perform as Cancel.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); 
        this.pack();
        // Overrides the packed size with a fixed 250 by 150.
        this.setSize(250, 150);
        
        GUIToolkit.centerOnComponent(this, parent);
	}
	
	private void initComponents() 
	{
		JPanel mainPanel   = new JPanel(new GridBagLayout());
        UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
        mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        add(mainPanel);
        
        // Since we are investigating different writer types, first 
		// get the writers and classify them into their types.
		this.writers = OfflineDataWriter.getTypeNames();
			  
		// Only writers whose single config type is File are offered, and extNames and extDescList
		// gain exactly one entry each per offered writer so their indices stay parallel.
		Iterator<String> writerTypeList = writers.iterator();

		ArrayList<ArrayList<String>> extNames = new ArrayList<ArrayList<String>>();
		ArrayList<String> extDescList         = new ArrayList<String>();
		ArrayList<String> extList             = new ArrayList<String>();
		
		while(writerTypeList.hasNext())
		{
			String writerType = writerTypeList.next();
			
			try 
			{				
				// A writer that cannot be instantiated or queried throws into the empty catch and
				// is left out of the list.
				ArrayList<Class<?>> ctypes = OfflineDataWriter.newInstance(writerType).getConfigTypes();
				
				// Only writers configured by a single file are offered.
				if(ctypes.size() == 1 && ctypes.get(0).equals(File.class)) 
				{
					// CSV, SDF and TXT get their own lower-case extension, for example ".csv";
					// every other writer accepts any extension.
					if(writerType.equalsIgnoreCase("CSV") ||
					   writerType.equalsIgnoreCase("SDF") ||
					   writerType.equalsIgnoreCase("TXT"))
					{
						extList = new ArrayList<String>();
						extList.add("." + writerType.toLowerCase());
						extNames.add(extList);
					} else
					{
						extList = new ArrayList<String>();
						extList.add(".*");
						extNames.add(extList);
					}
					
					// The description is upper-cased, and OK later requires it to appear unchanged
					// in the writer type names.
					extDescList.add(writerType.toUpperCase());
				}
			}catch(Exception e) {}
		}
		
		// Now add the controls.
		JPanel filePanel = new JPanel(new GridBagLayout());
		UserGBConstraints fileGBC = new UserGBConstraints(filePanel);
		mainGBC.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(filePanel);
		
		traceLabel = new JLabel("Select Trace");
		
		// Initialize the file field with the different individual writer types.
		this.exportFileField = new FileField(extNames, extDescList, "Export File");
		this.exportFileField.setFile(new File(DATA_DIR, "ExportFile"));
		this.exportFileField.setFileSaveMode(true);
		
		this.traceComboBox = new JComboBox<String>();
		this.okButton      = new JButton("OK");
		this.cancelButton  = new JButton("Cancel");

		fileGBC.horizontalFilled().setWeight(0.0, 0.0).add(traceLabel)
			.setWeight(0.0).add(Box.createHorizontalStrut(4))
			.setWeight(1.0, 0.0).xSpanRem().add(traceComboBox)
			.add(Box.createVerticalStrut(4)).resetSpan()
			.setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Select File"))
			.setWeight(0.0).add(Box.createHorizontalStrut(4))
			.setWeight(1.0, 0.0).xSpanRem().add(exportFileField)
			.resetFill().resetWeight().add(Box.createGlue());
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
		
		mainGBC.xSpanRem().resetFill().resetWeight().add(Box.createVerticalStrut(4))
			.horizontalFilled().setWeight(1.0, 0.0).add(buttonPanel);
		
		buttonGBC.noneFilled().setWeight(0.0).add(okButton)
			.add(Box.createHorizontalStrut(4)).add(cancelButton);
	}
	
	private void populate(int numTraces) 
	{
		traceComboBox.removeAllItems();
		
		// The item index equals the trace number, for example 3 traces give "Trace 0" to "Trace
		// 2", so getSelectedIndex is the trace; with no traces it is -1.
		for(int i=0; i<numTraces; i++)
			traceComboBox.addItem("Trace " + i);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		Object source = e.getSource();
		
		if(source == okButton) 
		{
			exportInfo.selectedTrace = traceComboBox.getSelectedIndex();
			
			File file = exportFileField.getFile();
			exportInfo.writerType = exportFileField.getDescription();
			
			// The dialog closes only with a chosen file and a description that equals a writer
			// type name; otherwise it stays open and exportFile stays null, so a later close
			// still performs as Cancel.
			if(file != null && this.writers.contains(exportInfo.writerType)) 
			{
				// Ask for overwrite confirmation.
				if(file.exists()) 
				{
					int choice = JOptionPane.showConfirmDialog(this, "Replace existing file?");
					
					// YES_OPTION and OK_OPTION share the value 0, so only Yes closes the dialog;
					// No or Cancel returns to it.
					if(choice != JOptionPane.OK_OPTION)
						return;
				}
				
				exportInfo.exportFile = file;
				this.setVisible(false);
				this.dispose();
			}
		} else if(source == cancelButton) 
		{
			// Cancel leaves exportFile null in the returned data.
			this.exportInfo.exportFile = null;
			this.setVisible(false);
			this.dispose();
		}
	}
	
	/** Static function to get the export file meta-data info. */
	public static ExportFileMetaData getExportFile(PlotWindow plotWin, String dataDir, int numTraces) 
	{
		// The dialog is modal, so setVisible blocks until OK or Cancel disposes it and exportInfo
		// is then final.
		PlotDataExportDialog dialog = new PlotDataExportDialog(plotWin, dataDir, numTraces);
		dialog.setVisible(true);
		
		return dialog.exportInfo;
	}
}
