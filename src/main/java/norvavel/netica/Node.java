package norvavel.netica;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class provides a Java-encapsulation of the native Netica Node object.
 *
 *	<p>A Node object encapsulates knowledge about a single random variable in a net,
 *	and desribes its relationships with other variables in the net.
 */
public class Node extends General
{
	/**
	 * This holds the last Value handed out by finding(); each call replaces it.
	 */
	Value finding = null;
	Value belief = null;
	Value calculated = null;
	Value action = null;

/**
 * Indicates that a node holds continuous values.  */
	public final static int CONTINUOUS_TYPE = 101;

/**
 * Indicates that a node contains discrete states.  */
	public final static int DISCRETE_TYPE = 102;

/**
 * Indicates that a node contains text data.  */
	public final static int TEXT_TYPE = 103;

/**
 * Indicates that a node is a constant.  */
	public final static int CONSTANT_NODE = 202;

/**
 * This value represents a decision node in a net.  */
	public final static int DECISION_NODE = 203;

/**
 * Indicates that a node is not connected to any other nodes.  */
	public final static int DISCONNECTED_NODE = 205;

/**
 * This value represents a nature node (probability node) in a net.  */
	public final static int NATURE_NODE = 201;

/**
 * This value represents a utility node in a net.  */
	public final static int UTILITY_NODE = 204;

/**
 * used when specifying the state of a link between 2 nodes; -5 means all states of parent node  */
	public final static int EVERY_STATE = -5;

/**
 * Indicates an impossible state.  */
	public final static int IMPOSS_STATE = -4;

/**
 * used in code to indicate if a value has been entered into, or can be obtained from, a node  */
	public final static int UNDEF_STATE = -3;

/**
 * Indicates a likelihood finding.  */
	public final static int LIKELIHOOD_FINDING = -6;

/**
 * Indicates a negative finding.  */
	public final static int NEGATIVE_FINDING = -7;

/**
 * No finding has been entered for this node.  */
	public final static int NO_FINDING = -3;

	/**
	 * Zero means no native node: never hooked up, deleted through onDeleteCallback(), or
	 * finalized.
	 */
	long nodePtr;
	Net parentNet;

	/** User-defined data associated with this node.*/
	private Object userData;

	private VisualNode visual;

	/** events which this object has registered to listen for.  private since we don't want modifications
	    from "outside" this object.
	*/
	private Hashtable listeners = new Hashtable();

	/**
	 * This is consulted only once constructorClassHasBeenSet is true.
	 */
	private static String constructorClass = "norvavel.netica.Node";

	private static boolean constructorClassHasBeenSet = false;

	/**
	Keeps the states for this node so that the same object is always returned
	if they are specified by index.
	*/
	private Hashtable states = null;


	/**
 * Creates a new Node object with a single native node associated with 
 *					it.
 * @param		nodeName	The name of the node, which may contain alphanumerics, dashes, 
 *						or underlines, and whose first character is a letter.
 * @param		numStates	The number of states for this node.  This is the actual number 
 *						of states.
 * @param		net		The parent Net for this node.
 * @throws	NeticaException
 */
	public Node(String nodeName, int numStates, Net net) throws NeticaException
	{
		long nodePtr = NETICA.NewNode_bn(nodeName, numStates, net.netPtr);
		// The error check comes before hookupToNative(), so a failed creation throws before any
		// wrapper is registered for the native node.
		net.parentEnv.testForError();
		hookupToNative(nodePtr, net);
	}

/**
 * Creates a new Node object with a single native node associated with 
 *					it.  Names each state using a list of state names, seprated by commas or 
 *					space characters.
 * @param		nodeName	The name of the node, which may contain alphanumerics, dashes, 
 *						or underlines, and whose first character is a letter.
 * @param		stateNamesWithSpaces		A list of names for this node, separated by 
 *						commas.  Each name must be unique for this node.
 * @param		net		The parent Net for this node.
 * @throws	NeticaException
 */
	public Node(String nodeName, String stateNamesWithSpaces, Net net)
		throws NeticaException
	{
		// This uses the same delimiter set as stringToStates(): commas, whitespace and the
		// characters < > ; : . ( ) { } [ ]. For example, "a, b (c)" counts 3 states. The count
		// sizes the native node; setStateNames() then receives the original string.
		StringTokenizer st = new StringTokenizer(stateNamesWithSpaces, ",< \t;:.(){}[]>");
		int numStates = st.countTokens();

		long nodePtr = NETICA.NewNode_bn(nodeName, numStates, net.netPtr);
		net.parentEnv.testForError();

		hookupToNative(nodePtr, net);
		// State names are set only after hookup, because setStateNames() uses nodePtr and
		// parentEnv.
		setStateNames(stateNamesWithSpaces);
	}

	/** Creates an empty node object which will be connected to an 
	existing actual node when it is used. */
	public Node() throws NeticaException
	{
	}

	/** Will hookup a new Java node to one that already exists.
	 * Local method of encapsulation.  Should never be called directly by a user.
	 *
	 * @param nodePtr	wrapper for the native pointer to the node that is to be
	 *						associated with this object
	 * @param parentNet	the parent net 
	 * @exception		NeticaException  
	 */
	void hookupToNative(long nodePtr, Net parentNet)
		throws NeticaException
	{
		// parentEnv must be assigned before getKind() and getName() below, since both report
		// errors through it.
		this.parentNet = parentNet;
		this.parentEnv = parentNet.parentEnv;

		this.nodePtr = nodePtr;
		// This records this wrapper on the native node. getNodeFromPtr() reads it back, so one
		// native node keeps returning the same Java object.
		NETICA.SetJavaApiNode_bn(nodePtr, this);

		if (getKind() != Node.DISCONNECTED_NODE)
			parentEnv.testForError();

		parentEnv.testForError();

		Util.log("NETICA: created Node: " + getName());
	}

