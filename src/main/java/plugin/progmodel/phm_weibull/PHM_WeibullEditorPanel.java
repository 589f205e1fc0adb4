package plugin.progmodel.phm_weibull;

import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.gui.EncodedCellRenderer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The ConfigPanel displayed in the user interface for configuring {@link PHM_WEIBULL}. Each ConfigPanel should have a default constructor that
 * presumes the default plugin.
 *
 */
public final class PHM_WeibullEditorPanel extends ConfigPanel<PHM_WEIBULL> {

    /**
     * Rows 0 to 2 hold shape, scale and location. Row 3 + i holds the coefficient of degradation
     * signal i + 1. Column 0 is the label and column 1 the value.
     */
    private DefaultTable configTable;

    /**
     * Default constructor for the panel.
     *
     */
    public PHM_WeibullEditorPanel() {
        this(new PHM_WEIBULL());
    }

    /**
     * Constructor that sets the displayed plugin to the new plugin. The plugin passed may be {@code null}.
     *
     * @param elementIn The element to display on the panel.
     */
    public PHM_WeibullEditorPanel(PHM_WEIBULL elementIn) {
        super(elementIn);
        // Must precede setElement, which writes into the configTable that buildDisplay creates.
        buildDisplay();
        try {
            setElement(elementIn);
        } catch (Exception e) {
        }
    }

    /**
     * Adds or removes coefficient rows so the table matches the current degradation signals.
     */
    public void signalsChanged() {
        PHM_WEIBULL pace = getElement();
        int numRows = configTable.getModel().getRowCount();
        ArrayList<String> sigs = new ArrayList<>();
        sigs.addAll(pace.getMonitoringDegradationSignals());
        // Called by setMonitoringDegradationSignals only after it stores two or more signals, so a
        // usage entry exists to drop.
        sigs.remove(0);
        // numRows - 3 is the current coefficient row count. Rows are rebuilt so that each
        // coefficient stays with the signal of the same name; a row is labelled with the signal's
        // name (setElement) or with it and " Coefficient". Deletion runs from the last row upward
        // so lower indices stay valid.
        HashMap<String, Object[]> rows = new HashMap<>();
        for (int r = 3; r < numRows; r++) {
            String label = (String) configTable.getValueAt(r, 0);
            rows.put(label.replaceFirst(" Coefficient$", ""), new Object[] {label, configTable.getValueAt(r, 1)});
        }
        for (int r = numRows - 1; r >= sigs.size() + 3; r--) {
            ((DefaultTable.TableData) configTable.getModel()).deleteRow(r);
        }
        for (int r = 0; r < sigs.size(); r++) {
            // New rows start at the default hazard coefficient of 0.0, which makes exp()
            // contribute a factor of 1.
            Object[] row = rows.getOrDefault(sigs.get(r),
                    new Object[] {sigs.get(r) + " Coefficient", PHM_WEIBULL.DEFAULT_HAZARD_COEF});
            configTable.setValueAt(row[0], r + 3, 0);
            configTable.setValueAt(row[1], r + 3, 1);
        }
        validate();
    }

