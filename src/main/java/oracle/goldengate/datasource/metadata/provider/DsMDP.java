package oracle.goldengate.datasource.metadata.provider;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and registers the metadata provider named by the prefixed "type" property, passing on the
 * other prefixed properties.
 */
public class DsMDP implements Serializable 
{
	/** Logger instance used to write log messages **/
	private static final Logger logger = LoggerFactory.getLogger(DsMDP.class);

	/**
	 * Exception message if unable to set property on MetaDataProvider
	 */
	private static final String MSG_UNABLE_TO_SET_PROPERTY_ON_MDP_1S = "Unable to set property on MetaDataProvider - '%s'";

	/** Handler properties **/
	private Properties properties;

	/** Metadata provider class name **/
	private String mdpClassName;

	/**
	 * DsMDP constructor
	 * 
	 * @param properties
	 *            {@link Properties} instance containing MDP configuration entries
	 */
	public DsMDP(Properties properties) 
	{
		this.properties = properties;

		String mdpType = getPropertyValueForKey("type");

		// With no "type" property the provider that resolves nothing is used.
		mdpClassName = MDP.getDefaultMDP();

		if (mdpType != null)
		{
			// A built-in short name (hive, avro, jdbc) maps to its class; any other value is taken
			// as a fully qualified class name.
			if (MDP.isValid(mdpType))
				mdpClassName = MDP.valueOf(mdpType).getClassName();
			else 
				// custom MDP
				mdpClassName = mdpType;
			
		}

		if (logger.isDebugEnabled())
			logger.debug("Initializing MDP with class " + mdpClassName);
	}

	/**
	 * Instantiates the configured metadata provider, applies its properties,
	 * initializes it and registers it with {@link TargetMetaDataStore}.
	 */
	public void initMDP() 
	{
		Object object = Util.newInstance(mdpClassName);

		if (object instanceof TargetMetaDataProvider) 
		{
			TargetMetaDataProvider targetMetaDataProvider = (TargetMetaDataProvider) object;

			try 
			{
				PropertyWrapper propSetter = new PropertyWrapper(targetMetaDataProvider,
						PropertyWrapper.TypeCheck.STRICT);
				// STRICT type checking makes an unknown or mistyped property fail here, turned
				// into a ConfigException.
				propSetter.setProperties(getAllPropertyValues());
			} catch (RuntimeException e) {
				String msg = String
						.format(MSG_UNABLE_TO_SET_PROPERTY_ON_MDP_1S, targetMetaDataProvider.getClass().getName());
				msg = msg + " " + e.getLocalizedMessage();
				logger.error(msg, e);
				throw new ConfigException(msg, e);
			}			

			// Properties must be set before init so the provider starts from its configuration.
			targetMetaDataProvider.init();
			
			// Registered only after init returns; an init failure leaves the store unchanged.
			TargetMetaDataStore.setMetaDataProvider(targetMetaDataProvider);
		} 
		else 
		{
			logger.error("Invalid class configured for TargetMetaDataProvider : " + mdpClassName
					+ ". Class extending TargetMetaDataProvider should be set for the property \""
					+ PropertyOption.Prop.MDP_KEY_PREFIX + "type\"");

			// Raised for any class that does not implement TargetMetaDataProvider, whichever class
			// was configured.
			throw new ConfigException("Error Initializing DefaultMetaDataProvider.");
		}

	}

	private String getPropertyValueForKey(String key) 
	{
		String value = properties.getProperty(PropertyOption.Prop.MDP_KEY_PREFIX + key);

		return value;
	}

	/**
	 * For DSMDP-specific property entries, return all values.
	 * <br/><br/>
	 * Return a map excluding the following entries:
	 * <ul>
	 * <li>Any properties not starting with the metadata provider prefix</li>
	 * <li>The <tt>type</tt> property (as this is used for automatic resolution of the provider class)</li>
	 * <li>Any property with a non-prefix "." in it</li>
	 * </ul>
	 * 
	 * @return all metadata provider-related property values
	 */
	private Map<String, Object> getAllPropertyValues() 
	{
		// Sorted map, so properties are applied in key order.
		Map<String, Object> allPropsForKey = new TreeMap<>();

		// Assumes every key and value is a String; other entries cause a ClassCastException.
		for (Map.Entry<?, ?> entry : properties.entrySet()) 
		{
			String tmpKey = (String) entry.getKey();
			String tmpVal = (String) entry.getValue();

			// startsWith on "type" also drops keys like "typeFoo" under the prefix.
			if (tmpKey.startsWith(PropertyOption.Prop.MDP_KEY_PREFIX.getKey())
					&& !tmpKey.startsWith(PropertyOption.Prop.MDP_KEY_PREFIX + "type")) 
			{

				// trim the mdp specific prefix since the mdp
				// instance will not need it and does not expect
				// it.
				String noPrefixKey = tmpKey.replaceFirst(PropertyOption.Prop.MDP_KEY_PREFIX.getKey(), "");

				// Dotted names belong to nested objects, not to the provider, and would fail
				// strict property setting.
				if (noPrefixKey.contains(".")) 
				{
					logger.debug("Not setting property on handler: "
							+ noPrefixKey
							+ " (handler properties do not contain \".\" in their names). However, this property might be used to configure nested objects in handler, such as the formatter or filter.");
				} 
				else 
				{
					allPropsForKey.put(noPrefixKey, tmpVal);
				}
			}
		}

		return allPropsForKey;
	}

	/**
	 * Implementations of MDP provided out of the box with Data Sources.
	 * {@link #desc()} returns the description of the MDP.
	 */
	public enum MDP 
	{
		hive("oracle.goldengate.mdp.hive.HiveMetaDataProvider", "Hive Metadata Provider, resolves table names using Hive JDBC and Hcatalog client interfaces"),
		avro("oracle.goldengate.mdp.avro.AvroMetaDataProvider", "Avro Metadata Provider, resolves table names using Avro schema files (.avsc files)"),
		jdbc("oracle.goldengate.mdp.jdbc.JDBCMetaDataProvider", "JDBC Metadata Provider, resolves object names using JDBC connection to target database");

		private String className;
		private String desc;

		MDP(String className, String desc) 
		{
			this.className = className;
			this.desc = desc;
		}

		public String getClassName() 
		{
			return className;
		}

		public String desc() 
		{
			return desc;
		}
		
		public static boolean isValid(String mdp)
		{
			boolean isFound = false;

			if (mdp == null || mdp.isEmpty())
				return isFound;
			
			for (MDP m : values()) 
			{
				// Exact, case-sensitive match against the constant names.
				if (m.name().equals(mdp))
				{
					isFound = true;
					break;
				}
			}

			return isFound;			
		}
		
		public static String getDefaultMDP()
		{
			return DefaultMetaDataProvider.class.getCanonicalName();
		}
	}

}
