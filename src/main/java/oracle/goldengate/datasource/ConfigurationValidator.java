package oracle.goldengate.datasource;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Interface to provide static configuration validation support.
 */
public interface ConfigurationValidator
{

    /**
     * Handler properties validation.
     *
     * @param handlerKey The handler key prefix.
     * @param properties The GoldenGate properties.
     */
    void validateHandlerConfiguration( String handlerKey, Properties properties );


    /**
     * GoldenGate Datasource properties validation method. Does nothing by default.
     *
     * @param dataSourceConfig The DataSource configuration properties.
     */
    default void validateGeneralConfiguration( DataSourceConfig dataSourceConfig )
    {
    }

    /**
     * Bridge method to support static configuration validation.
     *
     * @param properties The GoldenGate properties.
     * @param propertyName The property name.
     * @param value The property value.
     */
    default void setProperty( Properties properties, String propertyName, String value ) 
    {
        // A null value is skipped, because Properties does not accept null values.
        if ( value != null ) 
        {
            properties.setProperty( propertyName, value );
        }
    }


    /**
     * Returns the Handler property value.
     *
     * @param properties the GoldenGate handler properties
     * @param handlerKey the handler key name
     * @param propertyName the property name
     * @param isCaseSensitive the property key case-sensitivity
     * @return the property value
     */
    default String getHandlerProperty(
            Properties properties,
            String handlerKey,
            String propertyName,
            boolean isCaseSensitive
    )
    {
        // Keys have the form gg.handler.<handlerKey>.<propertyName>. The exact-case key is tried
        // first.
        String handlerPrefix = "gg.handler." + handlerKey + ".";
        String value = properties.getProperty( handlerPrefix + propertyName );
        if (value == null && !isCaseSensitive)
        {
            // Look up in a case-insensitive way...
            return getPropertyCaseInsensitive( properties, handlerPrefix, propertyName );
        }
        return value;
    }

    /**
     * Returns the Event-handler property value.
     *
     * @param properties the GoldenGate handler properties
     * @param eventHandlerKey the event handler key name
     * @param propertyName the property name
     * @param isCaseSensitive the property key case-sensitivity
     * @return the property value
     */
    default String getEventHandlerProperty(
            Properties properties,
            String eventHandlerKey,
            String propertyName,
            boolean isCaseSensitive
    )
    {
        // Keys have the form gg.eventhandler.<eventHandlerKey>.<propertyName>. The exact-case key
        // is tried first.
        String eventHandlerPrefix = "gg.eventhandler." + eventHandlerKey + ".";
        String value = properties.getProperty( eventHandlerPrefix + propertyName );
        if (value == null && !isCaseSensitive)
        {
            // Look up in a case-insensitive way...
            return getPropertyCaseInsensitive( properties, eventHandlerPrefix, propertyName );
        }
        return value;
    }


    /**
     * Returns the property value in a case-insensitive way. If there are existing
     * fixed cases for particular properties, they will be taken as priority.
     *
     * @param properties the GoldenGate properties
     * @param prefix the property key prefix
     * @param propertyName the property name
     * @return the property value
     */
    default String getPropertyCaseInsensitive(
            Properties properties,
            String prefix,
            String propertyName
    )
    {
        Enumeration<?> propertyNames = properties.propertyNames();
        // Enumeration order is not defined, so when several keys differ only in case, which one is
        // returned is arbitrary.
        while (propertyNames.hasMoreElements())
        {
            // Non-String keys in the Properties would fail this cast with ClassCastException.
            String key = (String) propertyNames.nextElement();
            if (key.startsWith( prefix ))
            {
                // Shortcut/simplification for nested property keys
                String name = key.substring( key.lastIndexOf( "." ) + 1 );
                if (name.equalsIgnoreCase( propertyName ) || key.substring( prefix.length() ).equalsIgnoreCase( propertyName ))
                {
                    return properties.getProperty( key );
                }
            }
        }
        return null;
    }


    /**
     * Full qualified key name property lookup in a case-insensitive way.
     *
     * @param properties the GoldenGate properties
     * @param propertyName the property name
     * @return the property value
     */
    default String getPropertyCaseInsensitive(
            Properties properties,
            String propertyName
    )
    {
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements())
        {
            String name = (String) propertyNames.nextElement();
            // The first key equal to propertyName ignoring case wins. Its value is read with the
            // stored key's own spelling.
            if (name.equalsIgnoreCase( propertyName ))
            {
                return properties.getProperty( name );
            }
        }
        return null;
    }
}
