/*
 * Builds a Netica belief network from a project BNet and answers diagnosis queries on it.
 * buildBNet must run first: it turns every decision node, and every fault node that has parents,
 * into a Netica node keyed by cleaned name, links parents, loads prior or conditional tables and
 * compiles the net. enterFinding and retractFindings then set evidence on fault nodes, getBelief
 * reads beliefs from decision nodes, and exportToFile writes the net out. The Netica environment
 * is static and shared by every instance, while the net and node map belong to one instance and
 * are cleared by destroyBNet.
 */
package com.solralia.bnet;

import com.solralia.core.DiagnosticModelException;
import com.solralia.core.MState;
import com.solralia.core.Namable;
import com.solralia.core.UserToolkit;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.BNetInterface;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import norvavel.netica.Environ;
import norvavel.netica.Net;
import norvavel.netica.NeticaException;
import norvavel.netica.Node;
import norvavel.netica.Streamer;

public class NeticaNet implements BNetInterface{
    /**
     * Created lazily on the first buildBNet call of any instance and then reused; nothing here
     * resets it.
     */
    private static Environ neticaEnv=null;
    private Net neticaNet;
    private Map<String, Node> neticaNodes; //map cleaned node name --> NeticaNode
    /**
     * Read once per instance from the environment; when it equals NETICA ignoring case,
     * enterFinding drops unknown states silently instead of mapping or rejecting them.
     */
    private String bnBehaviour=System.getenv("CHA_BN_BEHAVIOUR");

    public NeticaNet(){
        super();
    }

    @Override
    public void buildBNet(BNet bnet) throws DiagnosticModelException{
	try{
	    if (neticaEnv==null){
		neticaEnv=new Environ("YOUR_NETICA_LICENSE_KEY");
	    }


            // A fresh map and net on each build, so calling buildBNet again replaces this
            // instance's previous model; LinkedHashMap keeps nodes in creation order.
            neticaNodes=new LinkedHashMap<String,Node>();
            neticaNet = new Net();

            //create netica node for each decision node and fault node having parent
            ArrayList<BNode<?>> nodes=new ArrayList<BNode<?>>();
            // Decision nodes are always included; fault nodes without parents are left out, so
            // findings on them find no Netica node.
            nodes.addAll(bnet.getDecisionNodeManager().getElements());
            for (BNode<?> node: bnet.getFaultNodeManager().getElements()){
                if (node.hasParentNodes()){
                    nodes.add(node);
                }
            }

            // All nodes are created before any link is added, because a link needs the parent's
            // Netica node to exist. createNeticaNode returns null for a node without states, and
            // that null is stored under its name.
            for (BNode<?> node: nodes){
		neticaNodes.put(node.getCleanedName(),createNeticaNode(node));
            }

            //add parent links to each node
            for (BNode<?> node: nodes){
                Node nnode=neticaNodes.get(node.getCleanedName());
                // Nodes with no Netica node, or for which isConnected is false, get no links.
                if (nnode!=null && node.isConnected()){
		    List<BNode<?>> parentNodes=node.getParentNodes();
                    if (parentNodes!=null){
			//links are added in reverse order of the parent list
                        for (int i=parentNodes.size()-1;i>=0;i--){
                            BNode<?> pnode=parentNodes.get(i);
                            nnode.addLink(neticaNodes.get(pnode.getCleanedName()));
                        }
                    }
                }
            }

            // set probabilities for each node
            for (BNode<?> node: nodes){
                Node nnode=neticaNodes.get(node.getCleanedName());
                if (nnode !=null){
                    if (node.hasParentNodes()){
			//probs specified in 2 d array but netica needs 1 d table, copied row by row
                        float[][] fcpt = node.getCondProbs();
                        // Example: two parent combinations with three states each give a 2x3 array
                        // copied into a 6-slot table, row 0 into slots 0-2 and row 1 into slots
                        // 3-5. Every row is taken to be as long as row 0.
                        float[] dcpt = new float[fcpt.length*fcpt[0].length];
                        for (int i = 0 ; i < fcpt.length ; i++){
                            System.arraycopy(fcpt[i],0,dcpt,i*fcpt[0].length,fcpt[0].length);
                        }
                        nnode.setCPTable(dcpt);

                    }
                    else{
			
                        // Only decision nodes can reach this branch, since parentless fault nodes
                        // were excluded above; their one-row prior is used as is.
                        nnode.setCPTable(node.getPriorProbs());
                    }
                }
            }

            // Compiling after every table is set leaves the net ready for findings and belief
            // queries.
            neticaNet.compile();

        }
        catch (NeticaException ne){
	    // The partial net is torn down first; a failure of that cleanup is ignored so the Netica
	    // error is the one reported.
	    try{
		destroyBNet();
	    }
	    catch (DiagnosticModelException dme){
		//ignore
	    }
            throw new DiagnosticModelException(this,"Unable to initialize diagnostic model",ne);
        }

    }

