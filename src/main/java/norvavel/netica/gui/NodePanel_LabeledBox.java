package norvavel.netica.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

import norvavel.netica.Node;

/**
* A swing JPanel to display a Netica Node as a label in a rounded box, with optional beliefs.
*
* @see NodePanel
*/
public class NodePanel_LabeledBox
      extends NodePanel {

  // --- Public Properties (none) ---
  //---------------------------------

  // --- Class Fields ---
  //--------------------

  public static Color defaultBackgroundColor = null;

  public static Color defaultForegroundColor = NodePanel.defaultForegroundColor;

  public static Color defaultBorderColor = NodePanel.defaultBorderColor;

  public static Font defaultFont = NodePanel.defaultTitleFont;

  public static Border defaultBorder = NodePanel.defaultTitleBorder;

  public static int defaultRoundedCornerArcWidth = 20;

  public static int defaultRoundedCornerArcHeight = 20;

  public static int minWidth = 50;

  public static int maxWidth = 500;

  // --- Instance Fields ---
  //-----------------------
  Color borderColor = defaultBorderColor;

  // --- Constructors ---
  //--------------------
  public NodePanel_LabeledBox (Node node)
        throws Exception {

    super(node);
    // style is set before setupPanel, so setup and painting both see it.
    this.style = 1;
    setupPanel();

  } // NodePanel_LabeledBox

  // --- Protected methods ---
  //-------------------------

  /** creates all children objects that are necessary for internal operation. */
  protected void setupPanel ()
        throws Exception {
    super.setupPanel();

    // A null default keeps whatever background super.setupPanel left.
    if (defaultBackgroundColor != null) {
      setBackground(defaultBackgroundColor);
    }
    setLayout(new java.awt.BorderLayout());

    String nodeTitle = parentNode.getTitle();
    // An empty title falls back to the node name.
    if (nodeTitle.equals("")) {
      nodeTitle = parentNode.getName();
    }
    nodeTitleJLabel = new JLabel(nodeTitle, JLabel.CENTER);
    nodeTitleJLabel.setBackground(defaultBackgroundColor);
    nodeTitleJLabel.setForeground(defaultForegroundColor);
    nodeTitleJLabel.setFont(defaultTitleFont);

    // Hackish : adjust the width of the panels to suit the hexagon type.
    if (nodeKind == Node.UTILITY_NODE) {
      // This uses the height as it stands before this method resizes. Each side of the label is
      // padded by half that height so the text clears the slanted hexagon ends. For example,
      // height 30 gives 8 + 15 = 23 pixels per side.
      int halfHeight = getHeight() / 2;
      Border titleBorder = BorderFactory.createEmptyBorder(2, 8 + halfHeight, 2, 8 + halfHeight);
      nodeTitleJLabel.setBorder(titleBorder);
    }
    else {
      nodeTitleJLabel.setBorder(defaultBorder);
    }

    add(nodeTitleJLabel, BorderLayout.CENTER);
    // validate runs before getPreferredSize so the size includes the label just added.
    validate();
    setSize(getPreferredSize());

    // Keep the width within minWidth and maxWidth
    if (getPreferredSize().width < minWidth) {
      setSize(minWidth, getHeight());
    }
    if (getPreferredSize().width > maxWidth) {
      setSize(maxWidth, getHeight());
    }

  } // setupPanel ---------


  // --- OVERRIDEN swing JComponent METHODS ---
  //----------------------------------------

  /** Paints the panel component. */
  public void paintComponent (Graphics g) {
    if (nodeKind == Node.UTILITY_NODE) {
      // The border is cleared on every paint so only the hexagon frames the node.
      setBorder(null);
      super.paintComponent(g);
      g.setColor(getParent().getBackground());
      //draw only a hexagon
      drawFilledHexagon(g, getHeight(), getWidth(), getForeground(), getBackground());
    }
    else {
      // A zero arc on either axis skips the rounded drawing and leaves plain component painting.
      if (defaultRoundedCornerArcWidth == 0 || defaultRoundedCornerArcHeight == 0) {
        super.paintComponent(g);
        return;
      }
      // draws the panel like a plate and paints the components interior.
      // washes the bg
      super.paintComponent(g);
      setBorder(null);

      // The whole rectangle is filled with the parent's background first, so the corners outside
      // the rounded body blend with the parent.
      g.setColor(getParent().getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());

      g.setColor(getBackground());
      // draws body
      g.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, defaultRoundedCornerArcWidth,
            defaultRoundedCornerArcHeight);

      // Order matters here. Children are painted after the body, or the body would cover the
      // label; the outline comes last so it sits on top.
      paintComponents(g);
      g.setColor(defaultBorderColor);
      g.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, defaultRoundedCornerArcWidth,
            defaultRoundedCornerArcHeight);
    } // else
  } // ------------

} // class NodePanel_LabeledBox
