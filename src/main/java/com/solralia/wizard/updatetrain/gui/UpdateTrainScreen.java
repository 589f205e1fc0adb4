package com.solralia.wizard.updatetrain.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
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
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Wizard step that lists the data sets chosen for calibration beside a calibration status panel,
 * with a help icon that opens tips for this step.
 */
public class UpdateTrainScreen extends JPanel {
    
    /** Logger */
    private static final Logger log = Logger.getLogger(
            UpdateTrainScreen.class.getName());
    private JLabel title;
    private JLabel helpImage;
    private JLabel usedDataSetsLabel;
    private JTextArea usedDataSets;
    private JScrollPane usedDataSetsPane;
    private StatusPanel statusPanel;
    private JFrame parent;

    public UpdateTrainScreen(Project model, ArrayList<OfflineDataSet> dSets, 
            JFrame parent, final Constants.COLOR_THEME th) {
        this.parent = parent;
        //call the method for constructing the panel and
        //fill it with components
        initComponents(model, th);
        // Must run after initComponents, because populate writes into the text area created there.
        populate(dSets);
    }

    private void initComponents(Project model, final Constants.COLOR_THEME th) {
        //Displays the screen title.
        title = new JLabel();
        //Labels the selected datasets.
        usedDataSetsLabel = new JLabel();
        //Scrollable panel meant to encompass the 'usedDataSets' text area.
        usedDataSetsPane = new JScrollPane();
        //Displays the selected datasets.
        usedDataSets = new JTextArea();
        //Displays the calibration status.
        statusPanel = new StatusPanel(th, model.getProjectSettings(), true);
        //Displays the helper icon for the current screen.
        helpImage = new JLabel(new ImageIcon(getClass().getResource(
                Constants.HELP_IMAGE_PATH)));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");

        //Listener that opens a dialog that displays this screens
        //functionality related tips, when the 'helpImage' is clicked.
        helpImage.addMouseListener(new MouseAdapter () {
            @Override
            public void mouseReleased(MouseEvent e) {
                //displays the help
                String helpText = "Click Start Calibration button to begin " +
                        "correlation model calibration.\n" +
                        "Click Stop Calibration to abort project calibration.";
                // The dialog is owned by the frame given to the constructor, and a new one is
                // built on every click.
                HelpDialog hp = new HelpDialog(parent, 
                        helpText, th);
                hp.setVisible(true);
            }
        });

        GridBagConstraints gbc = null;
        //set the layout manager to 'GridBagLayout'.
        setLayout(new GridBagLayout());
        //set background color of the panel.
        this.setBackground(th.panelBackGround);
        this.setForeground(th.panelForeGround);

        //Display the screen title
        title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 2 - Update Correlation Model Calibration");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(th.panelBackGround);
        title.setForeground(th.panelForeGround);
        // Row 0: the title spans columns 0 to 2 and the help icon takes column 3.
        gbc = new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.PAGE_START, 
                GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 0), 0, 0);
        add(title, gbc);

        helpImage.setBackground(th.panelBackGround);
        helpImage.setForeground(th.panelForeGround);
        gbc = new GridBagConstraints(3, 0, 1, 1, 0, 0, 
                GridBagConstraints.PAGE_START, 
                GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
        add(helpImage, gbc);

        //Display the 'usedDataSetsLabel' label.
        usedDataSetsLabel.setText("Calibration Data Sets");
        usedDataSetsLabel.getFont();
        usedDataSetsLabel.setBackground(th.panelBackGround);
        usedDataSetsLabel.setForeground(th.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 1, 1, 0, 0, 
                GridBagConstraints.PAGE_START, 
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        add(usedDataSetsLabel, gbc);

        //Display the 'usedDataSets' text area.
        usedDataSets.setBackground(th.panelBackGround);
        usedDataSets.setForeground(th.panelForeGround);
        usedDataSets.setColumns(20);
        usedDataSets.setEditable(false);
        usedDataSets.setLineWrap(true);
        usedDataSets.setRows(5);
        usedDataSets.setText("");
        usedDataSets.setWrapStyleWord(true);
        usedDataSets.setAutoscrolls(false);
        // The text area becomes the scroll pane's view, so long lists scroll instead of stretching
        // the layout.
        usedDataSetsPane.getViewport().add(usedDataSets);
        usedDataSetsPane.setBackground(th.panelBackGround);
        usedDataSetsPane.setForeground(th.panelForeGround);
        usedDataSetsPane.setBorder(BorderFactory.createLineBorder(th.componentForeGround, 1));
        // The data set list sits in column 0, rows 2 and 3. Its weightx of 0.5 against the status
        // panel's 1.0 gives it one third of any extra width.
        gbc = new GridBagConstraints(0, 2, 1  , 2, 0.5, 1.0, 
                GridBagConstraints.PAGE_START, 
                GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0);
        add(usedDataSetsPane, gbc);

        // The status panel spans columns 1 and 2 and rows 1 to 3, so it sits beside both the label
        // and the list.
        gbc = new GridBagConstraints(1, 1, 2, 3, 1.0, 1.0, 
                GridBagConstraints.CENTER, 
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
        add(statusPanel, gbc);
        
        //Let the Enter key move the focus forward as well.
        final Set<AWTKeyStroke> keys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        // The returned set may be unmodifiable, so it is copied before Enter is added.
        final Set<AWTKeyStroke> newKeys = new HashSet<>(keys);
        newKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, 
               newKeys);
    }

    /**
     * @return the statusPanel
     */
    public StatusPanel getStatusPanel() {
        return statusPanel;
    }
    
    
    /**
     * Writes one data set name per line and drops the final newline. For example, "A" and "B"
     * build "A\nB\n" and show "A\nB". An empty list clears the text area. A null list throws,
     * which is logged, and the text area keeps its earlier text.
     */
    private void populate(ArrayList<OfflineDataSet> dSets) {
        try {
            StringBuilder sb = new StringBuilder();
            for (OfflineDataSet dSet: dSets) {
                sb.append(dSet.getName()).append("\n");
            }
            usedDataSets.setText(sb.length() == 0 ? "" : sb.substring(0, sb.lastIndexOf("\n")));
        } catch (Exception ex) {
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }
    
    /**
     * Runs populate through EDTExecThread with the given list. The method is looked up by the name
     * "populate" and a single ArrayList parameter. Renaming it or changing its signature raises
     * NoSuchMethodException, which is swallowed, and the list then silently stops updating.
     */
    public void updateDataSets(final ArrayList<OfflineDataSet> dSets) {

        Method m;
        try {
            m = UpdateTrainScreen.class.getDeclaredMethod(
                    "populate", new Class[]{ArrayList.class});
            // Needed because populate is private.
            m.setAccessible(true);
            EDTExecThread.invokeOnEDT(this, m,
                    new Object[]{dSets});
        } catch (NoSuchMethodException noSuchMethodException) {
        }
    }
}
