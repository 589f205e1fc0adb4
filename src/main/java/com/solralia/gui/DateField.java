/*
 * Date and time picker made of a read-only text field and a narrow button. The field shows the
 * date in the format chosen for its selection mode, and the button opens a DateChooser seeded with
 * the current date, the min and max bounds, and this field. setDate stores the value, using the
 * current time when given null, refreshes the text and fires a "date" property change, so
 * listeners track updates through that property. The bounds are only handed to the chooser;
 * setDate does not enforce them.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * UI control for select a date and/or time.
 */
public class DateField extends JPanel {

    /**
     * Month first, then a 12-hour clock with an AM/PM marker. One instance is shared by every
     * date-and-time field; a date-only or time-only field shows just its part.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a");

    /**
     * DATE_TIME keeps the shared DATE_FORMAT, while the other two modes get their own format in
     * the constructor.
     */
    public static enum DATE_SELECTION { DATE_ONLY, TIME_ONLY, DATE_TIME }

    private JTextField dtField;
    private JButton dtButton;
    private ActionHandler actionHandler = new ActionHandler();
    /**
     * Null until setDate is first called.
     */
    private Date date;
    private Date minDate;
    private Date maxDate;
    /** The field's format for its selection mode; DateChooser edits with its pattern. */
    DateFormat dateFormat = DATE_FORMAT;

    public DateField(DATE_SELECTION selType, String toolTipIn) {
        if (selType == DATE_SELECTION.DATE_ONLY) {
            dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        } else if (selType == DATE_SELECTION.TIME_ONLY) {
            dateFormat = new SimpleDateFormat("hh:mm:ss a");
        }
        setLayout(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(this);
        gbc.add(dtField = GUIToolkit.getPrefTextField(true, toolTipIn));
        // Read-only, so the shown date changes only through setDate.
        dtField.setEditable(false);
        dtButton = GUIToolkit.getPrefButton("...", "Select Date/Time", actionHandler);
        dtButton.setHorizontalAlignment(SwingConstants.LEFT);
        // The copy keeps the button's preferred height while forcing the width to 16 pixels.
        // Giving the same size as minimum and maximum stops the layout from stretching or
        // shrinking it.
        Dimension prefSize = new Dimension(dtButton.getPreferredSize());
        prefSize.width = 16;
        dtButton.setPreferredSize(prefSize);
        dtButton.setMinimumSize(prefSize);
        dtButton.setMaximumSize(prefSize);
        // Zero horizontal weight leaves all extra width to the text field.
        gbc.setXWeight(0).add(dtButton);
    }

    @Override
    public void setToolTipText(String tooltip) {
        dtField.setToolTipText(tooltip);
    }

    public void setDate(Date dateIn) {
        Date oldDate = this.date;
        // Null stands for the current moment rather than clearing the field.
        if (dateIn == null) {
            this.date = new Date();
        } else {
            this.date = dateIn;
        }
        dtField.setText(dateFormat.format(this.date));
        // No event is delivered when the old and new dates are equal and non-null.
        firePropertyChange("date", oldDate, this.date);
    }

    public void setMinDate(Date dt) {
        minDate = dt;
    }

    public void setMaxDate(Date dt) {
        maxDate = dt;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void setEnabled(boolean enabledIn) {
        super.setEnabled(enabledIn);
        dtButton.setEnabled(enabledIn);
        // The field is never editable, so its background is the visible cue for the disabled
        // state.
        dtField.setBackground(enabledIn ? Color.white : Color.lightGray);
    }

    class ActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == dtButton) {
                // A new chooser is created for each click, and this field is passed in so the
                // chooser can reach it.
                DateChooser dtChooser = new DateChooser((JFrame)null, "Select Date/Time");
                dtChooser.select(date, minDate, maxDate, DateField.this);
            }
        }

    }
}
