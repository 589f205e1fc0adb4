package norvavel.netica.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;

import norvavel.netica.Net;
import norvavel.netica.NeticaEvent;
import norvavel.netica.NeticaException;
import norvavel.netica.NeticaListener;
import norvavel.netica.Node;
import norvavel.netica.NodeList;

/**
 * Provides a GUI {@link javax.swing.JPanel} based view of the nodes in a
 * conditional probability network. The {@code NetPanel} listens to its
 * Netica net via the
 * {@link norvavel.netica.NeticaListener#eventOccurred(NeticaEvent) eventOccurred} method
 * and clears its contents when the net is deleted.
 *
 */
public class NetPanel extends JPanel implements RecursingEventListener,
		java.util.EventListener, DataDisplayer, NeticaListener {
	/**
	 * The link display policy where links are not drawn.
	 */
	public static final int LINK_POLICY_NONE = 0;
	/**
	 * The link display policy where links are drawn below the NodePanels.
	 */
	public static final int LINK_POLICY_BELOW = 1;
	/**
	 * The link display policy where links are drawn above the NodePanels.
	 */
	public static final int LINK_POLICY_ABOVE = 2;

	/**
	 * The default background color for {@code NetPanel}s.
	 */
	public static Color defaultBackgroundColor = Color.white;
	/**
	 * The default foreground color for {@code NetPanel}s.
	 */
	public static Color defaultForegroundColor = Color.black;
	/**
	 * The default link color for {@code NetPanel}s.
	 */
	public static Color defaultLinkColor = Color.black;
	/**
	 * The default policy for displaying links. Default value is
	 * {@code LINK_POLICY_BELOW}.
	 */
	public static int defaultLinkPolicy = LINK_POLICY_BELOW;
	/**
	 * The default width of link graphics.
	 */
	public static int defaultLinkWidth = 1;

	/**
	 * links stays null until createLinks runs from setupPanel in the constructor.
	 */
	Net parentNet;
	Vector links;
	/**
	 * Stores the EventListeners we have attached (via the
	 * {@link #addListenerToAllComponents(java.util.EventListener)} method.)
	 * We do this so that we can later add and remove the listeners.
	 */
	HashSet eventListeners = new HashSet();
	/**
	 * The nodes of the parent net that should be rendered.
	 */
	NodeList subNetNodes = null;
	/**
	 * Are links visible or not?
	 */
	boolean linksVisible = true;
	/**
	 * The Netica Node style for all NodePanels in this NetPanel.
	 */
	int nodeStyle;

	/**
	 * The policy for links -- whether they are drawn below the NodePanels
	 * (the default) or above them.
	 */
	int linkPolicy = defaultLinkPolicy;

	/**
	 * Creates a new NetPanel for the specified {@link
	 * norvavel.netica.Net Net} and Node
	 * {@link Node#setDisplayStyle(int) style}.
	 * @param net A Netica
	 * {@link norvavel.netica.Net Net} to
	 * render.
	 * @param nodeStyle A Node
	 * {@link Node#setDisplayStyle(int) style}.
	 * @throws java.lang.Exception if Netica objects are unavailable.
	 */
	public NetPanel(Net net, int nodeStyle) throws Exception {
		super();

		this.parentNet = net;
		this.nodeStyle = nodeStyle;
		// The panel registers before building itself, so eventOccurred sees deletion of the net.
		parentNet.addListener(this);
		setupPanel();
	}

	/**
	 * Adds the specified {@code EventListener} to every component in the
	 * panel. Any component that is an {@code instanceof}
	 * {@code RecursingEventListener} will also call this
	 * {@code addListenerToAllComponents(EventListener)} for each of its own
	 * children. Rules for adding listeners are the same rules used by
	 * {@link java.awt.Component Component}.
	 * @param eventListener The {@code EventListener} to add to each
	 * component contained within the {@code NetPanel}.
	 */
	public void addListenerToAllComponents(EventListener eventListener) {
		if (eventListener == null)
			return;

		// The listener is remembered so that panels created later get it through
		// attachEventListenersToComponent. This covers setupPanel, setSubnet, setNodeStyle and
		// replaceNodePanel.
		eventListeners.add(eventListener);

		Component[] comps = this.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (eventListener instanceof MouseMotionListener)
				comps[i].addMouseMotionListener((MouseMotionListener) eventListener);
			if (eventListener instanceof MouseListener)
				comps[i].addMouseListener((MouseListener) eventListener);
			if (comps[i] instanceof RecursingEventListener)
				((RecursingEventListener) comps[i])
						.addListenerToAllComponents(eventListener);
		}

		// Links are not child components, so mouse listeners reach them separately. Motion
		// listeners are never attached to links.
		if (eventListener instanceof MouseListener)
			attachMouseListenerToLinks((MouseListener) eventListener);
	}

	/**
	 * Responds to events when the parent Net is deleted.
	 */
	public void eventOccurred(NeticaEvent event) {
		// kind 4: object deleted
		if (event.getObject().equals(parentNet)
				&& event.getKind() == 4) {
			// The panel is hidden before it is emptied, so a deleted net is not shown half
			// cleared.
			setVisible(false);
			removeAll();
			// Links are held apart from the components, so removeAll() does not clear them. The
			// Vector is cleared rather than nulled, so later paint or refresh calls still iterate
			// safely.
			links.clear();
			subNetNodes = null;
		} else if (event.getObject() instanceof Node && event.getKind() == 4){
			System.err.println(" NODE DELETION DETECTED !!!!!!");
		}
	}

	/**
	 * Returns the underlying {@link norvavel.netica.Net net} that is rendered.
	 */
	public Net getNet() {
		return parentNet;
	}

	/**
	 * Returns an array of all the {@link NodePanel}s that are contained within
	 * this {@link NetPanel}.
	 */
	public NodePanel[] getNodePanels() {
		Component[] comps = getComponents();
		ArrayList<NodePanel> nps = new ArrayList<NodePanel>();

		// add the nodePanels to a temporary ArrayList
		for (int c = 0; c < comps.length; c++)
			if (comps[c] instanceof NodePanel) {
				nps.add((NodePanel) comps[c]);
			}

		// create the actual NodePanel array and return it
		NodePanel[] npArray = new NodePanel[nps.size()];
		// The array is sized exactly and keeps component order. It is empty when no NodePanel is
		// present.
		Iterator it = nps.iterator();
		int i = 0;
		while (it.hasNext())
			npArray[i++] = (NodePanel) it.next();
		return npArray;
	}

	/**
	 * Returns the {@link norvavel.netica.NodeList nodes} that are contained
	 * within the {@code NetPanel} and have the specified
	 * {@code displayMode}.
	 *
	 * @param displayMode A valid NodePanel display mode (0, 1 or 2).
	 */
	public NodeList getNodesWithDisplayMode(int displayMode) throws Exception {
		// Only 0, 1 and 2 are accepted. Anything else throws before any component is examined.
		if (displayMode != 0
				&& displayMode != 1
				&& displayMode != 2) {
			throw new norvavel.netica.NeticaException(
					"Invalid NodePanel display mode: " + displayMode);
		}

		// The list is tied to parentNet and is empty if no panel has the requested mode.
		NodeList nodes = new NodeList(parentNet);
		Component[] comps = getComponents();
		for (int c = 0; c < comps.length; c++)
			if (comps[c] instanceof NodePanel) {
				NodePanel np = (NodePanel) comps[c];
				if (np.getDisplayMode() == displayMode)
					nodes.add(np.getNode());
			}

		return nodes;
	}

	/**
	 * Paints the {@code NetPanel}. This method is overridden to draw the
	 * links (graphics between parent and child NodePanels) manually, either
	 * below or above the NodePanels depending on the link policy.
	 *
	 * @param g The {@link java.awt.Graphics} object in which the NetPanel will
	 * be drawn.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D gg = (Graphics2D) g;
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// The panel is set non-opaque in setupPanel, so super.paintComponent does not fill the
		// background. It is filled here instead.
		gg.setColor(getBackground());
		gg.fillRect(0, 0, getWidth(), getHeight());
		gg.setColor(getForeground());

		// Any policy other than BELOW or ABOVE, such as LINK_POLICY_NONE, draws no links.
		if (linkPolicy == LINK_POLICY_BELOW)
			drawLinks(gg);

		super.paintComponent(gg);

		if (linkPolicy == LINK_POLICY_ABOVE)
			drawLinks(gg);
	}

	/**
	 * Implements the {@link DataDisplayer} refreshDataDisplayed method, which
	 * will refresh the data displayed for all included {@link DataDisplayer}
	 * components and links, and then repaint.
	 */
	public void refreshDataDisplayed() throws NeticaException {
		Component[] comps = getComponents();

		for (int c = 0; c < comps.length; c++) {
			if (comps[c] instanceof DataDisplayer) {
				DataDisplayer dd = (DataDisplayer) comps[c];
				dd.refreshDataDisplayed();
			}
		}

		// Links are not components, so they are refreshed in their own loop.
		Iterator iter = links.iterator();
		while (iter.hasNext()) {
			LinkGraphic link = (LinkGraphic) iter.next();
			link.refreshDataDisplayed();
		}

		this.repaint();
	}

	/**
	 * Removes the specified component from the {@code NetPanel}. The
	 * links attached to that component will also be removed.
	 *
	 * @param comp The component to be removed.
	 */
	public void remove(Component comp) {
		// Links are collected first and removed afterwards, because removing from the Vector while
		// its iterator is active would throw ConcurrentModificationException.
		Vector linksToRemove = new Vector();

		// For components that are not NodePanels, only the component is removed and the links are
		// left alone.
		if (comp instanceof NodePanel) {
			Iterator iter = links.iterator();
			while (iter.hasNext()) {
				LinkGraphic link = (LinkGraphic) iter.next();
				if (link.getChildNodePanel() == comp
						|| link.getParentNodePanel() == comp)
					linksToRemove.add(link);
			}
		}

		Iterator iter = linksToRemove.iterator();
		while (iter.hasNext()) {
			LinkGraphic link = (LinkGraphic) iter.next();
			links.remove(link);
			removeMouseListener(link);
		}

		super.remove(comp);
		this.repaint();
	}

	/**
	 * Removes an {@code EventListener} from every component in the
	 * panel, according to the rules for removal of listeners from components.
	 * Any component that is an {@code instanceof}
	 * {@code RecursingEventListener} will also call this
	 * {@code removeListenerFromAllComponents(EventListener)} for each of its
	 * own children.
	 * <p>
	 * Rather than removing the {@code EventListener} from each
	 * of this {@code NetPanel}'s children <em>and</em> its own children,
	 * we only call it for this NetPanel's children. Therefore,
	 * if any other components are {@code instanceof} RecursingEventListener,
	 * they should be able to recurse and call
	 * {@code removeListenerFromAllComponents(EventListener)}
	 * on behalf of their own components.
	 *
	 * @param eventListener The {@code EventListener} to be
	 * removed from each component of {@code this NetPanel}'s components.
	 */
	public void removeListenerFromAllComponents(EventListener eventListener) {
		// Once removed from the set, the listener is not given to components created later.
		eventListeners.remove(eventListener);

		Component[] comps = this.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (eventListener instanceof MouseMotionListener)
				comps[i].removeMouseMotionListener((MouseMotionListener) eventListener);
			if (eventListener instanceof MouseListener)
				comps[i].removeMouseListener((MouseListener) eventListener);
			if (comps[i] instanceof RecursingEventListener)
				((RecursingEventListener) comps[i])
						.removeListenerFromAllComponents(eventListener);
		}

		// Links are not child components, so mouse listeners are removed from them separately.
		if (eventListener instanceof MouseListener) {
			Iterator iter = links.iterator();
			while (iter.hasNext()) {
				LinkGraphic link = (LinkGraphic) iter.next();
				link.removeMouseListener((MouseListener) eventListener);
			}
		}
	}

	/**
	 * Returns a {@link java.util.Vector} of {@link LinkGraphic}s for each link
	 * in the {@code NetPanel}.
	 */
	public Vector getLinkGraphics() {
		// This returns the live Vector, not a copy. createLinks replaces the field, so a reference
		// held across a rebuild goes stale.
		return links;
	}

	/**
	 * Replaces the specified {@link NodePanel} with another {@code NodePanel}.
	 * The replacement panel must be for the same {@link Node} as the original
	 * panel. All event listeners known to this {@code NetPanel} will be
	 * attached to the new panel.
	 *
	 * @param original The {@code NodePanel} to be replaced.
	 * @param replacement The {@code NodePanel} that will replace the original.
	 */
	public void replaceNodePanel(NodePanel original, NodePanel replacement)
	throws NeticaException {
		// Both checks compare object references, not names.
		if (original.getNode().getNet() != this.getNet())
			throw new NeticaException("The (original) NodePanel for "
					+ original.getNode().getName()
					+ " is not a member of this NetPanel");

		if (original.getNode() != replacement.getNode())
			throw new NeticaException(
					"The two nodePanels are not for the same Netica Node.");

		// The order matters. remove() drops the original's links, and the replacement is then
		// added and given the known listeners. All links are rebuilt so they point at the new
		// panel, and listeners are reattached because createLinks discards the old LinkGraphics.
		this.remove(original);
		this.addNodePanel(replacement);
		attachEventListenersToComponent(replacement);
		createLinks();
		attachEventListenersToLinks();
		this.revalidate();
	}

	/**
	 * Sets the current policy to be used for displaying links between
	 * parent and child {@link NodePanel}s. The linkPolicy determines
	 * whether links should be drawn underneath (
	 * {@link #LINK_POLICY_BELOW LINK_POLICY_BELOW})
	 * or on top of
	 * ( {@link #LINK_POLICY_ABOVE LINK_POLICY_ABOVE})
	 * {@link NodePanel}s. The {@code linkPolicy} should
	 * be either {@link #LINK_POLICY_BELOW LINK_POLICY_BELOW}
	 * or {@link #LINK_POLICY_ABOVE LINK_POLICY_ABOVE}.
	 */
	public void setLinkPolicy(int linkPolicy) {
		// The value is not checked. Unknown values behave like LINK_POLICY_NONE.
		this.linkPolicy = linkPolicy;
		if (this.isVisible())
			repaint();
	}

	/**
	 * Sets the {@link norvavel.netica.NodeList NodeList} to be used for subsetting the
	 * {@link NodePanel}s displayed in this {@code NetPanel}. If the {@code nodeList} parameter
	 * is {@code null}, ALL nodes from the underlying {@link Net} are rendered. All other event
	 * listeners are preserved as per the {@link #attachEventListenersToComponent(Component)} method.
	 * Note that if you specify a sub-NodeList of the parent Net, then the
	 * {@link NodePanel}s for OTHER (i.e., not in the {@code nodeList} parameter) will not
	 * be displayed.
	 *
	 * @param nodeList The preferred {@link norvavel.netica.NodeList}.
	 */
	public void setSubnet(NodeList nodeList) throws Exception {
		// A null list means every node of the net is drawn. removeAll() followed by setupPanel
		// rebuilds both panels and links.
		subNetNodes = nodeList;
		removeAll();
		setupPanel();
		this.revalidate();
		repaint();
	}

	/**
	 * Sets the {@link norvavel.netica.Node Node} {@link Node#setDisplayStyle(int) style}
	 * for a {@link NodeList} contained within this {@code NetPanel}.
	 * The {@code newStyle} parameter should be an integer representing a valid Node
	 * Node {@link Node#setDisplayStyle(int) style}.
	 * All other event listeners are preserved as per the
	 * {@link #attachEventListenersToComponent(Component)} method.
	 * The {@code nodeList} parameter may be {@code null}, in which case
	 * this NetPanel's ALL {@link NodePanel}s have their display
	 * {@link Node#setDisplayStyle(int) style} set to {@code newStyle}.
	 *
	 * @param nodeList The {@link norvavel.netica.NodeList} for display style modification. May be {@code null}!
	 * @param newStyle The new {@link norvavel.netica.Node Node} {@link Node#setDisplayStyle(int) style}.
	 */
	public void setNodeStyle(NodeList nodeList, int newStyle) throws Exception {
		if (nodeList == null) {
			// The panels are rebuilt only when the style actually changes.
			if (newStyle != this.nodeStyle) {
				this.removeAll();
				this.nodeStyle = newStyle;
				setupPanel();
			}
		} else {
			// A partial restyle leaves mixed styles, so nodeStyle is set to -1. A later call with
			// a null list and any valid style then always differs and rebuilds every panel.
			nodeStyle = -1;
			// This snapshot is taken before any replacement. Each original panel is visited once,
			// and replacements appended by replaceNodePanel are not visited again.
			Component[] comps = getComponents();
			for (int c = 0; c < comps.length; c++) {
				if (comps[c] instanceof NodePanel) {
					NodePanel np = (NodePanel) comps[c];
					Node node = np.getNode();
					if (nodeList.contains(node)) {
						NodePanel np2 = NodePanel.createNodePanel(node, newStyle);
						// Each replacement rebuilds every link, so restyling k nodes rebuilds the
						// links k times.
						replaceNodePanel(np, np2);
					}
				}
			}
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * Attaches the currently known {@link java.util.EventListener}s to all
	 * components in the {@code NetPanel} according to certain rules.
	 * <p>
	 * This is an internal helper method for allowing the addition of
	 * {@code EventListener}s to
	 * <em>all</em> components in a {@code NetPanel} and also
	 * ensure that any EventListeners added to {@code NetPanel}s are added to
	 * any new (or replaced) components.
	 */
	void attachEventListenersToAllComponents() {
		Component[] comps = this.getComponents();
		for (int i = 0; i < comps.length; i++)
			attachEventListenersToComponent(comps[i]);
		attachEventListenersToLinks();
	}

	/**
	 * Attaches {@code MouseListener}s (only)
	 * listeners to {@link LinkGraphic}s.
	 */
	void attachEventListenersToLinks() {
		Iterator it = eventListeners.iterator();
		while (it.hasNext()) {
			EventListener el = (EventListener) it.next();
			if (el instanceof MouseListener)
				attachMouseListenerToLinks((MouseListener) el);
		}
	}

	/**
	 * Adds the specified MouseListener to every link in this {@code NetPanel}.
	 */
	void attachMouseListenerToLinks(MouseListener ml) {
		Iterator iter = links.iterator();
		while (iter.hasNext()) {
			LinkGraphic link = (LinkGraphic) iter.next();
			link.addMouseListener(ml);
		}
	}

	/**
	 * Attaches all currently known {@code EventListener}s to an
	 * individual component <i>e.g.,</i> after a single component has been
	 * replaced. If an {@code EventListener} is an
	 * {@code instanceof} one of the following classes we add to the
	 * specified component as follows:
	 * <ul>
	 * <li> MouseListener	→	{@link Component#addMouseListener(MouseListener) addMouseListener} </li>
	 * <li> MouseMotionListener →	{@link Component#addMouseMotionListener(MouseMotionListener) addMouseMotionListener} </li>
	 * </ul>
	 * If, as well, the specified component is {@code instanceof
	 * RecursingEventListener}, then we also call the Component's
	 * {@link RecursingEventListener#addListenerToAllComponents(java.util.EventListener)
	 * addListenerToAllComponents(EventListener)} method.
	 */
	void attachEventListenersToComponent(Component comp) {
		Iterator it = eventListeners.iterator();
		while (it.hasNext()) {
			EventListener el = (EventListener) it.next();
			if (el instanceof MouseMotionListener)
				comp.addMouseMotionListener((MouseMotionListener) el);
			if (el instanceof MouseListener)
				comp.addMouseListener((MouseListener) el);
			if (comp instanceof RecursingEventListener)
				((RecursingEventListener) comp).addListenerToAllComponents(el);
		}
	}

	/**
	 * Sets the {@code LayoutManager} to be {@code null}.
	 * Calls the {@link #addNodePanel(NodePanel)} method for each child
	 * {@link NodePanel}. Uses
	 * {@link norvavel.netica.Node#visual()}.
	 * {@link norvavel.netica.Visual#getPosition() getPosition()} to specify the child
	 * {@link NodePanel} positions.
	 * @throws java.lang.Exception if Netica objects are unavailable.
	 */
	void setupPanel() throws Exception {
		// A null layout keeps the bounds set in addNodePanel.
		setLayout(null);
		setBackground(defaultBackgroundColor);
		setForeground(defaultForegroundColor);

		/*
		 * Draw either the subnet nodes or all nodes of the net
		 */
		NodeList nodesToDraw;
		if (subNetNodes == null)
			nodesToDraw = parentNet.getNodes();
		else
			nodesToDraw = subNetNodes;

		setOpaque(false);
		Enumeration nodeEnum = nodesToDraw.elements();

		// The Rectangle starts at (0,0) with zero size, so the union always includes the origin.
		// Panels spanning x 100..300 give a preferred width of 300, not 200.
		Rectangle r = new Rectangle();

		while (nodeEnum.hasMoreElements()) {
			Node node = (Node) nodeEnum.nextElement();
			// Every panel built here uses the current nodeStyle, which may be -1 after a partial
			// restyle.
			NodePanel nodePan = NodePanel.createNodePanel(node, nodeStyle);
			addNodePanel(nodePan);
			r.add(nodePan.getBounds());
		}

		doLayout();
		createLinks();
		attachEventListenersToAllComponents();

		// The preferred size comes from the union computed above, so scroll panes can reach every
		// panel.
		this.setPreferredSize(r.getSize());
	}

	/**
	 * Adds a {@link NodePanel} to {@code this NetPanel}. The coordinates of the
	 * {@link NodePanel} parameter {@code np} are determined by
	 * {@link norvavel.netica.Node#visual()}.
	 * {@link norvavel.netica.Visual#getPosition() getPosition()}.
	 * They are then adjusted so that the {@code np} is centered on those
	 * coordinates.
	 * @throws norvavel.netica.NeticaException If Netica objects are unavailable.
	 */
	void addNodePanel(NodePanel np) throws NeticaException {
		// A null panel is ignored without error.
		if (np == null)
			return;

		// The visual position is taken as the panel's centre, and the int cast truncates. With pos
		// (120.7, 80.2) and a 60x30 panel, the bounds are (90, 65, 60, 30). The panel's own width
		// and height must already be set here.
		double[] pos = np.getNode().visual().getPosition();
		int x = (int) pos[0];
		int y = (int) pos[1];

		np.setBounds(x - np.getWidth() / 2, y - np.getHeight() / 2, np
				.getWidth(), np.getHeight());

		this.add(np);
	}

	/**
	 * Draws each currently defined, visible {@link LinkGraphic}.
	 * @param g The {@link java.awt.Graphics} object in which the links will be
	 * drawn.
	 */
	void drawLinks(Graphics g) {
		Iterator iter = links.iterator();
		while (iter.hasNext()) {
			LinkGraphic link = (LinkGraphic) iter.next();
			if (link.isVisible()) {
				link.paint(g);
			}
		}
	}

	/**
	 * Based on current NodePanels, creates the links that exist between the
	 * child and parent Nodes.
	 * <p>
	 * Iterates through the NodePanels (i.e., through the components) and
	 * gets the parent-child links for each child.
	 */
	void createLinks() throws NeticaException {
		Component[] comps = this.getComponents();

		// A fresh Vector replaces the old one, so earlier LinkGraphics and the mouse listeners
		// attached to them are dropped, and the old links stop listening to this panel. Callers
		// must follow this with attachEventListenersToLinks(), as replaceNodePanel and setupPanel
		// do.
		if (links != null) {
			Iterator iter = links.iterator();
			while (iter.hasNext())
				removeMouseListener((LinkGraphic) iter.next());
		}
		links = new Vector();

		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof NodePanel) {
				NodePanel np = (NodePanel) comps[i];
				Node node = np.getNode();
				java.awt.Rectangle r = np.getBounds();

				NodeList parents = node.getParents();

				// This is a second pass over the same components, which costs n squared checks. A
				// link is made only when both parent and child have a panel here, so parents
				// outside the subnet get no link.
				for (int j = 0; j < comps.length; j++) { // parse again
					if (comps[j] instanceof NodePanel) {
						NodePanel np2 = (NodePanel) comps[j];
						Node node2 = np2.getNode();

						if (parents.contains(node2)) {
							links.add(new LinkGraphic(this, np, np2));
						}
					}
				}
			}
		}
	}
}
