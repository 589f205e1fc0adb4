package com.solralia.daccess;

import com.solralia.core.ObservedSignal;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import norvavel.netica.Environ;
import norvavel.netica.Net;
import norvavel.netica.NeticaException;
import norvavel.netica.Node;
import norvavel.netica.NodeList;
import norvavel.netica.Streamer;

/*
 * for each decision node, update the following:
 * Decision Node Manager, 
 * parent nodes, children nodes
 * states
 * node associated component
 * conditional probabilities for decision nodes
 * prior probabilities for nodes that have no parents
 * conditional probabilities for fault nodes that have parents
 */
public class ImportDneFile {

	private String filename;
	
	public ImportDneFile(String importFileName){
		this.filename=importFileName;
	}
	
	/**
	 * Builds decision nodes from a Netica net. Leaf nodes must match existing fault nodes by
	 * title, and every other node becomes a new decision node. Errors are collected and thrown
	 * together, and any collected error removes all decision nodes in finally. Warnings are only
	 * printed when the import succeeds.
	 */
	public void importDNE(Project model) throws Exception {
		Environ env=null;
		Net net =null;
		StringBuilder error = new StringBuilder();
		StringBuilder warning = new StringBuilder();
		// Fetched outside the try so that finally can clear it.
		DecisionNodeManager dNodeManager = model.getDecisionExpertManager().getBNet().getDecisionNodeManager();
		try {
			try {
				env = new Environ("NETICA_LICENSE_KEY_PLACEHOLDER");
			} catch (NeticaException ne) {
				// Only one environment can be open: the diagnosis engine's is used and left open.
				if (Environ.getDefaultEnviron() == null)
					throw ne;
			}
			
			if(filename==null || filename.length()==0) // if input filename is invalid
				throw new Exception("Error: Filename cannot be null.");
			net = new Net(new Streamer(filename));
			
			// get all the nodes and store them in appropriate lists
			List<Node> allNodes = net.getNodes();
			List<Node> leafNode = new LinkedList<Node>();
			List<Node> remNode = new LinkedList<Node>();
			for(Node cur: allNodes){
				// A node with no children is treated as a fault node, and every other node as a
				// decision node.
				if(cur.getChildren().size()==0) // if it is a leaf node
					leafNode.add(cur);
				else
					remNode.add(cur);
			}

			CorrelationModelManager corrModelManager = model.getCorrModelManager();
			ComponentManager compManager = model.getCompManager();
			FaultNodeManager faultManager = model.getDecisionExpertManager().getBNet().getFaultNodeManager();
			Map<String, DecisionNode> dNodeMap = new HashMap<String, DecisionNode>();
			Map<String, FaultNode> fNodeMap = new HashMap<String, FaultNode>();
			Map<String, Object> assCompMap = new HashMap<String, Object>();
			
			faultManager.getElements();
			// Decision nodes are only ever created from scratch, never merged.
			if(dNodeManager.getElements().size()!=0)
				throw new Exception("Error: Some nodes already exist in diagnostic model. Cannot merge.");
			
			for(FaultNode fNode: faultManager.getElements())
				fNodeMap.put(fNode.getName(), fNode);
			
			for(CorrelationModel corrModel: corrModelManager.getElements()){
				ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
				for(ObservedSignal obsSig: obsSigMngr.getElements())
					assCompMap.put(obsSig.getName(), obsSig);
			}

			// Components go in after observed signals, so a component replaces a signal that has
			// the same name.
			for(MComponent mcomp: compManager.getElements())
				assCompMap.put(mcomp.getName(), mcomp);
			
			// checks if all the leaf nodes in dne file match fault nodes in FTE
			for(Node cur: leafNode){  //title: node name, name: node ID number
				FaultNode fn = fNodeMap.get(cur.getTitle());
				if(fn==null) {//if there is difference
					error.append("Error - corresponding fault node does not exist: netica node name - "
							+cur.getName()+" netica node title - "+cur.getTitle()+"\n");
					continue;
				}
				ArrayList<String> fnStates = fn.getStateNames();
				int numStates = cur.getNumStates();
				boolean match = true;
				// Every Netica state must be named by the fault node. Fewer states than the fault
				// node only gives a warning, while more states is an error.
				for(int i=0; i<numStates; i++)
					if(!fnStates.contains(cur.state(i).getName()))
						match=false;
				if(!match)
					error.append("Error - state names mismatch: netica node name - "+cur.getName()+"\n");
				if(numStates<fnStates.size())
					warning.append("Warning - number of states in netica node is less than corresponding fault node: netica node name - "
							+cur.getName()+"\n");
				else if(numStates>fnStates.size())
					error.append("Error - number of states in netica node is greater than corresponding fault node: netica node name - "
							+cur.getName()+"\n");
			}			    

			// checks if all the remaining nodes have correct corresponding component
			for(Node cur: remNode){
				if(cur.user().getString("component")==null)
					error.append("Error - associated component is not specified in dne file: netica node name - "
							+cur.getName()+"\n");
				else if(assCompMap.get(cur.user().getString("component"))==null)
					error.append("Error - associated component not found in FTE: netica node name - "
							+cur.getName()+" component - "+cur.user().getString("component")+"\n");				
			}
			
			// Validation errors stop the import before any decision node is created.
			if(error.length()!=0){
				error.append(warning);
				throw new Exception(error.toString());
			}
			
			// set name and associated component of each decision node
			for(Node cur: remNode){
				// All decision nodes are created before any children are resolved, so a child that
				// is a decision node is found whatever order the nodes come in.
				DecisionNode dNode = new DecisionNode();
				dNode.setName(cur.getTitle());
				Object comp = assCompMap.get(cur.user().getString("component"));
				// The map only holds components and observed signals, so anything that isn't an
				// MComponent is an ObservedSignal.
				if(comp instanceof MComponent)
					dNode.setAssocElement((MComponent)comp);
				else
					dNode.setAssocElement((ObservedSignal)comp);
				
				dNodeMap.put(cur.getTitle(), dNode);
				dNodeManager.addElement(dNode);
			}	
			
			// get children of each decision node and set the node state of each decision node
			// note: set parent nodes later after all decisionNodes are created
			for(Node cur: remNode){
				DecisionNode dNode = dNodeMap.get(cur.getTitle());
				ArrayList<BNode<?>> children = new ArrayList<>();
				List<Node> cList = cur.getChildren();
				boolean normal=true;
				for(Node leaf: cList){
					BNode child=null;
					String leafName = leaf.getTitle();
					if(dNodeMap.get(leafName)!=null)
						child=dNodeMap.get(leafName);
					else if(fNodeMap.get(leafName)!=null)
						child=fNodeMap.get(leafName);

					if(child!=null)
						children.add(child);
					else{
						error.append("Error - (should never happen) child does not exist in decision nodes and fault nodes: netica node name - "
								+cur.getName()+" children name - "+leafName+"\n");
						normal = false; // at least one of the children caused an error
					}
				}
				if(normal) // no errors for children
					dNode.setChildNodes(children);
				else 
					error.append("Error - could not set children of the decision node or fault node: netica node name - "
							+cur.getName()+"\n");
				
				int numState = cur.getNumStates();
				ArrayList<String> dNodeState = new ArrayList<>();
				for(int i=0; i<numState; i++)
					dNodeState.add(cur.state(i).getName());

				dNode.setStateNames(dNodeState);
			}
			 
			// get all parents for every node and set them properly
			for(Node cur: allNodes){
				BNode bNode =null;
				List<Node> pList = cur.getParents();
				String curName = cur.getTitle();
				
				if(dNodeMap.get(curName)!=null) // if current node is a decision node
					bNode = dNodeMap.get(curName);
				else
					bNode=fNodeMap.get(curName);
				if(bNode==null)
					error.append("Error - (should never happen) parent does not exist in decision nodes and fault nodes: netica node name - "
							+cur.getName()+"\n");

				ArrayList<BNode<?>> parents = new ArrayList<BNode<?>>();
				for(Node par: pList){
					String parName = par.getTitle();
					BNode parent =null;

					// Parents are only looked up among decision nodes, so a fault node as a parent
					// is reported as an error.
					parent=dNodeMap.get(parName);
					if(parent!=null) // if parent is decision node
						parents.add(parent);
					else{
						error.append("Error - (should never happen) parent does not exist in decision nodes and fault nodes: netica node name - "
								+cur.getName()+" parent - "+parName+"\n");
					}
				}
				bNode.setParentNodes(parents);
			}
			
			// if there are any errors up to this point, don't go ahead with conditional probabilities
			if(error.length()!=0)
				throw new Exception(error.append(warning).toString());
			
			for(Node nNode: allNodes){
				BNode<?> bNode=null;
				NodeList nPar = nNode.getParents();
				int nParSize = nPar.size();
				// Used as the prior for parentless nodes, and reused as the buffer for each
				// per-row lookup below.
				float[] nProbs = nNode.getCPTable(null); // get the CPtable probabilities that does not depend on parent states
				String nName = nNode.getTitle();
				boolean isFaultNode=false;
				
				if(dNodeMap.get(nName)!=null) // if current node is a decision node
					bNode = dNodeMap.get(nName);
				else if(fNodeMap.get(nName)!=null){// if current node is a fault node
					bNode=fNodeMap.get(nName);
					isFaultNode=true;
				}else
					error.append("Error - (should never happen) node does not exist in decision nodes and fault nodes: netica node name - "
							+nNode.getName()+"\n");
				

				if(nParSize==0){ // if it is a node that has no parents
					if(isFaultNode){ // fault node priors follow the fault node's state order
						float[] bPrior = new float[bNode.getArrity()];
						for(int i=0; i<nNode.getNumStates(); i++)
							bPrior[bNode.getStateNames().indexOf(nNode.state(i).getName())]=nProbs[i];
						nProbs=bPrior;
					}
					bNode.setPriorProbs(nProbs);
					continue;
				}
				// Rows are the parent state combinations counted by the BNode, and columns are the
				// Netica node's states.
				int bRow = bNode.getNumParentNodeStateCombs();// number of parent combination 
				int nCol = nNode.getNumStates(); 
				float[][] nNodeProb = new float[bRow][nCol];
				int[] maxPStates = new int[nParSize];
				int[] tempParStates = new int[nParSize];
				int curPointer=0; // pointer to iterate through parent states
				
				for(int i=0; i<nParSize; i++){
					Node par = (Node) nPar.get(i);
					maxPStates[i]=par.getNumStates();
				}
				
				for (int i=0; i<nParSize; i++) // resets the parent state array
					tempParStates[i]=0;

				// Steps through parent states like an odometer, with parent 0 changing fastest.
				// For two parents with 2 and 3 states the rows are
				// (0,0),(1,0),(0,1),(1,1),(0,2),(1,2). After the last row the states wrap back to
				// all zeros.
				for (int i=0; i<bRow; i++){// checks each row 
					// Each row keeps its own copy of the first nCol values.
					nNodeProb[i]=Arrays.copyOfRange(nNode.getCPTable(tempParStates, nProbs),0,nCol); // get cpt table for a particular set of parent states
					if(tempParStates[curPointer]<maxPStates[curPointer]-1)
						tempParStates[curPointer]=tempParStates[curPointer]+1;
					else if(tempParStates[curPointer]==maxPStates[curPointer]-1){
						curPointer=0;
						for(int k=0; k<nParSize; k++){
							if(tempParStates[curPointer]!=maxPStates[curPointer]-1){
								tempParStates[curPointer]=tempParStates[curPointer]+1;
								break;
							}
							else{
								tempParStates[curPointer]=0;
								curPointer++;
							}
						}
						curPointer=0;
					}
				}

				if(!isFaultNode){ // if the node is a decision node
					bNode.setCondProbs(nNodeProb); // set decision node conditional probabilities
					continue;
				}
				// if the node is a fault node
				int bCol = bNode.getArrity(); 
				float[][] bNodeProb = new float[bRow][bCol];
				// initialize all values to zero
				for(float[] row: bNodeProb)
					Arrays.fill(row, 0);
				
				ArrayList<String> bStates = bNode.getStateNames();
				for(int i=0; i<nCol; i++){
					try{
						copyCol(bNodeProb, nNodeProb, bStates.indexOf(nNode.state(i).getName()), i);
					}catch(Exception e){ // if destCol of bNodeProb and srcCol of nNodeProb do not match
						error.append("Error - "+e.getMessage()+" : netica node name - "+nNode.getName()+"\n");
					}
				}
				// Fault node tables have zeros removed before they are stored.
				removeZero(bNodeProb); // removes any zero probabilities
				bNode.setCondProbs(bNodeProb);
			}
			if(error.length()!=0)
				throw new Exception(error.append(warning).toString());
			if(warning.length()!=0)
				System.out.println(warning.toString());
		} finally {
			// Only errors collected in the buffer remove the decision nodes. An exception thrown
			// from elsewhere leaves the nodes added so far in place.
			if(error.length() != 0){
				dNodeManager.removeAllElements();
			}
			// Releases the Netica net and environment on every path.
			if (net != null) {
	            net.finalize();
	        }
			if (env != null) {
	            env.finalize();
	        }
		}
	}
	
