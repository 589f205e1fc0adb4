package com.solralia.project.bnet;

import com.solralia.core.MState;
import com.solralia.core.Namable;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A node of the dependency graph holding its state names, priors and conditional table. The add
 * and remove methods keep parent and child links symmetric on both nodes, while the plain list
 * setters replace lists without touching peers.
 */
public class BNode<E>
extends ProjectProcessingHandler
implements Namable, Parentable, Comparable<BNode<?>>, Treeable
{
	/**
	 * Characters that a node name's leading and trailing characters can take.
	 */
	private static final String CLEANED_LEADING_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * These characters are allowed after the first position; any other character is replaced by an
	 * underscore.
	 */
	private static final String CLEANED_TRAILING_CHARS = "0123456789_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * Probability epsilon.
	 */
	public static final float PROB_EPSILON = 0.00001f;

	/**
	 * Default prior probability of a normal state. 
	 */
	public static final float DEFAULT_NORMAL_PRIOR_PROB = 0.9f;
	
	/**
	 * Default conditional probability of a normal state given normal parent states.
	 */
	public static final float DEFAULT_NORMAL_PARENT_NORMAL_COND_PROB = 0.9f;
	
	/**
	 * Cleaned versions of node names.
	 */
	private static ArrayList<String> cleanedNodeNames = new ArrayList<String>();
	
	/**
	 * Name of default normal state.
	 */
	private String defaultNormalStateName = MState.State.NORMAL.name();
	
	/**
	 * Parent nodes of this node in the dependency graph.
	 */
	private ArrayList<BNode<?>> parentNodes = new ArrayList<BNode<?>>();

	/**
	 * Child nodes of this node in the dependency graph.
	 */
	private ArrayList<BNode<?>> childNodes = new ArrayList<BNode<?>>();

	/**
	 * Prior probabilities.  probs[x] = probability of state stateNames[x].
	 * NaN (not a number) may be used for a probability value to indicate that it is undefined.
	 */
	private float[] priorProbs = findProbs(new float[]{DEFAULT_NORMAL_PRIOR_PROB, Float.NaN});

	/**
	 * Conditional probabilities. The integer value of a condition combination of states per parent nodes
	 * can be mapped to a set of indices (idx0, idx1, ... idxK) that index their respective states
	 * (stateIdx0, stateIdx1, ... stateIdxK).
	 * For a given combination of parent node state indices, condIndices = (idx0, idx1, ... idxK)
	 * then condProbs[condIndices][stateIndx] ==
	 * probability of this node being state stateName[stateIndx] given its parent nodes
	 * states are respectively (stateIdx0', stateIdx1', ... stateIdxK ').
	 */
	private float[][] condProbs = (float[][])null;

	/**
	 * Name of user object.
	 */
	private String name;
	
	/**
	 * User object's parent.
	 */
	private Object parent;
	
	/**
	 * The actual element associated with a node.
	 */
	private E assocElement;
	
	/**
	 * State names for node.
	 */
	private ArrayList<String> stateNames = new ArrayList<String>();

	/**
	 * Current tree node representing this node. 
	 */
	private transient DefaultMutableTreeNode currTNode;
	
	/**
	 * Cleaned version of this node's name.
	 */
	private transient String cleanedName;

	/**
	 * Cleaned versions of state names.
	 */
	private transient ArrayList<String> cleanedStateNames;

	/*###########################################################################
	 * PUBLIC CONSTRUCTOR, SETTER, & GETTER METHODS
	 *#########################################################################*/
	
	/** 
	 * Constructor.
	 */
	public BNode()
	{
		super();
		// New nodes start with NORMAL then ABNORMAL, in the order the default prior {0.9, 0.1}
		// assumes.
		stateNames.add(MState.State.NORMAL.name());
		stateNames.add(MState.State.ABNORMAL.name());
	}

	/**
	 * Set the name of this object.
	 * @param nameIn Name of this object.
	 */
	@Override
	public void setName(String nameIn)
	{
		this.name = nameIn;
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}

	/**
	 * Sets this object's parent.
	 * @param parentIn Parent of this object.
	 */
	@Override
	public void setParent(Object parentIn)
	{
		this.parent = parentIn;
	}

	@Override
	public Object getParent()
	{
		return this.parent;
	}

	/**
	 * Sets the element associated with this node.
	 * @param assocElementIn Associated element.
	 */
	public void setAssocElement(E assocElementIn)
	{
		this.assocElement = assocElementIn;
	}
	
	/**
	 * Returns the element associated with this node.
	 * @return Associated element.
	 */
	public E getAssocElement()
	{
		return this.assocElement;
	}
	
	/**
	 * Sets list of states associated with a node.
	 * @param stateNamesIn List of states for a given node.
	 */
	public void setStateNames(ArrayList<String> stateNamesIn)
	{
		// The caller's list itself is stored, and no probabilities are reset; setStateNames(list,
		// name) is the variant that resets.
		this.stateNames = stateNamesIn;
		this.cleanedStateNames = null;
	}
	
	/**
	 * Returns list of state names associated with this node.
	 * @return List of state names.
	 */
	public ArrayList<String> getStateNames()
	{
		return this.stateNames;
	}
	
	/**
	 * Sets the name of the default normal state.
	 * @param defaultNormalStateNameIn Default normal state name.
	 */
	public void setDefaultNormalStateName(String defaultNormalStateNameIn)
	{
		this.defaultNormalStateName = defaultNormalStateNameIn;
	}
	
	/**
	 * Returns the name of the default normal state.
	 * @return Default normal state name.
	 */
	public String getDefaultNormalStateName()
	{
		return this.defaultNormalStateName;
	}
	
	/**
	 * Sets parent nodes of this node.
	 * @param parentNodesIn Parent nodes.
	 */
	public void setParentNodes(ArrayList<BNode<?>> parentNodesIn)
	{
		this.setParentNodes(parentNodesIn, false);
	}

	/**
	 * Sets parent nodes of this node.
	 * @param newParentNodes Parent nodes.
	 * @param unresolved True to add and remove the parent nodes one by one, keeping links consistent. 
	 * @return False if a parent node could not be added.
	 */
	@SuppressWarnings("unchecked")
	public boolean setParentNodes(ArrayList<BNode<?>> newParentNodes, boolean unresolved)
	{
		// Without the flag, the list is taken as is. No links on the peer nodes are updated, and
		// the conditional table is not reset.
		if (!unresolved)
		{
			this.parentNodes = newParentNodes;
			return true;
		}
		
		// Removals run before additions. On the first failed addition the method returns false and
		// keeps the removals and earlier additions already made.
		ArrayList<BNode<?>> removedParentNodes = UserToolkit.differ(this.parentNodes, newParentNodes);
		ArrayList<BNode<?>> addedParentNodes = UserToolkit.differ(newParentNodes, this.parentNodes);

		for (BNode<?> parentNode : removedParentNodes)
		{
			this.removeParentNode(parentNode);
		}
		
		for (BNode<?> parentNode : addedParentNodes)
		{
			if (!this.addParentNode(parentNode))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns parent nodes of this node.
	 * @return Parent nodes.
	 */
	public ArrayList<BNode<?>> getParentNodes()
	{
		return this.parentNodes;
	}

	/**
	 * Sets children of this node.
	 * @param childNodesIn Child nodes.
	 */
	public void setChildNodes(ArrayList<BNode<?>> childNodesIn)
	{
		this.setChildNodes(childNodesIn, false);
	}

	/**
	 * Sets children of this node.
	 * @param newChildNodes Child nodes.
	 * @param unresolved True to add and remove the child nodes one by one, keeping links consistent. 
	 * @return False if a child node could not be added.
	 */
	@SuppressWarnings("unchecked")
	public boolean setChildNodes(ArrayList<BNode<?>> newChildNodes, boolean unresolved)
	{
		// Without the flag, the list is taken as is. The new children get no parent link, and no
		// conditional table is reset.
		if (!unresolved)
		{
			this.childNodes = newChildNodes;
			return true;
		}
		
		// Removals run before additions. The first failed addition returns false and keeps the
		// changes already made.
		ArrayList<BNode<?>> removedChildNodes = UserToolkit.differ(this.childNodes, newChildNodes);
		ArrayList<BNode<?>> addedChildNodes = UserToolkit.differ(newChildNodes, this.childNodes);
		
		for (BNode<?> childNode : removedChildNodes)
		{
			this.removeChildNode(childNode);
		}

		for (BNode<?> childNode : addedChildNodes)
		{
			if (!this.addChildNode(childNode))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns children of this node.
	 * @return Links to child nodes.
	 */
	public ArrayList<BNode<?>> getChildNodes()
	{
		return this.childNodes;
	}

	/**
	 * Sets prior probabilities.  probs[x] = probability of state stateNames[x].
	 * @param probs Prior probabilities of this node's states.
	 */
	public void setPriorProbs(float[] probs)
	{
		setPriorProbs(probs, false);
	}	
	
	/**
	 * Sets prior probabilities.  probs[x] = probability of state stateNames[x].
	 * @param probs Prior probabilities of this node's states.
	 * @param unresolved True to only accept probabilities whose count matches this node's arrity. 
	 */
	public void setPriorProbs(float[] probs, boolean unresolved)
	{
		if (!unresolved)
		{
			this.priorProbs = probs;
			return;
		}
		
		// With the flag set, a null or wrongly sized vector is ignored without notice, and the old
		// probabilities stay.
		if ((probs == null) || (probs.length != this.getArrity()))
		{
			return;
		}
		
		this.priorProbs = probs;
	}	
	
	/**
	 * Returns prior probabilities.  probs[x] = probability of state stateNames[x].
	 * @return Prior probabilities. 
	 */
	public float[] getPriorProbs()
	{
		return this.priorProbs;
	}	
	
	/**
	 * Sets user node conditional probabilities array. The integer value of a condition combination
	 * for any of this node's states given its parent node states can be mapped to a set of indices
	 * (idx0, idx1, ... idxK) that index their respective states (stateIdx0, stateIdx1, ... stateIdxK).
	 * For a given combination of parent node state indices, condIndices = (idx0, idx1, ... idxK)
	 * then condProbs[condIndices][thisNodestateIndx] ==
	 * probability of this node being state stateName[thisNodeStateIndx] given its parent node
	 * states are respectively (stateIdx0', stateIdx1', ... stateIdxK ').
	 * @param probs Conditional probabilities given parent nodes.
	 */	
	public void setCondProbs(float[][] probs)
	{
		this.setCondProbs(probs, false);
	}	
	
	/**
	 * Sets user node conditional probabilities array. The integer value of a condition combination
	 * for any of this node's states given its parent node states can be mapped to a set of indices
	 * (idx0, idx1, ... idxK) that index their respective states (stateIdx0, stateIdx1, ... stateIdxK).
	 * For a given combination of parent node state indices, condIndices = (idx0, idx1, ... idxK)
	 * then condProbs[condIndices][thisNodestateIndx] ==
	 * probability of this node being state stateName[thisNodeStateIndx] given its parent node
	 * states are respectively (stateIdx0', stateIdx1', ... stateIdxK ').
	 * @param probs Conditional probabilities given parent nodes.
	 * @param unresolved True to only accept probabilities whose count matches the number of
	 * parent node state combinations. 
	 */	
	public void setCondProbs(float[][] probs, boolean unresolved)
	{
		if (!unresolved)
		{
			this.condProbs = probs;
			return;
		}
		
		int numParentNodeStateCombs = getNumParentNodeStateCombs();
		// With the flag set, a null table or a wrong row count is ignored without notice. Only the
		// row count is checked, not the width of each row.
		if ((probs == null) || (probs.length != numParentNodeStateCombs))
		{
			return;
		}
		
		this.condProbs = probs;
	}	
	
	/**
	 * Returns user node conditional probabilities array. The integer value of a condition combination
	 * for any of this node's states given its parent node states can be mapped to a set of indices
	 * (idx0, idx1, ... idxK) that index their respective states (stateIdx0, stateIdx1, ... stateIdxK).
	 * For a given combination of parent node state indices, condIndices = (idx0, idx1, ... idxK)
	 * then condProbs[condIndices][thisNodestateIndx] ==
	 * probability of this node being state stateName[thisNodeStateIndx] given its parent node
	 * states are respectively (stateIdx0', stateIdx1', ... stateIdxK ').
	 * @return Conditional probabilities given parent nodes.
	 */	
	public float[][] getCondProbs()
	{
		return this.condProbs;
	}

	@Override
	public String toString()
	{
		return getName();
	}
	
	@Override
	public int compareTo(BNode<?> node)
	{
		// Orders nodes by name. A null name on either side throws NullPointerException.
		return this.toString().compareTo(node.toString());
	}

	/**
	 * Creates a mutable tree node that represents this object.
	 * @return Mutable tree node.
	 */
	@Override
	public MutableTreeNode getMutableTreeNode()
	{
		// The same tree node is reused and its children cleared, so repeated calls do not pile up
		// entries.
		if (this.currTNode == null)
		{
			this.currTNode = new DefaultMutableTreeNode(this);
		}
		else
		{
			this.currTNode.removeAllChildren();
		}
		
		this.currTNode.add(new DefaultMutableTreeNode("Assoc Element Name= " + this.getAssocElement()));
		// This requires a non-null associated element, because getClass() on null throws.
		this.currTNode.add(new DefaultMutableTreeNode("Assoc Element Type= " + this.getAssocElement().getClass().getSimpleName()));
		
		return this.currTNode;
	}
	
	/**
	 * Retrieves cleaned name of this object. Cleaned means that name conforms to node naming
	 * restrictions.
	 * @return Cleaned name of this object.
	 */
	public String getCleanedName()
	{
		// The cleaned name is cached after the first call, so later renames do not change it.
		if (this.cleanedName != null)
		{
			return this.cleanedName;
		}
		if (cleanedNodeNames == null)
		{
			cleanedNodeNames = new ArrayList<String>();
		}

		// cleanedNodeNames is static, so cleaned names are unique across all BNode instances.
		// Nothing in this class removes a name once it has been reserved.
		this.cleanedName = generateCleanedName(this.getName(), cleanedNodeNames);
		cleanedNodeNames.add(this.cleanedName);
		return this.cleanedName;
	}
	
	/**
	 * Sets list of states associated with a node.
	 * @param stateNamesIn List of states for a given node.
	 * @param defaultNormalStateNameIn Default normal state name of this node.
	 * Note: When this method changes the states, this node's probabilities and the
	 * conditional probabilities of child nodes are reset.
	 */
	public void setStateNames(ArrayList<String> stateNamesIn, String defaultNormalStateNameIn)
	{
		ArrayList<BNode<?>> chNodes = this.getChildNodes();

		// Nothing is reset when both the names and the default name are unchanged.
		if (!this.stateNames.equals(stateNamesIn) || !this.defaultNormalStateName.equals(defaultNormalStateNameIn))
		{
			this.stateNames = stateNamesIn;
			this.cleanedStateNames = null;
			// A default name that is not among the new states falls back to the first state. An
			// empty list makes get(0) throw.
			this.defaultNormalStateName = ((this.stateNames.indexOf(defaultNormalStateNameIn) != -1) ? defaultNormalStateNameIn : this.stateNames.get(0)); 
			this.resetPriorProbs();
			this.resetCondProbs();

			// Children are reset too, because their number of parent state combinations depends on
			// this node's arity.
			for (int i = 0; i < chNodes.size(); i++)	
			{
				BNode<?> childNode = chNodes.get(i);
				childNode.resetCondProbs(); 
			}
		}
	}
	
	/**
	 * Retrieves cleaned state names of this object. Cleaned means that state name conforms to naming
	 * restrictions.
	 * @return Cleaned names of this node's states.
	 */
	public ArrayList<String> getCleanedStateNames()
	{
		if (this.cleanedStateNames != null)
		{
			return this.cleanedStateNames;
		}

		this.cleanedStateNames = new ArrayList<String>(); 

		for (String stateName : stateNames)
		{
			// Each state name is cleaned against those already cleaned for this node. The results
			// are therefore unique within this node only, and they keep the order of stateNames.
			this.cleanedStateNames.add(generateCleanedName(stateName, this.cleanedStateNames));
		}
		
		return this.cleanedStateNames;
	}
	
	/**
	 * Retrieves cleaned state name of this object. Cleaned means that state name conforms to naming
	 * restrictions.
	 * @param stateName State name.
	 * @return Cleaned name of this node's state.
	 */
	public String getCleanedStateName(String stateName)
	{
		// This relies on that shared order. A name that is not a state gives index -1, and get
		// throws.
		return this.getCleanedStateNames().get(this.stateNames.indexOf(stateName));
	}
	
	/**
	 * Verifies if a state exists for this node.
	 * @param stateName Name of state to verify.
	 * @return True if a state exists.
	 */
	public boolean isState(String stateName)
	{
		return this.stateNames.indexOf(stateName) != -1;
	}

	/**
	 * Returns arrity of this node.
	 * @return Arrity of this node.
	 */
	public int getArrity()
	{
		return stateNames.size();
	}
	
	/*###########################################################################
	 * PUBLIC PARENT AND CHILD NODE MANIPULATION METHODS
	 *#########################################################################*/

	/**
	 * Adds a parent node.
	 * When this method is called, the conditional probabilities
	 * of this node are reset.
	 * @param parentNode Parent node.
	 * @return True if the parent node was added.
	 */
	public boolean addParentNode(BNode<?> parentNode)
	{
		// The parent is recorded here before the peer is told. When addChildNode calls back into
		// addParentNode, this membership check ends the mutual recursion. The reset then rebuilds
		// the table for the new set of parent combinations.
		if (!this.isParentNode(parentNode))
		{
			this.parentNodes.add(parentNode);
			parentNode.addChildNode(this);
			this.resetCondProbs();
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a parent node.
	 * When this method is called, the conditional probabilities
	 * of this node are reset.
	 * @param parentNode Parent node.
	 */
	public void removeParentNode(BNode<?> parentNode)
	{
		int indx;
		if ((indx = this.parentNodes.indexOf(parentNode)) != -1)
		{
			// Removing before notifying the peer ends the mutual call chain, because the callback
			// from removeChildNode finds this node already gone.
			this.parentNodes.remove(indx);
			parentNode.removeChildNode(this);
			this.resetCondProbs();
		}
	}

	/**
	 * Removes all linked parents. 
	 * When this method is called, the conditional probabilities
	 * of this node are reset.
	 */
	public void removeParentNodes()
	{
		// Loops on size instead of iterating, because every removal shrinks parentNodes; each pass
		// removes the current first entry.
		while (this.parentNodes.size() > 0)
		{
			this.removeParentNode(this.parentNodes.get(0));
		}
	}
	
	/**
	 * Determines if a node is a parent node. 
	 * @param node Node to determine if it is a parent node.
	 * @return True if node is a parent node.
	 */
	public boolean isParentNode(BNode<?> node)
	{
		return this.parentNodes.indexOf(node) != -1;
	}

	/**
	 * Determines if this node has at least one adjacent parent node.
	 * @return True if node has any parent nodes. 
	 */
	public boolean hasParentNodes()
	{
		return this.parentNodes.size() > 0 ? true : false;
	}
	
	/**
	 * Adds a child node. 
	 * @param childNode Child node to add.
	 * @return True if the child node was added.
	 */
	public boolean addChildNode(BNode<?> childNode)
	{
		if (!this.isChildNode(childNode))
		{
			// This follows the same order as addParentNode: record the link first, then let the
			// child add this node as a parent, which also resets the child's table. The callback's
			// result is ignored; it is false when the call came from the child's own
			// addParentNode.
			this.childNodes.add(childNode);
			childNode.addParentNode(this);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes a child node.
	 * @param childNode Child node to be disconnected from current node.
	 */
	public void removeChildNode(BNode<?> childNode)
	{
		int indx;
		if ((indx = this.childNodes.indexOf(childNode)) != -1)
		{
			this.childNodes.remove(indx);
			// The child drops this parent in turn and resets its own conditional table.
			childNode.removeParentNode(this);
		}
	}

	/**
	 * Removes all linked children. 
	 * When this method is called, the conditional probabilities
	 * of the removed child nodes are reset.
	 */
	public void removeChildNodes()
	{
		while (this.childNodes.size() > 0)
		{
			this.removeChildNode(this.childNodes.get(0));
		}
	}
	
	/**
	 * Finds a child node.
	 * @param node Node to be search for as a child node.
	 * @return True if node is a child node.
	 */
	public boolean isChildNode(BNode<?> node)
	{
		return this.childNodes.indexOf(node) != -1;
	}

	/**
	 * Checks if node has at least one adjacent child node.
	 * @return True if node has any child nodes. 
	 */
	public boolean hasChildNodes()
	{
		return this.childNodes.size() > 0 ? true : false;
	}

	/**
	 * Verifies if this node has any adjacent parent and child nodes.
	 * @return True if node has at least one adjacent node.
	 */
	public boolean isConnected()
	{
		return this.hasParentNodes() || this.hasChildNodes();
	}
	
	/**
	 * Verifies if a node is traversable.
	 * @param node Node to check.
	 * @return True if node is traversable.
	 */
	public boolean isConnected(BNode<?> node)
	{
		// The start node is seeded as already visited so the search never re-enters it.
		ArrayList<BNode<?>> branchedNodes = new ArrayList<BNode<?>>();
		branchedNodes.add(this);
		return isConnected(node, branchedNodes);
	}
	
	/**
	 * Verifies if a node is traversable.
	 * @param node Node to check.
	 * @param branchedNodes List of nodes already visited,
	 *                      and hence, repeated nodes are stopped.
	 * @return True if node is traversable.
	 */
	private boolean isConnected(BNode<?> node, ArrayList<BNode<?>> branchedNodes)
	{
		// A depth-first search over both parent and child links, checking direct neighbours before
		// descending. An isolated node reaches nothing, not even itself.
		if (!this.isConnected())
		{
			return false;
		}
		
		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (childNode.equals(node))
			{
				return true;
			}
		}
		
		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (parentNode.equals(node))
			{
				return true;
			}
		}
		
		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (!branchedNodes.contains(childNode))
			{
				branchedNodes.add(childNode);
				if (childNode.isConnected(node, branchedNodes))
				{
					return true;
				}
			}
		}

		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (!branchedNodes.contains(parentNode))
			{
				branchedNodes.add(parentNode);
				if (parentNode.isConnected(node, branchedNodes))
				{
					return true;
				}
			}
		}
		
		return false; 
	}
	
	/**
	 * Verifies if this node can traverse to node of a given type.
	 * @param nodeTypeIn Node type.
	 * @return True if node this node can traverse to node of a given type.
	 */
	public boolean isConnected(Class<?> nodeTypeIn)
	{
		ArrayList<BNode<?>> branchedNodes = new ArrayList<BNode<?>>();
		branchedNodes.add(this);
		return isConnected(nodeTypeIn, branchedNodes);
	}
	
	/**
	 * Verifies if this node can traverse to node of a given type.
	 * @param nodeTypeIn Node type.
	 * @param branchedNodes Collection of nodes to ignore when traversing to adjacent nodes. 
	 * @return True if node this node can traverse to node of a given type.
	 */
	private boolean isConnected(Class<?> nodeTypeIn, ArrayList<BNode<?>> branchedNodes)
	{
		if (!this.isConnected())
		{
			return false;
		}
		
		// Matching uses exact class identity, so a subclass instance does not match its
		// superclass. This node's own class counts only if the node has a neighbour.
		if (nodeTypeIn == this.getClass())
		{
			return true;
		}
		
		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (nodeTypeIn == childNode.getClass())
			{
				return true;
			}
		}

		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (nodeTypeIn == parentNode.getClass())
			{
				return true;
			}
		}

		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (!branchedNodes.contains(childNode))
			{
				branchedNodes.add(childNode);
				if (childNode.isConnected(nodeTypeIn, branchedNodes))
				{
					return true;
				}
			}
		}

		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (!branchedNodes.contains(parentNode))
			{
				branchedNodes.add(parentNode);
				if (parentNode.isConnected(nodeTypeIn, branchedNodes))
				{
					return true;
				}
			}
		}

		return false; 
	}
	
	/**
	 * Verifies if a node is an ancestor of this node.
	 * @param node Node to check.
	 * @return True if node is an ancestor of this node.
	 */
	public boolean isAncestor(BNode<?> node)
	{
		// There is no visited list here, so parent links must be acyclic or the recursion never
		// ends. An ancestor shared by several paths is searched once per path.
		if (this.parentNodes.size() < 1)
		{
			return false;
		}
		
		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (parentNode.equals(node))
			{
				return true;
			}
		}

		for (int i = 0; i < this.parentNodes.size(); i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			if (parentNode.isAncestor(node))
			{
				return true;
			}
		}
		
		return false; 
	}
	
	/**
	 * Verifies if a node is a descendent of this node.
	 * @param node Node to check.
	 * @return True if node is an descendent of this node.
	 */
	public boolean isDescendant(BNode<?> node)
	{
		// There is no visited list here, so child links must be acyclic or the recursion never
		// ends.
		if (this.childNodes.size() < 1)
		{
			return false;
		}
		
		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (childNode.equals(node))
			{
				return true;
			}
		}

		for (int i = 0; i < this.childNodes.size(); i++)
		{
			BNode<?> childNode = this.childNodes.get(i);
			if (childNode.isDescendant(node))
			{
				return true;
			}
		}
		
		return false; 
	}
	
	
	/*###########################################################################
	 * PUBLIC PROBABILITY METHODS
	 *#########################################################################*/
	
	/**
	 * Counts the number of all combinations of states of this node's parent nodes.
	 * @return Number of combinations of parent node states.
	 */
	public int getNumParentNodeStateCombs()
	{
		// With no parents the count is 0, not 1, so a root node gets no conditional table. E.g.
		// parent arities 2, 3 and 2 give 12 combinations. The product is not guarded against int
		// overflow.
		int numStateCombs = (this.parentNodes.size() > 0 ? 1 : 0);

		for (BNode<?> parentNode : this.parentNodes)
		{
			numStateCombs *= parentNode.getArrity(); 
		}
		return numStateCombs;
	}

	/**
	 * Returns the indices of the state combination of this node's parent nodes.
	 * @param combIndex Unenumerated state combinations index to enumerate.
	 * @return Enumeration of the indices of the state combination of this node's parent nodes.
	 */
	public int[] getParentNodeStateCombIndices(int combIndex)
	{
		int numParentNodes = this.parentNodes.size();
		
		// A root node yields null rather than an empty array, and getParentNodeStateCombNames
		// passes that on as null.
		if (numParentNodes == 0)
		{
			return null;
		}

		//==================================================================
		//Init values of parentNodeStateCombArrities.
		//==================================================================
		int[] parentNodeStateCombArrities = new int[numParentNodes];		

		for (int i = 0; i < numParentNodes; i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			parentNodeStateCombArrities[i] = parentNode.getArrity();
		}

		//==================================================================
		//Enumerate parent node indices that make up combination.
		//==================================================================
		int[] parentNodeStateCombIndices = new int[numParentNodes];		

		// Decodes combIndex as a mixed-radix number whose least significant digit is the first
		// parent's state index. E.g. with parent arities {2, 3} and combIndex 4: 4 % 2 = 0, then 2
		// % 3 = 2, giving {0, 2}. In general combIndex = idx0 + 2 * idx1. The index is not
		// range-checked, so 6 decodes to {0, 0}.
		int indx = combIndex;
		for (int i = 0; i < this.parentNodes.size(); i++)
		{ 
			int remainder = (indx % parentNodeStateCombArrities[i]);
			int quotient = (indx / parentNodeStateCombArrities[i]);
			indx = quotient;
			parentNodeStateCombIndices[i] = remainder;
		}

		return parentNodeStateCombIndices;
	}

	/**
	 * Given this node's enumerated combination index of parent-node-state values, it
	 * returns the state names of the parent nodes.
	 * @param combIndex Unenumerated state combinations index to enumerate.
	 * @return State names of parent node state combination using a given index.
	 */
	public String[] getParentNodeStateCombNames(int combIndex)
	{
		int numParentNodes = this.parentNodes.size();
		int[] parentNodeStateCombIndices = this.getParentNodeStateCombIndices(combIndex);

		if ((parentNodeStateCombIndices == null) ||
				(parentNodeStateCombIndices.length != numParentNodes))
		{
			return null;
		}

		String[] parentNodeStateCombNames = new String[numParentNodes];
		
		for (int i = 0; i < numParentNodes; i++)
		{
			BNode<?> parentNode = this.parentNodes.get(i);
			ArrayList<String> parentNodeStateNames = parentNode.getStateNames();
			parentNodeStateCombNames[i] = parentNodeStateNames.get(parentNodeStateCombIndices[i]);
		}

		return parentNodeStateCombNames;
	}

	/**
	 * Sets partial prior probabilities by assigning a single normal prior
	 * probability.  All other non-normal states are given p/d probability
	 * where p is the remaining probability equal to 1 minus the given normal
	 * state probability (i.e., summation of probabilities must equal 1).
	 * @param normalPriorProb Prior probability for a normal state.
	 */
	public void setPartialPriorProbs(float normalPriorProb)
	{
		if (this.getArrity() < 1)
		{
			return;
		}

		float[] newPriorProbs = new float[this.getArrity()];

		for (int k = 0; k < this.getArrity(); k++)
		{ 
			String stateName = this.stateNames.get(k);
			if (stateName.equals(this.defaultNormalStateName))
			{
				newPriorProbs[k] = normalPriorProb;
			}
			else
			{
				// The negative marker lets setPartialPriorProbs(float[]) give each non-normal
				// state an equal share of 1 - normalPriorProb.
				newPriorProbs[k] = -1.0f;//p/d prob
			}
		}
		
		this.setPartialPriorProbs(newPriorProbs);
	}
	
	/**
	 * Sets partial prior probabilities.  Every negative value is replaced by p/d
	 * where p is the remaining probability equal to 1 minus the sum of the given
	 * non-negative probabilities and d is the number of negative values.
	 * @param priorProbsIn New prior probabilities by state index.
	 * Any negative value denotes that that prior probability should be
	 * determined from the remaining probability.
	 * E.g., There may be three states to a given node, say A, B, and C, but prior 
	 * probabilities P(A) and P(B) are assigned first and the probability P(C)
	 * is calculated by taking the probability summation of P(A) and P(B) and
	 * subtracting it from 1, thus P(C) = 1 - (P(A) + P(B)).
	 */
	public void setPartialPriorProbs(float[] priorProbsIn)
	{
		if (this.getArrity() < 1)
		{
			return;
		}

		//==================================================================
		//The number of unfilled probabilities instantiated to p/d value
		//initially indicated by a negative value that eventually gets distributed
		//and assigned an explicit probability.
		//==================================================================
		int numUnfilledProbs = 0;//p/d
		float filledProbSum = 0.0f;

		float[] newPriorProbs = new float[this.getArrity()];

		//==================================================================
		//Evenly distribute p/d values amongst remaining allotted prob
		//space while replacing any negative probs with p/d values.
		//==================================================================
		for (int k = 0; k < this.getArrity(); k++)
		{ 
			// priorProbsIn needs at least arity entries, and negatives mark the entries to fill.
			// E.g. {0.5, -1, -1} becomes {0.5, 0.25, 0.25}.
			if (priorProbsIn[k] >= 0)
			{
				newPriorProbs[k] = priorProbsIn[k];
				filledProbSum += priorProbsIn[k];
			}
			else
			{
				numUnfilledProbs++;
			}
		}
		if (numUnfilledProbs > 0)
		{
			float distribProb = ((1 - filledProbSum) / numUnfilledProbs);
			for (int k = 0; k < this.getArrity(); k++)
			{ 
				if (priorProbsIn[k] < 0)
				{
					newPriorProbs[k] = distribProb;
				}
			}
		}
		newPriorProbs = findProbs(newPriorProbs);
		// The vector has exactly arity entries, so the length check in setPriorProbs always
		// accepts it.
		this.setPriorProbs(newPriorProbs, true);
	}
	
	/**
	 * Sets partial conditional probabilities by assigning a single normal conditional
	 * probability given normal parent states.  Given a single abnormal parent state,
	 * the normal state gets 1 minus the given normal state probability; all other
	 * states share the remaining probability (i.e., summation of probabilities must equal 1).
	 * @param normalParentNormalCondProb Conditional probability of a normal state
	 * given normal parent states.
	 */
	public void setPartialCondProbs(float normalParentNormalCondProb)
	{
		// A parent with an empty state list makes the combination count 0, which also skips
		// building a table.
		if ((stateNames.size() < 1) || (parentNodes.size() < 1) || (this.getNumParentNodeStateCombs() < 1))
		{
			return;
		}

		float[] normalParentCondProbs = new float[this.getArrity()];
		// There is one row per parent: row i holds this node's probabilities when only parent i is
		// abnormal. With 0.9 and states NORMAL, ABNORMAL, all-normal parents give {0.9, 0.1} and
		// each single abnormal parent gives {0.1, 0.9}.
		float[][] abnormalParentCondProbs = new float[this.parentNodes.size()][this.getArrity()];

		//==================================================================
		//O = normal parent node state.
		//Fills P(S | P1(O), P2(O), P3(O)) = normalParentNormalCondProb if S is the
		//normal state and p/d otherwise.
		//==================================================================
		for (int k = 0; k < this.getArrity(); k++)
		{ 
			String stateName = stateNames.get(k);
			if (stateName.equals(this.defaultNormalStateName))
			{
				normalParentCondProbs[k] = normalParentNormalCondProb;
			}
			else
			{
				normalParentCondProbs[k] = -1.0f;//p/d prob
			}
		}
		
		//==================================================================
		//Will fill P(S | P1(Y), P2(O), P3(O)) = 1-normalParentNormalCondProb if S is the
		//normal state and p/d otherwise.
		//Will fill P(S | P1(O), P2(Y), P3(O)) = 1-normalParentNormalCondProb if S is the
		//normal state and p/d otherwise.
		//Will fill P(S | P1(O), P2(O), P3(Y)) = 1-normalParentNormalCondProb if S is the
		//normal state and p/d otherwise.
		//Where Y = any abnormal state.
		//==================================================================
		for (int i = 0; i < this.parentNodes.size(); i++)
		{ 
			for (int k = 0; k < this.getArrity(); k++)
			{ 
				String stateName = stateNames.get(k);
				
				if (stateName.equals(this.defaultNormalStateName))
				{
					abnormalParentCondProbs[i][k] = (1.0f - normalParentNormalCondProb);
				}
				else
				{
					abnormalParentCondProbs[i][k] = -1.0f;//p/d prob
				}
			}
		}
		
		this.setPartialCondProbs(normalParentCondProbs, abnormalParentCondProbs);
	}
	
	/**
	 * Sets partial conditional probabilities from the conditional probabilities given
	 * all normal parent states and given a single abnormal parent state.  Negative values
	 * are replaced by an even share of the remaining probability.  Combinations with
	 * several abnormal parent states get the average of the respective single abnormal
	 * parent conditional probabilities.
	 * @param normalParentCondProbsIn Conditional probabilities of this node's states
	 * given all normal parent node states.
	 * E.g., P(S1 | P1(O), P2(O), P3(O)) where O is the normal parent node state.
	 * @param abnormalParentCondProbsIn Conditional probabilities of this node's states
	 * given one abnormal parent node state per index.
	 * E.g., P(S1 | P1(O), P2(O), P3(X)) or P(S1 | P1(X), P2(O), P3(O)) where O is
	 * the normal parent node state and X is any abnormal parent node state.
	 */
	public void setPartialCondProbs(float[] normalParentCondProbsIn, float[][] abnormalParentCondProbsIn)
	{
		if ((stateNames.size() < 1) || (parentNodes.size() < 1) || (this.getNumParentNodeStateCombs() < 1))
		{
			return;
		}

		//==================================================================
		//The number of unfilled probabilities instantiated to p/d value
		//initially indicated by a negative value that eventually gets distributed
		//and assigned an explicit probability.
		//==================================================================
		int numUnfilledProbs = 0;//p/d
		float filledProbSum = 0.0f;

		//==================================================================
		//Fully assign probabilities for normal common conditional probabilities.
		//==================================================================

		float[] normalParentCondProbs = new float[this.getArrity()];

		//==================================================================
		//Evenly distribute p/d values amongst remaining allotted prob
		//space while replacing any negative probs with p/d values.
		//==================================================================
		for (int k = 0; k < this.getArrity(); k++)
		{ 
			if (normalParentCondProbsIn[k] >= 0)
			{
				normalParentCondProbs[k] = normalParentCondProbsIn[k];
				filledProbSum += normalParentCondProbsIn[k];
			}
			else
			{
				numUnfilledProbs++;
			}
		}
		if (numUnfilledProbs > 0)
		{
			// Negative entries split what the non-negative ones leave of 1. E.g. {0.6, -1, -1}
			// becomes {0.6, 0.2, 0.2}.
			float distribProb = ((1 - filledProbSum) / numUnfilledProbs);
			for (int k = 0; k < this.getArrity(); k++)
			{ 
				if (normalParentCondProbsIn[k] < 0)
				{
					normalParentCondProbs[k] = distribProb;
				}
			}
		}

		//==================================================================
		//Fully assign probabilities for abnormal parent cond probs.
		//==================================================================

		float[][] abnormalParentCondProbs = new float[this.parentNodes.size()][this.getArrity()];

		//==================================================================
		//Process conditional probabilities for single parent node conditional
		//arguments.  Remaining conditional arguments are combinations
		//involving multiple parent cond args, hence, are calculated by taking
		//the average of the respective abnormal parent cond args.
		//==================================================================

		for (int j = 0; j < this.parentNodes.size(); j++)
		{
			numUnfilledProbs = 0;
			filledProbSum = 0.0f;
			
			for (int k = 0; k < this.getArrity(); k++)
			{ 
				// Row j of abnormalParentCondProbsIn must line up with parent j in parentNodes,
				// and every row needs at least arity entries.
				if (abnormalParentCondProbsIn[j][k] >= 0)
				{
					abnormalParentCondProbs[j][k] = abnormalParentCondProbsIn[j][k];
					filledProbSum += abnormalParentCondProbsIn[j][k];
				}
				else
				{
					numUnfilledProbs++;
				}
			}
			if (numUnfilledProbs > 0)
			{
				float distribProb = ((1 - filledProbSum) / numUnfilledProbs);
				for (int k = 0; k < this.getArrity(); k++)
				{ 
					if (abnormalParentCondProbsIn[j][k] < 0)
					{
						abnormalParentCondProbs[j][k] = distribProb;
					}
				}
			}
		}
		
		int numParentNodeStateCombs = this.getNumParentNodeStateCombs();
		float[] estCondProbSums = new float[this.getArrity()];

		//==================================================================
		//Perform iterative estimates for all possible parent node
		//combination states.
		//==================================================================

		float[][] newCondProbs = new float[numParentNodeStateCombs][this.getArrity()];

		for (int i = 0; i < numParentNodeStateCombs; i++)
		{ 
			//==============================================================
			//Compute parent conditional states.
			//==============================================================
			String[] parentNodeStateCombNames = this.getParentNodeStateCombNames(i);

			//==============================================================
			//Estimated conditional probability for parent state combination.
			//==============================================================
			float[] estCondProbs = new float[this.getArrity()];

			//==============================================================
			//Init value of estCondProbSums to {0,0,0,0,...}.
			//==============================================================
			for (int k = 0; k < this.getArrity(); k++)
			{ 
				// The sums are cleared for each combination because the array is shared across
				// iterations.
				estCondProbSums[k] = 0;
			}

			//==============================================================
			//Calc abnormal parent cond prob sums.
			//==============================================================
			int numAbnormalParentCondProbs = 0;
			for (int j = 0; j < parentNodeStateCombNames.length; j++)
			{ 
				String parentNodeStateName = parentNodeStateCombNames[j];
				
				//==========================================================
				//Only process if it is an abnormal parent node state.
				//==========================================================
				if (!parentNodeStateName.equals(this.parentNodes.get(j).getDefaultNormalStateName()))
				{
					for (int k = 0; k < this.getArrity(); k++)
					{ 
						estCondProbSums[k] += abnormalParentCondProbs[j][k];
					}
					numAbnormalParentCondProbs++;
				}
			}
			
			// With no abnormal parent in the combination, the all-normal row is copied; otherwise
			// the rows of the abnormal parents are averaged. E.g. single-abnormal rows {0.1, 0.9}
			// and {0.3, 0.7} give {0.2, 0.8} when both of those parents are abnormal.
			if (numAbnormalParentCondProbs < 1)
			{
				System.arraycopy(normalParentCondProbs, 0, estCondProbs, 0, this.getArrity());
			}
			else
			{
				for (int k = 0; k < this.getArrity(); k++)
				{ 
					estCondProbs[k] = estCondProbSums[k] / numAbnormalParentCondProbs;
				}
			}
			estCondProbs = findProbs(estCondProbs);
			newCondProbs[i] = estCondProbs;
		}
		// newCondProbs has exactly one row per combination, so the length check in setCondProbs
		// always accepts it.
		this.setCondProbs(newCondProbs, true);
	}
	
	/**
	 * Resets prior probabilities to default values.
	 */
	public void resetPriorProbs()
	{
		// Nulling first leaves the field null for a node with no states, since
		// setPartialPriorProbs then returns without assigning.
		this.priorProbs = null;
		this.setPartialPriorProbs(DEFAULT_NORMAL_PRIOR_PROB);
	}
	
	/**
	 * Resets this node's conditional probabilities to default values.
	 */
	public void resetCondProbs()
	{
		// Likewise, the table stays null for a node without parents, or whose parents have no
		// states. verify() requires a table only when parents exist.
		this.condProbs = (float[][])null;
		this.setPartialCondProbs(DEFAULT_NORMAL_PARENT_NORMAL_COND_PROB);
	}
	
	/*###########################################################################
	 * PUBLIC STATIC METHODS
	 *#########################################################################*/
	
	/**
	 * Returns a valid cleaned version of a name.
	 * @param name Name to clean.
	 * @param excludedCleanedNames Names excluded from name generation.
	 * @return Valid cleaned name, or null if no unique name could be found.
	 */
	public static String generateCleanedName(String name,
			ArrayList<String> excludedCleanedNames)
	{
		// name must be non-null, since trim() is called on it.
		String newCleanedName = name.trim();

		//==================================================================
		//If first character is not a letter, then add letter prefix.
		//==================================================================
		if (newCleanedName.equals("") ||
				(CLEANED_LEADING_CHARS.indexOf(newCleanedName.charAt(0)) == -1))
		{
			newCleanedName = "a" + newCleanedName;
		}

		//==================================================================
		//Only allow max length of 30.
		//==================================================================
		if (newCleanedName.length() > 30)
		{
			newCleanedName = newCleanedName.substring(0, 30);
		}
		
		//==================================================================
		//Ensure that all characters are acceptable; otherwise replace
		//with underscore.
		//==================================================================
		for (int i = 0; i < newCleanedName.length(); i++)
		{ 
			String subString = newCleanedName.substring(i, i + 1);
			if (CLEANED_TRAILING_CHARS.indexOf(subString) == -1)
			{
				// replace() changes every occurrence of the character at once and keeps the
				// length, so the index loop stays valid. E.g. "a-b c" becomes "a_b_c".
				newCleanedName = newCleanedName.replace(subString.charAt(0), '_');
			}
		}

		char firstCh = newCleanedName.charAt(0);
		char prevCh = firstCh;
		char nxtCh = firstCh;
		int i = 2;

		//==================================================================
		//Append an increasing integer to the name until it is unique.
		//If the name would exceed the max length, then drop its last
		//character and start counting again.
		//But if string's length is 1, then derive next by incrementing the
		//letter, wrapping from "Z" to "a" and from "z" to "A".
		//==================================================================
		String uniqNewCleanedName = newCleanedName; 
		// This method does not record its result; callers add it to excludedCleanedNames
		// themselves. E.g. with "node" and "node2" excluded, "node3" is returned.
		while (excludedCleanedNames.indexOf(uniqNewCleanedName) != -1)
		{
			String intExt = "" + i;
			if ((newCleanedName.length() + intExt.length()) > 30)
			{
				if (newCleanedName.length() > 1)
				{
					newCleanedName = newCleanedName.substring(0, newCleanedName.length() - 1);
				}
				else
				{
					switch (prevCh)
					{
					case 'Z':
						nxtCh = 'a';
						break;
					case 'z':
						nxtCh = 'A';
						break;
					default:
						nxtCh = (char)(prevCh + 1);
						break;
					}
					if (nxtCh == firstCh)
					{
						return null;
					}
					newCleanedName = "" + nxtCh;
				}
				uniqNewCleanedName = newCleanedName;
				i = 2;
				continue;
			}
			uniqNewCleanedName = newCleanedName + intExt;
			i++;
		}
		return uniqNewCleanedName;
	}
	
	/**
	 * Verifies if given probabilities total 1.0 +/- PROB_EPSILON.
	 * @param v Probabilities vector.
	 * @return True if the sum of all probabilities total 1.0.
	 */
	public static boolean isEqualOne(float[] v)
	{
		float s = 0;

		for (int i = 0; i < v.length; i++)
		{
			s += v[i];
		}
		// A NaN entry makes the sum NaN and the result false. An empty vector sums to 0 and fails.
		return (Math.abs(1 - s) < PROB_EPSILON ? true : false);
	}
	
	/**
	 * Rounds probability values and completes them to a total probability of 1.0.
	 * Undefined values (i.e., value = Float.NaN) receive an even share of the
	 * remaining probability.  If the defined values total more than 1.0, then
	 * all values are scaled down proportionally.
	 * For example, if<br>
	 * P(X_1) = 0.8 and P(X_2) = Float.NaN,<br>
	 * then P(X_2) = 0.2;<br> 
	 * Any remaining rounding difference is added to the smallest value if positive,
	 * or to the largest value if negative.
	 * @param v Probabilities vector.
	 * Undefined probabilities are indicated as Float.NaN.
	 * @return Distributed probabilities.
	 */
	public static float[] findProbs(float[] v)
	{
		// Values are rounded to five decimals, the same scale as PROB_EPSILON used by isEqualOne.
		final float RND_CONST = 100000.0f;
		int m = 0;
		float p = 0;

		float[] u = new float[v.length];
		for (int i = 0; i < v.length; i++)
		{
			u[i] = (Float.isNaN(v[i]) ? v[i] : Math.round(RND_CONST * v[i]) / RND_CONST); 
			if (!Float.isNaN(u[i]))
			{
				p += u[i];
				m++;
			}
		}
		// This is an exact float comparison. A fully defined vector is returned as rounded only
		// when its sum is exactly 1; otherwise it goes through the completion and correction
		// below.
		if ((p == 1) && (m == u.length))
		{
			return u;
		}
		
		float d;

		// When the defined values already exceed 1, each undefined entry first gets the mean of
		// the defined ones, then every entry is divided by the total. E.g. {0.8, 0.6, NaN}: the
		// mean is 0.7 and the total 2.1, giving about 0.38095, 0.28571 and 0.33333.
		if ((m > 0) && (p > 1))
		{
			int w = m;
			float d1 = p / w;
			float t = 0;
			
			for (int i = 0; i < u.length; i++)
			{
				if (Float.isNaN(u[i]))
				{
					u[i] = d1;
				}
				t += u[i];
			}
			for (int i = 0; i < u.length; i++)
			{
				u[i] = Math.round(RND_CONST * (u[i] / t)) / RND_CONST;
			}
		}
		else
		{
			// Undefined entries share what is left of 1. E.g. {0.9, NaN} gives d = 0.1, which is
			// how the default prior becomes {0.9, 0.1}. When every entry is defined, w is 0, but d
			// is never stored because no entry is NaN.
			int w = u.length - m;
			d = Math.round(RND_CONST * ((1 - p) / w)) / RND_CONST;
			
			for (int i = 0; i < u.length; i++)
			{
				if (Float.isNaN(u[i]))
				{
					u[i] = d;
				}
			}
		}
		
		int imin = -1;
		int imax = -1;
		float t = 0;

		// The first entry seeds both imin and imax. Because of the else-if, each later entry can
		// move only one of them.
		for (int i = 0; i < u.length; i++)
		{
			if ((imin == -1) || (imax == -1))
			{
				imin = i;
				imax = i;
			}
			else if (u[i] < u[imin])
			{
				imin = i;
			}
			else if (u[i] > u[imax])
			{
				imax = i;
			}
			
			t += u[i];
		}
		
		// The rounding residual goes to a single entry so the total lands on 1. A fully defined
		// {0.5, 0.3} is not rescaled: the missing 0.2 is added to the smallest entry, giving {0.5,
		// 0.5}. In the example above, the sum 0.99999 lifts 0.28571 to 0.28572.
		d = 1 - t;
		if (d > 0)
		{
			u[imin] += d;
		}
		else if (d < 0)
		{
			u[imax] += d;
		}

		return u;
	}

	/**
	 * Verifies that this node is internally consistent.
	 * @throws VerifyException If this node has parent nodes but no conditional probability table.
	 */
	@Override
	public void verify()
	throws VerifyException
	{
		// Only a node with parents needs a table; root nodes keep condProbs null.
		if (this.parentNodes != null && !this.parentNodes.isEmpty() && this.condProbs == null)
		{
			throw new VerifyException(this, "Conditional probability table is missing");
		}
	}
}