	/** 
	this method must be [ultimately] called by this object when a Node delete event occurs for this object
	<B>LEGACY API</B>
	*/
	void onDeleteCallback(NeticaEvent event)
		throws NeticaException
	{
		Util.log("Node.onDeleteCallback() called.\n");

		// An event for any other object is ignored, so the pointer is cleared only when this node
		// is the one deleted.
		if (event.getObject() != this)
		{
			if (Util.devel)

				System.out.println(" *** WARNING *** NETICA_J. "
						+ "Node.onDeleteCallback()."
						+ "  Notified of event on object I'm not listening to: "
						+ "  event.id=" + event.getKind()
						+ "    Event was on object" + event.getObject());

			return;
		}

		removeListener(this);

		Util.log(" *** Node:onDeleteCallback SUCCESS!!");

		//since node has been deleted, forget native pointers
		nodePtr = 0;
	}


	/**   Ensures that this object is referrencing an actual valid Node that exists
	in the engine.  Throws NeticaException if invalid.
	<B>LEGACY API</B>
	*/
	void assertNodeIsViable()
		throws NeticaException
	{
		// The environment is checked first, since a closed environment makes the node unusable
		// whatever its own pointer holds.
		if (parentEnv == null || parentEnv.envPtr == 0)
			throw new NeticaException(NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
				"The Environ associated with this object has been closed " +
				"and so this object should no longer be used.");

		// nodePtr is zeroed by onDeleteCallback() and finalize(); zero means this wrapper no
		// longer refers to a native node.
		if (nodePtr == 0)
			throw new NeticaException(NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
				"Native node object no longer exists, so this Node should no " +
				"longer be used.");
	}


	/**
	 * Returns a new Node that has been fully initialized.  If a Node of
	 * this type has already been initialized using the given backpointer,
	 * will return that one rather than a brand new Node.
	 * @param nodePtr pointer to the underlying native object
	 * @param parentNet parent net that this node wants to live in
	 * @exception		NeticaException
	 */
	static Node getNodeFromPtr(long nodePtr, Net parentNet)
		throws NeticaException
	{
		// This is the wrapper recorded by hookupToNative(); null means this native node has not
		// been wrapped yet.
		Node node = NETICA.GetJavaApiNode_bn(nodePtr);
		if (node == null)
		{
			//no suitable Node found, so make a new one and hook it up

			Class nodeClass;

			try
			{
				// can use override by environment if called for
				nodeClass = (parentNet.getEnviron().isNodeClassOverridden() ?
					parentNet.getEnviron().getNodeClass()
					:
					(constructorClassHasBeenSet?
						Class.forName(getConstructorClass())
						:
						parentNet.getEnviron().getNodeClass()));

				// The chosen class must have an accessible no-argument constructor, since it is
				// instantiated reflectively.
				node = (Node) nodeClass.newInstance();
			}
			catch(Exception e)
			{
				// Every failure in choosing, loading, instantiating or casting the class is
				// reported as this single error code.
				throw new NeticaException(NeticaException.INTERNAL_ERROR_JAVAEXCEPTION,
						"Internal error during Node construction.");
			}

			// Hooking up records the new wrapper on the native side, so the next lookup of this
			// pointer takes the reuse branch.
			node.hookupToNative(nodePtr, parentNet);
		}
		else
		{
			if (Util.devel)

				System.out.println("**** SUCCESSFULLY reusing a Node, YIPPEE!!!");
		}

		return node;
	}