	/* copies srcCol of the source array into destCol of the destination array.
	 * both arrays should have the same number of rows and the given
	 * columns should exist in each. destination and source arrays should be 2D
	 * float arrays
	 */
	public void copyCol(float[][] dest, float[][] src, 
			int destCol, int srcCol) throws Exception{
		// Both arrays must have at least one row, the same number of rows, and column indices
		// inside each array.
		int rowA = dest.length;
		int colA = dest[0].length;
		int rowB = src.length;
		int colB = src[0].length;
		if(rowA!=rowB)
			throw new Exception("number of rows do not match in both arrays");
		else if(destCol>=colA || srcCol>=colB)
			throw new Exception("max columns in array is less than the specified");
		else
			for(int i=0; i<rowA; i++)
				dest[i][destCol]=src[i][srcCol];
		
	}

	/*
	 * removes any 0 probability in any row and gets to 1
	 */
	public void removeZero(float[][] probs) throws Exception{
		// Every value at or below 1e-5 is raised to 1e-5, then the largest entry absorbs the
		// difference so the row sums to 1. For example, [0, 0.3, 0.7] becomes [0.00001, 0.3, 0.7]
		// with sum 1.00001, and 0.7 becomes 0.69999.
		float minVal = (float) 0.00001;
		int maxCol=0; // stores index of maximum probability in each row
		float sum = 0; // stores sum of row probabilities
		for(int i=0; i<probs.length; i++){
			maxCol=0;
			sum=0;
			// Every row is read as if it has as many columns as row 0.
			for(int j=0; j<probs[0].length; j++){
				if(probs[i][j]<=minVal)
					probs[i][j]=minVal;
				else if(probs[i][j]>probs[i][maxCol])
					maxCol=j;
				sum+=probs[i][j];
			}
			if(sum>=1) // if sum of probabilities in the row is greater than or equal to 1
				probs[i][maxCol]=probs[i][maxCol]-sum+1;
			else
				probs[i][maxCol]=probs[i][maxCol]+1-sum;
		}
	}
}
