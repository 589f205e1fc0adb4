/*
 * Stores named, typed configuration entries in three parallel lists that share one index per
 * entry, so the name, class and value at a position belong together. Entries are appended by add,
 * then read or replaced by name, or replaced as a whole positional list. Every change sets a flag
 * that callers can poll and clear.
 */
package plugin.reader.smr_online;

import java.util.ArrayList;

public class Configuration {

    private ArrayList<String> configNames = null;
    private ArrayList<Class<?>> configTypes = null;
    private ArrayList<Object> configValues = null;
    /**
     * Transient, so a deserialized copy always starts with the flag false.
     */
    private transient boolean configHasChanged = false;

    public boolean hasChanged() {
        return configHasChanged;
    }

    public void resetHasChanged() {
        configHasChanged = false;
    }

    /**
     * The three lists are created together here so their sizes stay equal. A name added twice gets
     * a second slot, but indexOf lookups only reach the first.
     */
    public void add(String name, Class type, Object defaultValue) {
        if (configNames == null) {
            configNames = new ArrayList<String>();
            configTypes = new ArrayList<Class<?>>();
            configValues = new ArrayList<Object>();
        }
        configNames.add(name);
        configTypes.add(type);
        configValues.add(defaultValue);

        configHasChanged = true;
    }

    public ArrayList<String> getNames() {
        return configNames;
    }

    public ArrayList<Class<?>> getTypes() {
        return configTypes;
    }


    public ArrayList<Object> getConfigs() {
        return configValues;
    }

    public void setConfigs(ArrayList<Object> configs) throws Exception {
        if (configs.size() != configValues.size()) {
            throw new Exception("setConfigs(): Array size does not match config size.");
        }
        configValues = configs;
        configHasChanged = true;
    }

    public Object getObject(String name) {
        Object anObject = null;

        int i = configNames.indexOf(name);
        if (i >= 0) {
            anObject = configValues.get(i);
        }

        return anObject;
    }

    /**
     * Types must match by exact class equality, so an Integer entry rejects a Long. A name that is
     * not present is ignored without an error and without setting the change flag.
     */
    public void setObject(String name, Object object) throws Exception {
        int i = configNames.indexOf(name);
        if (i >= 0) {
            if (object.getClass() != configTypes.get(i)) {
                throw new Exception("Object class does not match expected class");
            }
            configValues.set(i, object);
            configHasChanged = true;
        }
    }
}
