/*
 * Shows a modal date spinner for a DateField. select clamps the start value into the bounds and
 * builds the spinner and buttons. It then blocks in setVisible until actionPerformed disposes the
 * dialog. The spinner's date is copied to the field only on OK.
 */
package com.solralia.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Modal dialog to pick a date and/or time within optional bounds, in the target field's format.
 */
public class DateChooser extends JDialog implements ActionListener {

    private JSpinner spinner;
    private JButton okButton = new JButton("OK");
    private DateField target;

    public DateChooser(JFrame owner, String title) {
        super(owner, title, true);
    }

    /**
     * Shows the dialog at current (now when null, kept within min and max); OK sets the chosen
     * date on target, Cancel leaves it.
     */
    public void select(Date current, Date min, Date max, DateField target) {
        this.target = target;
        Date value = current == null ? new Date() : current;
        // Clamping is needed because SpinnerDateModel rejects a start value outside its bounds. A
        // current date before min shows min, and one after max shows max.
        if (min != null && value.before(min)) value = min;
        if (max != null && value.after(max)) value = max;
        spinner = new JSpinner(new SpinnerDateModel(value, min, max, Calendar.SECOND));
        // target.dateFormat must be a SimpleDateFormat, because its pattern drives the spinner
        // editor, which then shows the date in the field's own format.
        spinner.setEditor(new JSpinner.DateEditor(spinner, ((SimpleDateFormat) target.dateFormat).toPattern()));
        JButton cancelButton = new JButton("Cancel");
        // The same OK button is reused across calls, so its old listener is removed first.
        // Otherwise each select would add another listener and setDate would run once per earlier
        // call.
        okButton.removeActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        JPanel buttonPane = new JPanel();
        buttonPane.add(okButton);
        buttonPane.add(cancelButton);
        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(spinner, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);
        setContentPane(contentPane);
        pack();
        setLocationRelativeTo(target);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton)
            target.setDate((Date) spinner.getValue());
        dispose();
    }
}
