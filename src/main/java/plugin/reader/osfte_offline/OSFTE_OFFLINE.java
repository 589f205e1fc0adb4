/*
 * Extends the inherited JDBC offline reader with an integer config version and the OSFTE_Signals
 * signal definitions, and keeps the two in step. Setting the version also pushes it into the
 * signals object, and setting time ranges forwards the number of ranges to it. The configuration
 * lists follow superclass-first order with the version appended last, and setConfigs splits an
 * incoming list the same way. The inherited MDB-in-cluster flag is set to true for every instance.
 */
package plugin.reader.osfte_offline;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.ReaderException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import plugin.reader.jdbc.JDBC_Offline;
import plugin.reader.jdbc.OSFTE_Signals;

public class OSFTE_OFFLINE extends JDBC_Offline {
	private static final Logger logger= Logger.getLogger(
			OSFTE_OFFLINE.class.getName());
	
	private static final String[] CONFIG_NAMES= {"Config version"};
	
	private static final Class<?>[] CONFIG_TYPES= {Integer.class};
	
	protected int configVersion= 0;
	
	/**
	 * sigDef must already hold an OSFTE_Signals for the cast to succeed; the constructor installs
	 * one before any caller can reach this.
	 */
	public void setConfigVersion(int configVersionIn)
	{configVersion= configVersionIn;
	((OSFTE_Signals)sigDef).setConfigVersion(configVersion);}
	
	public int getConfigVersion() {return configVersion;}
	
	{inClusterMDB= true;}	
	/**
	 * The instance initializer above runs after super() returns and before this body, so
	 * inClusterMDB is true regardless of what the superclass constructor set.
	 */
	public OSFTE_OFFLINE()
	{super();
	sigDef= new OSFTE_Signals();
	setName("OS FTE OFFLINE");
	}
	
	public ArrayList<String> getConfigNames()
	{ArrayList<String> configNames= super.getConfigNames();
	if (configNames == null) 
	{configNames= new ArrayList<String>();
	}
	configNames.addAll(Arrays.asList(CONFIG_NAMES));
	return configNames;}
	
	public ArrayList<Class<?>> getConfigTypes()
	{ArrayList<Class<?>> configTypes= super.getConfigTypes();
	if (configTypes == null) 
	{configTypes= new ArrayList<Class<?>>();
	}
	configTypes.addAll(Arrays.asList(CONFIG_TYPES));
	return configTypes;}
	
	public String getDescription()
	{return "OS FTE offline reader";}
	
	public String getDataDescription() throws ReaderException
	{return "OS FTE offline reader";}
	
	public ArrayList<Object> getConfigs()
	{
		ArrayList<Object> configs = super.getConfigs();
		if (configs == null) 
		{configs = new ArrayList<Object>();
		}
		configs.add(configVersion);
		return configs;
	}
	
	public void setConfigs(ArrayList<Object> configs)
	throws PluginConfigurationException
	{
		if (configs.size() < CONFIG_NAMES.length)
		{throw new PluginConfigurationException(this,
				"Invalid number of configs");}
		// Example: 4 entries send indices 0 to 2 to the superclass, and index 3 becomes the
		// version.
		int configSizeSuper= configs.size() - CONFIG_NAMES.length;
		ArrayList<Object> configSuper= new ArrayList<Object>();
		int i= 0;
		for (i= 0; i < configSizeSuper; i++)
		{configSuper.add(configs.get(i));}
		super.setConfigs(configSuper);
		// Going through setConfigVersion rather than the field keeps the signals object's version
		// equal to this one.
		setConfigVersion((Integer)configs.get(i++));
	}
	
    /**
     * If either list is null, nothing is forwarded to the superclass or to the signals; otherwise
     * the signals receive the count of start times.
     */
    public void setTimeRanges(List<Timestamp> startTime, List<Timestamp> stopTime)
    {if (startTime == null || stopTime == null) return;
    super.setTimeRanges(startTime, stopTime);
    ((OSFTE_Signals)sigDef).setNumTimeRanges(startTime.size());}
}