    /**
     * Get the configured element {@link PHM_WEIBULL} from the panel. This should be the same instance as the one used to set the display. This
     * may cause exception throwing for invalid values.
     *
     * @return the element based on all of the user choices
     * @throws Exception if user selected values are invalid
     */
    @Override
    public PHM_WEIBULL getConfiguredElement() throws Exception {
        PHM_WEIBULL phmw = getElement();
        ArrayList<String> sigs = new ArrayList<>();
        sigs.addAll(phmw.getMonitoringDegradationSignals());
        if (sigs.size() > 0) {
            sigs.remove(0);
        }
        int[] eIndices;
        // eIndices is read as row then column. Only a failed edit in the value column is reported,
        // and the row selects the message: 0 to 2 for parameters, 3 and up for coefficients.
        if ((eIndices = GUIToolkit.stopCellEditing(configTable)) != null && eIndices[1] == 1) {
            switch (eIndices[0]) {
                case 0:
                    throw new Exception("Invalid value specified for shape parameter");
                case 1:
                    throw new Exception("Invalid value specified for scale parameter");
                case 2:
                    throw new Exception("Invalid value specified for location parameter");
                default:
                    throw new Exception("Invalid coefficient specified for degradation signal "
                            + sigs.get(eIndices[0] - 3));
            }

        }
        double[] coeffs = new double[sigs.size()];
        // Column 1 is typed Double and the cast unboxes it. An empty cell throws
        // NullPointerException rather than FixableException.
        double shape = (double) configTable.getValueAt(0, 1);
        double scale = (double) configTable.getValueAt(1, 1);
        double location = (double) configTable.getValueAt(2, 1);
        // Same limits and order as PHM_WEIBULL.validateConfigs, so values accepted here pass
        // verify. NaN goes first because range comparisons with NaN are false.
        if (Double.isNaN(shape)) {
            ArrayList<String> fixes = new ArrayList<>();
            fixes.add("Please specify a numeric value for the shape parameter");
            fixes.trimToSize();
            throw new FixableException("Invalid shape parameter", this, fixes);
        }
        if (shape <= PHM_WEIBULL.MIN_SHAPE_PARAM) {
            throw new FixableException("Shape parameter must be greater than "
                    + PHM_WEIBULL.MIN_SHAPE_PARAM, this);
        }
        if (shape > PHM_WEIBULL.MAX_SHAPE_PARAM) {
            throw new FixableException("Shape parameter cannot exceed "
                    + PHM_WEIBULL.MAX_SHAPE_PARAM, this);
        }
        if (Double.isNaN(scale)) {
            ArrayList<String> fixes = new ArrayList<>();
            fixes.add("Please specify a numeric value for the scale parameter");
            fixes.trimToSize();
            throw new FixableException("Invalid scale parameter", this, fixes);
        }
        if (scale <= PHM_WEIBULL.MIN_SCALE_PARAM) {
            throw new FixableException("Scale parameter must be greater than "
                    + PHM_WEIBULL.MIN_SCALE_PARAM, this);
        }
        if (scale > PHM_WEIBULL.MAX_SCALE_PARAM) {
            throw new FixableException("Scale parameter cannot exceed "
                    + PHM_WEIBULL.MAX_SCALE_PARAM, this);
        }
        if (Double.isNaN(location)) {
            ArrayList<String> fixes = new ArrayList<>();
            fixes.add("Please specify a numeric value for the location parameter");
            fixes.trimToSize();
            throw new FixableException("Invalid location parameter", this, fixes);
        }
        if (location <= PHM_WEIBULL.MIN_LOCATION_PARAM) {
            throw new FixableException("Location parameter must be greater than "
                    + PHM_WEIBULL.MIN_LOCATION_PARAM, this);
        }
        if (location > PHM_WEIBULL.MAX_LOCATION_PARAM) {
            throw new FixableException("Location parameter cannot exceed "
                    + PHM_WEIBULL.MAX_LOCATION_PARAM, this);
        }
        // Fails before reading if there are fewer coefficient rows than signals. Extra rows beyond
        // the signal count are ignored by the loop.
        if (configTable.getModel().getRowCount() < (coeffs.length + 3)) {
            throw new FixableException("Please specify the shape, scale, location and degradation signal coefficients", this);
        }
        for (int row = 3; row < coeffs.length + 3; row++) {
            coeffs[row - 3] = (double) configTable.getValueAt(row, 1);
            if (Double.isNaN(coeffs[row - 3])) {
                throw new FixableException("Invalid coefficient specified for degradation signal "
                        + sigs.get(row - 3), this);
            }
            if (coeffs[row - 3] < PHM_WEIBULL.MIN_HAZARD_COEF) {
                throw new FixableException("Hazard coefficient cannot be less than "
                        + PHM_WEIBULL.MIN_HAZARD_COEF, this);
            }
            if (coeffs[row - 3] > PHM_WEIBULL.MAX_HAZARD_COEF) {
                throw new FixableException("Hazard coefficient cannot exceed "
                        + PHM_WEIBULL.MAX_HAZARD_COEF, this);
            }
        }
        // The model changes only after every check passes, so a rejected edit leaves the element
        // as it was.
        phmw.setShapeParam(shape);
        phmw.setScaleParam(scale);
        phmw.setLocationParam(location);
        phmw.setHazardCoeffs(coeffs);
        return phmw;
    }

