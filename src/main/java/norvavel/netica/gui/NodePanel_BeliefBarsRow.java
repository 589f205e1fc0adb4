package norvavel.netica.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import norvavel.netica.NeticaException;
import norvavel.netica.Node;
import norvavel.netica.State;

/**
* A swing JPanel to display information about a node state, with optional beliefs.
* It is used by the NodePanel_BeliefBars to display items (states/beliefs) in rows.
* This class (and the rest of the displays available in the netica API) uses as model
* a norvavel.netica.Node object.
*
* @see NodePanel_BeliefBars
* @see NodePanel
*/
public class NodePanel_BeliefBarsRow
      extends JPanel
      implements DataDisplayer {

  // --- Public Properties ---
  //----------------------------

  // Class Fields

  /** Default foreground color for display. */
  public static Color defaultForegroundColor = NodePanel_BeliefBars.defaultForegroundColor;

  /** Default node font of display. */
  public static Font defaultFont = new Font("SansSerif", Font.BOLD, 12);

  /** Default Border used by the lables */
  public static Border defaultTextBorder = BorderFactory.createEmptyBorder(0, 8, 0, 8);

  // Instance Fields

  public JLabel stateNameLabel;

  public JLabel stateValueLabel;

  // --- Package (internal) fields  ---
  //------------------------------------
  BBArea bbArea; // The bars of the belief bars display.

  NodePanel_BeliefBars parentBB;

  State state;

  /**
   * Builds one row: state name on the left, formatted value in the middle, bar on the right.
   * Netica exceptions during setup are rethrown; other exceptions are printed, not rethrown, and
   * sizing and the last refresh still run after the catch.
   */
  public NodePanel_BeliefBarsRow (NodePanel_BeliefBars parentBB, State state) throws NeticaException {
    try {
      // Called before any field is set, so a failure reaching the node is rethrown by the catch below.
      state.getNode();

      this.parentBB = parentBB;
      this.state = state;

      setLayout(new BorderLayout());
      setBackground(parentBB.getBackground());

      stateNameLabel = new JLabel("", JLabel.LEFT);
      stateNameLabel.setBorder(defaultTextBorder);
      stateNameLabel.setFont(defaultFont);
      stateNameLabel.setBackground(null);
      stateNameLabel.setForeground(null);
      add(stateNameLabel, BorderLayout.WEST);

      stateValueLabel = new JLabel("", JLabel.RIGHT);
      stateValueLabel.setBorder(defaultTextBorder);
      stateValueLabel.setFont(defaultFont);
      stateValueLabel.setBackground(null);
      stateValueLabel.setForeground(null);
      add(stateValueLabel, BorderLayout.CENTER);

      // The bar area is one pixel wider than bbBarsAreaWidth. Column 0 holds the axis line and the
      // bar starts at x=1, so a full bar (width + 1) reaches the right edge.
      bbArea = new BBArea(parentBB.bbBarsAreaWidth + 1, parentBB.bbItemHeight, 0,
            parentBB.bbBarHeight);
      bbArea.setBackground(parentBB.bbBarsAreaColor);
      bbArea.setForeground(null);
      add(bbArea, BorderLayout.EAST);

      refreshDataDisplayed();
    } // try
    catch
      (NeticaException e) {
      throw e;
    } // catch
    catch
      (Exception e) {
      e.printStackTrace();
    } // catch

    setSize(getPreferredSize());
    refreshDataDisplayed();
  } // NodePanel_BeliefBarsRow

  public State getState() {
    return state;
  }

  // --- Implements DataDisplayer ---
  //----------------------------------
  /** Implements DataDisplayer. */
  public void refreshDataDisplayed ()
        throws NeticaException {
    // An empty title falls back to the state name.
    String str = state.getTitle();
    if (str.length() == 0) {
      str = state.getName();
    }
    stateNameLabel.setText(str);
    // A null floats array means no beliefs are shown. The value is then blanked, the row turns
    // grey and the bar is hidden.
    if (parentBB.floats != null) {
      setForeground(Color.black);
      // Kind 201 uses the shared probability format; every other kind gets 2 significant digits.
      // Both read floats at this state's index.
      if (parentBB.nodeKind == Node.NATURE_NODE) {
        stateValueLabel.setText(norvavel.netica.gui.NodePanel.prob2String(parentBB.floats[state
              .getIndex()],
              norvavel.netica.gui.NodePanel.probabilitiesFormat));
      }
      else {
        stateValueLabel.setText(norvavel.netica.gui.NodePanel.sigDigits(parentBB.floats[state
              .getIndex()], 2, true));
      }
      // The bar length scales the widened area by the normalized value. For example, width 99 and
      // norm 0.5 give round(100 * 0.5) = 50 pixels.
      bbArea.barLng = Math.round((parentBB.bbBarsAreaWidth + 1) *
            parentBB.norm_floats[state.getIndex()]);
      bbArea.setVisible(true);
    }
    else {
      stateValueLabel.setText("    ");
      setForeground(Color.gray);
      bbArea.setVisible(false);
      // Without beliefs, show a full bar for the state set as finding
      if (state.getNode().finding().getState() == state.getIndex()) {
        bbArea.barLng = parentBB.bbBarsAreaWidth + 1;
        bbArea.setVisible(true);
      }
    }
    repaint();
  }

  // ---  The bar area ---
  //----------------------

  /** Some utility methods  */
  JPanel getBeliefBars () {
    return bbArea;
  }

  /**
   * A fixed-size strip. BorderLayout.EAST honours its preferred width, so every row's bars line
   * up.
   */
  class BBArea
        extends JPanel {
    int barLng, barHgt, w, h;

    BBArea (int w, int h, int barLng, int barHgt) {
      this.barLng = barLng;
      this.barHgt = barHgt;
      this.w = w;
      this.h = h;
      setBackground(parentBB.bbBarsColor);
    }

    public Dimension getPreferredSize () {
      return new Dimension(w, h);
    }


    /** Paints the panel component. */
    public void paintComponent (Graphics g) {
      super.paintComponent(g);
      g.setColor(getForeground());
      // The bar is centred vertically: height 20 and barHgt 10 give y = 5. The axis line and the
      // quarter, half and three-quarter dashed gridlines are drawn over it in the same colour.
      g.fillRect(1, (getHeight() - barHgt) / 2, barLng, barHgt);
      g.drawLine(0, 0, 0, getHeight());
      int x = Math.round(getWidth() * .25f);
      norvavel.netica.gui.NodePanel.drawDashedLine(g, x, 0, x, getHeight(), 1d, 3d);
      x = Math.round(getWidth() * .5f);
      norvavel.netica.gui.NodePanel.drawDashedLine(g, x, 0, x, getHeight(), 1d, 3d);
      x = Math.round(getWidth() * .75f);
      norvavel.netica.gui.NodePanel.drawDashedLine(g, x, 0, x, getHeight(), 1d, 3d);
    } // -----------
  } // class BBArea

} // class NodePanel_BeliefBarsRow
