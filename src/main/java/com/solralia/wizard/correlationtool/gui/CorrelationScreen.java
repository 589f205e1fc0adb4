package com.solralia.wizard.correlationtool.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * To display a screen where correlation analysis is carried out for selected
 * data sets.
 */
public class CorrelationScreen extends JPanel {

    /**
     * Logger for this class
     */
    private static final Logger log = Logger.getLogger(CorrelationScreen.class.getName());
    /**
     * For Title of correlation screen.
     */
    private JLabel title;
    /**
     * For help button in the screen.
     */
    private JLabel helpImage;
    /**
     * Label of the 'correlation data sets' section.
     */
    private JLabel usedDataSetsLabel;
    /**
     * For displaying data sets available for correlation analysis.
     */
    private JTextArea usedDataSets;
    /**
     * For showing the pane in 'correlation data sets' section.
     */
    private JScrollPane usedDataSetsPane;
    /**
     * For showing the logs while running correlation .
     */
    private StatusPanel statusPanel;
    /**
     * The main program window instance.
     */
    private JFrame parent;

    /**
     * Creates instance.
     *
     * @param model the {@code Project} model instance.
     * @param corrDataSets List of data sets selected for correlation
     * @param parent The main parent window.
     * @param theme The chosen theme of color for wizard
     *
     * @see COLOR_THEME
     */
    public CorrelationScreen(Project model, ArrayList<Object> corrDataSets, JFrame parent, Constants.COLOR_THEME theme) {
        // Step 2 screen. It lists the chosen data sets on the left and the run log on the right.
        this.parent = parent;
        initComponents(model, theme);
        populate(corrDataSets);
    }

    private void initComponents(Project model, Constants.COLOR_THEME theme) {
        GridBagConstraints gbc;
        title = new JLabel();
        usedDataSetsLabel = new JLabel();
        usedDataSetsPane = new JScrollPane();
        usedDataSets = new JTextArea();
        // This is the panel the controller gets through getStatusPanel and passes to
        // CorrelationExec for logging.
        statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);
        helpImage = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");
        // A final copy of theme, for use inside the anonymous listener.
        final Constants.COLOR_THEME helpTheme = theme;
        helpImage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                String helpText = "Click Start Correlation Analysis button to begin correlation analysis.\n"
                        + "Click Stop Correlation Analysis to abort correlation analysis.";
                new HelpDialog(parent, helpText, "Correlation Analysis", helpTheme).setVisible(true);
            }
        });
        setLayout(new java.awt.GridBagLayout());
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);
        title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 2 - Perform Correlation Analysis");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
        // Row 0 holds the title and the help icon. Row 1 holds the split pane, which takes all the
        // extra height.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(15, 10, 0, 0), 0, 0);
        add(title, gbc);

        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE,
                new Insets(15, 0, 0, 0), 0, 0);
        add(helpImage, gbc);

        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        JPanel leftPanel = new JPanel();
        JPanel rightPanel = new JPanel();
        leftPanel.setLayout(new GridBagLayout());
        rightPanel.setLayout(new GridBagLayout());
        splitPanel.setLeftComponent(leftPanel);
        splitPanel.setRightComponent(rightPanel);
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());
        // gridwidth 2 lets the split pane span both the title column and the help column.
        gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        add(splitPanel, gbc);

        usedDataSetsLabel.setText("Correlation Data Sets");
        usedDataSetsLabel.getFont();
        usedDataSetsLabel.setBackground(theme.panelBackGround);
        usedDataSetsLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 5), 0, 0);
        leftPanel.add(usedDataSetsLabel, gbc);

        usedDataSets.setBackground(theme.panelBackGround);
        usedDataSets.setForeground(theme.panelForeGround);
        usedDataSets.setColumns(20);
        usedDataSets.setEditable(false);
        usedDataSets.setRows(5);
        usedDataSets.setText("");
        usedDataSets.setAutoscrolls(false);
        usedDataSetsPane.getViewport().add(usedDataSets);
        usedDataSetsPane.setBackground(theme.panelBackGround);
        usedDataSetsPane.setForeground(theme.panelForeGround);
        usedDataSetsPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 10, 5, 5), 0, 0);
        leftPanel.add(usedDataSetsPane, gbc);

        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 10, 10), 0, 0);
        rightPanel.add(statusPanel, gbc);

        // Enter also moves focus forward. The returned set is unmodifiable, so a copy is extended
        // instead.
        Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    }

    /**
     * Getter method for the instance of {@code StatusPanel}
     *
     * @return the instance of {@code StatusPanel}
     * @see StatusPanel
     */
    public StatusPanel getStatusPanel() {
        return statusPanel;
    }

    /**
     * To populate the data sets available for correlation analysis.
     *
     * @param dSets list of data sets to be shown on the screen.
     */
    private void populate(ArrayList<Object> dSets) {
        try {
            //Shows one data set per line.
            StringBuilder sb = new StringBuilder();
            // Each data set's toString is written on its own line.
            for (Object dSet : dSets) {
                sb.append(dSet.toString());
                sb.append("\n");
            }
            // Drops the trailing newline. An empty list clears the text.
            usedDataSets.setText(sb.substring(0, Math.max(0, sb.lastIndexOf("\n"))));
        } catch (Exception ex) {
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    /**
     * To update the list of data sets if any of the data sets are deleted from
     * the project.
     *
     * @param dSets the lists of data sets available for corelation analysis.
     */
    public void updateDataSets(ArrayList<Object> dSets) {
        try {
            // Looked up by name and exact ArrayList parameter so it can run on the EDT. Renaming
            // populate or changing its parameter makes the update silently do nothing, because
            // NoSuchMethodException is swallowed.
            Method method = CorrelationScreen.class.getDeclaredMethod("populate", new Class[]{ArrayList.class});
            method.setAccessible(true);
            EDTExecThread.invokeOnEDT(this, method, new Object[]{dSets});
        } catch (NoSuchMethodException ex) {
        }
    }
}
