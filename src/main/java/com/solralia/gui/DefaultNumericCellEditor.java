package com.solralia.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.UserToolkit;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A DefaultCellEditor with a JFormattedTextField to manage the numeric value
 * editing.
 * 
 * Displays short,int,long,float, and double.
 */
public class DefaultNumericCellEditor extends DefaultCellEditor {

    private static final Logger log = Logger.getLogger(DefaultNumericCellEditor.class.getName());

    /**
     * Created lazily and shared by every instance. The integer format has its fraction digits
     * fixed to 0 on each construction.
     */
    static NumberFormat INT_FORMAT = null;
    static NumberFormat DEC_FORMAT = null;

    boolean isDecimal = true;

    /**
     * The editor component (same as the editorComponent, but the type is
     * different)
     */
    JFormattedTextField numValField;

    /**
     * A Format for use in creating a renderer and an editor.
     */
    NumberFormat numValFormat;

    /**
     * The Class for the numeric value. The getCellEditorValue(...) method will
     * retrieve a value of this Number subclass.
     */
    Class<?> numValClass;

    /**
     * Construct an NumberCellEditor. The Class for the numeric value is
     * initialized here.
     * 
     * @param numClass
     *            is a Class including Integer, Double, and the like.
     */
    public DefaultNumericCellEditor(Class<?> numClass) {
        super(new JFormattedTextField());

        assert numClass != null;

        numValClass = numClass;

        numValField = (JFormattedTextField) getComponent();

        TextFieldFocusListener eventHandler = new TextFieldFocusListener(
                numValField);
        numValField.addFocusListener(eventHandler);
        numValField.addMouseListener(eventHandler);

        // Only Double and Float use the decimal format. Short, Integer, Long and any other class
        // get the integer format.
        isDecimal = numClass == Double.class || numClass == Float.class;
        numValFormat = isDecimal ? NumberFormat.getNumberInstance() : NumberFormat.getIntegerInstance();
        if (!isDecimal) {
            if (INT_FORMAT == null) {
                INT_FORMAT = NumberFormat.getIntegerInstance();
            }
            numValFormat = INT_FORMAT;
            numValFormat.setMinimumFractionDigits(0);
            numValFormat.setMaximumFractionDigits(0);
        } else {
            if (DEC_FORMAT == null) {
                DEC_FORMAT = NumberFormat.getNumberInstance();
            }
            numValFormat = DEC_FORMAT;
        }
        // This verifier marks a bad entry with a red border and restores the
        // original border once the entry is valid again.
        InputVerifier verifier = new InputVerifier() {
            // Holds the border from before the first invalid entry, so a later valid entry
            // restores it instead of the red one.
            Border bdr = null;

            @Override
            public boolean verify(final JComponent input) {
                if (!(input instanceof JFormattedTextField)) {
                    return true;
                }
                // now check if a decimal was entered while expecting an integer
                String txt = ((JFormattedTextField) input).getText();
                // The decimal separator is checked by hand because an integer NumberFormat stops
                // parsing at it. For example, "12.7" would otherwise be accepted as 12.
                if ((!isDecimal && txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >= 0) || !((JFormattedTextField) input).isEditValid()) {
                    if (bdr == null) {
                        bdr = ((JFormattedTextField) input).getBorder();
                    }
                    ((JFormattedTextField) input).setBorder(BorderFactory.createLineBorder(Color.red));
                    return false;
                } else {
                    if (bdr != null) {
                        ((JFormattedTextField) input).setBorder(bdr);
                    }
                    return true;
                }
            }
        };
        numValField.setInputVerifier(verifier);
        NumberFormatter numFormatter = new NumberFormatter(numValFormat);
        numFormatter.setOverwriteMode(false);
        numFormatter.setFormat(numValFormat);
        numFormatter.setValueClass(numClass);
        numValField.setFormatterFactory(new DefaultFormatterFactory(numFormatter));
        // Only a starting value. getTableCellEditorComponent replaces it with the cell's value.
        numValField.setValue(Integer.valueOf(0));
        numValField.setHorizontalAlignment(JTextField.TRAILING);
        // On focus loss a valid edit is committed, and an invalid one reverts to the last value.
        numValField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

    }

    /**
     * Default method to implement TableCellEditor interface.
     */
    @Override
    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row,
            int column) {

        JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(table,
                value, isSelected, row,
                column);
        ftf.setValue(value);

        return ftf;
    }

    /**
     * Default method to implement TableCellEditor interface.
     */
    @Override
    public Object getCellEditorValue() {
        JFormattedTextField ftf = (JFormattedTextField) getComponent();
        // Same decimal separator rule as the verifier: null rather than a truncated integer.
        if (!isDecimal) {
            String txt = ftf.getText();
            if (txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >= 0) {
                return null;
            }
        }
        Object o = ftf.getValue();
        if (o instanceof Number) {
            return castToNumberObject((Number) o, numValClass);
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine("getCellEditorValue: o isn't a Number");
        }
        try {
            // A value that is not a Number is parsed from its string form. If parsing fails, the
            // result is null.
            Object nobj = numValFormat.parseObject(o.toString());
            return castToNumberObject((Number) nobj, numValClass);
        } catch (ParseException exc) {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "getCellEditorValue: can''t parse o: {0}",
                        o);
            }
            return null;
        }
    }

    /**
     * Need to this override because of the need to check for a valid field.
     */
    @Override
    public boolean stopCellEditing() {
        JFormattedTextField ftf = (JFormattedTextField) getComponent();
        if (!isDecimal) {
            String txt = ftf.getText();
            if (txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >= 0) {
                ftf.setToolTipText("Integer value expected");
                ftf.setBorder(BorderFactory.createLineBorder(Color.red));
                return false;
            }
        }
        // commitEdit cannot normally fail here because isEditValid was just checked. The black
        // border replaces any red one.
        if (ftf.isEditValid()) {
            try {
                ftf.commitEdit();
                ftf.setBorder(BorderFactory.createLineBorder(Color.black));
            } catch (ParseException ex) {
            }
            return super.stopCellEditing();
        }
        ftf.setBorder(BorderFactory.createLineBorder(Color.red));
        return false;
    }

    /**
     * Narrowing keeps only the low bits. For example, a Long 3000000000 becomes Integer
     * -1294967296, and 40000 becomes Short -25536. Double and other classes return the parsed
     * number unchanged.
     */
    private Object castToNumberObject(Number num, Class<?> type) {
        Object numObj = null;
        if (UserToolkit.isAssignableFrom(type, Integer.class)) {
            numObj = Integer.valueOf(num.intValue());
        } else if (UserToolkit.isAssignableFrom(type, Long.class)) {
            numObj = Long.valueOf(num.longValue());
        } else if (UserToolkit.isAssignableFrom(type, Short.class)) {
            numObj = Short.valueOf(num.shortValue());
        } else if (UserToolkit.isAssignableFrom(type, Float.class)) {
            numObj = Float.valueOf(num.floatValue());
        } else {
            numObj = num;
        }
        return numObj;
    }

}
