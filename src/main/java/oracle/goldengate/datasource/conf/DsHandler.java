/*
 * Builds the configuration for one named handler from a Properties set and creates its
 * DataSourceListener on demand. The constructor first runs every ConfigurationValidator found by a
 * classpath scan. It then reads the handler type from the handler's "type" entry, falling back to
 * the key, and collects the handler's plain properties and its "format." properties into sorted
 * maps. A type that matches a HandlerFactories constant picks that factory; any other type is
 * treated as a listener class name for a GenericHandlerFactory. The listener is created by the
 * factory, or supplied through setDataSourceListener, and initListener names and configures it
 * once per instance, guarded by isInitialized.
 */
package oracle.goldengate.datasource.conf;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.goldengate.datasource.ConfigurationValidator;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.GenericHandlerFactory;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DocumentedAPI;
import oracle.goldengate.util.PropertyWrapper;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Holds the configuration and the instance of a handler.
 */
public class DsHandler
        implements Serializable
{
    private static final Logger logger =
            LoggerFactory.getLogger(DsHandler.class);

    /**
     * Format string taking the handler key and then the listener's class name; initListener
     * appends the cause's message after it.
     */
    private static final String MSG_UNABLE_TO_SET_PROPERTY_ON_HANDLER_1S_2S =
            "Unable to set property on handler '%s' (%s).";

    /**
     * Factory used to create handler instance.
     */
    private HandlerFactory handlerFactory;

    /**
     * The instantiated and initialized handler.
     */
    private DataSourceListener listener;

    /**
     * Metadata provider built from the full Properties in the constructor; initMDP is called only
     * from getDataSourceListener, just before that path first initializes the listener.
     */
    private DsMDP dsMDP;

    /**
     * Tracking name for trace and error messages.
     */
    private final String key;

    /**
     * The handler selection type (can be internal {@link Handler} value or else a classname).
     */
    private final String type;

    /**
     * A collection of properties specific to this handler instance.
     */
    private final Map<String, Object> props;
    /**
     * Entries found under the handler's "format." prefix, with that prefix removed; only names
     * without a further dot are kept.
     */
    private final Map<String, Object> formatterProps;

    /**
     * Created in initListener around the current listener and kept after the properties are
     * applied.
     */
    private PropertyWrapper propSetter;

    /**
     * Makes initListener run its naming and property setting once per listener instance;
     * setDataSourceListener clears it when a different listener is installed.
     */
    private boolean isInitialized = false;

    /**
     * The Properties object given to the constructor, held by reference as received.
     */
    private final Properties originalProperties;

    /**
     * Delegates to the package-private constructor with the full property set of the data source
     * configuration.
     */
    public DsHandler(String key, DataSourceConfig config)
    {
        this(key, config.getProperties());
    }

    DsHandler(String key, Properties p)
    {
        /* Let each ConfigurationValidator found on the classpath check
         * the properties of this handler. */
        autoConfigureProperties(key, p);

        this.key = key;
        this.originalProperties = p;
        // With no "type" entry the key doubles as the type; for example key "kafka" with no type
        // entry selects HandlerFactories.kafka.
        String handlerType = getPropertyValueForKey(key, "type", p);
        if (handlerType == null) {
            handlerType = key;
        }
        this.type = handlerType;
        // The handler map leaves out the type entry and any name that still contains a dot after
        // the prefix is removed.
        this.props = getAllPropertyValuesForKey(key, p);
        this.formatterProps = getAllPropertyFormatValuesForKey(key, p);

        // The match against constant names is exact and case-sensitive, and only HandlerFactories
        // is consulted, not the Handler enum; so values such as "custom" or "hdfsavro" fall to the
        // generic branch and are used as class names.
        if (HandlerFactories.isValid(handlerType)) {
            // getHandlerFactory creates a new factory instance by reflection on every call and
            // throws ConfigException if the class cannot be made into a HandlerFactory.
            HandlerFactories hf = HandlerFactories.valueOf(handlerType);
            this.handlerFactory = hf.getHandlerFactory();
        } else {
            GenericHandlerFactory ghf = new GenericHandlerFactory();
            ghf.setListenerClassName(handlerType);
            ghf.setDescription("Generic Handler Factory for custom handlers");
            this.handlerFactory = ghf;
        }

        // The factory receives the same map instances that the getters return, so later changes to
        // either map are seen through both.
        this.handlerFactory.setHandlerProperties(props);
        this.handlerFactory.setFormatterProperties(formatterProps);

        // Only constructed here; its initialization is deferred until the listener is first
        // requested.
        dsMDP = new DsMDP(p);
        if (logger.isTraceEnabled()) {
            // CHECKSTYLE.OFF: RegexpSinglelineJava|LineLength
            logger.trace(
                    "Created handler: "
                            + key
                            + ", type="
                            + this.handlerFactory
                            + ", props="
                            + this.props);
            // CHECKSTYLE.ON: RegexpSinglelineJava|LineLength
        }
    }

    /**
     * Returns the live map, sorted by property name because it is a TreeMap.
     */
    public Map<String, Object> getHandlerProperties() {
        return props;
    }

    /**
     * Returns the live formatter map, also sorted by name.
     */
    public Map<String, Object> getFormatterProperties() {
        return formatterProps;
    }

    /**
     * @return The type selector value or classname used for the handler in its
     * configuration file. If a name was not explicitly used, this will
     * be the same as the key.
     */
    public String getType()
    {
        return type;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString() {
        return "DsHandler(key=" + key
                + ", handler facotry=" + handlerFactory
                + ", lsnr=" + listener
                + ")";
    }

    /**
     * @return Whether a listener has been set or created for this handler.
     */
    public boolean isDataSourceListenerSet() {
        return listener != null;
    }

    /**
     * Set the {@link DataSourceListener} associated to this handler.
     *
     * @param lsnr The "inner"/custom handler implementation, if specified
     *             by the user. This can be null and will be ignored.
     */
    public void setDataSourceListener(DataSourceListener lsnr) {
        // A null argument, or the listener already held, changes nothing. A new instance is named
        // and configured at once by initListener. Because that marks the handler initialized, a
        // later getDataSourceListener neither reconfigures it nor calls dsMDP.initMDP.
        if ((lsnr != null) && (lsnr != listener)) {
            listener = lsnr;
            isInitialized = false;
            this.initListener();
        }
    }

    /**
     * Get the {@link DataSourceListener} associated to this handler.
     * This will get or create the listener, and perform handler property setting,
     * from user-specified custom handler listener, or configuration
     * settings for a defaulted handler implementation provided by
     * the handler factory.
     *
     * @return The initialized listener instance. If no handler is set,
     * this will auto-instantiate and initialize a default instance.
     * @throws ConfigException If the handler properties cannot be set.
     */
    public DataSourceListener getDataSourceListener() throws ConfigException {
        // Lazy creation through the factory; any exception it throws propagates to the caller and
        // leaves listener null.
        if (listener == null) {
            listener = handlerFactory.instantiateHandler();
        }

        // The metadata provider is initialized before the handler properties are applied, and only
        // while the handler is not yet marked initialized.
        if (!isInitialized) {
            dsMDP.initMDP();
            initListener();
        }

        return listener;
    }

    /**
     * Do final setup on the listener: set its name and the handler properties, once.
     * This is called from the setter as well as from the getter.
     */
    private void initListener()
    {
        // The flag is set before naming and property setting. If setting a property fails, the
        // handler stays marked initialized, so a later getDataSourceListener returns the listener
        // without trying again.
        if (!isInitialized) {
            isInitialized = true;
            // A null or empty key leaves the listener's existing name in place.
            if ((key != null) && !key.equals("")) {
                if (logger.isDebugEnabled()) {
                    // CHECKSTYLE.OFF: RegexpSinglelineJava|LineLength
                    logger.debug("Setting key for handler: key='" + key + "', was='" + listener.getName() + "'");
                    // CHECKSTYLE.ON: RegexpSinglelineJava|LineLength
                }
                listener.setName(key);
            }
            try {
                // Every entry of props is applied to the listener through the wrapper. Any
                // RuntimeException becomes a ConfigException whose message names the key and
                // listener class, for example "Unable to set property on handler 'h1' (…)."
                // followed by the cause's message.
                propSetter = new PropertyWrapper(listener,
                        PropertyWrapper.TypeCheck.STRICT);
                propSetter.setProperties(props);
            } catch (RuntimeException e) {
                // CHECKSTYLE.OFF: RegexpSinglelineJava
                String msg = String.format(MSG_UNABLE_TO_SET_PROPERTY_ON_HANDLER_1S_2S, key, listener.getClass().getName());
                // CHECKSTYLE.ON: RegexpSinglelineJava
                msg += " " + e.getLocalizedMessage();
                logger.error(msg, e);
                throw new ConfigException(msg, e);
            }
        } else {
            // Reached only when the flag is already set; the stack trace is logged at debug level
            // to show which caller asked for re-initialization.
            logger.warn("Call to re-initialize handler: key=" + key
                    + ", listener=" + (listener != null ? listener.getName() : "(null)"));
            if (logger.isDebugEnabled()) logger.debug(Util.getStackTrace());
        }
    }

    public Handler getHandlerType() {
        return null;
    }

    public String getHandlerClassname() {
        return "";
    }

    /**
     * Renders the handler property map as a single string through Convert.mapToString.
     */
    public String getPropertiesAsString() {
        return Convert.mapToString(props);
    }

    /**
     * Get the value of the handler property built from the given key and prop.
     *
     * @param key  The handler key
     * @param prop The property name
     * @param p    The properties to search
     * @return The property value, or null if not set.
     */
    private static String getPropertyValueForKey(String key, String prop, Properties p) {
        // Returns null when the composed key is absent, which the constructor treats as "no
        // explicit type".
        String fullKey = getPropertyKey(key, prop);
        String value = p.getProperty(fullKey);
        return value;
    }

    private static String getPropertyKey(String key, String prop) {
        // The handler key pattern "gg.handler.%s" plus ".%s" gives "gg.handler.<key>.<prop>".
        String tmpPrefix = PropertyOption.Prop.HANDLER.getKey() + "." + "%s";
        // The prefix pattern takes the key, and the appended ".%s" takes the property name. For
        // key "h1" and prop "mode" the result ends in "h1.mode", while an empty prop gives the
        // bare prefix ending in "h1.", which the map builders use.
        String fullKey = String.format(tmpPrefix, key, prop);
        return fullKey;
    }

    /**
     * Scans every entry of p and casts each key and value to String, so a non-String entry would
     * raise ClassCastException. The result is a TreeMap, so names come out sorted.
     */
    private static Map<String, Object> getAllPropertyValuesForKey(String key, Properties p) {
        // Builds the handler prefix "gg.handler.<key>." from an empty property name.
        String keyPrefix = getPropertyKey(key, "");

        Map<String, Object> allPropsForKey = new TreeMap<>();
        for (Map.Entry entry : p.entrySet()) {
            String tmpKey = (String) entry.getKey();
            String tmpVal = (String) entry.getValue();

            // Any name starting with "type" under the prefix is excluded. For key "h1",
            // "…h1.mode=x" becomes mode=x, "…h1.type" is skipped, and "…h1.format.pretty" reduces
            // to "format.pretty", which the dot check below drops.
            if (tmpKey.startsWith(keyPrefix) && !tmpKey.startsWith(keyPrefix + "type")) {
                // The prefix is known to lead the key, so removing its first occurrence leaves
                // just the property name.
                String noPrefixKey = tmpKey.replaceFirst(keyPrefix, "");
                // Dotted names are left for nested objects; the formatter's entries are gathered
                // separately by getAllPropertyFormatValuesForKey.
                if (noPrefixKey.contains(".")) {
                    logger.debug("Not setting property on handler: " + noPrefixKey + " (handler properties do not contain \".\"). However, this property might be used to configure nested objects in handler, such as the formatter or filter.");
                    continue;
                }
                allPropsForKey.put(noPrefixKey, tmpVal);
            }
        }
        return allPropsForKey;
    }

    private static Map<String, Object> getAllPropertyFormatValuesForKey(String key, Properties p) {
        // The trailing dot means the bare "…h1.format" entry itself is not collected, only names
        // below it.
        String keyPrefix = getPropertyKey(key, "format") + ".";

        Map<String, Object> allPropsForKey = new TreeMap<>();
        for (Map.Entry entry : p.entrySet()) {
            String tmpKey = (String) entry.getKey();
            String tmpVal = (String) entry.getValue();

            // For key "h1", "…h1.format.pretty=true" becomes pretty=true, while "…h1.format.a.b"
            // keeps a dot after removing the prefix and is skipped.
            if (tmpKey.startsWith(keyPrefix)) {
                String noPrefixKey = tmpKey.replaceFirst(keyPrefix, "");
                if (noPrefixKey.contains(".")) {
                    logger.debug("Not setting property on handler: " + noPrefixKey + " (handler properties do not contain \".\"). However, this property might be used to configure nested objects in handler, such as the formatter or filter.");
                    continue;
                }
                allPropsForKey.put(noPrefixKey, tmpVal);
            }
        }
        return allPropsForKey;
    }

    /**
     * Defines the built-in handlers.
     * This is distinct from handler factories, which are used to create handlers.
     */
    public enum Handler {
        /**
         * Each constant pairs a listener class name with a description; its visibility status is
         * read back from its own DocumentedAPI annotation while the constant is constructed. The
         * DsHandler constructor does not use this enum when choosing a factory.
         */
        @DocumentedAPI
        jms("oracle.goldengate.messaging.handler.JMSHandler", "JMS delivery, for sending formatted JMS text messages (alias for 'jms_text')"),
        @DocumentedAPI
        jms_text("oracle.goldengate.messaging.handler.JMSHandler", "JMS delivery, for sending formatted JMS text messages"),
        @DocumentedAPI
        jms_map("oracle.goldengate.messaging.handler.JmsMapMsgHandler", "JMS delivery, sending JMS Map Messages"),
        @DocumentedAPI
        singlefile("oracle.goldengate.datasource.handler.FileOutputHandler",
                        "Write formatted output to a single file (by default, overwrites at startup)"),
        @DocumentedAPI
        file("oracle.goldengate.datasource.handler.FileOutputHandler",
                       "Write formatted output to a single file (alias for 'singlefile')"),
        @DocumentedAPI(level = DocumentedAPI.Visibility.INTERNAL)
        rollingfile("oracle.goldengate.datasource.handler.RollingFileHandler", "Write formatted output file, rolling over periodically"),
        @DocumentedAPI(level = DocumentedAPI.Visibility.INTERNAL)
        custom(null, "Specify a custom handler (by classname), implementing DataSourceListener)"),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        hdfs("oracle.goldengate.handler.hdfs.HDFSHandler", "Handler to stream data into HDFS."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        hbase("oracle.goldengate.handler.hbase.HBaseHandler", "Handler to stream data into HBase."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        kafka("oracle.goldengate.handler.kafka.KafkaHandler", "Handler to stream data into Kafka."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        flume("oracle.goldengate.handler.flume.FlumeHandler", "Handler to stream data into Flume."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        hdfsavro("oracle.goldengate.handler.hdfs.HDFSAvroHandler", "Handler to stream data into HDFS in Avro Object Container File Format."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        jdbc("oracle.goldengate.handler.jdbc.JDBCHandler", "Handler to stream data into JDBC."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        mongodb("oracle.goldengate.handler.mongodb.MongoDBHandler", "Handler to stream data into MongoDB."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        nosql("oracle.goldengate.handler.nosql.NoSQLHandler", "Handler to stream data into Oracle NoSQL."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        bigquery("oracle.goldengate.handler.bigquery.BigQueryHandler", "Handler to stream data into Google BigQuery."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        elasticsearch("oracle.goldengate.handler.elasticsearch.ElasticSearchHandler", "Handler to stream data into Elastic Search."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        kudu("oracle.goldengate.handler.kudu.KuduHandler", "Handler to stream data into Kudu."),
        @DocumentedAPI(level = DocumentedAPI.Visibility.PUBLIC)
        kafkarestproxy("oracle.goldengate.handler.kafka.restproxy", "Handler to stream data into Kafka rest proxy.");

        public enum Status {
            deprecated,
            internal,
            published;
        }

        private final String handlerClassName;
        private final String description;
        /**
         * Annotation level of this constant, or UNDOCUMENTED if no annotation could be read.
         */
        private final DocumentedAPI.Visibility status;

        Handler() {
            this(null, "(no description)");
        }

        /**
         * A null class name, as on custom, means no listener class is bound to the constant.
         */
        Handler(String className, String desc) {
            this.handlerClassName = className;
            this.description = desc;

            DocumentedAPI doc = null;
            try {
                // Looks up the public static field that holds this constant by its name and reads
                // its annotation; the field already exists for reflection while the constants are
                // still being built.
                doc = Handler.class.getField(name()).getAnnotation(DocumentedAPI.class);
            } catch (NoSuchFieldException e) {
                logger.warn("Handler annotation unreadable: {}", e.getLocalizedMessage());
            }
            this.status = doc != null ? doc.level() : DocumentedAPI.Visibility.UNDOCUMENTED;
        }

        @Override
        public String toString() {
            // All constant names are already lower case, so this yields the same text as name().
            return name().toLowerCase();
        }

        public String getDescription() {
            return description;
        }

        public String getHandlerClassName() {
            return handlerClassName;
        }

        /**
         * Exact, case-sensitive match on constant names; null or empty input is never valid.
         */
        public static boolean isValid(String s) {
            if ((s == null) || s.isEmpty()) return false;
            for (Handler h : values()) {
                if (h.name().equals(s)) return true;
            }
            return false;
        }

        /**
         * Only constants annotated with level DEPRECATED report true.
         */
        public boolean isDeprecated() {
            return status == DocumentedAPI.Visibility.DEPRECATED;
        }

        public boolean isPublished() {
            return status == DocumentedAPI.Visibility.PUBLIC;
        }

        public boolean isInternal() {
            return status == DocumentedAPI.Visibility.INTERNAL;
        }

        /**
         * The annotation level's name, or UNDOCUMENTED when none was read.
         */
        public String getStatus() {
            return status.toString();
        }
    }

    /**
     * Defines the {@link HandlerFactory} classes for the built-in and supported handlers,
     * selected by the handler type.
     */
    public enum HandlerFactories {
        /**
         * Each constant name is a handler type value accepted by the DsHandler constructor, paired
         * with the factory class to instantiate and a description copied onto the new factory.
         */
        jms("oracle.goldengate.messaging.handler.JMSHandlerFactory", "Handler Factory for JMS handlers, for sending JMS text messages"),
        jms_text("oracle.goldengate.messaging.handler.JMSHandlerFactory", "Handler Factory for JMS handlers, for sending JMS text messages"),
        jms_map("oracle.goldengate.messaging.handler.JMSMapMsgHandlerFactory", "Handler Factory for JMS handlers, for sending JMS map messages"),
        singlefile("oracle.goldengate.datasource.handler.FileOutputHandlerFactory",
                "Handler Factory for Single File handler, which writes formatted output to a single file (by default, overwrites at startup)"),
        file("oracle.goldengate.datasource.handler.FileOutputHandlerFactory",
                "Handler Factory for Single File handler, which writes formatted output to a single file (by default, overwrites at startup)"),
        rollingfile("oracle.goldengate.datasource.handler.RollingFileHandlerFactory",
                "Handler Factory for the Rolling File handler, to write formatted output file, rolling over periodically"),
        hdfs("oracle.goldengate.handler.hdfs.HDFSHandlerFactory", "Handler Factory for HDFS handler, to stream formatted data to HDFS"),
        kafka("oracle.goldengate.handler.kafka.KafkaHandlerFactory", "Handler Factory for Kafka handler, to stream formatted data to Kafka"),
        flume("oracle.goldengate.handler.flume.FlumeHandlerFactory", "Handler Factory for Flume handler, to stream formatted data to Flume"),
        hbase("oracle.goldengate.handler.hbase.HBaseHandlerFactory", "Handler Factory for HBase handler, to stream data to HBase"),
        jdbc("oracle.goldengate.handler.jdbc.JDBCHandlerFactory", "Handler Factory for JDBC handler, to stream data to JDBC targets"),
        mongodb("oracle.goldengate.handler.mongodb.MongoDBHandlerFactory", "Handler Factory for MongoDB handler, to stream data to MongoDB"),
        cassandra("oracle.goldengate.handler.cassandra.CassandraHandlerFactory", "Handler Factory for Cassandra handler, to stream data to Cassandra."),
        kinesis_streams("oracle.goldengate.handler.kinesis.KinesisKPLHandlerFactory", "Handler Factory for the Kinesis Streams handler, to stream formatted data to Amazon Kinesis."),
        elasticsearch("oracle.goldengate.handler.elasticsearch.ElasticSearchHandlerFactory", "Handler Factory for ElasticSearch handler."),
        nosql("oracle.goldengate.handler.nosql.NoSQLHandlerFactory", "Handler Factory for Oracle NoSQL handler."),
        bigquery("oracle.goldengate.handler.bigquery.BigQueryHandlerFactory", "Handler Factory for Google BigQuery handler."),
        kafkaconnect("oracle.goldengate.handler.kafkaconnect.KafkaConnectHandlerFactory", "Handler Factory for Kafka Connect handler."),
        filewriter("oracle.goldengate.handler.filewriter.FileWriterHandlerFactory", "Handler Factory for the File Writer handler."),
        kudu("oracle.goldengate.handler.kudu.KuduHandlerFactory", "Handler Factory for Kudu handler."),
        kafkarestproxy("oracle.goldengate.handler.kafka.restproxy.KafkaRestProxyHandlerFactory", "Handler to stream data into Kafka rest proxy.");

        private final String handlerFactoryClassName;
        private final String description;

        HandlerFactories(String factory, String desc) {
            this.handlerFactoryClassName = factory;
            this.description = desc;
        }

        public String getDescription() {
            return description;
        }

        public HandlerFactory getHandlerFactory() {
            HandlerFactory handlerFactory = null;
            // Reflection creates the factory. A null result, or an object of another type, fails
            // the instanceof check and becomes a ConfigException that is logged and thrown.
            Object obj = Util.newInstance(this.handlerFactoryClassName);
            if (obj instanceof HandlerFactory) {
                handlerFactory = (HandlerFactory)obj;
                handlerFactory.setDescription(getDescription());
                return handlerFactory;
            } else {
                ConfigException ce = new ConfigException("Unable to create instance of Handler Factory [" + handlerFactoryClassName + "].");
                logger.error("Unable to create instance of Handler Factory [" + handlerFactoryClassName + "].", ce);
                throw ce;
            }
        }

        /**
         * Same rule as Handler.isValid: exact, case-sensitive, and false for null or empty.
         */
        public static boolean isValid(String s) {
            if ((s == null) || s.isEmpty()) return false;
            for (HandlerFactories hf : values()) {
                if (hf.name().equals(s)) return true;
            }
            return false;
        }
    }

    /**
     * Runs during construction, before any field is set, so it relies only on its parameters. A
     * fresh Spring registry and scanner are made on every call, so each new DsHandler repeats the
     * classpath scan of the base package. The scanner keeps its default filters, so besides
     * ConfigurationValidator implementations it can register other annotated components found
     * there.
     */
    private void autoConfigureProperties(String key, Properties properties){
        String BASE_PACKAGE = "oracle.goldengate";
        BeanDefinitionRegistry registry = new SimpleBeanDefinitionRegistry();
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry);
        scanner.addIncludeFilter(new AssignableTypeFilter(ConfigurationValidator.class));
        // Spring's scan also registers its own annotation-config processor definitions, whose
        // class names lie outside the base package.
        scanner.scan(BASE_PACKAGE);
        for (String beanName:
                registry.getBeanDefinitionNames()) {
            String className = registry.getBeanDefinition(beanName).getBeanClassName();
            // Skips the registered definitions that do not belong to the base package, such as
            // Spring's internal processors.
            if (className.startsWith(BASE_PACKAGE)) {
                ConfigurationValidator configurationValidator = null;
                try{
                   // Needs an accessible no-argument constructor. A class that is not a
                   // ConfigurationValidator, cannot be loaded or cannot be instantiated is logged
                   // as a warning and skipped.
                   configurationValidator = (ConfigurationValidator) Class.forName(className).newInstance();
                } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException exception){
                    logger.warn(exception.getMessage());
                }

                if(configurationValidator != null){
                    // Each validator gets this handler's key together with the complete property
                    // set, not just the handler's own entries.
                    configurationValidator.validateHandlerConfiguration(key, properties);
                }
            }
        }
    }
}
