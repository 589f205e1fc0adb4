package norvavel.netica.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.border.Border;

import norvavel.netica.Node;

/**
 * Displays a Netica model Node as a string ONLY, without any other decoration
 * @see NodePanel
 */
public class NodePanel_Text
      extends NodePanel {

  // --- Public Properties (none) ---
  //---------------------------------

  // --- Class Fields ---
  //--------------------
  /** default value for background color. */
  public static Color defaultBackgroundColor = null;

  /** default value for foreground color. */
  public static Color defaultForegroundColor = NodePanel.defaultForegroundColor;

  public static Font defaultFont = new Font("Serif", Font.PLAIN, 18);

  public static Border defaultBorder = NodePanel.defaultTitleBorder;

  // --- Instance Fields ---
  //-----------------------
  Color savedForegroundColor = defaultForegroundColor;

  // --- Constructors ---
  //--------------------
  public NodePanel_Text (Node node)
        throws Exception {

    super(node);
    // style is set before setupPanel, so setup and painting both see it.
    this.style = 5;
    setupPanel();

  } // NodePanel_Text

  // --- Protected methods ---
  //-------------------------

  /** creates all children objects that are necessary for internal operation. */
  protected void setupPanel ()
        throws Exception {
    // This runs before the base setup, as in NodePanel_Circle.
    manageDisplayMode();
    super.setupPanel();
    // There is no background, no border, and the panel is not opaque, so only the label text is
    // drawn.
    setBackground(defaultBackgroundColor);
    setBorder(null);

    String nodeTitle = parentNode.getTitle();
    // An empty title falls back to the node name.
    if (nodeTitle.equals("")) {
      nodeTitle = parentNode.getName();
    }

    nodeTitleJLabel = new JLabel(nodeTitle, JLabel.CENTER);
    nodeTitleJLabel.setBackground(null);
    nodeTitleJLabel.setForeground(null);
    nodeTitleJLabel.setFont(defaultFont);
    nodeTitleJLabel.setBorder(defaultBorder);
    add(nodeTitleJLabel, BorderLayout.CENTER);

    // Sized to the preferred size only after the label is added, so the size fits the text.
    setSize(getPreferredSize());
    setOpaque(false);

  } // setupPanel ---------

}
