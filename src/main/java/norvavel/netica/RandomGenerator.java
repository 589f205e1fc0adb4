/*
 * Wraps a native random number generator held in randGenPtr: the constructor creates it in the
 * given Environ, generateRandomNumbers and getState read from it, and finalize deletes it. After
 * each native call the Environ's error state is checked. A zero pointer marks a deleted generator,
 * and each method that uses the pointer throws once it is zero.
 */
package norvavel.netica;

/**
	* A random number generator.
	*/

public class RandomGenerator {

   long randGenPtr;
   Environ parentEnv;
   String seed;
   String options;
   /**
    * When true, finalize returns without deleting the native generator.
    */
   boolean isPrivate = false;

	/**
	* Create a random number generator using the given seed.
	*/
   public RandomGenerator( String seedStr, Environ env, String options) 
           throws NeticaException {

      this.seed = seedStr;
      this.parentEnv = env;
      this.options = options;
      
      randGenPtr = NETICA.NewRandomGenerator_ns(seedStr, 
                                                parentEnv.envPtr, 
                                                options);
	   // Raises any error from the native creation before the object can be used.
	   parentEnv.testForError();
   }

	/**
	* After the generator is finalized it should not be used
	*/
   public void finalize() throws NeticaException {
      if (isPrivate) {
         return;
      }

      // A second finalize after deletion throws rather than deleting the native generator twice.
      if (randGenPtr == 0) {
         throw new NeticaException(
             NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
             "RandomGenerator.finalize(): Object has already been deleted.");
      }

      NETICA.DeleteRandomGen_ns(randGenPtr);
	   parentEnv.testForError();

      // Zeroing the pointer makes later calls on this object throw instead of reaching the deleted
      // generator.
      randGenPtr = 0;
   }

	/**
	* Generate one or more random numbers using the given random generator
	*/
   public double generateRandomNumbers(double[] buffer, int size, String options) 
           throws NeticaException {

      if (randGenPtr == 0) {
         throw new NeticaException(
             NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION, 
             "RandomGenerator.finalize(): " 
                 + "Object has already been deleted.");
      }

      // The native call gets buffer, size and options; its double result is returned as is after
      // the error check.
      double rtnVal = NETICA.GenerateRandomNumbers_ns(randGenPtr, 
                                                      buffer, 
                                                      size, 
                                                      options);
      parentEnv.testForError();
      return rtnVal;
   }
   
   public Environ getEnviron() {
      return parentEnv;
   }

	/**
	 * Get the opaque string representing the state of the given random generator.
	 */  
   public String getState(String opts) throws NeticaException {
      if (randGenPtr == 0) {
         throw new NeticaException(
             NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION, 
             "RandomGenerator.finalize(): " 
                 + "Object has already been deleted.");
      }

      String str = NETICA.GetRandomGenState_ns(randGenPtr,opts);
      parentEnv.testForError();
      return str;
   }
}
