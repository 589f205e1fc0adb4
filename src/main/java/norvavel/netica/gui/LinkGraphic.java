package norvavel.netica.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;

import norvavel.netica.NeticaException;
import norvavel.netica.Node;

/**
 * A LinkGraphic instance represents and draws a link between two nodes
 * in a network.
 * <p><b>Note:</b><i> if the rectangles occupied by the two NodePanels
 * intersect, the link is not drawn (which means that the method #isVisible
 * returns false).</i>
 */
public class LinkGraphic extends Component 
implements
     DataDisplayer, MouseListener
{
    /**
     * The default maximum distance used to decide if a user clicked
     * on a link (see {@link #isNear(Point) }).
     */
    public static double LINK_CLICK_DISTANCE_TOLERANCE = 10.0;

    /** Default arrow head length down the line from the point, for arrows. */
    public static int LINK_DEFAULT_ARROW_HEAD_LENGTH = 8;
    /** Default arrow head width, measured across the point, for arrows. */
    public static int LINK_DEFAULT_ARROW_HEAD_WIDTH = 4;
    
    /** The default Stroke of the LinkGraphic object, i.e. the default Stroke object to draw
     * the link line (e.g. its width ...). */
    public static Stroke defaultStroke = new BasicStroke(1);
    
    /** Grayed display mode. */
    public static final int DISPLAY_MODE_GRAYED = 0;
    
    /** Normal display mode. */
    public static final int DISPLAY_MODE_NORMAL = 1;
    
    /** Hilited display mode (e.g. when the user mouses over the link). */
    public static final int DISPLAY_MODE_HILITED = 2;
    
    /**
     * Default foreground color of a LinkGraphic for the
     * normal display mode. */
    public static Color defaultForegroundColor = Color.black;

    
    /** Default line width */
    public static int defaultLineWidth = 1;
    
    /** The color used when this link must be displayed in the grayed mode. */
    public static Color grayedModeColor = Color.gray;
    
    /** The color used when this link must be displayed in the hilited mode. */
    public static Color hilitedModeColor = Color.red;
    
    
    /** The GUI container displaying this LinkGraphic. */
    Container parentContainer;
    
    /** The NodePanels connected by this LinkGraphic */
    NodePanel parentNodePanel;
    NodePanel childNodePanel;

    /** The child node corresponding to childNodePanel; more convenient. */
    Node childNode;

    /** The parent node corresponding to parentNodePanel; more convenient. */
    Node parentNode;

    /** The Stroke instance of this LinkGraphic. */
    Stroke stroke = defaultStroke;
    
    /**
     * The current display mode of this link.
     */
    int displayMode = DISPLAY_MODE_NORMAL;
    
    /**
     *  The length of the arrow head; this should not be too big or the
     *  arrow head widens too much.
     */
    int arrowHeadLength = LINK_DEFAULT_ARROW_HEAD_LENGTH;


    /** The width of the arrow head.  This is also clipped according to the
     * length of the link when drawing.
     */
    int arrowHeadWidth = LINK_DEFAULT_ARROW_HEAD_WIDTH;
    
    /** x-coordinate of the starting point. */
    int x1;

    /** y-coordinate of the starting point. */
    int y1;

    /** x-coordinate of the ending point. */
    int x2;

    /** y-coordinate of the ending point. */
    int y2;

    /**
     * Class constructor.  It sets up the LinkGraphic as a link between 
     * two NodePanel instances on a Container instance.
     * The <code>setUp()</code> does all the rest of the contruction.
     * 
     * @param parentContainer
     *       The Container instance that displays this link.
     * @param childNodePanel
     *       The child NodePanel instance of the LinkGraphic instance.
     * @param parentNodePanel
     *       The parent NodePanel instance of the LinkGraphic instance.
     */
    public LinkGraphic (Container parentContainer, 
                        NodePanel childNodePanel, NodePanel parentNodePanel)
    	throws NeticaException
    {
	this.parentContainer = parentContainer;

	// Geometry is computed before the foreground is set; painting does not depend on that order.
	setUp (childNodePanel, parentNodePanel);

	// The link gets mouse events from its container and forwards only those near its line.
	parentContainer.addMouseListener(this);

	setForeground (defaultForegroundColor);
    }


    /**
     * Does the construction of this LinkGraphic object.
     */
    private void setUp (NodePanel childNodePanel, NodePanel parentNodePanel)
    throws NeticaException
    {
	this.childNodePanel  = childNodePanel;
	this.parentNodePanel = parentNodePanel;

	computeGeometry();
    }
    
    /**
     * Calculates the coordinates of this link on the screen from the
     * positions of the child and parent node. It is called by
     * <code>setUp()</code> and <code>refreshDataDisplayed()</code>.
     */
    private void computeGeometry()
    throws NeticaException
    {
	childNode		  = childNodePanel.getNode();
	parentNode	  = parentNodePanel.getNode();
	
	Point ch_center   = childNodePanel.getCenter();
	Point par_center  = parentNodePanel.getCenter(); 
	
	// Start on the parent's edge and end on the child's edge, so the arrowhead points at the
	// child.
	Point startpoint = edgePointInDirec (parentNodePanel, ch_center, 1);
	Point endpoint   = edgePointInDirec (childNodePanel, par_center, 1);
			
	setStartPoint (startpoint);
	setEndPoint (endpoint);
	
	// Checks now if the two nodes intersect and, in that case, do not display
	// this link.
	if (parentNodePanel.getBounds().intersects(childNodePanel.getBounds())) {
	    setVisible(false);
	}
    }

    /** Returns the length of the arrow head used to draw this link. */
    public int getArrowHeadLength () {
	return arrowHeadLength;
    }


    /** Returns the width of the arrow head used to draw this link. */
    public int getArrowHeadWidth () {
	return arrowHeadWidth;
    }


    /** Returns the NodePanel instance for the child node of this link. */
    public NodePanel getChildNodePanel ()
    {
	return childNodePanel;
    }


    /** Returns the Point instance corresponding to the center of this link. */
    public Point getCenterPoint () {
	// Integer division truncates, so the center can be off by one pixel toward zero.
	return new Point ((x1 + x2)/2, (y1 + y2)/2);
    }

    /** 
     * Returns the display mode of this LinkGraphic. One of DISPLAY_MODE_NORMAL, DISPLAY_MODE_GRAYED,
     * or DISPLAY_MODE_HILITED. */
    public int getDisplayMode () {
	return displayMode;
    }
    
    /** Returns the ending point of this link. */
    public Point getEndPoint ()
    {
	return new Point (x2, y2);
    }

    /** Returns the NodePanel instance for the parent node of this link. */
    public NodePanel getParentNodePanel ()
    {
	return parentNodePanel;
    }

    /** Returns the starting point of this link. */
    public Point getStartPoint ()
    {
	return new Point (x1, y1);
    }

    /** Returns the stroke used to draw this link. */
    public Stroke getStroke () {
	return stroke;
    }


    /**
     * Returns a boolean true if the given point is 
     * "near" this LinkGraphic. The maximum distance from the link before
     * it is considered as being "clicked" is given by the variable
     * {@link #LINK_CLICK_DISTANCE_TOLERANCE}. The test done here
     * consists of two fast tests of increasing complexity:
     * <ol>
     *      <li>is the point within the rectangle defined by the ends of
     *          this LinkGraphic?
     *      <li>is the distance between the given Point and this
     *          LinkGraphic instance less than 
     *          {@link #LINK_CLICK_DISTANCE_TOLERANCE}?
     * </ol>
     * 
     * @param point
     *  The Point instance to test.
     *  
     * @return
     *  A boolean flag set to true if the given point is near this 
     *  LinkGraphic instance.
     *  
     *  @see #isWithinBounds
     *  @see #getDistance
     */
    public boolean isNear (Point point)
    {
	// The cheap box test runs first. It also confines the distance test, which measures to the
	// infinite line, to the stretch near the segment.
	return 
	    isWithinBounds (point) &&
	    getDistance (point) <= LINK_CLICK_DISTANCE_TOLERANCE;
    }

    
    // Doc inherited from the class 
    public void paint (Graphics g)  {
	// A null stroke means the link is not drawn at all.
	if (stroke == null) {
	    return; // nothing to do.
	}
	
	// Only negative sizes fall back to the defaults; 0 is kept and then yields a plain line.
	int headLng = (arrowHeadLength < 0) ?
	    LINK_DEFAULT_ARROW_HEAD_LENGTH : arrowHeadLength;
	int headWidth = (arrowHeadWidth < 0) ?
	    LINK_DEFAULT_ARROW_HEAD_WIDTH : arrowHeadWidth;

	// Strokes other than BasicStroke count as width 1 when sizing the head.
	int linewidth = (stroke instanceof BasicStroke) ?
	    Math.round (((BasicStroke)stroke).getLineWidth()) : 1;

	switch (getDisplayMode()) {
	case DISPLAY_MODE_GRAYED:
	    g.setColor (grayedModeColor);
	    break;
	case DISPLAY_MODE_HILITED:
	    g.setColor (hilitedModeColor);
	    break;
	default:
	    g.setColor (getForeground());
	}

	Graphics2D g2d = (Graphics2D)g;
	// The stroke is put back after the try block. Any exception is caught inside it, so the
	// restore always runs.
	Stroke savedStroke = g2d.getStroke();
	
	g2d.setStroke (stroke);
	
	
	try {
	    Point delta  = new Point (x2 - x1, y2 - y1);
	    
	    // Check that we have space for arrowhead:  work with 4*line width
	    int lenM = Math.abs(delta.x)+Math.abs(delta.y);
	    if (lenM != 0)
	    {
		// The head is clipped to a quarter (width) and half (length) of the Manhattan length. For
		// a delta of (20,0) with line width 1: width = min(4+1, 5) = 5 and length = min(8+4, 10) =
		// 10.
		int arrowhwidth = Math.min (headWidth + linewidth, lenM/4);
		int arrowlen = Math.min (headLng + linewidth*4, lenM/2);
	    
		// Under 4 pixels of Manhattan length the width rounds to 0, and only a plain line is
		// drawn.
		if (arrowhwidth != 0 && arrowlen != 0)
		{
		    Point nv = normvec1 (delta, arrowlen);
		    // bp is the base of the head. The shaft stops there so a thick stroke does not poke
		    // past the filled tip.
		    Point bp = new Point (x2 - nv.x, y2 - nv.y);
		    Point orth = normvec1 (new Point (-delta.y, delta.x), 
					   arrowhwidth);
		    // Half the line width, perpendicular, with both components made positive. At width 1,
		    // linewidth/2 is 0 and this is (0,0).
		    Point disp = absc (normvec1 (new Point (-delta.y, delta.x), 
						 linewidth/2));
		
		    g2d.drawLine (x1, y1, bp.x, bp.y);
		
		    bp.translate (disp.x, disp.y);
		    int[] xPoints = new int[3];
		    int[] yPoints = new int[3];
		
		    xPoints[0] = bp.x + orth.x;
		    xPoints[1] = bp.x - orth.x;
		    xPoints[2] = x2 - disp.x;
		    yPoints[0] = bp.y + orth.y;
		    yPoints[1] = bp.y - orth.y;
		    yPoints[2] = y2 - disp.y;
		    g.fillPolygon(xPoints, yPoints, 3);
		} else 
		{
		    // Cannot draw broad line or arrow.
		    g2d.drawLine (x1, y1, x2, y2);
		}
	    }
        } catch (Exception e) {
            // abandon impossible-sized arrows
	}

	g2d.setStroke(savedStroke);
    }

    
    /**
     * Specifies the length of the arrow head used to draw this link, i.e. the
     * distance from the point of the arrow to its base. */
    public void setArrowHeadLength (int newLength) {
	arrowHeadLength = newLength;
    }
    

    /** Specifies the width of the arrow head that will be used 
     * to draw this link. */
    public void setArrowHeadWidth (int newWidth) {
	arrowHeadWidth = newWidth;
    }

    /**
     * Sets the display mode of this LinkGraphic. One of: DISPLAY_MODE_NORMAL,
     * DISPLAY_MODE_GRAYED or DISPLAY_MODE_HILITED.
     */
    public void setDisplayMode (int displayMode) {
	// Repaints only on an actual change and only while visible.
	if (displayMode != this.displayMode) {
	    this.displayMode = displayMode;
	    if (isVisible()) {
		repaint();
	    }
	}
    }


    /** Methods that sets the end point of this link. 
     * @param endPoint
     * */    public
     void setEndPoint (Point endPoint)
    {
	x2 = endPoint.x;
	y2 = endPoint.y;
    }


    /** Methods that sets the starting point of this link. 
     * @param startPoint
     * */    public
     void setStartPoint (Point startPoint)
    {
	x1 = startPoint.x;
	y1 = startPoint.y;
    }


    
    /**
     * Sets the stroke used to paint this LinkGraphic.
     * 
     * @param stroke
     *            The new stroke to user.
    */
    public
    void setStroke (Stroke stroke)
    {
	this.stroke = stroke;
    }

    /** Returns a description of this link, with the names and positions of
     * its parent and child nodes.
     * */   public String toString ()
    {
	StringBuffer buf = new StringBuffer ("LinkGraphic: ");

	// Reading a node name can throw; the message is appended instead, so toString never throws.
	try {
	    // Parent node
	    buf.append ("[parent=");
	    if (getParentNodePanel() != null && 
		getParentNodePanel().getNode() != null) {
		buf.append (getParentNodePanel().getNode().getName());
	    } else {
		buf.append ("NULL");
	    }
	    buf.append (" at (").append (x1).append (",").append (y1)
		.append ("), ");
	    // Child node
	    buf.append ("child=");
	    if (getChildNodePanel() != null &&
		getChildNodePanel().getNode() != null) {
		buf.append (getChildNodePanel().getNode().getName());
	    } else {
		buf.append ("NULL");
	    }
	    buf.append (" at (").append (x2).append (",").append (y2)
		.append (")]");
	} catch (NeticaException ne) {
	    buf.append ("? " + ne.getMessage());
	}

	return buf.toString();
    }
    
    
    /////////
    ///  Internals
    /////
    
    
    /**
     * A handy routine for drawing lines/arrows between 2 points.
     *  */
    static void drawArrow (Graphics g, Point start, Point end, 
			   int headLng, int headWidth)
    {
	try {
	    Point delta  = new Point (end.x - start.x, end.y - start.y);
	
	    // Check that we have space for arrowhead:  work with 4*line width
	    int linewidth = 1;
	    int lenM = Math.abs(delta.x)+Math.abs(delta.y);

	    if (lenM != 0)
	    {
		int arrowhwidth = Math.min (headWidth + linewidth, lenM/4);
		int arrowlen = Math.min (headLng + linewidth*4, lenM/2);
	    
		if (arrowhwidth != 0 && arrowlen != 0)
		{
		    Point nv = normvec1 (delta, arrowlen);
		    Point bp = new Point (end.x - nv.x, end.y - nv.y);
		    Point orth = normvec1 (new Point (-delta.y, delta.x), 
					   arrowhwidth);
		    Point disp = absc (normvec1 (new Point (-delta.y, delta.x), 
						 linewidth/2));
		
		    g.drawLine (start.x, start.y, bp.x, bp.y);
		
		    bp.translate (disp.x, disp.y);
		    int[] xPoints = new int[3];
		    int[] yPoints = new int[3];
		
		    xPoints[0] = bp.x + orth.x;
		    xPoints[1] = bp.x - orth.x;
		    xPoints[2] = end.x - disp.x;
		    yPoints[0] = bp.y + orth.y;
		    yPoints[1] = bp.y - orth.y;
		    yPoints[2] = end.y - disp.y;
		    g.fillPolygon (xPoints, yPoints, 3);
		} else 
		{
		    // Cannot draw broad line or arrow.
		    g.drawLine (start.x, start.y, end.x, end.y);
		}
	    }
	} catch (Exception e) {
	    // abandon impossible-sized arrows
	}
    }


    /** Returns the point on the edge of the NodePanel in the direction of the given point. */
    static Point edgePointInDirec (NodePanel np, final Point indirec, int gap)
    {
	gap = 0;
	final Point center = np.getCenter();
	final Point delta  
	    = new Point (indirec.x - center.x, indirec.y - center.y);
	// Coincident centers have no direction, so the center itself is returned.
	if (delta.x == 0 && delta.y == 0) return np.getCenter();
	
	final Point pnt = new Point();

	// Ellipse-style nodes (style 2): take the point on the ellipse.
	if (np.getStyle() == 2)
	{
	    double angle = Math.atan2(delta.y, delta.x);
	    pnt.x = center.x + (int)(Math.cos(angle) * np.getWidth()/2.0);
	    pnt.y = center.y + (int)(Math.sin(angle) * np.getHeight()/2.0);
	} else 
	{
	    // dx is where the ray from the center meets the top or bottom edge. With half height 10
	    // and delta (5,20), dx = 5*10/20 = 2. A horizontal ray gets MAX_VALUE so it always falls
	    // through to the side-edge branch.
	    int dx = (delta.y != 0)
		? ( delta.x * (np.getHeight()/2) / Math.abs(delta.y) )
		: Integer.MAX_VALUE;
	    if (Math.abs(dx) <= np.getWidth()/2) 
	    {
		pnt.x = dx + center.x;
		pnt.y = (delta.y > 0)
		    ? (np.getBounds().y + np.getBounds().height) 
		    : (np.getBounds().y - gap);
	    } else if (delta.x == 0) 
	    {
		return center;
	    } else 
	    {
		// The ray meets the left or right edge instead; y is scaled the same way, by half the
		// width.
		pnt.y = center.y + delta.y * (np.getWidth()/2) / Math.abs(delta.x);
		pnt.x = (delta.x > 0)
		    ? (np.getBounds().x + np.getBounds().width)
		    : (np.getBounds().x - gap);
	    }
	}
	return pnt;
    }
    
    /** Scales the given vector to approximately the given length. */
    static Point normvec1 (final Point vec, final int len)
	throws Exception
    {
	// A zero vector would make oldlen 0 and divide by zero. The exception is caught by paint and
	// drawArrow, which then stop drawing.
	if (vec == null || (vec.x == 0 && vec.y == 0))
	    throw new Exception ("Invalid normvec1 input");
	
	// Integer approximation of the vector's length.
	int ax = Math.abs(vec.x);
	int ay = Math.abs(vec.y);
	long oldlen;
	if (ax > ay) {
	    // Integer estimate of the vector's length. If the larger component is over four times the
	    // smaller, the larger alone is used. For (3,4): 4 + (3>>1) - (4>>3) = 4 + 1 - 0 = 5, the
	    // exact length.
	    oldlen = ((ax >> 2) > ay) ? ax : ax + (ay >> 1) - (ax >> 3);
	} else 
	{
	    oldlen = ((ay >> 2) > ax) ? ay : ay + (ax >> 1) - (ay >> 3);
	}

	Point nvec = new Point();

	// The long casts keep vec*len from overflowing int. Division truncates toward zero, so (3,4)
	// scaled to 10 gives (6,8), but most results are only near len.
	nvec.x = (int) (((long) vec.x * len) / oldlen);
	nvec.y = (int) (((long) vec.y * len) / oldlen);
	return nvec;
    }

    /** Returns a vector with the absolute values of the given vector's components. */
    static Point absc (final Point vec) {
	return new Point(Math.abs(vec.x), Math.abs(vec.y));
    }

    
    /**
     * Return the distance between this LinkGraphic and the given Point. 
     * @param pt
     * 		The Point instance to check.
     *   
     * @return
     *  The distance between this LinkGraphic and the given Point.
     */
    double getDistance (Point pt)
    {
	// ptLineDist measures to the infinite line through both ends, not to the segment.
	return Line2D.ptLineDist (x1, y1, x2, y2, pt.x, pt.y);
    }
    

    /**
     * Returns a boolean flag set to true if the given Point instance
     * lies within this LinkGraphic's bounds.
     * 
     * @param pt
     *  The Point instance to check.
     *  
     * @return 
     *  A boolean flag set to true is the given Point is within this
     *  LinkGraphic's bounds.
     */
    boolean isWithinBounds (Point pt)
    {
	int px = pt.x;
	int py = pt.y;
	// The tolerance is truncated to a whole number of pixels here.
	int e = (int) LINK_CLICK_DISTANCE_TOLERANCE;

	// The endpoint box is grown by e on every side. It works whichever way the link runs along
	// each axis.
	return 
	    (((x1 < px + e && px < x2 + e) ||
	      (x1 > px - e && px > x2 - e)) &&
	     ((y1 < py + e && py < y2 + e) ||
	      (y1 > py - e && py > y2 - e)));
    }


    /** Updates the visual display of this object.
     * @throws NeticaException */   public
     void refreshDataDisplayed() throws NeticaException
    {
	setVisible(true);
	computeGeometry();
	repaint();
    }


    
    
    /////////
    ///  Internals: event dispatching
    /////
    
    /**
     * Passes a mouse event on to the mouse listeners of this component,
     * except the parent container, with this component as its source.
     * 
     * @param type The id of the mouse event type.
     * @param me The MouseEvent instance to pass on.
     */
    void informMouseListeners (int type, MouseEvent me)
    {
	MouseListener[] mls = getMouseListeners();
	
	// The event passed in is changed in place rather than copied; its source is restored afterwards.
	Object originalSource = me.getSource();
	me.setSource (this);

	for (int i = 0; i < mls.length; ++i) {
	    
	    // The container is skipped so an event cannot go back to it if it is also registered on
	    // this link.
	    if (mls[i] != parentContainer) {
	
		// Types other than these three are ignored.
		switch (type) {
		case MouseEvent.MOUSE_CLICKED:
		    mls[i].mouseClicked(me);
	    	break;
	    
		case MouseEvent.MOUSE_PRESSED:
		    mls[i].mousePressed(me);
		    break;
	    
		case MouseEvent.MOUSE_RELEASED:
		    mls[i].mouseReleased(me);
		    break;
		}
	    }
	}
	me.setSource (originalSource);
    }

    // Doc inherited from the class
    public void mouseClicked (MouseEvent event)
    {
	// Disabled links and clicks away from the line are not forwarded.
	if (isEnabled() && isNear(event.getPoint())) {
	    informMouseListeners (MouseEvent.MOUSE_CLICKED, event);
	}
    }


    // Doc inherited from the class
    public void mouseEntered (MouseEvent event)
    {
 	// Not implemented.
    }

    // Doc inherited from the class
    public void mouseExited (MouseEvent event)
    {
	// Not implemented.
    }

    // Doc inherited from the class
    public void mousePressed (MouseEvent event)
    {
	if (isEnabled() && isNear(event.getPoint())) {
	    informMouseListeners (MouseEvent.MOUSE_PRESSED, event);
	}
    }

    // Doc inherited from the class
    public void mouseReleased(MouseEvent event)
    {
	if (isEnabled() && isNear(event.getPoint())) {
	    informMouseListeners (MouseEvent.MOUSE_RELEASED, event);
	}
    }
}