	/**
	An object that specifies an action being taken on this node.  When the
	action is cleared, this object will become useless (but not null);
		<B>(Extension to legacy)</B>
	*/
	public Value action()
	{
		// Each call builds a new Value and replaces the field, so a Value returned earlier is no
		// longer the one held here.
		action = new Value(this, Value.ACTION_VALUE_TYPE);
		return action;
	}


/**
 * Adds a link from the given parent node to this node.  Also see reverseLink(), 
 *					deleteLink(), and switchParent().
 * @param		parentNode	The node to become the parent to this node.
 * @return	The index of this parent link.  Use it to referr to this parent later.
 * @throws	NeticaException
 */
	public int addLink(Node parentNode) throws NeticaException
	{
		// The null check precedes the read of parentNode.nodePtr, which would otherwise throw a
		// NullPointerException.
		if (parentNode == null)
			throw new NeticaException("PARENT NODE is NULL!");

		// The returned index identifies the link among this node's parents for deleteLink() and
		// switchParent().
		int index = NETICA.AddLink_bn(parentNode.nodePtr, nodePtr);

		if (parentEnv == null)
			throw new NeticaException("PARENT ENVIRON is NULL!");

		parentEnv.testForError();

		return index;
	}


/**
 * Adds the node to the given nodeset, so long as it is not already in the same nodeset.
 *					If the nodeset is not specified (NULL) then the given node is removed from
 *					all nodesets.  The string specifying a nodeset must have the same syntax as
 *					specified for valid node names (including being case sensitive).
 * @param		nodesetStr	The nodeset to which to add this node.
 * @throws	NeticaException
 */
	public void addToNodeset(String nodesetStr) throws NeticaException
	{
		NETICA.AddNodeToNodeset_bn(nodePtr, nodesetStr);
		parentEnv.testForError();
	}


/**
 * Adds one or more states to a discrete node, in the order the new names are specified 
 *					in namesString; they will be inserted at position firstStateIndex, which 
 *					must be less than or equal to the current number of states.  For the CPTs,
 *					any cells at positions greater than or equal to firstStateIndex move down 
 *					by numStatesToAdd positions.  The new cells are filled uniformly, or with 
 *					value defaultValue if it is greater than zero.
 * @param		firstStateIndex		Specifies where to insert the new states.
 * @param		namesString		A comma-delimited list specifying the names for the 
 *						new states (they should not be present already for this 
 *						node).
 * @param		numStatesToAdd		How many states to add.
 * @param		defaultValue		The default value to set the probability (or utility) 
 *						table to if there is one, or to negative if the table 
 *						should instead be filled uniformally, given the preexisting 
 *						probabilities.
 * @throws	NeticaException
 */
	public void addStates(int firstStateIndex, String namesString,
						  int numStatesToAdd, double defaultValue)
		throws NeticaException
	{
		NETICA.AddNodeStates_bn(nodePtr, firstStateIndex, namesString,
								numStatesToAdd, defaultValue);
		parentEnv.testForError();
	}


/**
 * Returns the index of the state this node is in, as calculated by the native engine.
 * @return	The index of this node's state, or a negative code if there is none.
 * @throws	NeticaException
 */
	public int calcState() throws NeticaException
	{
		int stateIndex = NETICA.CalcNodeState_bn(nodePtr);
		parentEnv.testForError();
		return stateIndex;
	}


/**
 * Returns either the value saved explicitly for this node, or the value of its state
 * @return	The value or state for this node.
 * @throws	NeticaException
 */
	public double calcValue() throws NeticaException
	{
		double value = NETICA.CalcNodeValue_bn(nodePtr);
		parentEnv.testForError();
		return value;
	}


/**
 * Deletes the native node associated with this object.
 * @throws	NeticaException if the native node was already deleted
 */
	public void delete() throws NeticaException
	{
		// A zero pointer means this wrapper was already detached, so there is nothing native left
		// to delete.
		if (nodePtr == 0)
			throw new NeticaException(NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
				"Node.delete(): Native node was already deleted.");

		// The name is read while the native node still exists, so it can be logged after deletion.
		String name = getName();

		NETICA.DeleteNode_bn(nodePtr);
		parentEnv.testForError();

		Util.log("NETICA: deleted Node: " + name);
	}


/**
 * Deletes the parent link with the given index.  Also see reverseLink(), addLink(), and 
 *					switchParent().
 * @param		parentLinkIndex	The index of the Link to delete.
 * @throws	NeticaException
 */
	public void deleteLink(int parentLinkIndex) throws NeticaException
	{
		NETICA.DeleteLink_bn(parentLinkIndex, nodePtr);
		parentEnv.testForError();
	}


/**
 * Deletes the node's probability or utility table; this is useful when a belief network 
 *					is generated automatically.
 * @throws	NeticaException
 */
	public void deleteTables() throws NeticaException
	{
		NETICA.DeleteNodeTables_bn(nodePtr);
		parentEnv.testForError();
	}


/**
 * Fills in the node's table based on its equation.
 * @param		numSamples		The number of samples to use for each table entry.
 * @param		includeSamplingUncertainty		Whether the sampling uncertainty is 
 *						included in the table.
 * @param		addExisting		If true then add to the existing table.
 * @throws	NeticaException
 */
	public void equationToTable(int numSamples, boolean includeSamplingUncertainty, boolean addExisting)
		throws NeticaException
	{
		NETICA.EquationToTable_bn(nodePtr, numSamples, includeSamplingUncertainty, addExisting);
		parentEnv.testForError();
	}


/**
 * This can be used to fade out the prior experience values for an entire CPTable. 
 *					Do NOT use this to increase experience values, instead use learning to do 
 *					that.
 * @param		fadePercent		A percentage from 0-100 that indicates how much of 
 *						the experience is not faded
 * @throws	NeticaException
 */
	public void fadeCPTable(double fadePercent) throws NeticaException
	{
		NETICA.FadeCPTable_bn(nodePtr, fadePercent);
		parentEnv.testForError();
	}


/**
 * Forgets the native pointer of this node.  The native node itself is not deleted;
 *					use delete() for that.
 * @throws	NeticaException
 */
	@Override
	public void finalize() throws NeticaException
	{
		// Only the Java-side pointer is dropped; the native node is not deleted here.
		if (nodePtr != 0)
		{
			nodePtr = 0;
		}
	}


/**
 * An object to use for getting findings, which are known values for the node such as if 
 *					it has observed to be in a particular state.
 * @return	A Value object encapsulating a finding.
 */
	public Value finding()
	{
		// Findings work the same way: one new Value per call. Each deprecated finding method below
		// goes through this, so each of those calls also creates a fresh Value.
		finding = new Value(this, Value.FINDING_VALUE_TYPE);
		return finding;
	}


/**
 * Returns the beliefs (posterior probabilities) for a single state of a node, as a single 
 *					number.
 * @param		stateName		The name of the node's state for which to get its beliefs.
 * @return	How much the net believes this node is the given state.
 * @throws	NeticaException
 */
	public float getBelief(String stateName) throws NeticaException
	{
		// The name is resolved first, so an unknown name throws before beliefs are fetched. The
		// index then picks one element; for example, state 1 of beliefs [0.2, 0.8] gives 0.8.
		int stateIndex = state(stateName).getIndex();

		float[] targetArr = NETICA.GetNodeBeliefs_bn(nodePtr);
		parentEnv.testForError();

		return targetArr[stateIndex];
	}


/**
 * Returns the beliefs (posterior probabilities) for all states of a node, as an array of 
 *					numbers between 0 and 1.  See also getBelief(String) which is simpler to use when 
 *					the beliefs for only one state are desired.
 * @return	How much the net believes this node is in each of its possible states.
 * @throws	NeticaException
 */
	public float[] getBeliefs() throws NeticaException
	{
		float targetArr[] = NETICA.GetNodeBeliefs_bn(nodePtr);
		parentEnv.testForError();
		return targetArr;
	}


/**
 * Returns all of the children for this node.
 * @return	A list of this node's children.
 * @throws	NeticaException
 */
	public NodeList getChildren() throws NeticaException
	{
		long listPtr = NETICA.GetNodeChildren_bn(nodePtr);
		parentEnv.testForError();
		return new NodeList(listPtr, parentNet);
	} 	


/**
 * Returns the Java class that is currently being used to instantiate Nodes 
 * automatically.
 * <B>Extension to legacy API</B>.
 * @return the class nm currently being used for Nodes
 */
	public static String getConstructorClass()
	{
		return constructorClass;
	}


/**
 * Returns part (or all) of this node's probability table.  An EVERY_STATE value can be 
 *					used to specify every possible state for that parent.
 * @param		parentStateValues		The table entries can be broken down by the parent 
 *						states, and so use this to narrow down the selection.
 * @param		target		The array to receive the values, if any.
 * @return	A selection of the probabilities.
 * @throws	NeticaException
 */
	public float[] getCPTable(int[] parentStateValues, float[] target)
		throws NeticaException
	{
		float targetArr[] = NETICA.GetNodeProbs_bn(nodePtr, parentStateValues, target);
		parentEnv.testForError();
		return targetArr;
	}


/**
 * Convenience function that calls: getCPTable(int[], float[]) after converting the
 *					parent state names to indexes.  See that function for more info.
 */
	public float[] getCPTable(String parentStateValues, float[] target)
		throws NeticaException
	{
		// Names are matched to parents in getParents() order, one name (or "*") per parent.
		return getCPTable(parentStatesToIndexes(parentStateValues), target);
	}


/**
 * Returns the node's whole probability table.
 * @return	The probabilities as a single array.
 * @throws	NeticaException
 */
	public float[] getCPTable(float[] target)
		throws NeticaException
	{
		// Passing null parent states selects the whole table.
		float targetArr[] = NETICA.GetNodeProbs_bn(nodePtr, null, target);
		parentEnv.testForError();
		return targetArr;
	}


/**
 * Returns the node's equation.
 * @return	The equation which is used to populate the node's table, if any.
 * @throws	NeticaException
 */
	public String getEquation() throws NeticaException
	{
		String str = NETICA.GetNodeEquation_bn(nodePtr);
		parentEnv.testForError();
		return str;
	}


/**
 * For discrete decision nodes, returns an array of utilities, one for each state of that 
 *					node.  The utility values indicate what is the expected utility of choosing 
 *					a particular state variable.
 * @return	The expected utilities for each state of the decision node.
 * @throws	NeticaException
 */
	public float[] getExpectedUtils() throws NeticaException
	{
		float targetArr[] = NETICA.GetNodeExpectedUtils_bn(nodePtr);
		parentEnv.testForError();

		return targetArr;
	}


/**
 * Returns the expected value for a node, based on its beliefs.
 * @param		moments		If not null then element [0] is set to the expected value 
 *						and element [1] (if present) to the standard deviation.
 * @return	The expected value for this node.
 * @throws	NeticaException
 */
	public double getExpectedValue(double[] moments)
		throws NeticaException
	{
		// This is a one-element buffer that the native call fills with the standard deviation.
		double[] sttdev = new double[1];

		double expectedValue = NETICA.GetNodeExpectedValue_bn(nodePtr, sttdev, null, null);

		parentEnv.testForError();

		// moments is optional. If null, nothing is written; with length 1 only the expected value
		// is stored; with length 2 or more the standard deviation also goes to [1]. Later elements
		// are left untouched.
		if ( moments != null )
		{
			if ( moments.length > 0 )
				moments[0] = expectedValue;
			if ( moments.length > 1 )
				moments[1] = sttdev[0];
		}

		return expectedValue;
	}


/**
 * Returns the experience value for the given parent states.
 * @param		parentStateValues		The parent states selecting the table entry.
 * @param		target		The array to put the value in at element [0].  If it is null 
 *						or empty a new array is created.
 * @return	An array holding the experience at element [0].
 * @throws	NeticaException
 */
	public double[] getExperTable(int[] parentStateValues, double[] target)
		throws NeticaException
	{
		// A null or empty target gets a new one-element array. Otherwise only target[0] is
		// written, and any other elements keep their values.
		if ( target == null || target.length == 0 )
		{
			double[] targetArr = new double[1];
			targetArr[0] = NETICA.GetNodeExperience_bn(nodePtr, parentStateValues);
			parentEnv.testForError();
			return targetArr;
		} 
		target[0] = NETICA.GetNodeExperience_bn(nodePtr, parentStateValues);
		parentEnv.testForError();
		return target;
	}


/**
 * Returns the input index of the link with the given name for this node.  The first input 
 *					has an index of zero, etc.
 * @param		linkName		The name of the link, whose tail represents the input to this 
 *						node, and whose head is connected to this node.
 * @return	The index of the input, starting with 0.
 * @throws	NeticaException
 */
	public int getInputIndex(String linkName) throws NeticaException
	{
		int index = NETICA.InputNamed_bn(linkName, nodePtr);
		parentEnv.testForError();
		return index;
	}


/**
 * Returns the name of the input/parent link, which is used when there are repeated 
 *					parent nodes in order to specify which parent we are talking about.
 * @param		inputIndex		The index of the input link, if there are multiple parents 
 *						from the same node.
 * @return	The name of the input/parent link we are using.
 * @throws	NeticaException
 */
	public String getInputName(int inputIndex) throws NeticaException
	{
		String name = NETICA.GetNodeInputName_bn(nodePtr, inputIndex);
		parentEnv.testForError();
		return name;
	}


/**
 * Indicates how the node is “used” in the net.
 * @return	One of the following: Node.NATURE_NODE, Node.CONSTANT_NODE,
 *						Node.DECISION_NODE, Node.UTILITY_NODE, Node.DISCONNECTED_NODE.
 * @throws	NeticaException
 */
	public int getKind() throws NeticaException
	{
		int kind = NETICA.GetNodeKind_bn(nodePtr);
		parentEnv.testForError();
		// The native kind is offset by 200 to give the public constants, so a native 1 becomes
		// NATURE_NODE (201) and a native 5 becomes DISCONNECTED_NODE (205). setKind() subtracts
		// the same offset, so the two must stay in step.
		return kind + 200;
	}


/**
 * Returns the interval levels for a discrete node, or the state values for a 
 *						continuous node, if either exists.
 * @return	The levels that have been set for the node.
 * @throws	NeticaException
 */
	public double[] getLevels() throws NeticaException
	{
		double[] levels = NETICA.GetNodeLevels_bn(nodePtr);
		parentEnv.testForError();
		return levels;
	}


/**
 * Returns the net that a node is parented by.
 * @return	The parent Net.
 */
	public Net getNet()
	{
		return parentNet;
	}


/**
 * Returns the number of possible values (aka states) for this node.
 * @return	The number of states this node has.
 * @throws	NeticaException
 */
	public int getNumStates() throws NeticaException
	{
		int result = NETICA.GetNodeNumberStates_bn(nodePtr);
		parentEnv.testForError();
		return result;
	}


/**
 * Returns an object with all of the parents for this node in it.
 * @return	A list of this node's parents.
 * @throws	NeticaException
 */
	public NodeList getParents() throws NeticaException
	{
		long nodeListPtr = NETICA.GetNodeParents_bn(nodePtr);
		parentEnv.testForError();
		return new NodeList(nodeListPtr, parentNet);
	}


/**
 * Returns the entry of this node's real function table for the given parent states.
 * @param		parentStateValues		The parent states selecting the table entry.
 * @param		target		The table to put the return value in at element [0].  If it is 
 *						null or empty, a new one will be created.
 * @return	A selection of the real function table.
 * @throws	NeticaException
 */
	public double[] getRealFuncTable(int[] parentStateValues, double[] target)
		throws NeticaException
	{
		// This follows the same target rule as getExperTable(): a new one-element array if null or
		// empty, otherwise only target[0] is written.
		if ( target == null || target.length == 0 )
		{
			double[] targetArr = new double[1];
			targetArr[0] = NETICA.GetNodeFuncReal_bn(nodePtr, parentStateValues);
			parentEnv.testForError();
			return targetArr;
		} 
		target[0] = NETICA.GetNodeFuncReal_bn(nodePtr, parentStateValues);
		parentEnv.testForError();
		return target;
	}


/**
 * Fills the given nodelist with the nodes that have the given relation to this node.
 *					Its previous contents are replaced.
 * @param		relatedNodeList		The nodelist to receive the related nodes.
 * @param		relation		The relation to look for.
 * @throws	NeticaException
 */
	public void getRelatedNodes(NodeList relatedNodeList, String relation)
		throws NeticaException
	{
		// The native call fills the list behind relatedNodeList's own pointer. That result is then
		// rebuilt as a NodeList and copied back, so the Java-side list replaces its previous
		// contents with the related nodes.
		long nodeListPtr = relatedNodeList.getNodeListPtr(parentNet);
		NETICA.GetRelatedNodes_bn(nodeListPtr, relation, nodePtr);
		parentEnv.testForError();
		NodeList nodeList = new NodeList(nodeListPtr, parentNet);
		parentEnv.testForError();
		relatedNodeList.removeAllElements();
		relatedNodeList.addAll(nodeList);
	}


/**
 * Returns the entry of this node's state function table for the given parent states.
 * @param		parentStateValues		The parent states selecting the table entry.
 * @param		target		The table to put the return value in at element [0].  If it is 
 *						null or empty, a new one will be created.
 * @return	A selection of the state function table.
 * @throws	NeticaException
 */
	public int[] getStateFuncTable(int[] parentStateValues, int[] target)
		throws NeticaException
	{
		// This follows the same target rule as getExperTable(): a new one-element array if null or
		// empty, otherwise only target[0] is written.
		if ( target == null || target.length == 0 )
		{
			int[] targetArr = new int[1];
			targetArr[0] = NETICA.GetNodeFuncState_bn(nodePtr, parentStateValues);
			parentEnv.testForError();
			return targetArr;
		} 
		target[0] = NETICA.GetNodeFuncState_bn(nodePtr, parentStateValues);
		parentEnv.testForError();
		return target;
	}


/**
 * Indicates what the possible values for a node are.
 * @return	One of DISCRETE_TYPE, CONTINUOUS_TYPE, or TEXT_TYPE.
 * @throws	NeticaException
 */
	public int getType() throws NeticaException
	{
		int val = NETICA.GetNodeType_bn(nodePtr);
		parentEnv.testForError();
		// This uses the same scheme as getKind() with an offset of 100: a native 2 becomes
		// DISCRETE_TYPE (102).
		return val + 100;
	}


/**
 * Returns true if the node has a table.  The argument 
 *					complete can be null if you don't care whether the table is complete.
 * @param		complete		null or an array of at least 1 element to receive the answer 
 *						(true or false)
 */
	public boolean hasTable(boolean[] complete)
		throws NeticaException
	{
		// complete may be null. A non-null array must have at least one element to receive the
		// answer.
		if ( complete != null && complete.length < 1 )
		{
			throw new NeticaException(
				"Parameter complete[] to Node.hasTable() is null or of zero length." );
		}

		boolean val = NETICA.HasNodeTable_bn(nodePtr, complete);
		parentEnv.testForError();
		return val;
	}


/**
 * This function indicates whether beliefs for a node are known and that they are 
 *					“up-to-date” with respect to current findings.
 * @return	True if the beliefs are up to date.
 * @throws	NeticaException
 */
	public boolean isBeliefUpdated() throws NeticaException
	{
		boolean result = NETICA.IsBeliefUpdated_bn(nodePtr);
		parentEnv.testForError();
		return result;
	}


/**
 * Indicates whether the node is deterministic.
 * @return	True if the node is deterministic, false if not.
 * @throws	NeticaException
 */
	public boolean isDeterministic() throws NeticaException
	{
		boolean val = NETICA.IsNodeDeterministic_bn(nodePtr);
		parentEnv.testForError();
		return val;
	}


/**
 * Indicates whether this node is in the given nodesetStr (which must have the same syntax 
 *					as specified for valid node names, including being case sensitive).
 * @param		nodesetStr	The nodeset to check for this node.
 * @return	True if the node is in the given nodeset.
 * @throws	NeticaException
 */
	public boolean isInNodeset(String nodesetStr) throws NeticaException
	{
		boolean val = NETICA.IsNodeInNodeset_bn(nodePtr, nodesetStr);
		parentEnv.testForError();
		return val;
	}


/**
 * Indicates true if the given relation exists between this node and node2.
 * @param		relation	The type of relation necessary for them to be considered related.
 * @param		node2	The other node to check for the relation.
 * @throws	NeticaException
 */
	public boolean isRelated(String relation, Node node2)
		throws NeticaException
	{
		boolean result = NETICA.IsNodeRelated_bn(this.getNodePtr(), relation, node2.getNodePtr());
		parentEnv.testForError();
		return result;
	}


/**
 * It is slower to name parent states using strings than it is using indexes, but this 
 *					may be handy in some situations.  The 
 * EVERY_STATE
 *  value can be represented by a “*” in the string.
 * @param		parentStateValues	The state names of all of the parents of the node, ordered in 
 *						the same ordered as returned by getParents().
 * @return	Indexes which represent the states indicated by the given names of parent 
 *					states.
 *@see 	#getCPTable(String,float[])   
 *@see 	#setCPTable(String,float[])   
 * @throws	NeticaException
 */
	public int[] parentStatesToIndexes(String parentStateValues) throws NeticaException
	{
		return stringToStates(parentStateValues,
			this.getParents());
	}


/**
 * Removes the node from the given nodeset, so long as it is already in the nodeset.  If 
 *					the nodeset is not specified (null) then the given node is removed from 
 *					all nodesets.
 * @param		nodesetStr	The nodeset from which to remove this node.
 * @throws	NeticaException
 */
	public void removeFromNodeset(String nodesetStr) throws NeticaException
	{
		NETICA.RemoveNodeFromNodeset_bn(nodePtr, nodesetStr);
		parentEnv.testForError();
	}


/**
 * Reorders the existing states of this node.
 * @param		newOrderArray		The new order of the states; must have one entry per state.
 * @throws	NeticaException
 */
	public void reorderStates( int[] newOrderArray) throws NeticaException
	{
		// Check the number of items in the supplied array
		int n = getNumStates();
		// The length is checked before the native call, so an order array with the wrong length
		// never reaches the native layer.
		if (newOrderArray.length != n)
			throw new NeticaException("The Number of states supplied in the reordered states array ("
				+ newOrderArray.length + ") does not match the number of states for this node ("
				+ n + ").");

		NETICA.ReorderNodeStates_bn(nodePtr, newOrderArray);
		parentEnv.testForError();

		//we have to flush our states cache, since we have just changed
		//which state corresponds to which index.
		states = null;
	}


/**
 * Reverses the link from the given parent node to this node.  Also see addLink(), 
 *					deleteLink(), and switchParent().
 * @param		parentNode		The parent at the other end of the link to reverse.
 * @throws	NeticaException
 */
	public void reverseLink(Node parentNode) throws NeticaException
	{
		NETICA.ReverseLink_bn(parentNode.nodePtr, nodePtr);
		parentEnv.testForError();
	}


/** Causes this module to use the class you specify here when it needs to
 * create, on its own, a Node.  Be warned that your class must be on the path
 * and must have a no-argument contructor.
 * <B>Extension to legacy API</B>
 * @param nodeClassNm the name of the Java class to use when creating new Nodes
 * @exception NeticaException
*/
	public static void setConstructorClass(String nodeClassNm)
		throws NeticaException
	{
		Object nodeObj = null;
		Class nodeClass, norvavelNeticaNodeClass;


		try
		{
			// The checks run in order. First the class is loaded, then it is instantiated to prove
			// it has a usable no-argument constructor, then it is tested for being a Node
			// subclass. The instance itself is discarded.
			nodeClass = Class.forName(nodeClassNm);
			norvavelNeticaNodeClass = Class.forName("norvavel.netica.Node");
		}
		catch(Exception e)
		{
			throw new NeticaException(NeticaException.NO_SUCH_CLASS_JAVAEXCEPTION,
				"The class " + nodeClassNm +
				" could not be found on the classpath.");
		}


		try
		{
			nodeObj = nodeClass.newInstance();
		}
		catch(Exception e)
		{
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,
				"The class " + nodeClassNm
				+ " does not have a default construtor.");
		}