    /**
     * Sets the element or prototype object that defines the edited element type. Specific plugins should override this method to add any
     * pre-processing steps prior to the plugin being configured in the visual environment.
     *
     * @param elementIn The element to display on the panel.
     * @throws java.lang.Exception if panel cannot be set
     */
    @Override
    public void setElement(PHM_WEIBULL elementIn) throws Exception {
        super.setElement(elementIn);
        if (getElement() != null) {
            PHM_WEIBULL pace = getElement();
            // Cleared first so coefficient rows from an earlier signal list do not remain.
            configTable.clearData();
            ArrayList<String> sigs = new ArrayList<>();
            sigs.addAll(pace.getMonitoringDegradationSignals());
            if (sigs.size() > 0) {
                sigs.remove(0);
            }
            double shape = pace.getShapeParam();
            double scale = pace.getScaleParam();
            double location = pace.getLocationParam();
            double[] coeffs = pace.getHazardCoeffs();
            configTable.setValueAt("Shape", 0, 0);
            configTable.setValueAt(shape, 0, 1);
            configTable.setValueAt("Scale", 1, 0);
            configTable.setValueAt(scale, 1, 1);
            configTable.setValueAt("Location", 2, 0);
            configTable.setValueAt(location, 2, 1);
            int row = 0;
            for (String s : sigs) {
                configTable.setValueAt(s, row + 3, 0);
                // A signal without a stored coefficient gets a label but no value cell.
                if (coeffs != null && row < coeffs.length) {
                    configTable.setValueAt(coeffs[row], row + 3, 1);
                }
                row++;
            }
        } else {
            // Without an element, only the three default parameter rows are shown, with no
            // coefficient rows.
            configTable.clearData();
            configTable.setValueAt("Shape", 0, 0);
            configTable.setValueAt(PHM_WEIBULL.DEFAULT_SHAPE_PARAM, 0, 1);
            configTable.setValueAt("Scale", 1, 0);
            configTable.setValueAt(PHM_WEIBULL.DEFAULT_SCALE_PARAM, 1, 1);
            configTable.setValueAt("Location", 2, 0);
            configTable.setValueAt(PHM_WEIBULL.DEFAULT_LOCATION_PARAM, 2, 1);
        }
        repaint();
    }

    /**
     * Builds the user interface for the Weibull parameters.
     */
    public void buildDisplay() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
        // Build shape, scale, location parameter table
        gbc.horizontalFilled();
        // The assignment inside the call is what sets configTable for setElement and
        // signalsChanged.
        JScrollPane tableScrollPane = GUIToolkit.getPrefScrollPane(configTable = buildThresholdTable());
        gbc.horizontalFilled().setWeight(1.0, 0.0).setAnchor(GridBagConstraints.FIRST_LINE_START).xSpanRem().add(Box.createVerticalStrut(4)).resetFill().resetWeight().add(
                tableScrollPane);
        add(panel);
    }

    /**
     * Builds the parameter table for the GUI.
     */
    public DefaultTable buildThresholdTable() {
        // Only the value column is editable and typed Double, so the labels cannot be changed from
        // the table.
        DefaultTable table = GUIToolkit.getPrefTable(new String[]{"Property", "Value"}, new Class[]{String.class, Double.class}, new boolean[]{
            false, true}, new Dimension(300, 200), false);
        // Don't allow for reordering columns
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer());
        return table;
    }
}
