package com.solralia.project.gui;

import com.solralia.core.Namable;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.utils.Decidable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/** Defines a component.
 
 */
public class MComponent extends ProjectProcessingHandler implements Namable, Parentable, Comparable<MComponent>, Treeable, Decidable {
	/** Defines the name of this component.
	 
	 */
	private String name;
	/** Defines the parent of this component.
	 
	 */
	private Object parent;
	/** Defines the graphical representation of this component.
	 
	 */
	private ComponentDisplay compDisplay;
	/** Defines the current mutable tree node that is populated with this component.
	 
	 */
	private transient DefaultMutableTreeNode currTNode;
	/**  Set the name of this component.
	 * @param nameIn the name of this component.
	 * @see #getName
	 
	 */
	@Override public void setName(String nameIn) {
		name = nameIn;
	}
	/** Returns the name of this component.
	 * @return the name of this component.
	 * @see #setName
	 
	 */
	@Override public String getName() {
		return name;
	}
	/** Sets the parent of this component.
	 * @param parentIn the parent of this component.
	 * @see #getParent
	 
	 */
	@Override public void setParent(Object parentIn) {
		parent = parentIn;
	}
	/** Returns the parent of this component.
	 * @return the parent of this component.
	 * @see #setParent
	 
	 */
	@Override public Object getParent() {
		return parent;
	}
	/** Sets the graphical representation of this component.<p>
	 * The component of the given display is not set to this component.
	 * @param compDisplayIn the graphical representation of this component.
	 * @see #getCompDisplay
	 
	 */
	public void setCompDisplay(ComponentDisplay compDisplayIn) {
		// By default the display's component reference is not pointed back at this component.
		setCompDisplay(compDisplayIn,false);
	}
	/** Sets the graphical representation of this component.<p>
	 * If <code>unresolved</code> is false, the model of the given
	 * component display <code>compDisplayIn</code> is <b>not</b> set
	 * to this component, otherwise the model of the given component
	 * display is set to this component.
	 * @param compDisplayIn the graphical representation of this component.
	 * @param unresolved if true, the model of the specified state display
	 * <code>compDisplayIn</code> is set to this component, otherwise
	 *  it is not (the referenced model can be determined later from
	 * another source).
	 * @see #getCompDisplay
	 
	 */
	public void setCompDisplay(ComponentDisplay compDisplayIn,boolean unresolved) {
		// With unresolved false only this side is set, so the display's getComp() may still refer
		// to another component.
		if (!unresolved) {
			compDisplay = compDisplayIn;
			return;
		}
		// Unlinks the previous display from this component. Throws NullPointerException if
		// compDisplayIn is null.
		if (this.compDisplay != null) this.compDisplay.setComp(null);
		compDisplayIn.setComp(this);
		this.compDisplay = compDisplayIn;
	}
	/** Returns the graphical representation of this component.
	 * @return the graphical representation of this component.
	 * @see #setCompDisplay
	 
	 */
	public ComponentDisplay getCompDisplay() {
		return compDisplay;
	}
	/** Returns the text representation of this component.
	 * @return the text representation of this component.
	 
	 */
	@Override public String toString() {
		return getName();
	}
	/** Compares this MComponent with the specified MComponent for order.
	 * Returns a negative integer, zero, or a positive integer as the
	 * <code>toString</code> of this object is less than, equal to, or greater 
	 * than the <code>toString</code> of the specified object.
	 * @param comp The object to be compared to this MComponent.
	 * @return a negative integer, zero, or a positive integer as this MComponent
	 * is less than, equal to, or greater than the specified MComponent.
	 
	 */
	@Override public int compareTo(MComponent comp) {
		// Ordering is by name. Throws NullPointerException if either name is null.
		return toString().compareTo(comp.toString());
	}
	/** Returns the visual tree node representation of this component.
	 * @return the visual tree node representation of this component.
	 
	 */
	@Override public MutableTreeNode getMutableTreeNode() {
		// The same node is reused on every call and its children are removed, so callers must
		// repopulate it; anyone already holding the node sees it emptied.
		if (currTNode == null) {
			currTNode = new DefaultMutableTreeNode(this);
		} else {
			currTNode.removeAllChildren();
		}
		return currTNode;
	}
	/** Displays the specified state of the containing component.
	 * @param state the state to display.
	 
	 */
	public void displayState(StateDisplay.State state) {
		// Does nothing when no display is set.
		if (compDisplay != null) compDisplay.displayState(state);
	}
}