		//need to ensure given class actually extends norvavel.netica.Node
		if (!(norvavelNeticaNodeClass.isAssignableFrom(nodeClass)))
		{
			throw new NeticaException(NeticaException.INVALID_CLASS_JAVAEXCEPTION,
				nodeClassNm + " is not an extension of norvavel.netica.Node");
		}


		//if here, seems ok.
		constructorClass = nodeClassNm;
		constructorClassHasBeenSet = true;
	}


/**
 * Provides a way to change the underlying probability table associated with a node.
 *					The cells are selected by the parent states, where the parents are ordered 
 *					as returned by {@link #getParents()}.  Also see setExperTable() and 
 *					fadeCPTable().
 * @param		parentStates		A known sub-part of the table to be set.  EVERY_STATE may 
 *						be used to specify having a full level.
 *
 * @param		probabilities		The probability values to assign to the given cells 
 *						of the node.
 * @throws	NeticaException
 */
	public void setCPTable(int[] parentStates, float[] probabilities)
		throws NeticaException
	{
		NETICA.SetNodeProbs_bn(nodePtr, parentStates, probabilities);
		parentEnv.testForError();
	}


/**
 * Convenience function that calls: setCPTable(int[], float[]) after converting the
 *					parent state names to indexes.  See that function for more info.
 */
	public void setCPTable(String parentStateValues, float[] probabilities) throws NeticaException
	{
		setCPTable(parentStatesToIndexes(parentStateValues), probabilities);
	}


