/*
 * Configures an ASH online reader on top of the JDBC online reader, adding three settings after
 * the parent's: a selectable data source, a default NVL string and an alternative table name. The
 * constructor installs a shared AshSignals object as the signal definition. setConfigs splits the
 * incoming list, passes the leading part to the parent, then turns the selected source into a
 * table name that is pushed into that shared object.
 */
package plugin.reader.ash_online;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Selectable;
import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.reader.jdbc.AshSignals;
import plugin.reader.jdbc.JDBC_Online;

/**
 * Oracle ASH Online data reader
 */
public class ASH_ONLINE extends JDBC_Online {
	private static final String DESCRIPTION = "Oracle ASH OnlineDataReader";
	private static final String[] CONFIG_NAMES = { "data source", "default NVL", "other table" };
	private static final Class<?>[] CONFIG_TYPES = { Selectable.class, String.class, String.class };
	/**
	 * The constructor also assigns this object to sigDef, so the setters below change what the
	 * parent reads through that field.
	 */
	private AshSignals ashSig = new AshSignals();
	private String tableName; // data source name
	private Selectable<String> dataSrc; // select from v$active_session_history,
									// dba_hist_active_sess_history,
									// repository ASH dumps or another table.
	private String defaultNvl = "0";
	private String otherTableName = "";
	private String startMinAgo = "0";
	private int interval = 1;


	/**
	 * Keeps this class's table name and the signal definition's table name in step.
	 */
	public void setTableName(String name) {
		tableName = name;
		ashSig.setTableName(name);
	}

	public String getTableName() {
		return tableName;
	}

	public void setOtherTableName(String name) {
		otherTableName = name;
	}

	public String getOtherTableName() {
		return otherTableName;
	}

	public void setDefaultNvl(String nvl) {
		defaultNvl = nvl;
		ashSig.setDefaultNvl(nvl);
	}

	public String getDefaultNvl() {
		return defaultNvl;
	}

	public void setDataSrc(Selectable<String> src) {
		dataSrc = src;
	}

	public Selectable<String> getDataSrc() {
		return dataSrc;
	}

	public ASH_ONLINE() {
		super();
		sigDef = ashSig;
		this.setName("ASH ONLINE");
		dataSrc = new Selectable<String>();
		dataSrc.addChoice("v$active_session_history");
		dataSrc.addChoice("dba_hist_active_sess_history");
		dataSrc.addChoice("Repository DB (by Jonas)");
		dataSrc.addChoice("other");
	}

	@Override
	 public String getDescription() {
		return "Oracle ASH online reader";
	}

	@Override
	public String getDataDescription() throws ReaderException {
		return "Oracle ASH online reader";
	}

	@Override
	public ArrayList<String> getConfigNames() {

		// Parent names come first and this class's three are appended, matching the order of
		// getConfigTypes and getConfigs; setConfigs depends on that order.
		ArrayList<String> configNames = super.getConfigNames();
		if (configNames == null)
			configNames = new ArrayList<String>();
		configNames.addAll(Arrays.asList(CONFIG_NAMES));
		return configNames;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		if (configTypes == null)
			configTypes = new ArrayList<Class<?>>();
		configTypes.addAll(Arrays.asList(CONFIG_TYPES));
		return configTypes;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = super.getConfigs();
		if (configs == null)
			configs = new ArrayList<Object>();
		configs.add(dataSrc);
		configs.add(defaultNvl);
		configs.add(otherTableName);

		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		String src;

		// Fewer than three values cannot hold this class's own settings.
		if (configs.size() < CONFIG_NAMES.length) {
			throw new PluginConfigurationException(this, "Invalid number of configs");
		}

		// Every entry before the last three belongs to the parent; for example, with 5 values the
		// first 2 go to super and indexes 2 to 4 are read here.
		int configSizeSuper = configs.size() - CONFIG_NAMES.length;
		ArrayList<Object> configSuper = new ArrayList<Object>();

		int i;
		for (i = 0; i < configSizeSuper; i++)
			configSuper.add(configs.get(i));
		super.setConfigs(configSuper);

		// After the loop i equals configSizeSuper, so these casts read the trailing three values
		// in order.
		setDataSrc((Selectable) configs.get(i++));
		setDefaultNvl((String) configs.get(i++));
		setOtherTableName((String) configs.get(i++));
		
		src = dataSrc.getSelection();
		// The repository choice maps to a fixed table, "other" uses the configured alternative
		// name, and any other choice is itself the table or view name.
		if (src.equals("Repository DB (by Jonas)")) {
			tableName = "sys.ashdumps ";
		} else if (src.equals("other")){
		        tableName = otherTableName;
		} else {
			tableName = src;
		}
		setTableName(tableName);
	}

}
