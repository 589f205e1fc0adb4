package com.solralia.project.gui;

import com.solralia.core.Namable;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/** Defines a label.
 
 */
public class MLabel extends ProjectProcessingHandler implements Namable, Parentable, Comparable<MLabel>, Treeable {
	/** Defines the name of this label.
	 
	 */
	private String name;
	/** Defines the parent of this label.
	 
	 */
	private Object parent;
	/** Defines the graphical representation of this label.
	 
	 */
	private LabelDisplay labelDisplay;
	/** Defines the current mutable tree node that is populated with this label.
	 
	 */
	private transient DefaultMutableTreeNode currTNode;
	/**  Set the name of this label.
	 * @param nameIn the name of this label.
	 * @see #getName
	 
	 */
	@Override public void setName(String nameIn) {
		name = nameIn;
	}
	/** Returns the name of this label.
	 * @return the name of this label.
	 * @see #setName
	 
	 */
	@Override public String getName() {
		return name;
	}
	/** Sets the parent of this label.
	 * @param parentIn the parent of this label.
	 * @see #getParent
	 
	 */
	@Override public void setParent(Object parentIn) {
		parent = parentIn;
	}
	/** Returns the parent of this label.
	 * @return the parent of this label.
	 * @see #setParent
	 
	 */
	@Override public Object getParent() {
		return parent;
	}
	/** Sets the graphical representation of this label.<p>
	 * The model of the given label display <code>labelDisplayIn</code>
	 * is <b>not</b> set to this label.
	 * @param labelDisplayIn the graphical representation of this label.
	 * @see #getLabelDisplay
	 
	 */
	public void setLabelDisplay(LabelDisplay labelDisplayIn) {
		// By default the display's label reference is not pointed back at this label.
		setLabelDisplay(labelDisplayIn,false);
	}
	/** Sets the graphical representation of this label.<p>
	 * If <code>unresolved</code> is false, the model of the given
	 * label display <code>labelDisplayIn</code> is <b>not</b> set
	 * to this label, otherwise the model of the given label
	 * display is set to this label.
	 * @param labelDisplayIn the graphical representation of this label.
	 * @param unresolved if true, the model of the specified label display
	 * <code>labelDisplayIn</code> is set to this label, otherwise
	 *  it is not (the referenced model can be determined later from
	 * another source).
	 * @see #getLabelDisplay
	 
	 */
	public void setLabelDisplay(LabelDisplay labelDisplayIn,boolean unresolved) {
		// With unresolved false only this side is set, so the display's getLabel() may still refer
		// to another label.
		if (!unresolved) {
			labelDisplay = labelDisplayIn;
		} else {
			// Unlinks the previous display from this label. Throws NullPointerException if
			// labelDisplayIn is null.
			if (this.labelDisplay != null) this.labelDisplay.setLabel(null);
			labelDisplayIn.setLabel(this);
			this.labelDisplay = labelDisplayIn;
		}
	}
	/** Returns the graphical representation of this label.
	 * @return the graphical representation of this label.
	 * @see #setLabelDisplay
	 
	 */
	public LabelDisplay getLabelDisplay() {
		return labelDisplay;
	}
	/** Returns the text representation of this label.
	 * @return the text representation of this label.
	 
	 */
	@Override public String toString() {
		return getName();
	}
	/** Compares this MLabel with the specified MLabel for order.
	 * Returns a negative integer, zero, or a positive integer as the
	 * <code>toString</code> of this object is less than, equal to, or greater 
	 * than the <code>toString</code> of the specified object.
	 * @param label The object to be compared to this MLabel.
	 * @return a negative integer, zero, or a positive integer as this MLabel
	 * is less than, equal to, or greater than the specified MLabel.
	 
	 */
	@Override public int compareTo(MLabel label) {
		// Ordering is by name. Throws NullPointerException if either name is null.
		return toString().compareTo(label.toString());
	}
	/** Returns the visual tree node representation of this label.
	 * @return the visual tree node representation of this label.
	 
	 */
	@Override public MutableTreeNode getMutableTreeNode() {
		// The same node is reused and emptied of children on each call, so earlier holders see the
		// change.
		if (currTNode == null) currTNode = new DefaultMutableTreeNode(this);
		else currTNode.removeAllChildren();
		return currTNode; 
	}
}
