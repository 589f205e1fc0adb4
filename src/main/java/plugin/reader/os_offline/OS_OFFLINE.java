/*
 * Adds one boolean setting, the MDB-in-cluster flag, to the inherited JDBC offline reader's
 * configuration, and installs OS_Signals as its signal definitions. The names, types and values
 * lists each take the superclass entries first and append this class's entry last, so the three
 * lists stay aligned index by index. setConfigs undoes that order: it hands all but the trailing
 * entry to the superclass and reads the flag from the final slot.
 */
package plugin.reader.os_offline;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.reader.jdbc.JDBC_Offline;
import plugin.reader.jdbc.OS_Signals;

public class OS_OFFLINE extends JDBC_Offline {
	
	private static final String[] CONFIG_NAMES= {"connect MDB in cluster"};
	
	private static final Class<?>[] CONFIG_TYPES= {Boolean.class};
	
	public void setInClusterMDB(boolean inClusterMDBIn)
	{inClusterMDB= inClusterMDBIn;}
	
	public boolean getInClusterMDB() {return inClusterMDB;}
	
	public OS_OFFLINE()
	{super();
	sigDef= new OS_Signals();
	setName("OS OFFLINE");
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
	{return "OS offline reader";}
	
	public String getDataDescription() throws ReaderException
	{return "OS offline reader";}
	
	public ArrayList<Object> getConfigs()
	{
		ArrayList<Object> configs = super.getConfigs();
		if (configs == null) 
		{configs = new ArrayList<Object>();
		}
		configs.add(inClusterMDB);
		return configs;
	}
	
	
	public void setConfigs(ArrayList<Object> configs)
	throws PluginConfigurationException
	{
		// A list shorter than this class's own entry count cannot hold the trailing flag, so it is
		// rejected before the superclass sees any of it.
		if (configs.size() < CONFIG_NAMES.length)
		{throw new PluginConfigurationException(this,
        "Invalid number of configs");}
	    // Example: with 5 entries, indices 0 to 3 go to the superclass, and index 4 (where i
	    // stands when the loop ends) is cast to Boolean.
	    int configSizeSuper= configs.size() - CONFIG_NAMES.length;
	    ArrayList<Object> configSuper= new ArrayList<Object>();
	    int i= 0;
	    for (i= 0; i < configSizeSuper; i++)
	    {configSuper.add(configs.get(i));}
	    super.setConfigs(configSuper);
	    setInClusterMDB((Boolean)configs.get(i++));
	}
}