/**
 * Convenience function that passes no parent states.
 */
	public void setCPTable(float[] probabilities)
		throws NeticaException
	{
		// Null parent states address the whole table, matching getCPTable(float[]).
		NETICA.SetNodeProbs_bn(nodePtr, null, probabilities);
		parentEnv.testForError();
	}


/**
 * Changes the equation for this node.  Also see equationToTable() 
 *					for a way to convert the equation to a fixed CPT table.
 *					
 * @param		equation	The new equation.
 * @throws	NeticaException
 */
	public void setEquation(String equation)
		throws NeticaException
	{
		NETICA.SetNodeEquation_bn(nodePtr, equation);
		parentEnv.testForError();
	}


/**
 * Sets the experience for the probability table entry selected by the given parent states.
 * @param		parentStates		One state index per parent of this node.
 * @param		exper		The experience value to assign to the table.
 * @throws	NeticaException if parentStates does not have one entry per parent
 */
	public void setExperTable(int[] parentStates, double exper)
		throws NeticaException
	{
		int n = getNumParents();
		// There must be one entry per parent; a node with two parents needs an array of length 2.
		if (parentStates.length != getNumParents())
			throw new NeticaException("The parentStates array is of length " +
				parentStates.length +
				", but the number of parents for this node is " +
				n + "; the two must be identical.");

		NETICA.SetNodeExperience_bn(nodePtr, parentStates, exper);
		parentEnv.testForError();
	}


	private int getNumParents() throws NeticaException
	{
		// Each call builds a fresh parent list from the native node and counts it.
		return getParents().size();
	}