    /**
     * Returns null when there is no net, no node or no state names. Otherwise states cleaned to
     * "ok" and "fail" give the list "ok,fail" once the trailing comma is cut.
     */
    private Node createNeticaNode(BNode<?> node) throws NeticaException{
	Node nnode=null;
	if (neticaNet !=null && node !=null){
	    StringBuilder stateList=new StringBuilder();
	    List<String> stateNames=node.getStateNames();
	    if (stateNames !=null && !stateNames.isEmpty()){
		for (String stateName: stateNames){
		    stateList.append(node.getCleanedStateName(stateName)).append(",");
		}
		nnode=new Node(node.getCleanedName(),stateList.substring(0,stateList.length()-1),neticaNet);
		// Import DNE finds nodes by title and a decision node's element by the "component" field.
		nnode.setTitle(node.getName());
		if (node instanceof DecisionNode && node.getAssocElement() instanceof Namable){
		    nnode.user().setString("component",((Namable)node.getAssocElement()).getName());
		}
	    }
	}	
	return nnode;
    }

    /**
       Method retracting all findings from the bnet
    **/     
    @Override
    public void retractFindings(){
	// Does nothing before buildBNet, and Netica errors are swallowed so callers need no handler.
	if (neticaNet !=null){
	    try{
		neticaNet.retractFindings();
	    }
	    catch (NeticaException ne){
		//ignore
	    }
	}
    }

    /**
       Method called to enter finding to the bnet
    **/
    @Override
    public void enterFinding(FaultNode node, String stateName) throws DiagnosticModelException{
        //only allow findings for certain states based on bnet behaviour
	if (bnBehaviour !=null && bnBehaviour.equalsIgnoreCase("NETICA")){
	    // In NETICA mode a state the node does not have is dropped with no finding and no error.
	    if (!node.isState(stateName)){
		return;
	    }
	}
	else{
	    //default bnet behaviour
	    if (stateName.equals(MState.State.UNDECIDED.name())){
		// UNDECIDED is entered as the node's default normal state rather than left without a
		// finding.
		stateName=node.getDefaultNormalStateName();
	    }
	    else{
		if (!node.isState(stateName)){
		    throw new DiagnosticModelException(this,"Invalid State "+stateName+" for Node "+node.getName());
		}
	    }
	}


        // A node absent from the map, such as a fault node with no parents, gets no finding and no
        // error.
        Node nnode=neticaNodes.get(node.getCleanedName());
	try{
	    if (nnode !=null){
		nnode.finding().enterState(node.getCleanedStateName(stateName));
	    }
	}
	catch (NeticaException ne){
	    throw new DiagnosticModelException(this,"Diagnosis error",ne);
	}
    }

    /*
      DECISION NODE QUERY
    */
    @Override
    public float getBelief(DecisionNode node, String stateName) throws DiagnosticModelException{
        // An unknown state yields NaN rather than an error; BeliefEvent.getCurrBelief reports a
        // NaN belief as -1.
        if (node.isState(stateName)==false) {
	    return Float.NaN;
        }

        Node nnode = neticaNodes.get(node.getCleanedName());
        if (nnode !=null){
            try{
                return nnode.getBelief(node.getCleanedStateName(stateName));
            }
            catch (NeticaException ne){
                throw new DiagnosticModelException(this,ne);
            }
        }
        else{
            throw new DiagnosticModelException(this,String.format("Cannot compute belief. Netica node not defined for %s",node.getName()));
        }


    }

    @Override
    public void exportToFile(String fileName) throws DiagnosticModelException{
	// A null file name or an unbuilt net makes this do nothing.
	if (neticaNet !=null && fileName !=null){
	    try{
		neticaNet.write(new Streamer(fileName));
	    }
	    catch (NeticaException ne){
		throw new DiagnosticModelException(this,String.format("Error exporting bnet to %s",fileName),ne);
	    }
	}
    }

    @Override
    public void destroyBNet() throws DiagnosticModelException{
	// With the map empty, getBelief throws for every node and enterFinding does nothing until the
	// next build.
	if (neticaNodes !=null){
	    neticaNodes.clear();
	}
	if (neticaNet !=null){
	    try{
		neticaNet.finalize();
	    }
	    catch (NeticaException ne){
		throw new DiagnosticModelException(this,UserToolkit.getDetailedErrorMessage(ne));
	    }
	}
    }

}
