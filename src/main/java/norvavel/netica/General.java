package norvavel.netica;

import java.util.Enumeration;
import java.util.Hashtable;

/** This is the base class for Net, Node and State, and has the methods that are common to them. **/

public abstract class General implements NeticaListener {

  //============================== SUPER CLASS VARIABLES ======================

  /** Maximum length of a name. **/
  public static final int NAME_MAX = 30;

  // The value of parentType is set in the constructor.
  static final int NO_TYPE = 0;
  /**
   * These values index typeName, so their order must match that array.
   */
  static final int NET_TYPE = 1;
  static final int NODE_TYPE = 2;
  static final int STATE_TYPE = 3;

  /** Identifies the class of the object.  It's set in the constructor.
  **/
  int parentType = NO_TYPE;

  /** This array is indexed by parentType to yield the name of the type.
  **/
  static final String[] typeName = {"noType", "Net", "Node", "State"};

  /** This links back to the parent environment of this object. **/
  Environ parentEnv;

  // Registered listeners; for this object itself, the value is the callback
  // reference returned by Netica.
  private Hashtable listeners = new Hashtable();

  // lazily instantiated User object that wraps generic User table functionality
  private User userObj;

//============================== PRIVATE INITIALIZERS =======================

  /** Sets the type of this object and its parent environment.
  **/
  public General()
                  throws NeticaException
  {

    // Chosen by runtime class, so subclasses of Net, Node or State get the same type. Any other
    // subclass keeps NO_TYPE; getPtr() then returns 0, and the switch-based methods make no native
    // call.
    if (this instanceof Net)
      parentType = NET_TYPE;
    else if (this instanceof Node)
      parentType = NODE_TYPE;
    else if (this instanceof State)
      parentType = STATE_TYPE;
    // The field is always null while this superclass constructor runs, so the default Environ is
    // always taken here; a subclass can reassign it afterwards.
    if (parentEnv == null)
      parentEnv = Environ.getDefaultEnviron();
  }

//============================== PROTECTED INSTANCE METHODS =================
  long getPtr()
    throws NeticaException
  {
    switch (parentType) {
    case NET_TYPE:
      return ((Net) this).netPtr;
    case NODE_TYPE:
      return ((Node) this).nodePtr;
    case STATE_TYPE:
      // A state has no native pointer of its own; calls use its parent node's pointer together
      // with stateIndex.
      return ((State) this).parent.nodePtr;
    default:
      return 0;
    }
  }

  private int getStateIndex()
  {
    // Valid only when this is a State, otherwise the cast throws; callers use it only in
    // STATE_TYPE branches.
    return ((State) this).stateIndex;
  }

//============================== PUBLIC INSTANCE METHODS ====================
        

  /** This registers a NeticaListener object as a listener with this object,
    * so that <CODE>eventOccurred()</CODE> will be called whenever events
    * occur.  If the listener is this object itself, it is registered with
    * Netica; not supported for States.
  **/
  public void addListener(NeticaListener listener)
                   throws NeticaException
  {
    // Other listeners live only in this table and are called from eventOccurred(); only the object
    // itself is registered with Netica.
    if (listener != this) {
      listeners.put(listener,listener);
    } else {
      long callbkPtr = 0;
      switch (parentType) {
      case NET_TYPE:
        // removeListener() calls the same function with the returned reference and 0 to
        // unregister.
        callbkPtr = NETICA.AddNetListener_bn(getPtr(), 0, listener, -1);
        break;
      case NODE_TYPE:
        callbkPtr = NETICA.AddNodeListener_bn(getPtr(), 0, listener, -1);
        break;
      case STATE_TYPE:
        // Thrown before any native call or error check.
        throw new NeticaException("unsupported General feature for States");
      }
      parentEnv.testForError();
      // For this object the stored value is the native callback reference as a Long, which
      // removeListener() needs; adding itself again replaces it.
      listeners.put(listener, new Long(callbkPtr));
    }
  }