/**
 * Convenience function that sets the experience for every combination of parent states.
 */
	public void setExperTable(double exper)
		throws NeticaException
	{
		int n = getNumParents();
		// Every entry is EVERY_STATE, so the value covers every table entry. A node with no
		// parents gets an empty array.
		int[] parentStates = new int[n];
		for (int i = 0; i < n; i++)
			parentStates[i] = EVERY_STATE;

		NETICA.SetNodeExperience_bn(nodePtr, parentStates, exper);
		parentEnv.testForError();
	}


/**
 * Sets the name of the given input, which is used when there are repeated parent nodes 
 *					in order to specify which parent we are talking about.  This name must 
 *					not be associated with a different input for the same child node.
 * @param		inputIndex		The index of the parent input to name.
 * @param		linkName		A unique name to give the parent link.
 * @throws	NeticaException
 */
	public void setInputName(int inputIndex, String linkName)
		throws NeticaException
	{
		NETICA.SetNodeInputName_bn(nodePtr, inputIndex, linkName);
		parentEnv.testForError();
	}


/**
 * Sets the kind of the node, which is how the node is used by the net. 
 * @param		kind		must be one of the following values: NATURE_NODE, CONSTANT_NODE, 
 *					DECISION_NODE, UTILITY_NODE, or DISCONNECTED_NODE.
 * @throws	NeticaException
 */
	public void setKind(int kind)
		throws NeticaException
	{
		// Only the range 201..205 is checked. That accepts every kind constant because the five
		// values are contiguous.
		if ((kind < NATURE_NODE) || (kind > DISCONNECTED_NODE))
			throw new NeticaException("Invalid kind; must be one of: "
				+ "NATURE_NODE, CONSTANT_NODE, DECISION_NODE, "
				+ "UTILITY_NODE, or DISCONNECTED_NODE.");

		// This is the inverse of the +200 in getKind(): CONSTANT_NODE (202) is passed on as 2.
		NETICA.SetNodeKind_bn(nodePtr, kind - 200);
		parentEnv.testForError();
	}


