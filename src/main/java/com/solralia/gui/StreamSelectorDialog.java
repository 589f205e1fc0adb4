/*
 * Lets the user pick data streams from a sortable, read-only table of name, description and unit.
 * All rows start selected; pressing Ok maps the selected view rows back to the stream list, stores
 * them, and hides the dialog so the caller can then read getSelectedStreams.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.daccess.DataStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class StreamSelectorDialog extends JDialog {

    /**
     * Holds the caller's list itself when one is given, otherwise an empty list; model row i shows
     * streams.get(i).
     */
    private List<DataStream> streams = new ArrayList<DataStream>();
    /**
     * Empty until Ok is pressed; closing the window keeps the earlier value.
     */
    private List<DataStream> selStreams = new ArrayList<DataStream>();
    private JPanel buttonPanel;
    private JButton okButton;
    private JTable streamTable;
    private JScrollPane streamTableScroller;

    /**
     * Constructor Method
     * @param parent The parent Frame
     * @param modal Set TRUE if a modal dialog is required
     */
    public StreamSelectorDialog(Frame parent, boolean modal, List<DataStream> streamsIn) {
        super(parent,modal);
        if(streamsIn!=null){
            // This clears only the dialog's own initial list, before it is replaced by the
            // caller's.
            streams.clear();
            streams=streamsIn;
        }
        initComponents();
        GUIToolkit.centerOnScreen(this);
    }

    /**
     * Method called by the constructor to initialise all the program
     * components. All the GUI components are initialised with this method
     * before also defining a set of listeners for the user buttons.
     */
    private void initComponents(){
    	streamTableScroller = new JScrollPane();
    	streamTable = new JTable();
        buttonPanel = new JPanel();
        okButton = GUIToolkit.getPrefButton("Ok", "Update selection");

        // set properties
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setName("SelectorPanel");
        setTitle("Select data streams");
        streamTableScroller.setPreferredSize(new Dimension(400, 250));

        // create the table
        streamTable.setAutoCreateRowSorter(true);
        DefaultTableModel tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        };
        tableModel.addColumn("Name");
        tableModel.addColumn("Description");
        tableModel.addColumn("Unit");
        // Rows are added in list order, so model indexes match list indexes.
        for(DataStream s : streams) {
            tableModel.addRow(new Object[] {s.getName(), s.getDescription(), s.getUnit()});
        }
        streamTable.setModel(tableModel);
        streamTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        streamTableScroller.setViewportView(streamTable);
        // Every row starts selected, so pressing Ok at once returns all streams.
        streamTable.selectAll();
        getContentPane().add(streamTableScroller, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        okButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                 // set data
                 selStreams=new ArrayList<DataStream>();

                 // build selected streams
                 int[] rows=streamTable.getSelectedRows();

                 if (rows != null) {
                     // Example: streams A,B,C sorted descending show as C,B,A; selecting view rows
                     // 0 and 2 maps to model 2 and 0, adds A then C, and the reverse gives C,A.
                     for (int i=rows.length-1;i>=0;i--) {
                    	 // selected rows are view indices; map them to the model
                    	 selStreams.add(streams.get(streamTable.convertRowIndexToModel(rows[i])));
                     }
                     Collections.reverse(selStreams);
                 }

                 // hide panel
                 setVisible(false);
            }
        });
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
    }

    public List<DataStream> getSelectedStreams(){
        // Returns the stored list itself, not a copy.
        return selStreams;
    }
}
