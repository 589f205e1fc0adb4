/*
 * Wraps one native Bayes net and forwards each operation to the NETICA native calls, checking the
 * parent Environ for an error after each call. A Net is bound to its native net by hookupToNative,
 * which registers the Java object with the native side; getNetFromPtr reads that registration
 * back, so a native pointer reached from anywhere (net listings, time expansion) maps to one
 * reused Java object, or a new one of a configurable class. The static constructor-class settings
 * and the object counter are shared by all nets and travel with serialized nets. The native
 * pointer is zeroed on deletion or delete callback, after which assertNetIsViable rejects use.
 */
package norvavel.netica;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class Net extends General {
	/**
	 * Native net pointer; 0 once the native net has been deleted, either through finalize or
	 * onDeleteCallback.
	 */
	long netPtr;
	private Object userData;

	/**
	 * Class name used by getNetFromPtr to build Java wrappers for native nets, unless the Environ
	 * overrides it; changed only by setConstructorClass and readObject.
	 */
	private static String constructorClass = "norvavel.netica.Net";
	/**
	 * Set only by setConstructorClass; readObject can change constructorClass without setting
	 * this, so getNetFromPtr then still ignores it.
	 */
	private static boolean constructorClassHasBeenSet = false;

	/**
	 * Shared counter behind default net names; synchronized increment so concurrent constructors
	 * get distinct numbers, for example the first two nets become Unnamed_1 and Unnamed_2.
	 */
	static int objectCount = 0;
	synchronized static int newObjectCount () {
		return ++objectCount;
	}

	/////////////////////////////////////////////////////////////
	//			Public Constants
	/////////////////////////////////////////////////////////////

	public static final int BELIEF_UPDATE = 0x100;
	public static final long FIRST_CASE = -15;
	public static final long NEXT_CASE = -14;
	public static final long NO_MORE_CASES = -13;
	public static final int DEFAULT_SAMPLING = 0;
	public static final int JOIN_TREE_SAMPLING = 1;
	public static final int FORWARD_SAMPLING = 2;

	/**
	 * Visual-info flags for reading a net; only READNET_NO_WINDOW is used in this class, by the
	 * Streamer constructor.
	 */
	static final int READNET_NO_VISUAL_INFO = 0;
	static final int READNET_NO_WINDOW = 0x10;
	static final int READNET_MINIMIZED_WINDOW = 0x30;
	static final int READNET_REGULAR_WINDOW = 0x70;



	/////////////////////////////////////////////////////////////
	//			Constructors
	/////////////////////////////////////////////////////////////
	public Net (Environ env) throws NeticaException {
		// The class-level lock serializes native creation and hookup across all constructors,
		// getNetFromPtr and finalize of this class.
		synchronized (getClass ()) {
			// The local pointer is handed to hookupToNative, which stores it in the field; the
			// error check sits between so a failed creation throws before any registration.
			long netPtr = NETICA.NewNet_bn ("Unnamed_" + newObjectCount(), env.envPtr);
			env.testForError ();
			hookupToNative (netPtr, env);
		}
	}

	public Net () throws NeticaException {
		this (Environ.getDefaultEnviron ());
	}

	/**
	 * Builds a net by reading it from the stream, in the stream's Environ.
	 */
	public Net (Streamer inStream) throws NeticaException {
		synchronized (getClass ()) {
			// parentEnv is needed before hookup so testForError can report a read failure.
			parentEnv = inStream.parentEnv;
			netPtr = NETICA.ReadNet_bn (inStream.streamPtr, READNET_NO_WINDOW);
			parentEnv.testForError ();
			hookupToNative (netPtr, parentEnv);
		}
	}

	/**
	 * Copies an existing net under a new name into the given environ.
	 */
	public Net (Net net, String newName, Environ newEnv, String options) throws NeticaException {
		synchronized (getClass ()) {
			parentEnv = newEnv;
			netPtr = NETICA.CopyNet_bn (net.netPtr, newName, newEnv.envPtr, options);
			// Errors are checked in both environs because the copy reads from the source net and
			// creates in the target.
			net.getEnviron ().testForError ();
			parentEnv.testForError ();
			hookupToNative (netPtr, parentEnv);
		}
	}

	/////////////////////////////////////////////////////////////
	//			Native Hookup
	/////////////////////////////////////////////////////////////
	private void hookupToNative (long netPtr, Environ parentEnv) throws NeticaException {
		// Stores the pointer and environ, then registers this object with the native net so later
		// getNetFromPtr calls for the same pointer return this object instead of a new wrapper.
		this.parentEnv = parentEnv;
		this.netPtr = netPtr;
		NETICA.SetJavaApiNet_bn (netPtr, this);
		parentEnv.testForError ();
		Util.log ("NETICA: created Net: " + getName ());
	}






	/////////////////////////////////////////////////////////////
	//			Streaming Methods
	/////////////////////////////////////////////////////////////

	/**
	 * Serialization: write out a Net
	 */
	private void writeObject (ObjectOutputStream out) throws IOException, NeticaException {
		// The two user fields are stored before write so they are saved inside the net data;
		// readObject reads them back and removes them.
		user ().setString ("netConstructorClass4353115", constructorClass);
		user ().setObject ("netObjectCount4353115", new Integer (objectCount));
		// getFileName may be null when the native net has no file name.
		Streamer streamer = new Streamer (out, getFileName (), parentEnv);
		write (streamer);
		streamer.flush ();
	}

	/**
	 * Serialization: read Net from serial file.
	 */
	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException, NeticaException {
		// Reads the stream into a temporary Net, then adopts its native pointer; the temporary
		// object stays registered with that pointer on the native side.
		Streamer streamer = new Streamer (in, "temp.neta", parentEnv);
		Net net = new Net (streamer);
		streamer.flush ();
		streamer.close ();
		netPtr = net.getNetPtr ();
		// Restores the shared static counter and constructor class from the values saved by
		// writeObject, which affects every net in this class loader.
		objectCount = ((Integer) net.user ().getObject ("netObjectCount4353115")).intValue ();
		constructorClass = net.user ().getString ("netConstructorClass4353115");
		user ().removeField ("netConstructorClass4353115");
		user ().removeField ("netObjectCount4353115");
	}

	/////////////////////////////////////////////////////////////
	//			Cleanup Methods
	/////////////////////////////////////////////////////////////

	/**
	 * Callback method called by Net when the native net it represents is
	 * deleted.
	 */
	void onDeleteCallback (NeticaEvent event) throws NeticaException {
		// Events for other objects are logged and ignored so this net is not zeroed by someone
		// else's deletion.
		if (event.getObject () != this) {
			Util.log (
				" *** WARNING *** NETICA_J. Net.onDeleteCallback().  "
				+ "Notified of event on object I'm not listening to:   "
				+ "event.id=" + event.getKind ()
				+ "    Event was on object" + event.getObject ());
			return;
		}
		// Stops listening and zeroes the pointer, after which getNetPtr and assertNetIsViable
		// throw.
		removeListener (this);
		Util.log (" *** INFO: Net set opaque ptr to 0;  was " + netPtr);
		if (Util.devel) System.out.println (" *** NET:onDeleteCallback SUCCESS!!");
		netPtr = 0;
	}

	/**
	 * Utility method that gets a Net Object from a Net pointer.
	 * It accesses the Java api via the C, creates a new Net if none is
	 * attached yet, or returns null on error.
	 * @param netPtr the NetPtr to get the corresponding Net from.
	 * @param parentEnv a Net must comprise an environment, so it must be
	 *   passed in here.
	 * @return the Net Object or null
	 * @see #hookupToNative to set the Java net pointer in the native code.
	 * @see #finalize to set the Java net pointer to 0.
	 */
	static Net getNetFromPtr (long netPtr, Environ parentEnv) throws NeticaException {
		Net result;
		result = null;
		try {
			// A lookup failure is turned into a null result rather than an exception.
			result = NETICA.GetJavaApiNet_bn (netPtr);
			parentEnv.testForError ();
		} catch (NeticaException e) {
			return null;
		}

		// No Java object is registered yet, so one is constructed; class choice order is Environ
		// override first, then a class set by setConstructorClass, then the Environ's default.
		if (result == null) {
			try {
				Class netClass;
				// if a Class is specifically given in the Environ, use that
				if (parentEnv.isNetClassOverridden ()) {
					netClass = parentEnv.getNetClass ();
				// otherwise use the constructor class set for Net, if any
				} else if (constructorClassHasBeenSet) {
					netClass = Class.forName (getConstructorClass ());
                } else {
                    // if nothing is given, use the default
                    netClass = parentEnv.getNetClass ();
                }
				// The class should always be an extension of Net here,
                // as checked for in the factory methods.
				result = (Net) netClass.newInstance ();
				Util.log ("constructed new net from ptr.");
				// The no-arg constructor made its own native net; it is discarded before rebinding.
				if (result.netPtr != 0) {
					NETICA.DeleteNet_bn (result.netPtr);
					result.netPtr = 0;
				}
			} catch (Exception e) {
				// Any reflection or cast failure is reported as an internal NeticaException
				// carrying the original message.
				throw new NeticaException (NeticaException.INTERNAL_ERROR_JAVAEXCEPTION, "Internal error during Net constuction: "
					+ "Invalid Class:" + e.getMessage ());
			}
			//attach the new object to the existing native net
			result.hookupToNative (netPtr, parentEnv);
		} else {
			Util.log ("**** SUCCESSFULLY reusing a Net, YIPPEE!!!");
		}
		return result;
	}

	/**
	 * Throws if the environ has been closed or the native net deleted.
	 */
	void assertNetIsViable () throws NeticaException {
		// Checks the Environ before the net, so a closed Environ is reported even when the pointer
		// is still nonzero.
		if ((parentEnv == null) || (parentEnv.envPtr == 0))
			throw new NeticaException (NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION, "The Environ associated with this object has "
				+ "been closed and so this object should no longer be used.");
		if (netPtr == 0)
			throw new NeticaException (NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION, "Native net object no longer exists, so "
				+ "this Net should no longer be used.");
	} //////

	/////////////////////////////////////////////////////////////
	//			Package Methods
	/////////////////////////////////////////////////////////////
	/**
	 * Returns the native Net Pointer.
	 * Package-private so that a Net's Nodes can have access.
	 */
	long getNetPtr () throws NeticaException {
		assertNetIsViable ();
		return netPtr;
	} //////

	/////////////////////////////////////////////////////////////
	//			Public Methods
	/////////////////////////////////////////////////////////////

	public void absorbNodes (NodeList nodeList) throws NeticaException {
		// After the native nodes are absorbed the Java list is cleared, so its entries no longer
		// refer to the removed nodes.
		long nodeListPtr = nodeList.getNodeListPtr ();
		NETICA.AbsorbNodes_bn (nodeListPtr);
		nodeList.clear ();
		parentEnv.testForError ();
	}


	public void absorb (NodeList nodeList) throws NeticaException {
		absorbNodes (nodeList);
	} //////

	public void compile () throws NeticaException {
		NETICA.CompileNet_bn (netPtr);
		parentEnv.testForError ();
		Util.log ("NETICA: compiled Net: " + getName ());
	}

	public String controlCaching (String command, String value, NodeList nodeList) throws NeticaException {
		// A null node list is passed to native code as pointer 0.
		String result = NETICA.ControlNetCaching_bn (netPtr, command, value,
			((nodeList == null) ? 0 : nodeList.getNodeListPtr ()));
		parentEnv.testForError ();
		return result;
	}


	/**
	 * Copies the given nodes into this net and returns the list of copies.
	 */
	public NodeList copyNodes (NodeList nodeList) throws NeticaException {
		// Null is rejected before any native call; the returned list wraps the new native list
		// bound to this net.
		if (nodeList == null) {
   			throw new NeticaException ("nodeList is null; cannot duplicate nodes.");
		}
		long newNodeListPtr = NETICA.CopyNodes_bn (nodeList.getNodeListPtr (), netPtr, null);
		parentEnv.testForError ();
		return new NodeList (newNodeListPtr, this);
	}

	public String createCustomReport (NodeList nodeList, String template, String options) throws NeticaException {
		long nodeListPtr = ((nodeList == null) ? 0 : nodeList.getNodeListPtr ());
		String result = NETICA.CreateCustomReport_bn (netPtr, nodeListPtr, template, options);
		parentEnv.testForError ();
		return result;
	}

	public Net expandTimeSeries (int numSlices, double interval, double alignment, String options) throws NeticaException {
		// The expanded net is a new native net; getNetFromPtr wraps it using the class choice
		// rules, and may return null if the lookup fails.
		long netPtr2 = NETICA.ExpandNet_bn (netPtr, numSlices, interval, alignment, options);
		parentEnv.testForError ();
		Net result = getNetFromPtr (netPtr2, parentEnv);
		parentEnv.testForError ();
		return result;
	}

	public void finalize () throws NeticaException {
		// A second call throws instead of deleting twice.
		if (netPtr == 0)
			throw new NeticaException (NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION, "Net.delete(): Native net was already deleted.");
		else synchronized (getClass ()) {
			// The name is read while the native net still exists so the log line can report it.
			String name = getName ();
			NETICA.DeleteNet_bn (netPtr);
			netPtr = 0;
			parentEnv.testForError ();
			Util.log ("NETICA: deleted Net: " + name);
		} //end synchronized
	}

	public int generateRandomCase (NodeList nodeList, int method, double param, RandomGenerator randGen) throws NeticaException {
		// A null node list means all nodes of the net.
		if (nodeList == null)
			 nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		int result = NETICA.GenerateRandomCase_bn (nodeListPtr, method, param,
			((randGen == null) ? 0 : randGen.randGenPtr));
		parentEnv.testForError ();
		// The native list pointer obtained for the call is deleted afterwards; the same pattern
		// recurs in the other findings, probability and revision methods below.
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
		return result;
	}


	public static synchronized Vector getAllNets (Environ env) throws NeticaException {
		Vector result = new Vector ();
		long netPtr;
		int n;

		n = 0;
		// Asks for nets by index from 0 until native code returns pointer 0; each pointer is
		// wrapped through getNetFromPtr, and a null from it is added as is.
		while ( true ) {
			netPtr = NETICA.GetNthNet_bn (n++, env.envPtr);
			env.testForError ();
			if (netPtr == 0) {
				break;
			}
			result.add (getNetFromPtr (netPtr, env));
		}
		return result;
	}

	public String getAllNodesets (boolean includeSystemNodesets) throws NeticaException {
		// The trailing 0 is passed unchanged to native code.
		String result = NETICA.GetAllNodesets_bn (netPtr, includeSystemNodesets, 0);
		parentEnv.testForError ();
		return result;
	}

	public int getAutoUpdate () throws NeticaException {
		int result = NETICA.GetNetAutoUpdate_bn (netPtr);
		parentEnv.testForError ();
		return result;
	}

	public static String getConstructorClass () {
		return constructorClass;
	}

	public NodeList getElimOrder () throws NeticaException {
		// A pointer of 0 yields null rather than an empty list.
		long elimOrderPtr = NETICA.GetNetElimOrder_bn (netPtr);
		parentEnv.testForError ();
		if (elimOrderPtr == 0)
			return null;
		return new NodeList (elimOrderPtr, this);
	}

	public String getFileName () throws NeticaException {
		String result = NETICA.GetNetFileName_bn (netPtr);
		parentEnv.testForError ();
		// An empty native file name is reported as null.
		if (result.equals (""))
			return null;
		else return result;
	}

	public double getFindingsProbability () throws NeticaException {
		double result = NETICA.FindingsProbability_bn (netPtr);
		parentEnv.testForError ();
		return result;
	}

	public double getJointProbability (NodeList nodeList, int[] nodeStates) throws NeticaException {
		long nodeListPtr = nodeList.getNodeListPtr ();
		double result = NETICA.JointProbability_bn (nodeListPtr, nodeStates);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
		return result;
	}

	public int[] getMostProbableConfig (NodeList nodeList) throws NeticaException {
		int[] result;
		long nodeListPtr;
		// The array has one slot per node in the list and is filled by native code.
		result = new int[ nodeList.size () ];
		nodeListPtr = nodeList.getNodeListPtr ();
		NETICA.MostProbableConfig_bn (nodeListPtr, result, 0);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
		return result;
	}

	public Node getNode (String nodeIdentifier) throws NeticaException {
		long nodePtr;
		// Pointer 0 means no node with that identifier; otherwise Node.getNodeFromPtr supplies the
		// Java node object.
		nodePtr = NETICA.NodeNamed_bn (nodeIdentifier, netPtr);
		parentEnv.testForError ();
		if (nodePtr == 0)
			return null; //Node not found
		else {
			Node result;
			result = Node.getNodeFromPtr (nodePtr, this);
			parentEnv.testForError ();
			return result;
		}
	}

	public Node getNodeAtTime (String baseLabel, double[] timeIndices) throws NeticaException {
		// The array length is sent separately; a null array is sent with length 0.
		long nodePtr = NETICA.GetNodeAtTime_bn (netPtr, baseLabel, timeIndices,
			(timeIndices == null ? 0 : timeIndices.length));
		parentEnv.testForError ();
		if (nodePtr == 0)
			return null; //Node not found
		else {
			Node result = Node.getNodeFromPtr (nodePtr, this);
			parentEnv.testForError ();
			return result;
		}
	}

	public NodeList getNodes () throws NeticaException {
		long nodeListPtr;
		nodeListPtr = NETICA.GetNetNodes_bn (netPtr);
		parentEnv.testForError ();
		return new NodeList (nodeListPtr, this);
	}

	public Color getNodesetColor (String nodesetName) throws NeticaException {
		int intColor;
		// The call's returned int is unpacked as 0xRRGGBB; for example 0x336699 yields r=51,
		// g=102, b=153, and the top byte is dropped.
		intColor = 0xffffffff;
		intColor = NETICA.SetNodesetColor_bn (nodesetName, intColor, netPtr, 0);
		parentEnv.testForError ();
		int r, g, b;
		r = (intColor >> 16) & 0xFF;
	  	g = (intColor >> 8) & 0xFF;
   	b = intColor & 0xFF;
		return new Color (r,g,b);
	}

	public void getRelatedNodes (NodeList result, String relation, NodeList srcList) throws NeticaException {
		// The source list is resolved against this net through the net-specific getNodeListPtr
		// overload.
		long srcListPtr = srcList.getNodeListPtr (this);
		parentEnv.testForError ();
		long resultPtr;
		resultPtr = result.getNodeListPtr ();
		// Native code fills the result list's native list; it is then re-wrapped and the Java
		// elements of result are replaced by it, so result reflects the native answer.
		NETICA.GetRelatedNodesMult_bn (resultPtr, relation, srcListPtr);
		parentEnv.testForError ();
		NodeList newList = new NodeList (resultPtr, this);
		parentEnv.testForError ();
		result.removeAllElements ();
		result.addAll (newList);
	}

	public void readFindings (long[] numCase, Streamer findingsFile, NodeList nodeList, long[] findingNamesList,
							double[] likeWeight) throws NeticaException {
		if (nodeList == null)
			nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		// This overload always passes readAll as false.
		NETICA.ReadNetFindings2_bn (numCase, findingsFile.streamPtr, false, nodeListPtr, findingNamesList, likeWeight);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
	}

	public void readFindings (long[] numCase, Streamer findingsFile, boolean readAll, NodeList nodeList,
						long[] findingNamesList, double[] likeWeight) throws NeticaException {
		if (nodeList == null)
			nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		NETICA.ReadNetFindings2_bn (numCase, findingsFile.streamPtr, readAll, nodeListPtr, findingNamesList, likeWeight);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
	}

	public int redoOperation (double alignment) throws NeticaException {
		int result = NETICA.RedoNetOper_bn (netPtr, alignment);
		parentEnv.testForError ();
		return result;
	}

	public void reorderNodesets (String reorder) throws NeticaException {
		NETICA.ReorderNodesets_bn (netPtr, reorder, 0);
		parentEnv.testForError ();
	}

	public String reportJunctionTree () throws NeticaException {
		String result = NETICA.ReportJunctionTree_bn (netPtr);
		parentEnv.testForError ();
		return result;
	}

	public void retractFindings () throws NeticaException {
		NETICA.RetractNetFindings_bn (netPtr);
		parentEnv.testForError ();
	}

	void reviseCPTsByCaseFile (InputStream stream, String fileName, NodeList nodeList, double degreeOfBelief) throws NeticaException {
		// The stream is wrapped in a Streamer that is finalized in the finally block, so its
		// native stream is released even when revision throws.
		Streamer js = new Streamer (stream, fileName, parentEnv);
		try {
			reviseCPTsByCaseFile (js, nodeList, degreeOfBelief);
		} finally {
			js.finalize ();
		}
	}

	public void reviseCPTsByCaseFile (Streamer caseFile, NodeList nodeList, double degreeOfBelief) throws NeticaException {
		if (nodeList == null)
			nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		NETICA.ReviseCPTsByCaseFile_bn (caseFile.streamPtr, nodeListPtr, 0, degreeOfBelief);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
	} //////

	public void reviseCPTsByFindings (NodeList nodeList, double degreeOfBelief) throws NeticaException {
		if (nodeList == null)
			nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		NETICA.ReviseCPTsByFindings_bn (nodeListPtr, 0, degreeOfBelief);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
	}

	public void setAutoUpdate (int flagValue) throws NeticaException {
		NETICA.SetNetAutoUpdate_bn (netPtr, flagValue);
		parentEnv.testForError ();
	}

	/**
	 * Validates that the name loads and is Net or a subclass; for example java.lang.String loads
	 * but fails the assignability check with INVALID_CLASS_JAVAEXCEPTION.
	 */
	public static void setConstructorClass (String newConstructorClass) throws NeticaException {
		Class TestClass;
		Class NetSuperClass;
		try {
			TestClass = Class.forName (newConstructorClass);
			NetSuperClass = Class.forName ("norvavel.netica.Net");
		}
		catch (Exception e) {
			throw new NeticaException (NeticaException.NO_SUCH_CLASS_JAVAEXCEPTION, "The class " + newConstructorClass
				+ " could not be found on the classpath.");
		}

		if (NetSuperClass.isAssignableFrom (TestClass) == false) {
			// If it is not an extension of the Net class than it may not be used here
			throw new NeticaException (NeticaException.INVALID_CLASS_JAVAEXCEPTION, newConstructorClass
				+ " is not an extension of norvavel.netica.Net");
		}

		// From here on getNetFromPtr uses this class unless the Environ overrides the net class.
		constructorClass = newConstructorClass;
		constructorClassHasBeenSet = true;
	}

	public void setElimOrder (NodeList newOrder) throws NeticaException {
		long nodeListPtr;
		// A null order is passed as pointer 0; otherwise the list pointer is deleted after use.
		if (newOrder == null)
			NETICA.SetNetElimOrder_bn (netPtr, 0);
		else {
			nodeListPtr = newOrder.getNodeListPtr ();
			NETICA.SetNetElimOrder_bn (netPtr, nodeListPtr);
			parentEnv.testForError ();
			NETICA.DeleteNodeList_bn (nodeListPtr);
		}
		parentEnv.testForError ();
	}

	public void setNodesetColor (String nodesetName, Color color) throws NeticaException {
		int litColor = -1;
		// Packs the color as 0xRRGGBB, ignoring alpha; for example Color(51,102,153) becomes
		// 0x336699.
		litColor = (color.getRed () << 16)
			| (color.getGreen () << 8)
			| (color.getBlue ());
		NETICA.SetNodesetColor_bn (nodesetName, litColor, netPtr, 0);
		parentEnv.testForError ();
	}

	public void setNumUndosKept (int numOps, double memSize, String reserved) throws NeticaException {
		NETICA.SetNetNumUndos_bn (netPtr, numOps, memSize, reserved);
		parentEnv.testForError ();
		return;
	}

	public void setRandomGenerator (RandomGenerator randGen, boolean isPrivate) throws NeticaException {
		// A null generator is passed as 0; a private, non-null generator is also marked private on
		// the Java side.
		NETICA.SetNetRandomGen_bn (netPtr, ((randGen == null) ? 0 : randGen.randGenPtr), isPrivate);
		if (isPrivate && randGen != null)
			randGen.isPrivate = true;
		parentEnv.testForError ();
		return;
	}

	public double sizeCompiled () throws NeticaException {
		double result = NETICA.SizeCompiledNet_bn (netPtr, 0);
		parentEnv.testForError ();
		return result;
	}


	public void uncompile () throws NeticaException {
		NETICA.UncompileNet_bn (netPtr);
		parentEnv.testForError ();
		Util.log ("NETICA: uncompiled Net: " + getName ());
	} //////

	public int undoLastOperation (double alignment) throws NeticaException {
		int result = NETICA.UndoNetLastOper_bn (netPtr, alignment);
		parentEnv.testForError ();
		return result;
	}

	public void write (Streamer outStream) throws NeticaException {
		// Native code writes into the stream first; for a Streamer backed by a Java OutputStream
		// the buffered contents are then copied out and bytesWritten records their length.
		NETICA.WriteNet_bn (netPtr, outStream.streamPtr);
		parentEnv.testForError ();
		byte[] result;
		if (outStream.outputStream != null) {
			result = NETICA.GetStreamContents_ns (outStream.streamPtr);
			parentEnv.testForError ();
			try {
				outStream.outputStream.write (result);
				outStream.bytesWritten = result.length;
			} catch (IOException e) {
				// An IOException from the OutputStream is rethrown as a NeticaException without
				// the original cause.
				throw new NeticaException ("Streamer(OutputStream, Environ): "
								+ "IOException writing OutputStream");
			}
		}
	} //////

	public long writeFindings (Streamer saveFile, NodeList nodeList, long oldFindingsName, double alignment) throws NeticaException {
		if (nodeList == null)
			 nodeList = getNodes ();
		long nodeListPtr = nodeList.getNodeListPtr ();
		// Returns the case number chosen by native code.
		long caseNumber = NETICA.WriteNetFindings_bn (nodeListPtr, saveFile.streamPtr, oldFindingsName, alignment);
		parentEnv.testForError ();
		NETICA.DeleteNodeList_bn (nodeListPtr);
		parentEnv.testForError ();
		return caseNumber;
	}






	//////////////////////////////////////////////////////////////////////

// Older method names, kept as aliases:
//    delete              -> finalize
//    duplicateNodes      -> copyNodes (NodeList)
//    readCase            -> readFindings
//    writeCase           -> writeFindings

	/**
	 * @deprecated Use finalize () instead
	 */
	public void delete () throws NeticaException {
		// Deletes the native net through finalize, so a second call throws.
		finalize ();
	} //////

	/**
	 * @deprecated Use copyNodes (NodeList) instead
	 */
	public NodeList duplicateNodes (NodeList nodeList) throws NeticaException {
		return copyNodes (nodeList);
	} //////

	/**
	 * @deprecated Use readFindings (long[], Streamer, NodeList, long[], double[]) instead
	 */
	public void readCase (long[] numCase, Streamer caseFile, NodeList nodeIncluded, long[] caseStartList,
							double[] likelihoodsList) throws NeticaException {
		readFindings (numCase, caseFile, nodeIncluded, caseStartList, likelihoodsList);
	} //////

   	/**
	 * @deprecated Use writeFindings (Streamer, NodeList, long, double) instead
	 */
	public long writeCase (NodeList nodeIncluded, Streamer caseFile, long caseNumber, double likelihood) throws NeticaException {
		return writeFindings (caseFile, nodeIncluded, caseNumber, likelihood);
	} //////

} //////
