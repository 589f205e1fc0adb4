/*
 * Stand-in for the vendor wrapper's missing gui base class NodePanel: the panel that shows one node
 * of a net in a NetPanel, with only the members the wrapper's own gui classes use. Nothing in the
 * program opens these panels.
 */
package norvavel.netica.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import norvavel.netica.Node;

public abstract class NodePanel extends JPanel {
	public static Color defaultForegroundColor = Color.black;
	public static Color defaultBorderColor = Color.black;
	public static Font defaultTitleFont = new Font("SansSerif", Font.BOLD, 12);
	public static Border defaultTitleBorder = BorderFactory.createEmptyBorder(2, 4, 2, 4);
	public static DecimalFormat probabilitiesFormat = new DecimalFormat("0.0");

	Node parentNode;
	int style;
	int nodeKind;
	JLabel nodeTitleJLabel = new JLabel();

	public NodePanel(Node node) throws Exception {
		parentNode = node;
		nodeKind = node.getKind();
	}

	/** Shows the node's title (or name) in the title label. */
	protected void setupPanel() throws Exception {
		nodeTitleJLabel.setText(parentNode.getTitle().equals("") ? parentNode.getName() : parentNode.getTitle());
	}

	void manageDisplayMode() throws Exception {
	}

	public Node getNode() {
		return parentNode;
	}

	public int getStyle() {
		return style;
	}

	public int getDisplayMode() {
		return style;
	}

	public Point getCenter() {
		return new Point(getX() + getWidth() / 2, getY() + getHeight() / 2);
	}

	/** Style 1 labeled box, 2 circle, 5 text, anything else belief bars. */
	public static NodePanel createNodePanel(Node node, int style) throws Exception {
		NodePanel np = style == 1 ? new NodePanel_LabeledBox(node) : style == 2 ? new NodePanel_Circle(node)
				: style == 5 ? new NodePanel_Text(node) : new NodePanel_BeliefBars(node);
		np.style = style;
		return np;
	}

	/** A probability (0..1) as a percentage in the given format. */
	public static String prob2String(float prob, DecimalFormat format) {
		return format.format(prob * 100);
	}

	public static String sigDigits(float value, int digits, boolean trim) {
		String s = new java.math.BigDecimal(value).round(new java.math.MathContext(digits)).toPlainString();
		return trim && s.contains(".") ? s.replaceAll("\\.?0+$", "") : s;
	}

	public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, double dash, double gap) {
		double len = Math.hypot(x2 - x1, y2 - y1);
		for (double d = 0; d < len; d += dash + gap) {
			double e = Math.min(len, d + dash);
			g.drawLine(x1 + (int) ((x2 - x1) * d / len), y1 + (int) ((y2 - y1) * d / len),
					x1 + (int) ((x2 - x1) * e / len), y1 + (int) ((y2 - y1) * e / len));
		}
	}

	void drawFilledHexagon(Graphics g, int height, int width, Color fill, Color outline) {
		int[] xs = {0, height / 2, width - height / 2, width - 1, width - height / 2, height / 2};
		int[] ys = {height / 2, 0, 0, height / 2, height - 1, height - 1};
		g.setColor(fill);
		g.fillPolygon(xs, ys, 6);
		g.setColor(outline);
		g.drawPolygon(xs, ys, 6);
	}
}
