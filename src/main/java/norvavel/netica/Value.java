package norvavel.netica;

/**
	* Represents the finding or action value entered for a node.
	* Clients use enterState() and related functions to enter values into the node.
	 */

public class Value {
			
	Node parent;
    Environ parentEnv;

	 /* Value types.  Each Value object refers to a Node object and calls Netica library functions on it.
	  * It does not store any data besides the type of Value-object:
	  */
    static final int FINDING_VALUE_TYPE    =  1;
	 static final int ACTION_VALUE_TYPE     =  2;     
    static final int BELIEF_VALUE_TYPE     =  3;
    static final int CALCULATED_VALUE_TYPE = 4;
    int valueType;


   /**
		* Node has no value entered.
    */
   public static final int NO_VALUE	= -3;
 
   /**
		* The value entered is a real number.
	*/
   public static final int REAL_VALUE		    = -25;
 
   /**
		*The value entered is a member of the states.
	*/
   public static final int STATE_VALUE	     = -20;

	/**
		* A negated state is entered.
		*/
   public static final int STATE_NOT_VALUE	     = -7;

	/**
		*A likelihood finding is entered.
	*/
   public static final int LIKELIHOOD_VALUE	     = -6;

	/**
		* A Gaussian finding (mean-deviation pair) is entered.
	*/
   public static final int GAUSSIAN_VALUE	     = -15;


	/**
		* An interval is entered.
	*/
   public static final int INTERVAL_VALUE		 = -10;


	Value( Node theNode, int valueTypeIn) { 
	 	this.parent = theNode;
		parentEnv = parent.parentEnv;

		switch (valueTypeIn) {

					case Value.FINDING_VALUE_TYPE:
					case Value.ACTION_VALUE_TYPE:
							this.valueType = valueTypeIn;
							break;
					default:
						 System.err.println(" No such Value.valueType: " + valueTypeIn);
   						 System.exit(-1); 					    
						 break;
		}
    }


	/**
	* Clears the value of the node.
	* The node will have no evidence associated with it.
	*/
	public void clear() throws NeticaException {
				
        NETICA.RetractNodeFindings_bn(parent.nodePtr);
		parentEnv.testForError();
    }

   /**
	 * Enters a calibration finding for the node, given as 'probs'.
    */
    public void enterCalibration (float[] probs) throws NeticaException {
	
	assertFindingsOnly();

        NETICA.EnterNodeCalibration_bn(parent.nodePtr, probs);
	parentEnv.testForError();
    }

   /**
	 * Enters a Gaussian finding with the given mean and standard deviation.
	  * @param meanGiven	mean of the Gaussian distribution
	  * @param stdDevGiven standard deviation of the Gaussian distribution
	  */
	 public void enterGaussian(double meanGiven, double stdDevGiven) throws NeticaException {

	assertFindingsOnly();

        NETICA.EnterNodeGaussian_bn(parent.nodePtr, meanGiven, stdDevGiven);
		parentEnv.testForError();
	 }


	/**
	* Enters the given finding as an interval from minIn to maxIn.
	*/
	public void enterInterval(double minIn, double maxIn) throws NeticaException {

	  assertFindingsOnly();

      NETICA.EnterNodeInterval_bn(parent.nodePtr,  
					minIn, 
					maxIn);
		parentEnv.testForError();
	 }


	/**
	* Enters a likelihood finding (or, for action values, a randomized action).
	* The array must have one element per node state; element i applies to state #i.
	* @param likelihoodIn the likelihoods of the node's different states. Must be non-negative.
	*/
	public void enterLikelihood(float[] likelihoodIn) throws NeticaException {


	  switch (this.valueType) {
		case Value.FINDING_VALUE_TYPE:

          NETICA.EnterNodeLikelihood_bn(parent.nodePtr, likelihoodIn);
	      break;

	  case Value.ACTION_VALUE_TYPE:

	      NETICA.EnterActionRandomized_bn(parent.nodePtr, likelihoodIn);
	      break;

	  default:
					   throw new NeticaException(NeticaException.UNIMPLEMENTED_JAVAEXCEPTION, 
	                       "Unimplemented function for this Value type");
		  } // end of switch
	  parentEnv.testForError();

  }

	/**
		* Enters the given value as a real number.
	*/
    public void enterReal(double value) throws NeticaException	{
	 
	  switch (this.valueType) {
		   case Value.FINDING_VALUE_TYPE:
              NETICA.EnterNodeValue_bn (parent.nodePtr, value);
              break;

	       case Value.ACTION_VALUE_TYPE:
              NETICA.EnterActionValue_bn (parent.nodePtr, value);
              break;

					 default:
						 throw new NeticaException(NeticaException.UNIMPLEMENTED_JAVAEXCEPTION, 
							 "Unimplemented function for this Value type");
		  }
		  parentEnv.testForError();
	}


