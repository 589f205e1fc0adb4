/*
 * Builds the uncertainty-analysis step panel: a title row with a help icon, two labels for the
 * test data set and the iteration count, and a status panel beside them. The constructor lays out
 * the components first and then fills in the labels. Later calls to update refill the labels by
 * running the private populate method through reflection on the event dispatch thread. They pass
 * -1 so the iteration label keeps the text it already has. The status panel is handed out through
 * getStatusPanel to the code that runs the analysis.
 */
package com.solralia.wizard.ua.gui;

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
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class UAScreen extends JPanel {
  private static final Logger log = Logger.getLogger(UAScreen.class.getName());
  /**
   * Shared by all instances and uses the default locale, so large iteration counts may be shown
   * with grouping separators.
   */
  private static NumberFormat nf = NumberFormat.getNumberInstance();

  private JLabel title;
  private JLabel helpImage;
  private JLabel testDataSetLabel;
  private JLabel numIterLabel;
  private StatusPanel statusPanel;
  /**
   * Owner frame for the help dialog opened from the help icon.
   */
  private JFrame parent;

  /**
   * initComponents must run before populate, because populate writes into the labels that
   * initComponents creates.
   */
  public UAScreen(Project model, OfflineDataSet dSet, int numIterations,
    JFrame parent, Constants.COLOR_THEME theme) {

    this.parent = parent;
    initComponents(model, theme);
    populate(dSet, model, numIterations);
  }

  private void initComponents(Project model, Constants.COLOR_THEME theme) {

    title = new JLabel();
    testDataSetLabel = new JLabel();
    numIterLabel = new JLabel();
    statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);
    helpImage =
        new JLabel(new ImageIcon(getClass().getResource(
          "/com/solralia/wizard/gui/images/help_logo.gif")));
    helpImage.setToolTipText("Help");
    helpImage.setToolTipText("Help");
    // A final copy is made so the anonymous listener below can capture the theme parameter.
    final Constants.COLOR_THEME helpTheme = theme;
    helpImage.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        String helpText = "Click Start Monitoring button to begin online monitoring.\n"
          + "Click Stop Monitoring to abort model testing.\n";

        new HelpDialog(parent, helpText, "Uncertainty Analysis", helpTheme)
            .setVisible(true);
      }
    });

    GridBagConstraints gbc = null;

    setLayout(new GridBagLayout());
    setBackground(theme.panelBackGround);
    setForeground(theme.panelForeGround);

    title.setFont(new Font("Tahoma", Font.BOLD, 11));
    title.setHorizontalAlignment(SwingConstants.CENTER);
    title.setText("Step 2 - Perform Uncertainty Analysis using the Selected Data Set");
    title.setBorder(BorderFactory.createEtchedBorder());
    title.setBackground(theme.panelBackGround);
    title.setForeground(theme.panelForeGround);
    // The title spans grid columns 0 and 1 of row 0, and the help icon takes column 2 of the same
    // row.
    gbc =
        new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
          GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 0), 0, 0);
    add(title, gbc);

    helpImage.setBackground(theme.panelBackGround);
    helpImage.setForeground(theme.panelForeGround);
    gbc =
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
          GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
    add(helpImage, gbc);

    testDataSetLabel.setText("Test Data Set");
    testDataSetLabel.setBackground(theme.panelBackGround);
    testDataSetLabel.setForeground(theme.panelForeGround);
    // Both label rows use weightx 0.2 in column 0, which leaves most of the extra width to the
    // status panel column.
    gbc =
        new GridBagConstraints(0, 1, 1, 1, 0.2, 0.0, GridBagConstraints.PAGE_START,
          GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0);
    add(testDataSetLabel, gbc);

    numIterLabel.setText("Num Iterations");
    numIterLabel.setBackground(theme.panelBackGround);
    numIterLabel.setForeground(theme.panelForeGround);
    gbc =
        new GridBagConstraints(0, 2, 1, 1, 0.2, 0.0, GridBagConstraints.PAGE_START,
          GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0);
    add(numIterLabel, gbc);

    // The status panel sits in column 1 across rows 1 and 2, with weights 1.0 and fill BOTH so it
    // takes up the remaining space.
    gbc =
        new GridBagConstraints(1, 1, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, new Insets(5, 1, 5, 5), 0, 0);
    add(statusPanel, gbc);

    // let Enter also move the focus forward
    Set<AWTKeyStroke> forwardKeys =
        getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);

    // The set returned by getFocusTraversalKeys is unmodifiable, so Enter is added to a copy,
    // which then replaces the original.
    Set<AWTKeyStroke> newForwardKeys =
        new HashSet<AWTKeyStroke>(forwardKeys);
    newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
      newForwardKeys);
  }

  public StatusPanel getStatusPanel() {
    return statusPanel;
  }

  /**
   * Any exception, for example a null data set, is logged rather than thrown. A count of zero or
   * less leaves the iteration label unchanged.
   */
  private void populate(OfflineDataSet dSet, Project model, int numIter) {
    try {
      testDataSetLabel.setText("Test Data Set: " + dSet.getName());

      if (numIter > 0) {
        numIterLabel.setText("Num Iterations: " + nf.format(numIter));
      }
    } catch (Exception ex) {
      log.severe(UserToolkit.getDetailedErrorMessage(ex));
    }
  }

  /**
   * Looks up the private populate method by its exact parameter types and makes it accessible. It
   * then passes it to EDTExecThread.invokeOnEDT with -1 as the count, which is boxed for the int
   * parameter.
   */
  public void update(OfflineDataSet monitorDataSet, Project model) {
    try {
      Method method =
          UAScreen.class.getDeclaredMethod("populate", new Class[] {
              OfflineDataSet.class, Project.class, int.class });
      method.setAccessible(true);
      EDTExecThread.invokeOnEDT(this, method, new Object[] {
          monitorDataSet, model, -1 });
    } catch (NoSuchMethodException e) {
    }
  }
}
