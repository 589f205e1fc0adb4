package norvavel.netica;

import java.awt.Color;

/**
*  A VisualNode is all the information about the display form of a 
*  Node.
*/
public class VisualNode
{
    /** A VisualNode can display its title, its name, its name: title or
     *  title(name).  */
    final static int 
    TITLE_LABEL = 1,
    NAME_LABEL  = 2,
    NAME_COLON_TITLE_LABEL = 3,
    TITLE_PAREN_NAME_LABEL = 4;

    /* Parent pointer */
    Node parentNode;
    
    /** The native pointer to the visual information passed to Netica. */
    private long visPtr;
    
    /** The position of this VisualNode. */
    double[] pos;
    
    /** The x and y position of this VisualNode. */
    int xPos, yPos;
    
    /**
     * Only records the owning node; no native call is made here, so nothing can fail during
     * construction despite the throws clause.
     */
    VisualNode (Node n) throws NeticaException
    {
	parentNode  = n;
    }

    public Node getNode()
    {
	return parentNode;
    }

    public double[] getPosition() throws NeticaException {
	// A new array on each call, so a caller may keep or change it without touching this
	// VisualNode.
	double[] xy = new double[2];
	NETICA.GetNodeVisPosition_bn(parentNode.nodePtr, 0, xy);
        // Every native call is followed by testForError, so a failure inside Netica surfaces as a
        // NeticaException from this method instead of passing silently.
        parentNode.parentEnv.testForError();
        return xy;
    }

    public String getStyle() throws NeticaException {
	String style = 
	    NETICA.GetNodeVisStyle_bn(parentNode.nodePtr, visPtr);
        parentNode.parentEnv.testForError();
        return style;
    }
      
    // The color is not passed on; only pending errors are checked.
    void setColor(Color c) throws NeticaException {
        parentNode.parentEnv.testForError();
    }

    void setFont(String fontname, double fontSize, int style) 
    throws NeticaException {
	NETICA.SetNodeVisFont_bn(parentNode.nodePtr, visPtr, fontname, 
				 fontSize, style);
        parentNode.parentEnv.testForError();
    }

    void setHidden(boolean isHidden) throws NeticaException {
	NETICA.SetNodeVisHidden_bn(parentNode.nodePtr, visPtr, isHidden);
        parentNode.parentEnv.testForError();
    }

    void setMaxStates(int numMaxStates) throws NeticaException {
	NETICA.SetNodeVisMaxStates_bn(parentNode.nodePtr, visPtr, 
				      numMaxStates);
        parentNode.parentEnv.testForError();
    }

    public void setPosition(double x, double y) throws NeticaException {
	// The second argument is 0 here, as in getPosition, while the other setters pass visPtr.
	NETICA.SetNodeVisPosition_bn(parentNode.nodePtr, 0, x, y);
        parentNode.parentEnv.testForError();
    }

    void setSize(double x, double y) throws NeticaException {
	NETICA.SetNodeVisSize_bn(parentNode.nodePtr, visPtr, x, y);
        parentNode.parentEnv.testForError();
    }

    public void setStyle(String style) throws NeticaException {
	NETICA.SetNodeVisStyle_bn(parentNode.nodePtr, visPtr, style);
        parentNode.parentEnv.testForError();
    }

}
