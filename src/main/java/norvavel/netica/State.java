package norvavel.netica;

/**
	* Represents a distinct value or interval for a discrete node.  States are indexed 
	* beginning with zero.
	*/
public class State extends General  {

    Node parent;
    int stateIndex = -1;

	/**
	 * This indicates that a node's state is undefined.
	 */
   public static final int UNDEF_STATE      = -3;

	/**
	 * This indicates that a node's state is impossible.
	 */
    public static final int IMPOSS_STATE     = -4;

	/**
	 * This indicates that every state of a node is possible.
	 */
    public static final int EVERY_STATE      = -5;

    State(Node parentNode, int ndx) throws NeticaException {
        stateIndex = ndx;
        parent = parentNode;
        parentEnv = parent.parentEnv;
    }

	public void delete() throws NeticaException {
		 NETICA.RemoveNodeState_bn(parent.nodePtr, stateIndex);
		 parentEnv.testForError();
	}


	/**
	 * Return the numerical index for this state.
	 */
	public int getIndex() { return stateIndex; }


	/**
	 * Return the Node object that contains this state.
	 */
    public Node getNode() { return parent; }


	 /**
		* Get the numeric value associated with this state, taken from the levels of its node.
		* States of discrete nodes may be
		* associated with numeric values using setNumeric() and getNumeric().
		* @return Numeric value associated with this state
		* @throws NeticaException if the node has no levels
		* @see #setNumeric
		*/
	 public double getNumeric () throws NeticaException {
		 double levels[] = getNode().getLevels();
		 if (levels == null) {
			 throw new NeticaException(
				 "Levels have not yet been assigned to this discrete state." +
				 "  Call setNumeric() or Node.setLevels() first.");
		}

		return levels[this.stateIndex];
	}


	/**
	 * Sets the numeric value of a discrete state.  If levels have not been set for the node this state belongs to, 
	 * setNumeric() creates them, using 0.0 for the other states' level values.
	 * Continuous state levels may only be set using setLevels (for the entire node).
	 * @param levl value for this state
	 * @see #getNumeric
	 */
	public void setNumeric(double levl) throws NeticaException {
		if (getNode().getType() == Node.CONTINUOUS_TYPE)
			throw new NeticaException(
				"Node.setNumeric() can only be called on discrete nodes" +
				" (i.e., where node.getType() == Node.DISCRETE_TYPE).");

		double levels[] = getNode().getLevels();
		if (levels == null) {
			levels = new double[getNode().getNumStates()];
		}

		levels[this.stateIndex] = levl;
		getNode().setLevels(levels);
	}
}
