package norvavel.netica;

public class DatabaseManager {
  /** Stores a pointer to the parent Environ**/
  Environ parentEnv;

/** Stores the pointer to the C DBmanager data structure. **/
  long dbmgrPtr;

  /** Instantiate the DatabaseManager, connecting to the ODBC database given
    * by the connection string. Throws a NeticaException if the connection
    * fails.
  **/
  public DatabaseManager(String odbcConnectionString, String options, Environ env)
                   throws NeticaException {
    if (env == null)
      env = Environ.getDefaultEnviron();
    // A null env falls back to the default Environ.
    parentEnv = env;

    dbmgrPtr = NETICA.NewDBManager_cs(odbcConnectionString, options, env.envPtr);
    // A recorded Netica error is thrown first. A zero pointer with no recorded error still throws
    // below, with the connection string in the message.
    env.testForError();
    if (dbmgrPtr == 0) 
      throw new NeticaException("Connection failed to ODBC Server: "
                         + odbcConnectionString + ";  ODBC service may be "
                         + "unavailable, or username/password may be incorrect.");
  }
  
  /** Add node(s) to the net from the given columns and tables of the
    * database, restricted by the condition.
  **/
  public void addNodes(Net net, String columns, String tables, String condition,
                String options)
  throws NeticaException {
    
    NETICA.AddNodesFromDB_bn(dbmgrPtr, net.netPtr, columns, tables, condition, options);
    parentEnv.testForError();
  }

  /** Execute a general SQL statement.**/
  public void executeSql(String sqlCmd, String options) throws NeticaException {
    NETICA.ExecuteDBSql_cs(dbmgrPtr, sqlCmd, options);
    parentEnv.testForError();
  }

  /** This closes the DatabaseManager.  Does nothing if it is already closed.
  **/
  public void finalize() throws NeticaException {
    // Unlike Caseset.finalize(), a second call returns quietly.
    if (dbmgrPtr == 0)
      return;

    NETICA.DeleteDBManager_cs(dbmgrPtr);
    parentEnv.testForError();
    // Zeroed only after the error check passes, so a delete that reports an error leaves dbmgrPtr
    // set.
    dbmgrPtr = 0;
  }

  /** Returns the Environ of this object. **/
  public Environ getEnviron() throws NeticaException {
    return parentEnv;
  }

  /** Writes the findings of the nodes in the node list into the given
    * columns and tables of the database.
  **/
  public void insertFindings(NodeList nodeList, String columnNames, String tables, 
                             String options)
    throws NeticaException {
    // The node list supplies the findings to write into the named columns.
    long nodeListPtr = nodeList.getNodeListPtr();
    NETICA.InsertFindingsIntoDB_bn(dbmgrPtr, nodeListPtr, columnNames,
                                   tables, options);
    parentEnv.testForError();
  }
}