	public void eventOccurred(NeticaEvent event)
	{
		try {
      Enumeration elements = listeners.elements();
      while (elements.hasMoreElements()) {
        Object obj = elements.nextElement();
        // This object's own entry holds a Long, which fails the instanceof test, so only other
        // listeners are forwarded the event.
        if (obj!= this && obj instanceof NeticaListener) {
          NeticaListener nl = (NeticaListener)obj;
          nl.eventOccurred(event);
        }
      }
      Util.log("*** " + typeName[parentType] + ".eventOccurred() was called with event.id = "
			                       + event.getKind());
			// Only a deletion event gets handling beyond forwarding.
			switch (event.getKind()) {
        case 4:
          // deletion event
          switch (parentType) {
            case NET_TYPE:
              ((Net) this).onDeleteCallback(event);
              return;
            case NODE_TYPE:
              ((Node) this).onDeleteCallback(event);
              return;
            case STATE_TYPE:
              return;
          }
          return;
        default:
          return;
			}
		} catch (Exception e) {
			// eventOccurred() declares no checked exceptions, so failures from listeners or
			// deletion handling are printed and swallowed.
			System.err.println("********************************************************* ");
			System.err.println("**  Netica-J Internal Error in General.eventOccurred() ** ");
			System.err.println("**  Please inform Vendorco by e-mailing info@vendor.example  ** ");
			System.err.println("**  this instanceof " + this.getClass().getName() + " ** ");
			System.err.println("**  typeName[parentType] = " + typeName[parentType] + " ** ");
			System.err.println("********************************************************* ");
			e.printStackTrace();
		}
	}
        
	/**  Returns the comment associated with this object. */
  public String getComment()
    throws NeticaException
  {
    String comment = null;
    switch (parentType) {
      case NET_TYPE:
        comment = NETICA.GetNetComment_bn(getPtr());
        break;
      case NODE_TYPE:
        comment = NETICA.GetNodeComment_bn(getPtr());
        break;
      case STATE_TYPE:
        comment = NETICA.GetNodeStateComment_bn(getPtr(), getStateIndex());
        break;
    }
    parentEnv.testForError();
    return comment;
  }
        
  /** Returns the Environ of this object.
  **/
  public Environ getEnviron()
    throws NeticaException
  {
    parentEnv.testForError();
    return parentEnv;
  }

  /** Returns the icon of this net or node; not supported for states.
  **/
  String getIcon()
    throws NeticaException
  {
    String icon = null;
    switch (parentType) {
      case NET_TYPE:
        icon = NETICA.GetNetIcon_bn(getPtr());
        break;
      case NODE_TYPE:
        icon = NETICA.GetNodeIcon_bn(getPtr());
        break;
      case STATE_TYPE:
        throw new NeticaException(
          "unsupported General feature for states");
    }
    parentEnv.testForError();
    return icon;
  }

  /** Returns the label, using the "java" option.
  **/
  public String getLabel()
    throws NeticaException
  {
    // The no-argument form always uses the "java" options.
    return getLabel("java");
  }

  /** Returns the label of this node or state, using the given options.
    * For a state without a label, returns "s" followed by the state index.
    * Not supported for nets.
  **/
  public String getLabel(String options)
    throws NeticaException
  {
    String[] label = null;
    switch (parentType) {
      case NET_TYPE:
        throw new NeticaException("unsupported General feature for nets");
      case NODE_TYPE: {
        label = new String[1];
        // The first call passes no buffer and length 0 to obtain sz; the second uses sz to fill
        // label[0].
        int sz = NETICA.GetNodeLabel_bn(getPtr(), null, 0, options);
        sz = NETICA.GetNodeLabel_bn(getPtr(), label, sz, options);
        break;
      } case STATE_TYPE: {
        label = new String[1];
        int sz = NETICA.GetNodeStateLabel_bn(getPtr(), getStateIndex(), null, 0,
                                   options);
        sz = NETICA.GetNodeStateLabel_bn(getPtr(), getStateIndex(), label, sz, options);
        // An empty or missing state label falls back to "s" plus the index, e.g. "s2" for index 2;
        // pending errors are still checked first.
        if (label == null || label[0] == null || label[0].equals("")) {
          parentEnv.testForError();
          return ("s" + getStateIndex());
        }
        break;
      }
    }
    parentEnv.testForError();
    return label[0];
  }

  /** Returns the name of this object.  For a state without a name, returns
    * "s" followed by the state index.
  **/
  public String getName()
    throws NeticaException
  {
    String name = null;
    switch (parentType) {
      case NET_TYPE:
        name = NETICA.GetNetName_bn(getPtr());
        break;
      case NODE_TYPE:
        name = NETICA.GetNodeName_bn(getPtr());
        break;
      case STATE_TYPE:
        name = NETICA.GetNodeStateName_bn(getPtr(), getStateIndex());
        // Same fallback as labels, e.g. "s0" for index 0.
        if (name == null || name.equals("")) {
          name = "s" + getStateIndex();
        }
        break;
    }
    parentEnv.testForError();
    return name;
  }

