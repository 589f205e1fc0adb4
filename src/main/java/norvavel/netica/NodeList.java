package norvavel.netica;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A NodeList is a collection of Nodes.
 * <p>NodeList extends java.util.Vector and adds code to build the native nodeLists 
 * that are passed to the native Netica-C API. 
 * <p>Note that null objects may live in the Vector.
 * <p>NodeLists may be created "manually" as follows:
<pre>
	NodeList      nl   = new NodeList(net);
	Node leaf = net.getNode("A");
	nl.addElement(leaf);

	leaf = net.getNode("b");
	nl.addElement(leaf);
</pre>
 * @see Node
 * @see Net
 */
public class NodeList extends Vector   {

   Net    parentNet;
   Environ parentEnv;

   /**
	 * Constructs an empty NodeList for the Net 'parentNet'.
	 */
   public NodeList (Net net) throws NeticaException {

      super(100);

      parentNet = net;
      parentEnv = parentNet.parentEnv;
  
      Util.log("NETICA: created empty NodeList of initialCapacity 100");
	}

   /**
    * Makes a copy of 'nl'.
    */
   public NodeList(NodeList nl) throws NeticaException {
      super(nl);

      parentNet = nl.parentNet;
      parentEnv = nl.parentEnv;

      Util.log("NETICA: copy constructed a NodeList of length: " + this.size());
   }
	

   /**
     * Constructs a NodeList for the Net 'parentNet' based on a pre-existing native nodelist, 
	  * "nodeListPtr".
	  * Elements with null values in nodeListPtr 
	  * will be translated to null values when the java Vector is created.
	  * @see #getNodeListPtr
	  */
   NodeList(long nodeListPtr, Net net) throws NeticaException {
      super(100);

      parentNet = net;
      parentEnv = parentNet.parentEnv;

      int len = NETICA.LengthNodeList_bn(nodeListPtr);
      parentEnv.testForError();

      if (len < 0) {
         throw new NeticaException(
             NeticaException.INTERNAL_ERROR_JAVAEXCEPTION, 
             "Internal System Error; invalid native Netica nodelist");
      }

      for (int i=0; i < len; i++) {

         long nativeNode = NETICA.NthNode_bn(nodeListPtr, i);

         if (nativeNode == 0) {
            this.add (null);
         }

         else {

            this.add(Node.getNodeFromPtr(nativeNode, parentNet));
         }
      }
      Util.log("NETICA: created NodeList of length: " + len);
   }



   /**
    * Returns the Net this NodeList belongs to.
    */
   public Net getNet() {
      return parentNet;
   }

    /*
	  * Creates a native nodelist of the nodes of this list and returns a pointer to it,
	  * checking the nodes against this list's parentNet.
	  */
	 synchronized long getNodeListPtr() throws NeticaException {
		 return this.getNodeListPtr(parentNet);
	 }



   /*
	  * Creates a native nodelist of the nodes of this list and returns a pointer to it.
	  * Null elements are added to the native nodelist as null nodes.
	  * @throws
	  * NeticaException if the nodes come from different nets, or
	  * if any of them are from a net different from the argument net.
	  */
    synchronized long getNodeListPtr(final Net parentNetIn) 
        throws NeticaException {

      long nodeListPtr  = NETICA.NewNodeList2_bn(
         0, 
		 parentNetIn.netPtr);

	  // check for uniform parentNet
      Net lastNet = null;
	  int  foreachIdx = 0;
	  
	  
	  Enumeration elements = this.elements(); 
      while (elements.hasMoreElements()) {
	  
         Node theNode = (Node) elements.nextElement();

         if (theNode == null) {  //put in a NULL Node as a placeholder

             NETICA.AddNodeToList_bn(
           	    0,
		        nodeListPtr,
                foreachIdx++);
         }
         else {
			if (lastNet == null) {
               lastNet = theNode.getNet();
               if (parentNetIn != null) {
                  if (lastNet.netPtr != parentNetIn.netPtr) {
                     throw new NeticaException("Nodelist has nodes from net "
                                               + lastNet.getName()
                                               + " when it should only have nodes from net "
                                               + parentNetIn.getName());
                  }
               }
            }
            else {
               if (theNode.getNet() != lastNet ) {
                  throw new NeticaException("Nodelist has nodes from different nets: "
                                            + lastNet.getName()
                                            + " and " 
                                            + theNode.getNet().getName());
               }
            }

	        Util.log("nodelist[" + foreachIdx + "]=" + theNode.getName());
            NETICA.AddNodeToList_bn(
                 theNode.nodePtr,
                 nodeListPtr,
                 foreachIdx++);
         } // element i is not null       
      } // foreach

      return nodeListPtr;
   }  // getNodeListPtr(Net) method



	 // same as get(), but returns the element as a Node; elements may be null.
	 public Node getNode(int i) throws ArrayIndexOutOfBoundsException {
    return (Node) get(i);
	 }



   public static int[] mapStateList(int[] oldStates, NodeList oldList, NodeList newList) throws NeticaException {
  /*
	 * Maps a list of state indexes, ordered like the nodes of oldList, into a list
	 * ordered like the nodes of newList.
	 * oldStates, oldList and newList must all have the same number of elements.
	 */

		// Assert that oldStates[], oldList and newList are of the same 
		// length.
		if (oldStates.length != oldList.size() ||
		    oldStates.length != newList.size()) {

				throw new NeticaException(
          "srcStates.length, srcNodes.size(), and destNodes.size() must all be of equal length.");
		}

		oldList.testIntegrity();
		newList.testIntegrity();

		int newStates[] =  new int[oldStates.length];

		for (int i = 0; i < oldList.size(); i++) {

			Node newNode = (Node) (newList.get(i));

			int origIndex = oldList.indexOf(newNode);
	
			if (origIndex < 0) {
				newStates[i] = norvavel.netica.State.EVERY_STATE;
			}
			else {
				newStates[i] = oldStates[origIndex];
			}
		}

		return newStates;
	}

	// Checks that all non-null nodes of this list belong to the same net.
	void testIntegrity() throws NeticaException {
		Net lastNet = null;

		Enumeration elements = this.elements();
		while (elements.hasMoreElements()) {

			Node theNode = (Node) elements.nextElement();

			if (theNode == null) { continue; }

			if (lastNet == null) {
				lastNet = theNode.getNet();
			}
			else {
				if (theNode.getNet() != lastNet) {
					throw new NeticaException("Nodelist has nodes from different nets: "
					   + lastNet.getName()
					   + " and " 
					   + theNode.getNet().getName());
				}
			}
        }
	}

 void testfromNet(final Net parentNetIn) throws NeticaException {
    if (null == parentNetIn) {
       return;
    }

    Enumeration elements = this.elements();
    while (elements.hasMoreElements()) {
    
	      final Node theNode = (Node) elements.nextElement();

           if (theNode == null) { continue; }

           if (theNode.getNet() != parentNetIn) {
       	      throw new NeticaException("Nodelist has nodes that are from : "
				  + theNode.getNet().getName()
				  + ", when they should all be from "
				  + parentNetIn.getName());
		}

	}
   return;
}

} // NodeList class
