/*
 * Builds an offline reader on top of JDBC_Offline. It installs an AshSignals object as the
 * inherited sigDef, and the test name, default NVL and table name setters pass their values on to
 * it. The reader's four settings are appended after the parent's in the names, types and values
 * lists. setConfigs splits an incoming list the same way, hands the leading part to the parent,
 * and then derives the table name from the selected data source.
 */
package plugin.reader.ash_offline;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Selectable;
import com.solralia.core.daccess.ReaderException;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.reader.jdbc.AshSignals;
import plugin.reader.jdbc.JDBC_Offline;

/**
 * provides creation of ASH OFFLINE reader
 * 
 * @see {@link AshSignals}
 * 
 * 
 */
public class ASH_OFFLINE extends JDBC_Offline {

	/**
	 * CONFIG_NAMES and CONFIG_TYPES are parallel arrays, and getConfigs and setConfigs use the
	 * same order. Reordering an entry means changing all four places together.
	 */
	private static final String[] CONFIG_NAMES = { "testname", "data source", "default NVL", "other table" };
	private static final Class<?>[] CONFIG_TYPES = { String.class, Selectable.class, String.class, String.class };
	private AshSignals ashSig;
	private boolean setConfigsCalled;
	private boolean beanSetterCalled;
	private boolean ashRepos;

	private String tableName;
	private String whereClause;

	private String testname;
	private Selectable<String> dataSrc;
	private String defaultNvl;

	private String otherTableName;

	/**
	 * Create the reader with its signal definition and the selectable data sources.
	 */
	public ASH_OFFLINE() {
		super();
		this.ashSig = new AshSignals();
		// sigDef and ashSig hold the same object, so later setter calls that forward to ashSig
		// change what sigDef refers to.
		sigDef = ashSig;
		this.setConfigsCalled = false;
		this.beanSetterCalled = false;
		this.ashRepos = false;
		this.testname = "";
		// This is assigned directly rather than through setDefaultNvl, so ashSig receives a value
		// only once the setter runs.
		this.defaultNvl = "0";
		this.otherTableName = "";
		setName("ASH OFFLINE");

		this.dataSrc = new Selectable<String>();
		// setConfigs compares these choice strings literally, so renaming one requires the
		// matching change there.
		this.dataSrc.addChoice("v$active_session_history");
		this.dataSrc.addChoice("dba_hist_active_sess_history");
		this.dataSrc.addChoice("Repository DB (by Jordan)");
		this.dataSrc.addChoice("other");
	}

	/**
	 * set test name
	 * @param testname
	 */
	public void setTestname(String testname) {
		this.testname = testname;
		ashSig.setTestName(testname);
	}

	public String getTestname() {
		return testname;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
		ashSig.setTableName(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Unlike the other setters, this one does not touch ashSig. Its value takes effect only when
	 * setConfigs finds "other" selected.
	 */
	public void setOtherTableName(String otherTableName) {
		this.otherTableName = otherTableName;
	}

	public String getOtherTableName() {
		return otherTableName;
	}

	public void setDefaultNvl(String defaultNvl) {
		this.defaultNvl = defaultNvl;
		this.ashSig.setDefaultNvl(defaultNvl);
	}

	public String getDefaultNvl() {
		return defaultNvl;
	}

	/**
	 * The whole Selectable is replaced, so the constructor's choices are lost unless the new
	 * object has them.
	 */
	public void setDataSrc(Selectable<String> dataSrc) {
		this.dataSrc = dataSrc;
	}

	public Selectable<String> getDataSrc() {
		return dataSrc;
	}

	@Override
	public String getDescription() {
		return "Oracle ASH offline reader";
	}

	@Override
	public String getDataDescription() throws ReaderException {
		return "Oracle ASH offline reader";
	}

	@Override
	public ArrayList<String> getConfigNames() {
		// Parent entries come first, which matches the split that setConfigs expects.
		ArrayList<String> configNames = super.getConfigNames();
		if (configNames == null) {
			configNames = new ArrayList<String>();
		}
		configNames.addAll(Arrays.asList(CONFIG_NAMES));
		return configNames;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		if (configTypes == null) {
			configTypes = new ArrayList<Class<?>>();
		}
		configTypes.addAll(Arrays.asList(CONFIG_TYPES));
		return configTypes;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = super.getConfigs();
		if (configs == null) {
			configs = new ArrayList<Object>();
		}
		configs.add(testname);
		configs.add(this.dataSrc);
		configs.add(this.defaultNvl);
		configs.add(this.otherTableName);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> config) throws PluginConfigurationException {
		int i;
		if (config.size() < CONFIG_NAMES.length) {
			throw new PluginConfigurationException(this, "Invalid number of configs");
		}
		// Example: a list of 7 entries sends the first 3 to the parent and reads indexes 3 to 6
		// here.
		final int configSizeSuper = config.size() - CONFIG_NAMES.length;

		ArrayList<Object> configSuper = new ArrayList<Object>();
		for (i = 0; i < configSizeSuper; i++) {
			configSuper.add(config.get(i));
		}
		super.setConfigs(configSuper);
		// After the loop, i equals configSizeSuper. A value of the wrong type throws
		// ClassCastException.
		setTestname((String) config.get(i++));
		setDataSrc((Selectable<String>) config.get(i++));
		setDefaultNvl((String) config.get(i++));
		setOtherTableName((String) config.get(i++));
		
		String src = this.dataSrc.getSelection();

		if (src.equals("Repository DB (by Jordan)")){
			// The trailing space inside this literal is passed on unchanged.
			tableName = "sys.ashdumps ";
		}
		else 
			if(src.equals("other")){
				tableName = otherTableName;
		}
			else
				tableName = src;
			
		// The table name is forwarded to ashSig on every setConfigs call, even when it is
		// unchanged.
		setTableName(tableName);
	}

}
