/*
 * Streams rows of a time-stamped SQL query into a BlockingQueue as DataPoints, with one value per
 * selected stream. The SignalDef in sigDef supplies the stream names and the query, and setConfigs
 * or the setters supply the connection settings. getDataStreams and setSelectedStreams then fix
 * which result columns are read. open runs the blocking read loop until close sets stopRead. In
 * real-time mode the query is rerun every interval seconds, bound to the last time stamp read;
 * otherwise it runs once.
 */
package plugin.reader.jdbc;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.jdbc.ConnectionFactory;

public abstract class JDBC_Online
	extends OnlineDataReader
{

  private static final Logger logger =
	Logger.getLogger(JDBC_Online.class.getName());

  /**
   * This order is the order getConfigs returns and setConfigs reads, and it matches CONFIG_TYPES
   * index for index; "query interval (sec)" is the only Integer entry.
   */
  private static final String CONFIG_NAMES[] = { "username", "password"
	  ,"sid", "host", "port", "start minutes ago",
	  "query interval (sec)", "target(node or instance)"};

  private static final Class<?> CONFIG_TYPES[] = { String.class, String.class,
	  String.class, String.class, String.class, String.class, Integer.class,
	  String.class };

  private static final long NANOSEC_PER_SEC = 1000_000_000L;
  private static final long NANOSEC_PER_MILLISEC = 1000_000L;

  /**
   * Time stamps are rounded to 5-second steps while AlignTimestamp is set.
   */
  private static final int TIME_ALIGN_MIL_SEC = 5 * 1000;
  private static boolean AlignTimestamp = true;

  private ArrayList<String> dStreamName = null;
  private ArrayList<String> dStreamDesc = null;
  private ArrayList<DataStream> DSTREAMS = null;

  protected SignalDef sigDef;

  /**
   * Holds, for each selected stream, its index in DSTREAMS; open reads that stream from result
   * column index+2.
   */
  private int selectedStreamDataStreamMap[] = null;
  private volatile boolean conOpen = false;
  /**
   * Set by close and polled by open's loops and by sleepUntil; volatile so the reading thread sees
   * the change.
   */
  private volatile boolean stopRead = false;

  // If true, save sql trace.
  private boolean sqlTrace = false;
  // If false, read only data already generated at start. Run only one more
  // query.
  private boolean realTime = true;

  private String tableName;
  private String whereClause;

  //configuration params
  private String user = "";
  private String pass = "";
  private String sid = "";
  private String host = "";
  private String port = "";
  private String startMinAgo = "0";
  private int interval = 1;
  private String target = "";

  // If true, the connection comes from ConnectionFactory instead of DriverManager.
  protected boolean inClusterMDB = false;

  public void setUsername(String username)
  {
	user = username;
  }

  public String getUsername()
  {
	return user;
  }

  public void setPassword(String password)
  {
	pass = password;
  }

  public String getPassword()
  {
	return pass;
  }

  public void setSid(String sidIn)
  {
	sid = sidIn;
  }

  public String getSid()
  {
	return sid;
  }

  public void setHost(String hostIn)
  {
	host = hostIn;
  }

  public String getHost()
  {
	return host;
  }

  public void setPort(String portIn)
  {
	port = portIn;
  }

  public String getPort()
  {
	return port;
  }

  public void setStartMinAgo(String minutes)
  {
	startMinAgo = minutes;
  }

  public String getStartMinAgo()
  {
	return startMinAgo;
  }

  public void setTarget(String name)
  {
	target = name;
	logger.log(Level.FINE, "target name: {0}", target);
  }

  public String getTarget()
  {
	return target;
  }

  public void setInterval(int seconds)
  {
	interval = seconds;
  }

  public int getInterval()
  {
	return interval;
  }

  @Override
  public ArrayList<String> getConfigNames()
  {
	return new ArrayList<String>(Arrays.asList(CONFIG_NAMES));
  }

  @Override
  public ArrayList<Class<?>> getConfigTypes()
  {
	return new ArrayList<Class<?>>(Arrays.asList(CONFIG_TYPES));
  }

  @Override
  public ArrayList<Object> getConfigs()
  {
	ArrayList<Object> configs = new ArrayList<Object>();
	configs.add(user);
	configs.add(pass);
	configs.add(sid);
	configs.add(host);
	configs.add(port);
	configs.add(startMinAgo);
	configs.add(interval);
	configs.add(target);
	return configs;
  }

  @Override
  public void setConfigs(ArrayList<Object> configs)
	  throws PluginConfigurationException
  {
	// Values are cast in CONFIG_NAMES order; a value of the wrong type throws ClassCastException
	// rather than PluginConfigurationException, and index 6 must be an Integer.
	if (configs.size() != CONFIG_NAMES.length)
	  throw new PluginConfigurationException(this, "Invalid number of configs");
	int i = 0;
	user = (String) configs.get(i++);
	pass = (String) configs.get(i++);
	sid = (String) configs.get(i++);
	host = (String) configs.get(i++);
	port = (String) configs.get(i++);
	startMinAgo = (String) configs.get(i++);
	interval = (Integer) configs.get(i++);
	target = (String) configs.get(i++);
  }

  /**
   * sigDef must already be set. Builds one Double-typed DataStream per name and pairs names with
   * descriptions by index, so the description list must be at least as long as the name list.
   */
  private void setDataStreams() throws ReaderException
  {
	sigDef.setTarget(target);
	dStreamName = sigDef.getDataStreamNames();
	dStreamDesc = sigDef.getDataStreamDescs();
	DSTREAMS = new ArrayList<DataStream>();
	DataStream dStream;
	for (int i = 0; i < dStreamName.size(); i++)
	{
	  dStream = new DataStream();
	  dStream.setName(dStreamName.get(i));
	  dStream.setDescription(dStreamDesc.get(i));
	  dStream.setDataType(Double.class);
	  DSTREAMS.add(dStream);
	}
	DSTREAMS.trimToSize();
  }

  @Override
  public synchronized void close() throws ReaderException
  {
	conOpen = false;
	stopRead = true;
	// notify wakes sleepUntil, which waits on this same monitor, so a stopping reader does not sit
	// out the rest of the interval.
	notify(); // release any waiting between queries
  }

  @Override
  public ArrayList<DataStream> getDataStreams() throws ReaderException
  {
	if (DSTREAMS == null)
	{
	  setDataStreams();
	}
	return DSTREAMS;

  }

  @Override
  public boolean isOpen()
  {
	return conOpen;
  }

  @Override
  public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn)
	  throws ReaderException
  {
	if (DSTREAMS == null)
	{
	  // must set data streams in case user didn't call getDataStreams yet
	  setDataStreams();
	}
	// indexOf matches by equals; a stream not found in DSTREAMS maps to -1, which reads result
	// column 1.
	selectedStreamDataStreamMap = new int[selectedStreamsIn.size()];
	getDataStreams();
	for (int i = 0; i < selectedStreamsIn.size(); i++)
	{
	  selectedStreamDataStreamMap[i] = DSTREAMS.indexOf(selectedStreamsIn.get(i));
	}
	super.setSelectedStreams(selectedStreamsIn);
  }

  @Override
  public void open(BlockingQueue<DataPoint> queue) throws ReaderException
  {
	conOpen = true;
	// Ring of reusable points, one larger than the queue's free room. If the queue is empty at
	// start, a slot comes round again only after capacity+1 puts, so its previous point has
	// already left the queue.
	// An unbounded queue reports Integer.MAX_VALUE; then each put gets a fresh point instead.
	int room = queue.remainingCapacity();
	boolean freshPts = room == Integer.MAX_VALUE;
	// Example: a free room of 3 gives four points, indexes 0 to 3; with freshPts there is a single
	// slot that is replaced on every put.
	DataPoint dataPts[] = new DataPoint[freshPts ? 1 : room + 1];
	int dataPtsIndx = 0;
	for (int i = 0; i < dataPts.length; i++)
	{
	  dataPts[i] = new DataPoint(getSelectedStreams().size());
	}
	DataPoint dataPt = null;
	stopRead = false;
	Connection conn = null;
	Statement stmt = null;
	PreparedStatement pstmt = null;
	ResultSet rset = null;

	try
	{
	  if (DSTREAMS == null)
	  {
		setDataStreams();
	  }
	  String sql = sigDef.getSQLQuery(true);

	  if (inClusterMDB)
	  {
		// Get a connection from the connection factory
		conn = ConnectionFactory.getInstance().getConnection();
	  }
	  else
	  {
		Properties props = new Properties();

		String connstr = "jdbc:oracle:thin:@";

		connstr += host + ":" + port + ":" + sid;

		props.put("user", user);
		props.put("password", pass);
		Class.forName("oracle.jdbc.driver.OracleDriver");
		conn = DriverManager.getConnection(connstr, props);
		logger.log(Level.INFO, "Connected to MGMTDB");
	  }
	  stmt = conn.createStatement();
	  // Epoch zero remains the start time when realTime is false.
	  Timestamp startTime = new Timestamp(0);
	  if (realTime)
	  {
		// start minutes are bound as a number, not spliced into the SQL text
		pstmt = conn.prepareStatement("select sysdate - ?/60/24 from dual");
		// A null setting binds SQL NULL, and a value that is not a decimal number throws
		// NumberFormatException, which the catch below turns into a ReaderException. The query
		// yields the database clock minus that many minutes, so 30 gives thirty minutes before
		// sysdate.
		pstmt.setBigDecimal(1, startMinAgo == null ? null : new BigDecimal(startMinAgo.trim()));
		rset = pstmt.executeQuery();
		rset.next();
		startTime = rset.getTimestamp(1);
		pstmt.close();
		stmt.close();
	  }

	  // The scrollable type lets isLast() be called in the fetch loop below, because JDBC drivers
	  // need not support it on forward-only result sets.
	  pstmt = conn.prepareStatement(sql,
		  ResultSet.TYPE_SCROLL_INSENSITIVE,
		  ResultSet.CONCUR_READ_ONLY);	  
	  logger.log(Level.FINE, "SQL statement: {0}", sql);
	  if (sqlTrace)
	  {
		stmt.execute("ALTER SESSION SET events '10046 trace name context forever, level 12'");
	  }
	  pstmt.setFetchSize(100);
	  // interval is widened to long before the multiply, so 1 second gives 1_000_000_000 ns with
	  // no int overflow.
	  long intervalNanoSec = interval * NANOSEC_PER_SEC;
	  long tCurr = System.nanoTime();
	  long tNext = tCurr + intervalNanoSec;
	  // prevTS lives across queries, so a rounded time stamp already sent by the previous query is
	  // skipped again.
	  long prevTS = 0;
	  while (!stopRead)
	  {
		if (realTime)
		{
		  // Each real-time query restarts from the latest time stamp read, so consecutive result
		  // sets overlap on that row.
		  pstmt.setTimestamp(1, startTime);
		}
		logger.fine("Executing query");
		int numRows = 0;
		rset = pstmt.executeQuery();
		logger.fine("Start fetching");

		// When the signal definition reports the last row as not valid, the loop stops on the last
		// row without consuming it, so startTime stays at the previous row and the next query
		// returns that row again. In non-real-time mode every row is read.
		while (!stopRead && rset.next()
			&& (!realTime || sigDef.isLastRowValid() || !rset.isLast()))
		{
		  // while time stamp from last valid row equals start time,
		  // query will return the 1st row again. Skip this row until
		  // valid time stamp read.
		  numRows++;

		  // startTime is updated before the duplicate check, so a skipped row still moves the next
		  // query's start forward.
		  startTime = rset.getTimestamp(1);

		  long tMilSec = startTime.getTime();

		  if (logger.isLoggable(Level.FINE))
		  {
			logger.log(Level.FINE, "Time returned : " + new Timestamp(tMilSec));
		  }

		  // Round time stamp to the nearest alignment interval
		  if (AlignTimestamp)
		  {
			// Example: 12_600 ms leaves a remainder of 2_600, which is above 2_500, so it rounds
			// up to 15_000. 12_500 rounds down to 10_000, because an exact half is not above the
			// midpoint.
			long tRem = tMilSec % TIME_ALIGN_MIL_SEC;
			tMilSec -= tRem;
			if (tRem > TIME_ALIGN_MIL_SEC / 2)
			{
			  //rounding up
			  tMilSec += TIME_ALIGN_MIL_SEC;
			}

			if (logger.isLoggable(Level.FINE))
			{
			  logger.log(Level.FINE, "Time rounded : " + new Timestamp(tMilSec));
			
			}
			if (tMilSec == prevTS)
			{
			  // prevent duplicates
			  logger.log(Level.FINE, "record skipped");
			  continue;
			}
		  }
		  prevTS = tMilSec;

		  if (freshPts) dataPts[dataPtsIndx] = new DataPoint(getSelectedStreams().size());
		  dataPt = dataPts[dataPtsIndx];
		  dataPt.setTime(tMilSec);
		  for (int j = 0; j < selectedStreamDataStreamMap.length; j++)
		  {
			// Column 1 is the time stamp and JDBC columns count from 1, so stream index 0 is read
			// from column 2.
			dataPt.setVal(rset.getDouble(selectedStreamDataStreamMap[j] + 2), j);
		  }
		  // put blocks while the queue is full, which holds fetching to the consumer's pace.
		  queue.put(dataPt);
		  dataPtsIndx++;
		  dataPtsIndx %= dataPts.length;
		}
		logger.log(Level.INFO, "number of rows returned: {0}", numRows);

		// Without real time, the single query above is the whole read.
		if (!realTime) break;
		// sleepUntil returns the wake time, or 0 once stopRead is set, in which case the while
		// test ends the loop.
		tCurr = sleepUntil(tNext);
		tNext += intervalNanoSec;
		// Example with a 1 s interval: waking at 11.5 s for a 10 s deadline moves tNext to 11 s,
		// which has already passed, so tNext becomes 11.5 s. The next query then runs without
		// waiting, and the schedule continues from there instead of issuing back-to-back queries
		// for each missed slot.
		if (tCurr > tNext)
		{
		  // can't keep up
		  tNext = tCurr;
		}

	  }
	  if (sqlTrace)
	  {
		stmt.execute("ALTER SESSION SET events '10046 trace name context off'");
	  }
	}
	catch (Exception e)
	{
	  // Any failure, including a driver-load or SQL error, is logged and rethrown as
	  // ReaderException; the finally block still runs over whatever was opened.
	  logger.log(Level.SEVERE, e.toString(), e);
	  throw new ReaderException(this, e);
	}
	finally
	{
	  try
	  {
		if (conn != null)
		{
		  conn.close();
		  conn = null;
		}
		if (stmt != null)
		{
		  stmt.close();
		  stmt = null;
		}
		if (pstmt != null)
		{
		  pstmt.close();
		  pstmt = null;
		}
		if (rset != null)
		{
		  rset.close();
		  rset = null;
		}
	  }
	  catch (SQLException e)
	  {
	  }
	}
  }

  /**
   * Waits on this object's monitor until the nanoTime deadline tNext has passed or close sets
   * stopRead.
   */
  private synchronized long sleepUntil(long tNext)
  {
	while (!stopRead)
	{
	  long tCurr = System.nanoTime();
	  if (tCurr > tNext)
	  {
		return tCurr;
	  }
	  // Integer division drops the sub-millisecond part of the remaining time.
	  long timeout = (tNext - tCurr) / NANOSEC_PER_MILLISEC;
	  try
	  {
		// The extra millisecond keeps the timeout above zero, since wait(0) would wait until
		// notified. An InterruptedException just loops back to recheck the clock and stopRead.
		wait(timeout + 1);
	  }
	  catch (InterruptedException e)
	  {
	  }
	}
	return 0;

  }
}
