package com.solralia.core;

import com.solralia.model.ProjectEncryptor;
import com.solralia.project.model.Project;
import com.solralia.utils.ApplicationConstants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This is the generic abstraction of <code>Pluggable</code> plugins used by the
 * system for various purpose. Plugins are particular type of java
 * implementations (classes) that can be loaded dynamically during systems run-time.
 * <p>Plugins are categorized into different types (refer PLUGINS enumeration).
 * New plugin (java class) implementations have to extend one of the base classes,
 * each of which represents the core abstraction of some part of the PHM system.
 * </p>
 *
 */
public abstract class Pluggable extends ProjectProcessingHandler implements
										 Namable, Parentable, Comparable<Pluggable>, Treeable {
    /**
     * The constant names are the keys looked up in Plugins.prp by getInbuiltTypes. Renaming one
     * breaks that lookup.
     */
    public enum PLUGINS{
        DATASTORE,
        OFFLINEREADER,
        ONLINEREADER,
        OFFLINEWRITER,
        PHASEDET,
        DATAREDUCER,
        STATICFILTER,
        PREDMODEL,
        FAULTDET,
        DYNAMICFILTER,
        FORMATTER,
        PROGMODEL,
        WIZARD
    };
    /**
     * Stays null until setName. toString then returns null, and compareTo on such an instance
     * throws NullPointerException.
     */
    private String name = null;
    private Object parent;

    static {
        //====configs are not persisted====
        UserToolkit.setPropertyTransient(true, Pluggable.class, "configs");
        //====enum persistence fix====
    	UserToolkit.fixEnumPersistenceDelegate( MultipassCalibration.CalibrationMethod.class );
    }
    /*
     * transient flag marking a project change subscription that waits until
     * the parent project is available
     */
    private transient boolean pendingModelChangeSubscribe = false;
	public final void setName(String nameIn) {
		name = nameIn;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Completes a subscription requested before a Project ancestor existed. If the new parent
	 * still leads to none, the flag stays set for a later call.
	 */
	public final void setParent(Object parentIn) {
		parent = parentIn;
		if(pendingModelChangeSubscribe){
			Project mdl = UserToolkit.getParent(Project.class, parent);
			if(mdl != null){
				// The cast holds because the flag is set only inside the instanceof check in
				// subscribeProjectChange.
				mdl.getProjectChangeRegistrar().register((ProjectChangeListener) this);
				pendingModelChangeSubscribe = false;
			}
		}
	}

	public final Object getParent() {
		return parent;
	}

	public final String toString() {
		return getName();
	}

	@Override
	public final int compareTo(Pluggable element) {
		return this.toString().compareTo(element.toString());
	}

	/**
	 * Subscribe for project changes. If the parent project is not yet
	 * available, the subscription is done when the parent is set.
	 */
	public final void subscribeProjectChange(){
		// Does nothing for pluggables that are not a ProjectChangeListener.
		if(this instanceof ProjectChangeListener){
			Project mdl = UserToolkit.getParent(Project.class, parent);
			if(mdl != null){
				mdl.getProjectChangeRegistrar().register((ProjectChangeListener) this);
			}else{
				pendingModelChangeSubscribe = true;
			}
		}
	}

	/**
	 * Unsubscribe for project changes.
	 */
	public final void unsubscribeProjectChange(){
		// Does nothing when no Project ancestor can be found from the current parent.
		if(this instanceof ProjectChangeListener){
			Project mdl = UserToolkit.getParent(Project.class, parent);
			if(mdl != null){
				mdl.getProjectChangeRegistrar().unregister((ProjectChangeListener) this);
			}
		}
	}

    /**
     * Transient, so it is rebuilt on demand and not persisted. The same node object is reused
     * across calls.
     */
    private transient DefaultMutableTreeNode currTNode;
    @Override
	public MutableTreeNode getMutableTreeNode() {
        if(currTNode == null){
            currTNode = new DefaultMutableTreeNode(this);
        }else{//clean up the previous tree node
            // Clears old children so that repeated calls do not duplicate the config nodes.
            currTNode.removeAllChildren();
        }
        //add configs as nodes
        ArrayList<String> configNames = getConfigNames();
        if(configNames != null && configNames.size() > 0){//pluggable can be without any configs
            ArrayList<Object> configs = getConfigs();
            if(configs != null){
                for(int i = 0; i < configs.size(); i++){
                    // Names and values are paired by index, so configs must not have more entries
                    // than configNames.
                    currTNode.add(new DefaultMutableTreeNode(configNames.get(i) + "= " + configs.get(i)));
                }
            }
        }
        return currTNode;
    }

    /**
     * Returns null for a pluggable with no config names. Callers must handle that.
     */
    public ConfigPanel<? extends Pluggable> createConfigPanel(){
		if(getConfigNames() != null && getConfigNames().size() > 0){//pluggable can be without any configs
			return new DefaultConfigPanel(this);
		}
		return null;
	}

    /* =====configurable interface=====*/

	/**
	 * Returns the description about the current implementation. Do not return
	 * null.
	 *
	 * @return the description about the current implementation.
	 */
    public abstract String getDescription();

	/**
     * Returns the names of the configs required by the plugin as a list.
     *
     * @return the list of config names.
     */
    public abstract ArrayList<String> getConfigNames();

	/**
	 * Returns the types of the configs required by the plugin. The returned
	 * values should match the values returned by getConfigNames, in the same
	 * order.
	 *
	 * @return the list of config types.
	 */
    public abstract ArrayList<Class<?>> getConfigTypes();

    /**
     * Sets the given list of configs in the respective positions. Subclasses of
     * concrete class would typically store these configs in some fields during
     * implementation
     *
     * @param configs the list of configs to set.
     */
    public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;

    /**
     * Returns the configs as a list.
     *
     * @return the the configs as list.
     */
    public abstract ArrayList<Object> getConfigs();
    
    /**
	 * This method is used to encrypt some type. While persisting some fields of
	 * the PHM system, carefully choose which fields needs to be encrypted. It
	 * is advised to encrypt the password property and string field or any
	 * native datatype.<p/>
	 * <b>This methods is intended to use only by the PHM system's manager
	 * interface.<b>.</p>
	 *
	 * @param sensitiveInfo the sensitive field to be encrypted
	 * @return encrypted sensitiveInfo
	 *
	 * @see #decrypt(byte[])
	 */
    protected final byte[] encrypt(byte[] sensitiveInfo) throws PHMException {
		// encrypt and decrypt use the same key constant, so decrypt reverses what encrypt
		// produced.
		return ProjectEncryptor.
				encrypt(ApplicationConstants.PROJECT_PASSWORD_KEY.toCharArray(), sensitiveInfo);
    }

	/**
	 * This method is used to decrypt some type. While persisting some fields of
	 * the PHM system, carefully choose which fields needs to be encrypted. It
	 * is advised to encrypt the password property and string field or any
	 * native datatype.<p/>
	 * <b>This methods is intended to use only by the PHM system's manager
	 * interface.<b>.</p>
	 *
	 * @param sensitiveInfo the sensitive field to be decrypted
	 * @return decrypted sensitiveInfo
	 *
	 * @see #encrypt(byte[])
	 */
    protected final byte[] decrypt(byte[] sensitiveInfo) throws PHMException {
		return ProjectEncryptor.
				decrypt(ApplicationConstants.PROJECT_PASSWORD_KEY.toCharArray(), sensitiveInfo);
    }

	/**
	 * Get the built in plugin types/implementations for the specified
	 * <code>pluginType</code>.
	 * 
	 * @param pluginType
	 *            the inbuilt type required
	 * @return array of inbuilt plugin types
	 */
    public static ArrayList<String> getInbuiltTypes(PLUGINS pluginType) {
		// Merges the lists from every Plugins.prp on the system class path. Entries are comma
		// separated and kept untrimmed, so "A, B" yields "A" and " B". Duplicates across files are
		// kept. A file that fails to load adds nothing, and a lookup failure yields an empty list.
		ArrayList<String> types = new ArrayList<String>();
		try {
			Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("Plugins.prp");
			if (urls != null) {
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					Properties prop = new Properties();
					try (InputStreamReader reader = new InputStreamReader(url.openStream())) {
						// Decoded with the platform default charset, since no charset is given.
						prop.load(reader);
					} catch (IOException e) {
					}
					String typesList = prop.getProperty(pluginType.toString());
					if (typesList != null
							&& (!"".equals(typesList.trim()))) {
						String[] split = typesList.split(",");
						for (String name : split) {
							if (name != null && !"".equals(name.trim())) {
								types.add(name);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// ignore
		}
		types.trimToSize();
		return types;
	}
}