/**
 * Sets the interval levels for a discrete node, or the state values for a continuous 
 *					node.  Passing null removes the levels.
 * @throws	NeticaException
 */
	public void setLevels(double[] levels) throws NeticaException
	{
		// A null array is passed on with a count of 0, which removes the levels.
		if (levels == null)
			NETICA.SetNodeLevels_bn(nodePtr, 0, null);
		else
		if (getType() == DISCRETE_TYPE) //then the node's states tell us how many levels
			NETICA.SetNodeLevels_bn(nodePtr, getNumStates(), levels);
		else
			NETICA.SetNodeLevels_bn(nodePtr, levels.length - 1, levels);
		parentEnv.testForError();
	}


/**
 * Provides a way to change the function table for a real node.
 * @param		parentStates		 A known sub-part of the table to be set.  -5 may be used 
 *						to specify having a full level.
 * @param		funcValue		The function value to assign to the given cells of the node.
 * @throws	NeticaException
 */
	public void setRealFuncTable(int[] parentStates, double funcValue)
		throws NeticaException
	{
		NETICA.SetNodeFuncReal_bn(nodePtr, parentStates, funcValue);
		parentEnv.testForError();
	}


/**
 * Provides a way to change the function table for a state node.
 * @param		parentStates		 A known sub-part of the table to be set.  EVERY_STATE 
 *						may be used to specify having a full level.
 * @param		funcState		The function state to assign to the given cells of the node.
 * @throws	NeticaException
 */
	public void setStateFuncTable(int[] parentStates, int funcState)
		throws NeticaException
	{
		NETICA.SetNodeFuncState_bn(nodePtr, parentStates, funcState);
		parentEnv.testForError();
	}


/**
 * Sets the names of the states of this node.  You should use addStates() instead if you 
 *					are augmenting a node's states.
 * @param		namesString		The names of the states.
 * @throws	NeticaException
 */
	public void setStateNames(String namesString)
		throws NeticaException
	{
		NETICA.SetNodeStateNames_bn(nodePtr, namesString);
		parentEnv.testForError();
	}


/**
 * Returns an object encapsulating information about a particular state of this
 * discrete node.
 * @exception NeticaException reaised if node is non-discrete	
 */ 
	public State state(int stateIndex)
		throws NeticaException
	{
		int n = getNumStates();
		// A count of zero or less means the node has no discrete states, so no State can be built.
		if (n <= 0)
			throw new NeticaException(
					"This node does not have discrete states");

		if ((stateIndex < 0) || (stateIndex >= n))
		{
			throw new NeticaException("stateIndex is out of range 0.." + (n-1));
		}

		// The cache is created lazily and keyed by index, so repeated calls return the same State
		// object. reorderStates() discards it, because indexes then refer to different states.
		if (states == null)
			states = new Hashtable();

		Integer stateIndexWrapper = new Integer(stateIndex);

		Object obj = states.get(stateIndexWrapper);
		if (obj != null)
			return (State) obj;

		State state = new State(this, stateIndex);
		states.put(stateIndexWrapper, state);
		return state;
	}


