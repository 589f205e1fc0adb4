/*
 * Stand-in for the vendor wrapper's missing gui class NodePanel_BeliefBars: a node panel with one
 * NodePanel_BeliefBarsRow per state, showing the node's beliefs as bars.
 */
package norvavel.netica.gui;

import java.awt.Color;
import java.awt.GridLayout;

import norvavel.netica.Node;

public class NodePanel_BeliefBars extends NodePanel {
	public static Color defaultForegroundColor = Color.black;

	float[] floats, norm_floats;
	int bbBarsAreaWidth = 80, bbItemHeight = 14, bbBarHeight = 10;
	Color bbBarsAreaColor = Color.white, bbBarsColor = new Color(0, 0, 128);

	public NodePanel_BeliefBars(Node node) throws Exception {
		super(node);
		setupPanel();
	}

	protected void setupPanel() throws Exception {
		super.setupPanel();
		int n = parentNode.getNumStates();
		setLayout(new GridLayout(n + 1, 1));
		add(nodeTitleJLabel);
		floats = parentNode.getBeliefs();
		norm_floats = floats;
		for (int i = 0; i < n; i++) add(new NodePanel_BeliefBarsRow(this, parentNode.state(i)));
		setSize(getPreferredSize());
	}
}
