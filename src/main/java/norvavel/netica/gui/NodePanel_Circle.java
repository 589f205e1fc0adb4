package norvavel.netica.gui;

import java.awt.Color;
import java.awt.Graphics;

import norvavel.netica.Node;

/**
 * Displays a Netica model Node object as a circle or hexagon.
 * @see norvavel.netica.gui.NodePanel
 */
public class NodePanel_Circle
      extends NodePanel {

  // --- Public Properties (none) ---
  //---------------------------------

  // --- Class Fields ---
  //--------------------
  /** default value for background color. */
  public static Color defaultBackgroundColor = null;

  /** default value for border color. */
  public static Color defaultBorderColor = NodePanel.defaultBorderColor;

  /** default Width for NodePanels */
  public static int defaultWidth = 30;

  /** default Height for NodePanels */
  public static int defaultHeight = 30;

  // --- Instance Fields ---
  //-----------------------
  Color borderColor = defaultBorderColor;

  // --- Constructors ---
  //--------------------
  public NodePanel_Circle (Node node)
        throws Exception {

    super(node);
    // style is set after super(node) and before setupPanel, so setup and painting both see it.
    this.style = 2;
    setupPanel();

  } // NodePanel_Circle

  // --- Protected methods ---
  //-------------------------

  /** creates all children objects that are necessary for internal operation. */
  protected void setupPanel ()
        throws Exception {
    manageDisplayMode();
    super.setupPanel();

    // Kind 204 is drawn as a hexagon and gets 5/3 of the default width: 30 * 5 / 3 = 50 wide by 30
    // high.
    if (nodeKind == Node.UTILITY_NODE) {
      // Hack to get a hexagon
      setSize(defaultWidth * 5 / 3, defaultHeight);
    }
    else {
      setSize(defaultWidth, defaultHeight);
    }
    // There is no border and the panel is not opaque, so only the painted shape shows. The area
    // outside the oval keeps the parent's look.
    setBackground(defaultBackgroundColor);
    setBorder(null);
    setOpaque(false);

  } // setupPanel ---------

  // --- OVERRIDE swing JComponent METHODS ---
  //----------------------------------------

  /** Paints the panel component. */
  public void paintComponent (Graphics g) {
    super.paintComponent(g);
    // Style 3 paints nothing beyond what the base class paints.
    if (style == 3) {
      return;
    }

    if (nodeKind == Node.UTILITY_NODE) {
      g.setColor(getParent().getBackground());
      //draw only a Hexagon
      drawFilledHexagon(g, getHeight(), getWidth(), getForeground(), getBackground());
    }
    else {
      // Draw an oval ....
      g.setColor(getBackground());
      // The oval is inset by one pixel on each side so its one-pixel outline stays inside the
      // bounds.
      int h = getHeight() - 2;
      int w = getWidth() - 2;
      g.fillOval(1, 1, w, h);
      g.setColor(getForeground());
      // Also draw its border
      g.drawOval(1, 1, w, h);
    } // else
  }
}
