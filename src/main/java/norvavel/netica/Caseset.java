package norvavel.netica;

import java.io.IOException;

/**
  * This class represents a Caseset in Netica.  A Caseset is a collection of
  * Netica cases.
**/

public class Caseset {

//============================== PRIVATE FIELDS ==============================

  // variable to hold the actual pointer (a struct in C) representing the
  // caseset.  That's what we use when calling Netica API functions.
  // NOTE: this is a "pointer" used by the C libraries--not java.
  // This number has no meaning in Java, and should in no way be
  // treated as ordinary data!
  long casesetPtr = 0;

  // The Environ this caseset belongs to.
  Environ parentEnv;
  // The stream for the cases
  Streamer myInStream;
        
//================================ CONSTRUCTORS ==============================

  /** This creates a Caseset, in the default Environ. */
  public Caseset() throws NeticaException {
    this(null, Environ.getDefaultEnviron());
  }

  /** This creates a new Caseset and names it. */
  public Caseset(String name, Environ env) throws NeticaException {
    parentEnv = env;
    // The name may be null, as the no-argument constructor passes. testForError() runs right after
    // the native call, so a caseset Netica refused to create throws before the object is used.
    casesetPtr = NETICA.NewCaseset_cs(name, parentEnv.envPtr);
    parentEnv.testForError();
  }

  /** This instantiates a caseset on behalf of the API. */
  Caseset(long casesetPtr, Environ env) {
    // Wraps an existing native caseset without calling Netica or checking for errors.
    this.casesetPtr = casesetPtr;
    parentEnv = env;
  }

//====================== PUBLIC INSTANCE METHODS (FUNCTIONS) =================
        
  /** This adds the cases in the file represented by the Streamer to the
    * caseset, with the given degree and options.
  **/
  public void addCases(Streamer inStream, double degree, String options) 
    throws NeticaException
  {
    // The native call comes first and myInStream is stored before the error check, so the
    // reference is kept even when testForError() throws.
    NETICA.AddFileToCaseset_cs(inStream.streamPtr, casesetPtr, degree, options);
                       
    // Keep a reference to the input stream so it is not garbage collected
    // while the caseset still uses it.
    myInStream = inStream;
    parentEnv.testForError();
  }

  /** Add cases to the Caseset from a Database, for the given nodes, columns
    * and tables of the database connection, restricted by the condition.
  */
  public void addCases(DatabaseManager dbMgr, double degree, NodeList nodeList,
                       String columnNames, String tables, String condition, 
                       String options)
    throws NeticaException
  {
    NETICA.AddDBCasesToCaseset_cs(casesetPtr, dbMgr.dbmgrPtr, degree, 
                              nodeList.getNodeListPtr(), columnNames, tables,
                              condition, options);
    parentEnv.testForError();
  }

  /** This closes the Caseset.**/
  public void finalize() throws NeticaException {
    // A second finalize() throws code 6005 instead of deleting the same native caseset again.
    if (casesetPtr == 0)
      throw new NeticaException(NeticaException.OPERATION_REQUESTED_ON_DELETED_PEER_JAVAEXCEPTION,
                        "Caseset.finalize(): Object has already been deleted.");

    NETICA.DeleteCaseset_cs(casesetPtr);
    parentEnv.testForError();
    // The pointer is zeroed only after the error check passes; if the delete reports an error,
    // casesetPtr keeps its old value.
    casesetPtr = 0;
    myInStream = null;
  }

  /** Returns the Environ that this object is a part of. **/
  public Environ getEnviron() {
    return parentEnv;
  }
                
  /** This writes the caseset to the Streamer, using the given options.
    * If the Streamer wraps an OutputStream, the written contents are
    * copied to that OutputStream.
  **/
  public void writeCases(Streamer outStream, String options)
    throws NeticaException
  {
    NETICA.WriteCaseset_cs(casesetPtr, outStream.streamPtr, options);
    parentEnv.testForError();
    if (outStream.outputStream != null) {
      // Only a Streamer that wraps an OutputStream gets its native contents copied out; otherwise
      // the written cases stay in the native stream.
      byte[] bytes = NETICA.GetStreamContents_ns(outStream.streamPtr);
      System.out.println    ("[[[[[[" + new String(bytes) + "]]]]]]]");
      parentEnv.testForError();
      try {
        outStream.outputStream.write(bytes);
        outStream.bytesWritten = bytes.length;
      } catch (IOException ioe) {
        // An IOException from the OutputStream reaches the caller only as a NeticaException.
        throw new NeticaException("Streamer(OutputStream, Environ): IOException " +
                                  "writing OutputStream");
      }
    }
  }

  /** Returns the pointer to the underlying C caseset. **/
  long getCasesetPtr() {
    return casesetPtr;
  }

}
