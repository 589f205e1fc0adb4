package plugin.reader.smronline;

import java.util.ArrayList;

/*The configuration for the plugin.
 * This implementation  is not coupled with plugin implementation.
 *
 */
public class Configuration
{

    /**
     * names of configuration items
     */
    private ArrayList<String> configNames = null;

    /**
     * types of configuration items
     */
    private ArrayList<Class<?>> configTypes = null;

    /**
     * values (as objects) for configuration items
     */
    private ArrayList<Object> configValues = null;

    /**
     * transient flag to indicate whether configuration value has changed
     */
    private transient boolean configHasChanged = false;



    //*************************************************************************************************
    // Configuration information query and setup operations
    //*************************************************************************************************

    /**
     * Determine if any configuration value has changed
     */
    public boolean hasChanged()
    {
        return configHasChanged;
    }

    /**
     * Reset configuration value has changed flag
     */
    public void resetHasChanged()
    {
        configHasChanged = false;
    }

    /**
     * add a configuration item and its default value
     * @param name of the configuration item
     * @param type of the configuration item
     * @param defaultValue default value of configuration item
     */
    public void add( String name, Class type, Object defaultValue )
    {
        // The three lists are created together and grow together, so index i in each describes the
        // same item. Duplicate names are accepted, but lookups by name find only the first one.
        if ( configNames == null )
        {
            configNames = new ArrayList<String>();
            configTypes = new ArrayList<Class<?>>();
            configValues = new ArrayList<Object>();
        }

        configNames.add( name );
        configTypes.add( type );
        configValues.add( defaultValue );

        configHasChanged = true;
    }

    /**
     * get configuration names
     */
    public ArrayList<String> getNames()
    {
        // Returns the internal list itself, or null before the first add.
        return configNames;
    }

    /**
     * get configuration types
     */
    public ArrayList<Class<?>> getTypes()
    {
        return configTypes;
    }

    /**
     * get configuration values
     */
    public ArrayList<Object> getConfigs()
    {
        return configValues;
    }

    /**
     * set configuration values
     * NOTE: no encoding/decoding of internal references (e.g., bnames) is performed
     * @param configs ArrayList<Object> of configuration values
     */
    public void setConfigs( ArrayList<Object> configs ) throws Exception
    {
        if ( configs.size() != configValues.size() )
            throw new Exception( "setConfigs(): Array size does not match config size." );
        else
        {
            // The caller's list is stored, not copied, so later changes to that list change this
            // configuration.
            configValues = configs;
            configHasChanged = true;
        }
    }

    /**
     * get configuration object
     */
    public Object getObject( String name )
    {
        // null is returned both for an unknown name and for an item whose value is null.
        Object anObject = null;

        int i = configNames.indexOf( name );
        if ( i >= 0 )
        {
            anObject = configValues.get( i );
        }

        return anObject;
    }

    /**
     * set configuration object value
     */
    public void setObject( String name, Object object ) throws Exception
    {
        int i = configNames.indexOf( name );
        if ( i >= 0 )
        {
            // The class must match exactly, so a subclass instance is rejected. An unknown name is
            // ignored without error.
            if ( object.getClass() != configTypes.get( i ) )
            {
                throw ( new Exception( "Object class does not match expected class" ) );
            }
            else
            {
                configValues.set( i, object );
                configHasChanged = true;
            }
        }
    }
}
