package norvavel.netica;

/**
* A holder for sensitivity data.
	 */
public class Sensitivity {

   public static final int ENTROPY_SENSV         = 0x002;
   public static final int REAL_SENSV            = 0x004;
   public static final int VARIANCE_SENSV        = 0x100;
   public static final int VARIANCE_OF_REAL_SENSV= 0x104;

   
   long sensitivityPtr;

	Environ parentEnv;


	public Sensitivity(Node queryNode, NodeList varyingNodes, int whatFind)  
			throws NeticaException {

		parentEnv = queryNode.parentEnv;

      sensitivityPtr = NETICA.NewSensvToFinding_bn(
            queryNode.nodePtr, 
            varyingNodes.getNodeListPtr(), 
            whatFind);

	    parentEnv.testForError();
	 }

    public void finalize() throws NeticaException {
		
		if (sensitivityPtr == 0) {
		  return;
		}

      NETICA.DeleteSensvToFinding_bn(sensitivityPtr);
	     parentEnv.testForError();

		sensitivityPtr = 0;
	}


	/**
	* Get the mutual information for this sensitivity
	* @return Mutual information for this sensitivity
	*/
	public double getMutualInfo(Node nn)  throws NeticaException {
		if (0 == sensitivityPtr) {
			throw new NeticaException(" sensitivityPtr == 0!!!!");
		}

      double mutInfoAnswer= NETICA.MutualInfo_bn(
		   sensitivityPtr, 
		   nn.nodePtr);

		parentEnv.testForError();
		return mutInfoAnswer;
	}


	/**
	* Get variance of real for this sensitivity
	* @return Variance of real for this sensitivity
	*/
	public double getVarianceOfReal(Node nn) throws NeticaException {

        double varOfRealAnswer= NETICA.VarianceOfReal_bn(
            sensitivityPtr, 
            nn.nodePtr);
		parentEnv.testForError();

		return varOfRealAnswer;
	}
}