/** 
 * Returns an object encapsulating information about a particular state of this
 * node.
 * @exception NeticaException raised if state by the given name does not exist
 * on this node.
 */
	public State state(String stateName)
		throws NeticaException
	{
		int index = NETICA.StateNamed_bn(stateName, nodePtr);
		parentEnv.testForError();

		// The sN fallback is tried only when the native lookup yields UNDEF_STATE. So a state
		// actually named "s1" is found by name before the string could be read as index 1.
		if (index == UNDEF_STATE)
		{
			// A name of the form sN is taken as the state with index N.

			if ( stateName != null && stateName.length() > 1
					&& stateName.charAt(0) == 's')
			{
				try
				{
					// For a name of the form sN, the text after the 's' is parsed as an index;
					// "s2" selects state 2.
					return state(Integer.parseInt(stateName.substring(1)));
				}
				catch(Exception e)
				{}
			}

			throw new NeticaException("No state of this node has the name '" +
					stateName + "'");
		}

		return state(index);
	}


/**
 * Switches the parent link with the given index to newParentNode.  Also see reverseLink(), 
 *					addLink(), and deleteLink().
 * @param		parentLinkIndex		The index of a parent input link of this node.
 * @param		newParentNode			The new parent for the link, or null.
 * @throws	NeticaException
 */
	public void switchParent(int parentLinkIndex, Node newParentNode)
		throws NeticaException
	{
		// A null new parent is passed to the native layer as pointer 0.
		if (newParentNode == null)
			NETICA.SwitchNodeParent_bn(parentLinkIndex, nodePtr, 0L);
		else
			NETICA.SwitchNodeParent_bn(parentLinkIndex, nodePtr, newParentNode.nodePtr);

		parentEnv.testForError();
	}


/**
 * Returns the visual info for this node.
 */
	public VisualNode visual() throws NeticaException
	{
		// The VisualNode is created on first use and reused for the life of this wrapper.
		if (visual == null)
			visual = new VisualNode(this);

		return visual;		
	}


	//--------------------- Area for experimental JNI extentions


/**
 * Sets the delay of the given input link along the given dimension.
 */
	public void setInputDelay(int linkIndex, int dimension, String delay)
		throws NeticaException
	{
		NETICA.SetNodeInputDelay_bn(nodePtr, linkIndex, dimension, delay);
		parentEnv.testForError();
	}


/**
 * Sets the persistance of this node along the given dimension.
 */
	public void setPersistance(int dimension, String persistance)
		throws NeticaException
	{
		NETICA.SetNodePersistance_bn(nodePtr, dimension, persistance);
		parentEnv.testForError();
	}


	//--------------------------- Area for deprecated methods => newer Value interface ----------------

/**
 * Enters a state finding for this node.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @param		stateIndex		The index of the state observed.
 * @throws	NeticaException
 */
	public void enterFinding(int stateIndex)
		throws NeticaException
	{
		finding().enterState(stateIndex);
	}


/**
 * Enters a state finding for this node.
 *
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @param		stateName		Must be a valid state string, and not be Impossible.
 * @throws	NeticaException
 */
	public void enterFinding(String stateName)
		throws NeticaException
	{
		finding().enterState(stateName);
	}


/**
 * Enters a finding for this node indicating that it is not in the given state.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @param		stateIndex		The index of the state the node is not in.
 * @throws	NeticaException
 */
	public void enterFindingNot(int stateIndex)
		throws NeticaException
	{
		finding().enterStateNot(stateIndex);
	}


/**
 * Enters a real value finding for this node.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @param		value		The value observed.
 * @throws	NeticaException
 */
	public void enterValue(double value)
		throws NeticaException
	{
		finding().enterReal(value);
	}


/**
 * Enters a likelihood finding for this node.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @param		likelihood		An array specifying how likely each state is.
 * @throws	NeticaException
 */
	public void enterLikelihood(float[] likelihood)
		throws NeticaException
	{
		finding().enterLikelihood(likelihood);
	}


/**
 * Read method to get back findings that have been entered. <br>
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @return	The state of the finding entered for this node.
 * @throws	NeticaException
 */
	public int getFinding()
		throws NeticaException
	{
		return finding().getState();
	}


/**
 * Read method to get back likelihoods that have been entered.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @return	The finding for the node if it is a likelihood finding.
 * @throws	NeticaException
 */
	public float[] getLikelihood()
		throws NeticaException
	{
		return finding().getLikelihood(null);
	}


/**
 * Read method to get back the value entered for this node with enterValue().
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @return	The value finding for this node.
 * @throws	NeticaException
 */
	public double getValueEntered()
		throws NeticaException
	{
		return finding().getReal();
	}


/**
 * Removes any finding for this node.
 * <br> deprecated by the {@link #finding()} method and {@link Value} class.
 * @throws	NeticaException
 */
	public void retractFindings()
		throws NeticaException
	{
		finding().clear();
	}


	/**
	 * Converts a list of state names, one per node of nodeList, into state indexes.
	 * A "*" stands for EVERY_STATE.  Returns null for a null or empty string.
	 */
	static int[] stringToStates(String str, NodeList nodeList)
		throws NeticaException
	{
		// A null result means no parent states are selected. getCPTable() and setCPTable() then
		// act like their whole-table forms, which also pass null.
		if (str == null || str.length() == 0)
			return null;

		// Tokens follow the order of nodeList, so the i-th name belongs to the i-th node. For
		// example, "true, *" for two parents gives the index of "true" in parent 0, then
		// EVERY_STATE (-5).
		StringTokenizer st = new StringTokenizer(str, ",< \t;:.(){}[]>");
		int[] states = new int[st.countTokens()];
		int pos = 0;
		while (st.hasMoreTokens())
		{
			String stateName = st.nextToken();
			if (stateName.equals("*"))
			{
				states[pos++] = EVERY_STATE;
				continue;
			}
			// pos is both the output slot and the parent index. This keeps names aligned with
			// parents even when a "*" takes the continue branch.
			Node node = (Node) nodeList.get(pos);
			// Each name is looked up on its own parent through state(String), so the sN form is
			// accepted here as well.
			states[pos] = node.state(stateName).getIndex();
			pos++;
		}
		return states;
	}


	long getNodePtr()
		throws NeticaException
	{
		// Unlike most methods here, which pass nodePtr straight to the native layer, this accessor
		// refuses a detached node or a closed environment.
		assertNodeIsViable();
		return nodePtr;
	}
}