	/**
	* Enters the given value as a state index.
	*/
	public void enterState(int stateIndex) throws NeticaException {

	  switch (this.valueType) {
		   case Value.FINDING_VALUE_TYPE:
              NETICA.EnterFinding_bn (parent.nodePtr, stateIndex);
	     break;

		 case Value.ACTION_VALUE_TYPE:
             NETICA.EnterAction_bn (parent.nodePtr, stateIndex);
	     break;

	  default:
					   throw new NeticaException(NeticaException.UNIMPLEMENTED_JAVAEXCEPTION, 
							  "Unimplemented function for this Value type");
		  }
	   parentEnv.testForError();
	 }


	/**
	* Enters the given value as a state, using the state name.
	* The state must be in the set of already defined states of the node.
	* @param stateName a state name
	*/
	public void enterState(String stateName) throws NeticaException {

	   this.enterState(this.parent.state(stateName).getIndex());
	}


	/**
  	* Enters that the node's value is not the given state.
	* @see #enterState
	*/
    public void enterStateNot(int stateIndex) throws NeticaException 	{
		
	  assertFindingsOnly();
		
      NETICA.EnterFindingNot_bn (parent.nodePtr, stateIndex);
      parentEnv.testForError();

	}


	/**
		* Returns the kind of value that is entered for the node.
		* @return REAL_VALUE, NO_VALUE, STATE_VALUE, 
		*         STATE_NOT_VALUE, LIKELIHOOD_VALUE
	*/
	public int getKind ()  throws NeticaException {
			 
		try {
		     double val =  this.getReal();
			 if (Environ.UNDEF_DBL != val)
			    return Value.REAL_VALUE;
		} catch (Exception e) {}
			 int finding = this.getState();
			 if( (finding == Value.STATE_NOT_VALUE) 
			 || (finding == Value.LIKELIHOOD_VALUE) || (finding == Value.NO_VALUE))
			  return finding;
			 else	 return Value.STATE_VALUE;
	}


	/**
		* Get the likelihood of an entered finding
		*
		* @param	likelihood 	an array to receive the likelihoods, or null
		*/
	public float[] getLikelihood(float[] likelihood) throws NeticaException  {			
	  final float[] f = NETICA.GetNodeLikelihood_bn(parent.nodePtr,likelihood);
	  parentEnv.testForError();

	  return f;
	}


    /**
	  * Retrieve the parent Node whose value this object holds.
	  */
   public Node getNode () { return parent; } 



    /**
		* Get the real number of this node's value (See getKind)
	*/
     public double getReal() throws NeticaException	{
	double v = NETICA.GetNodeValueEntered_bn(this.parent.nodePtr);
	parentEnv.testForError();
	return v;
    }



	/**
	* Get the state number of this node's value
	*/
     public int getState() throws NeticaException	{
		int v = NETICA.GetNodeFinding_bn (this.parent.nodePtr);
		parentEnv.testForError();
		return v;
    }



	/**
	* Replaces the node's value with a real number
	* 
	* @param value  the number to enter
	* @see #getState
	* @see #enterReal
	*/
     public void setReal(double value) throws NeticaException {

	  int autoUpdate = this.parent.getNet().getAutoUpdate();
	  if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(0); }

	  this.clear();
	  this.enterReal(value);

	  if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(autoUpdate); }
	}



	/**
	* Replaces the node's value with the given state index.
	*
	* @param stateIndex		The state index to enter
	* @see #getState
	*/
    public void setState(int stateIndex) throws NeticaException {	

	  int autoUpdate = this.parent.getNet().getAutoUpdate();
	  if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(0); }

	  try {
	  this.clear();
	  this.enterState(stateIndex);
	  } finally {
	  if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(autoUpdate); }
	  }
	}


	/**
	* Replaces the node's value with the named state.
	*
	* @param stateTitle		The name of the state to enter
	* @see #enterState
	*/
    public void setState(String stateTitle) throws NeticaException {

      int autoUpdate = this.parent.getNet().getAutoUpdate();
      if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(0); }
      
      try {
      this.clear();
      this.enterState(stateTitle);
      } finally {
      if (autoUpdate != 0) { this.parent.getNet().setAutoUpdate(autoUpdate); }
      }
    }

    
    private void assertFindingsOnly() throws NeticaException {
	
      if (this.valueType != Value.FINDING_VALUE_TYPE)
            throw new NeticaException("You may only call this method on Value objects of type Value.FINDING_VALUE_TYPE");
    }

} // end of Value class
