package com.solralia.gui;

import com.solralia.core.GUIToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Dialog for selecting the data sets to compute statistics on.
 * 
 */
public class StatisticsPane extends JDialog implements ActionListener {

    /**
     * Shared result for showDialog. setValues seeds it with the initial values, and OK replaces
     * it. After Cancel or closing the window, the caller gets the initial values back, possibly
     * null. Because it is static, only one dialog can be open at a time.
     */
    private static StatisticsPaneUserInput values = null;

    /**
     * actionPerformed closes this static reference rather than this, so it must point at the
     * dialog that is currently showing.
     */
    private static StatisticsPane dialog;

    private JList list;

    private JCheckBox applyFilterCB;

    /**
     * Object to specify what is being done in the dialog window.
     * 
     */
    public static class StatisticsPaneUserInput {

        /**
         * selected data to operate on.
         */
        public Object[] selectedDataSets = null;

        /**
         * if filtering of data is to be done.
         */
        public boolean applyFilter = false;

        /**
         * Constructor.
         * @param dSets selected data
         * @param filter if filtering is desired
         */
        public StatisticsPaneUserInput(Object[] dSets, boolean filter) {
            selectedDataSets = dSets;
            applyFilter = filter;
        }
    }

    /**
     * Private; showDialog is the only way to build the dialog.
     */
    private StatisticsPane(Frame frame, Component locationComp,
            String labelText, String title, Object[] data,
            StatisticsPaneUserInput initialValues, Object longValue,
            String helpTarget) {
        // Modal, so setVisible(true) in showDialog blocks until a button disposes the dialog.
        super(frame, title, true);

        //Create and initialize the buttons.
        JButton cancelButton = new JButton("Cancel");
        // No action command is set, so the command is the button text "Cancel", which
        // actionPerformed matches.
        cancelButton.addActionListener(this);

        final JButton okButton = new JButton("OK");
        // actionPerformed matches this string exactly.
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        // Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        JButton helpButton = new JButton("Help");
        // The help button is always created but only added to the layout when helpTarget is
        // non-null.
        HTMLHelp.enableHelpOnButton(helpButton, helpTarget);
        DefaultListModel listModel = new DefaultListModel();
        // A null data array throws here; an empty one gives an empty list.
        for (Object val : data)
            listModel.addElement(val);

        // Up-scrolling steps exactly one row when the top row is flush with the viewport.
        list = new JList(listModel) {

            /**
             * Overridden so that scrolling up by one unit moves to the
             * previous row when the first visible row is fully shown.
             */
            @Override
            public int getScrollableUnitIncrement(Rectangle visibleRect,
                    int orientation, int direction) {
                int row;
                if (orientation == SwingConstants.VERTICAL && direction < 0
                        && (row = getFirstVisibleIndex()) != -1) {
                    Rectangle r = getCellBounds(row, row);
                    // Row 0 has no previous row, and a partly hidden top row is left to the
                    // default increment.
                    if ((r.y == visibleRect.y) && (row != 0)) {
                        Point loc = r.getLocation();
                        // One pixel above the row's top edge lies in the previous row.
                        loc.y--;
                        int prevIndex = locationToIndex(loc);
                        Rectangle prevR = getCellBounds(prevIndex, prevIndex);

                        // If no previous cell is found, or the hit is not above the current row,
                        // the list does not scroll.
                        if (prevR == null || prevR.y >= r.y) {
                            return 0;
                        }
                        return prevR.height;
                    }
                }
                return super.getScrollableUnitIncrement(visibleRect,
                        orientation, direction);
            }
        };
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A prototype lets cell sizes come from longValue instead of measuring every element.
        if (longValue != null)
            list.setPrototypeCellValue(longValue);
        list.setVisibleRowCount(-1);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click already selected the row, so a double click accepts that
                // selection as OK would.
                if (e.getClickCount() == 2)
                    okButton.doClick();
            }
        });

        list.setCellRenderer(new GUIToolkit.SeparableListCellRenderer());

        JScrollPane listScroller = new JScrollPane(list);
        // The scroller's preferred size sets the list area at 250 x 80 pixels before pack.
        listScroller.setPreferredSize(new Dimension(250, 80));
        listScroller.setAlignmentX(LEFT_ALIGNMENT);

        //Lay out the label and scroll pane from top to bottom.

        JPanel listPane = new JPanel();
        listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
        JLabel label = new JLabel(labelText);
        // Ties the label to the list so its mnemonic and accessible name refer to the list.
        label.setLabelFor(list);
        listPane.add(label);
        listPane.add(Box.createRigidArea(new Dimension(0, 5)));
        listPane.add(listScroller);
        listPane.add(Box.createRigidArea(new Dimension(0, 5)));

        applyFilterCB = GUIToolkit
                .getPrefCheckBox(
                        "Apply Static Calibration Filters",
                        "Static Data Filters and the Invalid Value specified in Project Settings will be used to filter the data",
                        this);
        listPane.add(applyFilterCB);

        listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Create a container for the buttons
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(okButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(cancelButton);
        if (null != helpTarget) {
            buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
            buttonPane.add(helpButton);
        }
        buttonPane.add(Box.createHorizontalGlue());

        //Lay out the components in the dialog pane.
        Container contentPane = getContentPane();
        contentPane.add(listPane, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);

        //Initialize values.
        setValues(initialValues);
        // Packing must come first, since centering on locationComp needs the final size.
        pack();
        setLocationRelativeTo(locationComp);
    }

    /**
     * Display the dialog window for statistics.
     * @param frameComp Parent frame for this dialog
     * @param locationComp location of the component
     * @param labelText the text lable on the window
     * @param title the text to display in the title
     * @param possibleValues the possible values for stats computation
     * @param initialValues the initial values
     * @param longValue the longest String in the possible values
     * @param helpTarget the help target for the Help button
     * @return the input object specified from the dialog
     */
    public static StatisticsPaneUserInput showDialog(Component frameComp,
            Component locationComp, String labelText, String title,
            Object[] possibleValues, StatisticsPaneUserInput initialValues,
            Object longValue, String helpTarget) {
        // With a null component, Swing supplies a shared hidden frame.
        Frame frame = JOptionPane.getFrameForComponent(frameComp);
        dialog = new StatisticsPane(frame, locationComp, labelText, title,
                possibleValues, initialValues, longValue, helpTarget);
        dialog.setVisible(true);
        // Reached only after the modal dialog closes.
        return values;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
            // Selected values come back in list order, not click order.
            values = new StatisticsPaneUserInput(list.getSelectedValues(),
                    applyFilterCB.isSelected());
            dialog.setVisible(false);
            dialog.dispose();
        }
        else if ("Cancel".equals(e.getActionCommand())) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Also resets the shared result, so a cancelled dialog returns exactly newValue.
     */
    private void setValues(StatisticsPaneUserInput newValue) {
        values = newValue;
        if (values != null && values.selectedDataSets != null) {
            int[] indices = new int[values.selectedDataSets.length];
            int cnt = 0;
            for (Object val : values.selectedDataSets) {
                // A value that is not in the list yields index -1.
                indices[cnt++] = ((DefaultListModel)list.getModel())
                        .indexOf(val);
            }
            list.setSelectedIndices(indices);
            // The checkbox keeps its preference-based state unless selected data sets were
            // supplied.
            applyFilterCB.setSelected(values.applyFilter);
        }
    }
}
