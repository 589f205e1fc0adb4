/*
 * Supplies signal names and SQL text to JDBC_Online. The names come from a native signal
 * configuration read through CRFMINative. The query pivots rows of the cha_query_cal.input_data
 * table function into one column per signal and one row per time stamp. The FROM/WHERE part is
 * built once and cached until setTarget is called.
 */
package plugin.reader.jdbc;

import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.config.CHAConstants;
import oracle.cha.impl.nativesystem.CRFMINative;
import oracle.cha.util.SignalConfigurator;

public class OSFTE_Signals implements SignalDef
{

  private static final Logger logger =
	Logger.getLogger(OSFTE_Signals.class.getName());

  protected String targetType = CHAConstants.COMPSTR_CW;

  private String targetName;
  private String sqlFromWhere;

  protected ArrayList<String> dStreamName;

  protected int configVersion = 0;
  private int numTimeRanges = 0;

  @Override
  public boolean isLastRowValid()
  {
	return true;
  }

  @Override
  public boolean kpiEnabled()
  {
	return true;
  }

  @Override
  public ArrayList<String> getDataStreamNames() throws ReaderException
  {
	// Loaded once and cached; later calls return the same list even if configVersion changes.
	if (this.dStreamName == null)
	{
	  this.dStreamName = this.getSignalNames();
	}
	return this.dStreamName;
  }

  private ArrayList<String> getSignalNames() throws ReaderException
  {
	CRFMINative crfmi = null;
	try
	{
	  // The native context is opened, cleared and filled from the configuration for configVersion;
	  // the finally block exits it whether or not reading succeeded.
	  crfmi = new CRFMINative();
	  crfmi.initContext();
	  crfmi.clearSignals();
	  SignalConfigurator config = new SignalConfigurator();
	  config.readSignals(crfmi, this.configVersion);
	  return crfmi.getStreamList();

	}
	catch (Exception e)
	{
	  logger.log(Level.SEVERE, e.toString(), e);
	  throw new ReaderException(e);
	}
	finally
	{
	  if (crfmi != null)
	  {
		try
		{
		  crfmi.exitContext();
		}
		catch (Exception e)
		{
		  logger.log(Level.WARNING, e.toString(), e);
		}
	  }
	}
  }

  @Override
  public ArrayList<String> getDataStreamDescs() throws ReaderException
  {
	// The descriptions are the signal names themselves.
	return this.getDataStreamNames();
  }

  @Override
  public void setTarget(String target)
  {
	targetName = target;
	// Clearing the cache makes the next query builder rebuild FROM/WHERE with the new name.
	// setNumTimeRanges does not clear it, so a count set after the first build has no effect until
	// setTarget runs.
	this.sqlFromWhere = null;
  }

  public void setConfigVersion(int configVersionIn)
  {
	this.configVersion = configVersionIn;
  }

  /**
   * If count > 0, WHERE clause will be generated with this many timestamp pair
   * instances
   */
  public void setNumTimeRanges(int count)
  {
	numTimeRanges = count;
  }

  @Override
  public String getSQLNumRows()
  {
	StringBuilder sb = new StringBuilder();
	sb.append("select count(distinct time_stamp) ").append(getSqlFromWhere());

	return sb.toString();
  }

  @Override
  public String getSQLStartTime()
  {
	StringBuilder sb = new StringBuilder();
	sb.append("select min(time_stamp) ").append(getSqlFromWhere());
	return sb.toString();
  }

  @Override
  public String getSQLStopTime()
  {
	StringBuilder sb = new StringBuilder();
	sb.append("select max(time_stamp) ").append(getSqlFromWhere());
	return sb.toString();
  }

  @Override
  public String getSQLQuery(boolean online) throws ReaderException
  {

	if (online)
	{
	  throw new UnsupportedOperationException("online not implemented");
	}

	StringBuilder sb = new StringBuilder();

	sb.append("SELECT time_stamp");
	// Columns follow getDataStreamNames order, so signal i lands in result column i+2, after
	// time_stamp. max over the CASE picks that signal's value within each time-stamp group.
	// Example: a'b is written as 'a''b'.
	for (String signal : getDataStreamNames())
	{
	  sb.append("\n, max(CASE WHEN signal_name = '");
	  // quotes are doubled so the name stays inside the SQL literal
	  sb.append(String.valueOf(signal).replace("'", "''")).append("' THEN val ELSE null END) ");
	}

	sb.append(getSqlFromWhere());
	sb.append("GROUP BY time_stamp ORDER BY 1");

	return sb.toString();
  }

  private String getSqlFromWhere()
  {

	if (sqlFromWhere == null)
	{
	  StringBuilder sb = new StringBuilder();
	  sb.append("\nFROM table(");
	  sb.append("cha_query_cal.input_data").append("( \n");
	  // quotes are doubled so the target stays inside the SQL literal
	  sb.append( "'").append(String.valueOf(targetName).replace("'", "''")).append("','").append(targetType);
	  
	  // Only the value false, in any letter case, gives a last argument of 0; an unset variable or
	  // any other value gives 1. Five placeholders are left for the caller to bind.
	  if (Boolean.FALSE.toString().equalsIgnoreCase(System.getenv("CHA_CALIB_USE_PREDICTED"))) {
		sb.append("',?,?,?,?,?,0)) \n");
	  } else {
		sb.append("',?,?,?,?,?,1)) \n");
	  }
	  
	  // Example: a count of 2 gives the WHERE line plus one OR line, which adds four placeholders
	  // after the five above; a count of 0 adds no WHERE.
	  if (numTimeRanges > 0)
	  {
		sb.append("WHERE time_stamp between ? and ? \n");
	  }
	  for (int i = 1; i < numTimeRanges; i++)
	  {
		sb.append("  OR time_stamp between ? and ? \n");
	  }
	  sqlFromWhere = sb.toString();
	}
	return sqlFromWhere;
  }

}
