/*
 * Builds a modal list dialog in one of two modes. In selecting mode it has OK and Cancel and an
 * active list; in display-only mode the list is disabled and there is only OK. The static helpers
 * construct the dialog and block in setVisible until actionPerformed disposes it. The selecting
 * helper then returns the shared static value.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog that shows a list of options, to pick one of them or only to read them.
 */
public class OptionsPane extends JDialog implements ActionListener {

    /** Result of the last dialog: the chosen option, or null when cancelled. */
    private static Object value = null;

    private JList list;

    private OptionsPane(Frame frame, Component locationComp, String labelText, String title,
            Object[] data, Object initialValue, Object longValue, boolean selecting) {
        super(frame, title, true);
        // The result is reset for every new dialog, so a cancelled one returns null rather than
        // the choice of an earlier dialog.
        value = null;

        JTextArea label = new JTextArea(labelText);
        label.setEditable(false);
        label.setOpaque(false);
        list = new JList(data);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new GUIToolkit.SeparableListCellRenderer());
        // The prototype value makes the list size its cells from that one item instead of
        // measuring every element.
        if (longValue != null)
            list.setPrototypeCellValue(longValue);
        // Preselects initialValue and scrolls it into view; a value not in data leaves the new
        // list with nothing selected.
        list.setSelectedValue(initialValue, true);
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(300, 150));

        JPanel buttonPane = new JPanel();
        JButton okButton = new JButton("OK");
        okButton.addActionListener(this);
        // OK is the default button, so pressing Enter in the dialog confirms.
        getRootPane().setDefaultButton(okButton);
        buttonPane.add(okButton);
        if (selecting) {
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(this);
            buttonPane.add(cancelButton);
        } else {
            // In display mode the list is disabled, so its items can be read but not chosen.
            list.setEnabled(false);
        }

        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(label, BorderLayout.PAGE_START);
        contentPane.add(listScroller, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
        setContentPane(contentPane);
        pack();
        setLocationRelativeTo(locationComp);
    }

    /**
     * @return the option chosen with OK, or null when cancelled or nothing is selected.
     */
    public static Object showSingleSelectionDialog(Component frameComp, Component locationComp,
            String labelText, String title, Object[] possibleValues, Object initialValue,
            Object longValue) {
        new OptionsPane(JOptionPane.getFrameForComponent(frameComp), locationComp, labelText,
                title, possibleValues, initialValue, longValue, true).setVisible(true);
        // Reached only after the modal dialog is closed, since setVisible blocks until dispose.
        return value;
    }

    /**
     * Shows the items for reading only, with an OK button.
     */
    public static void showDisplayDialog(Component frameComp, Component locationComp,
            String labelText, String title, Object[] items, Object initialValue) {
        new OptionsPane(JOptionPane.getFrameForComponent(frameComp), locationComp, labelText,
                title, items, initialValue, null, false).setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the OK command stores the selection. Cancel, and closing by the window control,
        // leave value null.
        if ("OK".equals(e.getActionCommand()))
            value = list.getSelectedValue();
        dispose();
    }
}