  /** Returns the title to be displayed with this object. */
  public String getTitle()
    throws NeticaException
  {
    String title = null;
    switch (parentType) {
      case NET_TYPE:
        title = NETICA.GetNetTitle_bn(getPtr());
        break;
      case NODE_TYPE:
        title = NETICA.GetNodeTitle_bn(getPtr());
        break;
      case STATE_TYPE:
        title = NETICA.GetNodeStateTitle_bn(getPtr(), getStateIndex());
        break;
    }
    parentEnv.testForError();
    return title;
  }

  /** Takes a NeticaListener object out of being a listener for this object.
    * Not supported for States.
  **/
  public void removeListener(NeticaListener listener)
    throws NeticaException
  {
    // Checked first, so removing any listener from a State throws, not only the State itself.
    if (parentType == STATE_TYPE)
      throw new NeticaException("unsupported General feature for States");
    if (listener != this) {
      listeners.remove(listener);
    } else {
      // Removing this object when it was never added throws; removing an unknown other listener
      // does nothing.
      Object callBackObj = listeners.get(listener);
      if (callBackObj == null) {
        throw new NeticaException("The object supplied is not on record as " +
          "a current listener; you must call addListener() with a " +
          "NeticaListener object before calling removeListener() on the " +
          "same object.");
      }
      if (callBackObj instanceof Long) {
        long cbref = ((Long)callBackObj).longValue();
        switch (parentType) {
          case NET_TYPE:
            NETICA.AddNetListener_bn(getPtr(), cbref, listener, 0);
            break;
          case NODE_TYPE:
            NETICA.AddNodeListener_bn(getPtr(), cbref, listener, 0);
            break;
          case STATE_TYPE:
            throw new NeticaException("unsupported General feature for States");
        }
        listeners.remove(listener);
        parentEnv.testForError();
      } else {
        throw new NeticaException("Internal error in Netica-J. Please inform " +
                                  "Vendorco at support@vendor.example.");
      }
    }
  }

  /** Sets the comment of this object.
  **/
  public void setComment(String comment)
                  throws NeticaException
  {
    switch (parentType) {
      case NET_TYPE:
        NETICA.SetNetComment_bn(getPtr(), comment);
        break;
      case NODE_TYPE:
        NETICA.SetNodeComment_bn(getPtr(), comment);
        break;
      case STATE_TYPE:
        NETICA.SetNodeStateComment_bn(getPtr(), getStateIndex(), comment);
        break;
    }
    parentEnv.testForError();
  }

  /** Sets the icon of this net or node; not supported for states.
  **/
  void setIcon(String iconName)
    throws NeticaException
  {
    switch (parentType) {
      case NET_TYPE:
        NETICA.SetNetIcon_bn(getPtr(), iconName);
        break;
      case NODE_TYPE:
        NETICA.SetNodeIcon_bn(getPtr(), iconName);
        break;
      case STATE_TYPE:
        throw new NeticaException("unsupported General feature for states");
    }
    parentEnv.testForError();
  }

  /** Sets the name of this object.
  **/
  public void setName(String name)
    throws NeticaException
  {
    switch (parentType) {
      case NET_TYPE:
        NETICA.SetNetName_bn(getPtr(), name);
        break;
      case NODE_TYPE:
        NETICA.SetNodeName_bn(getPtr(), name);
        break;
      case STATE_TYPE:
        NETICA.SetNodeStateName_bn(getPtr(), getStateIndex(), name);
        break;
    }
    parentEnv.testForError();
  }

  /** Sets the title to be displayed with this object.
  **/
  public void setTitle(String title)
    throws NeticaException
  {
    switch (parentType) {
      case NET_TYPE:
        NETICA.SetNetTitle_bn(getPtr(), title);
        break;
      case NODE_TYPE:
        NETICA.SetNodeTitle_bn(getPtr(), title);
        break;
      case STATE_TYPE:
        NETICA.SetNodeStateTitle_bn(getPtr(), getStateIndex(), title);
        break;
    }
    parentEnv.testForError();
  }

  // Returns the name of this object, or null if it cannot be obtained.
  public String toString() {
    // Any failure, such as a closed environment, yields null instead of an exception.
    try {
      return getName();
    }
    catch (Exception e) {
      return null;
    }
  }

  /** Get the User object of this object, creating it on first use.
    * Not supported for States.
  **/
  public User user() throws NeticaException {
    if (parentType == STATE_TYPE)
      throw new NeticaException(
            "State objects do not currently support User objects.");
    // Created on first use; later calls return the same User.
    if (userObj == null) 
      userObj = new User(this);
    return userObj;
  }

}
