/*
 * Contract a JDBC_Online reader uses to get stream names, index-aligned descriptions and SQL text
 * whose first column is the time stamp, with the stream columns following in name order.
 */
package plugin.reader.jdbc;

import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;

public interface SignalDef
{

  public abstract void setTarget(String target);

  public abstract ArrayList<String> getDataStreamNames() throws ReaderException;

  public abstract ArrayList<String> getDataStreamDescs() throws ReaderException;

  public abstract String getSQLNumRows();

  public abstract String getSQLStartTime();

  public abstract String getSQLStopTime();

  public abstract String getSQLQuery(boolean online) throws ReaderException;

  boolean isLastRowValid();

  boolean kpiEnabled();

}
