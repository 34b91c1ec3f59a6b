package oracle.goldengate.datasource.conf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.goldengate.datasource.DefaultGGConfig;
import oracle.goldengate.datasource.MsgIdFactory;
import oracle.goldengate.datasource.TokenStore;
import oracle.goldengate.datasource.TokenStoreFactory;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the options for property values.
 * Also includes property names and property keys, in a central place,
 * to make the searching and management of related elements easier.
 */
public class PropertyOption {

	private static final Logger logger = LoggerFactory.getLogger(PropertyOption.class);

	private PropertyOption() {
	}

	/**
	 * Format arguments, in order: the rejected input, the enum's simple class name, then the
	 * sorted list of allowed values.
	 */
	private static String INVALID_ENUM_ERR_MSG_1S_2S_3S =  "Given value '%s' is not a valid option for '%s'; valid options are: %s";

	/**
	 * Property names, as well as property keys -- for properties which
	 * require functionality beyond that provided by the
	 * simple PropertyHelper methods.  Property names provide a relatively
	 * more user-friendly way of referencing the property in error messages.
	 * Since there is no connection between the key and the name, in
	 * order to save 3 arrays (names, keys and options), we will combine
	 * them all into a single enum.
	 */
	public enum Prop {
		//~~~~
		// Property keys and names follow.

		SOURCE 					("Source", 							"gg.source", 													DsSource.Sources.class),
		METADATA_SRC 			("MetadataSource", 					"gg.meta", 														MetaDataSrc.class),
		INFILE 					("InputFile",						"gg.source.file"),
		TRAIL_PREFIX				("TrailPrefix",						"gg.source.trail"), 	// prefix for trail file
		SOURCEDEFS				("SourceDefsFile",					"gg.sourcedefs.file"),	// fully qualified path to file
		DATE_FORMAT 			("DateFormat", 						"gg.source.dateformat", 										DateFormatOption.class),
		DATE_PARSER 			("DateParser", 						"gg.source.dateparser", 										DateParserOption.class),
		BROKEN_TRAIL 			("BrokenTrail", 					"gg.brokentrail", 												BrokenTrailOption.class),
		CLASSPATH 				("ClassPath",						"gg.classpath"),
		AUTO_COMMIT 			("AutoCommit", 						"gg.autocommit", 												BooleanOption.class),
		BUFFER_OPS 				("BufferOperations",				"gg.bufferOps"),
        PROPERTY_UPDATE_MAX_BUFFER("PropertyUpdateBufferSize",      "gg.propertyBuffer"),
        //apply property change after each tx or each op
        PROPERTY_UPDATES_APPLY_INTERVAL ("PropertyUpdateAppyInterval","gg.propertyApply",                        ApplyPropertyUpdates.class),
        //apply property change at startup
        PROPERTY_UPDATES_AT_STARTUP("PropertyUpdateAtStartup",      "gg.propertyRefresh",                        BooleanOption.class),


		UE_DISABLE_CHECKPOINT_FILE("UE_DisableCheckpointFile",       "goldengate.userexit.nochkpt"),
		CHECKPOINT_MODE			("CheckpointMode",					"gg.checkpoint",												CheckPointOption.class),
        TOKEN_STORE_IMPL 		("TokenStoreImplementation", 		"gg.tokens", 													TokenStoreImpl.class),

		HANDLER					("Handler", 	"gg.handler.%s", DsHandler.Handler.class),
		HANDLER_LIST			("HandlerList", 	"gg.handlerlist"),
		MDP			("Metadata provider properties", 	"gg.mdp.%s"),
		MDP_KEY_PREFIX			("Metadata provider properties prefix", 	"gg.mdp."),
		TARGET_FORMAT			("Format", 						"gg.handler.%s.format"),
		OUTFILE					("OutputFile",					"gg.handler.%s.file"),
		OUTFILE_APPEND			("OutputFileAppend",			"gg.handler.%s.append"),

		REPORT_FORMAT			("ReportFormat",				"gg.report.format"),
		REPORT_SCHEDULE			("ReportSchedule",				"gg.report.time"),

		VELOCITY_PROPERTIES		("VelocityProperties",			"gg.velocity.properties"),


		RETRY_EXCEPTION_POLICY		("RetryExceptionPolicy",			"gg.handler.%s.retryExceptionPolicy"),


		GG_HOME					("GGHome", 						"gg.home"),
		DIRDAT					("DirDat", 						"gg.dirdat"),
		DIRDEF					("DirDef", 						"gg.dirdef"),
		DIRPRM					("DirParam (unused)", 			"gg.dirprm"),
		DIRCHK					("DirCheckpoint (unused)", 		"gg.dirchk"),

		JDBC_URL				("JdbcURL",							"gg.sourcedefs.jdbc.url"),
		JDBC_USER				("JdbcUser",						"gg.sourcedefs.jdbc.user"),
		JDBC_PASSWORD			("JdbcPassword",					"gg.sourcedefs.jdbc.password"),

        // property names && keys for JMS
        JMS_DESTINATION			("JmsDestination",					"gg.jmshandler.destination"),
        JMS_USER				("JmsUser",							"gg.jmshandler.user"),
        JMS_PASSWORD			("JmsPassword",						"gg.jmshandler.password"),
		JMS_DURABLE				("JmsDurable",						"gg.jmshandler.durable", BooleanOption.class),
        JMS_LOCAL_TX			("JmsLocalTx",						"gg.jms.localtx", BooleanOption.class),
        JMS_SESSION_MODE		("JmsSessionMode",					"gg.jmshandler.sessionmode",									MsgSessionMode.class),
        JMS_QUEUE_OR_TOPIC		("JmsQueueOrTopic",					"gg.jmshandler.queueortopic", MsgQueueOrTopic.class),
		JMS_PERSISTENT			("JmsPersistent",					"gg.jmshandler.persistent", BooleanOption.class),
        JMS_PRIORITY			("JmsPriority",						"gg.jmshandler.priority"),
        JMS_TIME_TO_LIVE		("JmsTimeToLive",					"gg.jmshandler.timetolive"),
		JMS_RETRY_TIMES			("JmsRetryTimes",					"gg.jmshandler.retry.times"),
        JMS_RETRY_INIT_DELAY	("JmsRetryInitDelayMS",				"gg.jmshandler.retry.initdelay"),
		JMS_RETRY_EXP_DELAY		("JmsRetryExponentialDelay",		"gg.jmshandler.retry.expdelay", BooleanOption.class),
        JMS_CONNECTION_FACTORY_NAME ("JmsConnectionFactoryName",	"gg.jmshandler.connectionfactory"),
        CONTEXT_PROPERTIES		("ContextProperties",				"gg.jmshandler.jndi.properties"),
		JMS_USE_JNDI			("JmsUseJNDI",						"gg.jmshandler.usejndi", BooleanOption.class),

		JMS_URL					("JmsUrl",							"gg.jmshandler.connection.url"),
        JMS_CONNECTION_FACTORY_CLASS("JmsConnectionFactoryClass",	"gg.jmshandler.connection.factoryclass"),
        JMS_MESSAGE_ID			("JmsMessageId",					"gg.jms.id",													MsgIdType.class),

		JMS_PREFETCH			("JmsPrefetch",						"gg.jms.prefetch", BooleanOption.class),
        JMS_MESSAGE_RECEIVE_TIMEOUT ("JmsMessageReceiveTimeout",	"gg.jms.timeout"),

		NOP			("NOP",								"gg.handlerlist.nop", BooleanOption.class),
		INCLUDEGGTOKENS("INCLUDEGGTOKENS","gg.includeggtokens"),

		ACTIVEHANDLER("ACTIVEHANDLER","gg.activehandler"),
		REGEXREPLACERCLASS("REGEXREPLACERCLASS","gg.regexreplacerclass"),
		SCHEMAREPLACEREGEX("SCHEMAREGEX","gg.schemareplaceregex"),
		SCHEMAREPLACESTRING("SCHEMAREPLACESTRING","gg.schemareplacestring"),
		CONTENTREPLACEREGEX("CONTENTREPLACEREGEX","gg.contentreplaceregex"),
		CONTENTREPLACESTRING("CONTENTREPLACESTRING","gg.contentreplacestring"),
		BINARYENCODING("BINARYENCODING","gg.binaryencoding"),
		DUPLICATEERRORCODES("DuplicateErrorCodes","gg.error.duplicateErrorCodes"),
		NOTFOUNDERRORCODES("NotFoundErrorCodes","gg.error.notFoundErrorCodes"),
		DEADLOCKERRORCODES("DeadlockErrorCodes","gg.error.deadlockErrorCodes"),
		NORMALIZEOBJECTNAMES("NORMALIZEOBJECTNAMES","gg.schema.normalize"),

		SORTCOLUMNSSTRATEGY("SORTCOLUMNSSTRATEGY","gg.schema.sortColumnsStrategy"),
		FORMATTIMESTAMP("FORMATTIMESTAMP","gg.format.timestamp"),

		FORMATTIMESTAMPZONEID("FORMATTIMESTAMPZONEID", "gg.format.timestamp.zoneId"),
		FORMATTIMESTAMPWITHTIMEZONE("FORMATTIMESTAMPWITHTIMEZONE","gg.format.timestampWithTimeZone"),
		FORMATTIMESTAMPWITHTIMEZONEZONEID("FORMATTIMESTAMPWITHTIMEZONEZONEID", "gg.format.timestampWithTimeZone.zoneId"),
		PASSTHROUGHDATETIME("PASSTHROUGHDATETIME", "gg.passthrough.datetime"),
		SOURCETIMESTAMPZONEID("SOURCETIMESTAMPZONEID", "gg.source.zoneId"),
		LEGACYTIMESTAMPZONEID("LEGACYTIMESTAMPZONEID", "goldengate.userexit.timestamp"),
		UPDATEENRICHAFTERIMAGEFROMBEFOREIMAGE("UPDATEENRICHAFTERIMAGEFROMBEFOREIMAGE", "gg.update.enrich.afterImage.from.beforeImage", BooleanOption.class),
		ABENDONMISSINGCOLUMNS("ABENDONMISSINGCOLUMNS","gg.abend.on.missing.columns", BooleanOption.class),
	AGGREGATEOPERATIONS("AGGREGATEOPERATIONS", "gg.aggregate.operations", BooleanOption.class),
	AGGREGATEOPERATIONSFLUSHINTERVAL("AGGREGATEOPERATIONSFLUSHINTERVAL", "gg.aggregate.operations.flush.interval"),
	AGGREGATEOPERATIONSFLUSHCOUNT("AGGREGATEOPERATIONSFLUSHCOUNT","gg.aggregate.operations.flush.count"),
	AGGREGATEOPERATIONSLRUCACHELIMIT("AGGREGATEOPERATIONSLRUCACHELIMIT","gg.aggregate.operations.lrucache.limit"),
	AGGREGATEOPERATIONSREPORTTHROUGHPUT("AGGREGATEOPERATIONSREPORTTHROUGHPUT","gg.aggregate.operations.report.throughput",BooleanOption.class);

	private final String propName;
		private final String key;
		private final EnumSet options;


		Prop(String name, String key) {
			this(name, key, null);
		}

		/**
		 * The options set holds every constant of the given enum, so isValid accepts exactly their
		 * toString() forms. If no enum class is given, options is null and any value passes.
		 */
		Prop(String name, String key, Class enumOptions) {
			this.propName = name;
			this.key = key;
			this.options = enumOptions != null
						   ? EnumSet.allOf(enumOptions)
						   : null;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return propName;
		}

		/**
		 * Returns the key rather than the name, so a Prop concatenated into a string or message
		 * shows its property key. Keys containing %s are templates that must be filled in with
		 * String.format before lookup; for example, a handler named "h1" with TARGET_FORMAT gives
		 * "gg.handler.h1.format".
		 */
		public String toString() {
			return this.key;
		}

		public Set getOptions() {
			return this.options;
		}

		/**
		 * Checks the given value against the allowed options; if there is no
		 * fixed set of allowed values, any value is valid.
		 * @param givenValue the value to check
		 * @return true if the given value is valid
		 */
		public boolean isValid(String givenValue) {
			// The comparison is case-sensitive and uses toString(), not name(). For
			// JMS_SESSION_MODE this means only the long forms such as "AUTO_ACKNOWLEDGE" pass, not
			// "auto". For BooleanOption only lower-case "true" and "false" pass.
			boolean ret = false;
			if (null == this.options) {
				ret = true;
			} else {
				String validOptionString;
				for (Iterator it = this.options.iterator(); it.hasNext(); ) {
					Object validOption = it.next();
					validOptionString = validOption.toString();
					if (validOptionString.equals(givenValue)) {
						ret = true;
						break;
					}
				}
			}

			return ret;
		}



	}


	/**
	 * Get a value from a String that represents one of the options in the Enum
	 * @param s the string to convert to an enum
	 * @param values the Enums
	 * @param <E> generic enum interface
	 * @return the enum
	 */
	public static <E extends Enum<E>>  E getOption(String s, E[] values) {
		// A value matches if it equals the constant's name() or its toString(), ignoring case.
		// Null, empty or blank input never matches and always throws. When two constants share a
		// display string, the earlier constant in declaration order wins.
		E ret = null;

		if ((null != s) && (0 != s.trim().length())) {
			for(E opt : values) {
				if ((opt.name().equalsIgnoreCase(s)) || (opt.toString().equalsIgnoreCase(s))) {
					ret = opt;
					break;
				}
			}
		}

		if (null == ret) {
			throw new IllegalArgumentException(
					getErrMsg(s, values)
					);
		}

		return ret;
	}


	/**
	 * Given a valid set of options (represented as the Enum), and the given value entered
	 * on the command line, check if the given value is valid (case-sensitive).
	 * @param givenValue
	 * @param options the set of valid values
	 * @return true if the given value is valid; false otherwise
	 */
	protected static <E extends Enum<E>> boolean isValid(String givenValue, E[] options) {
		return isValid(givenValue, options, false);
	}

	/**
	 * Given a valid set of options (represented as the Enum), and the given value entered
	 * on the command line, check if the given value is valid.
	 * @param givenValue the input parameter
	 * @param options the valid set of Enums
	 * @param caseInsensitive true to compare ignoring case
	 * @param <E> the enum to check
	 * @return true if our input parm is valid
	 */
	protected static <E extends Enum<E>> boolean isValid(String givenValue, E[] options, boolean caseInsensitive) {
		// A null options array accepts everything, while a null value is rejected whenever options
		// are given.
		boolean ret = false;
		if (null == options) {
			ret = true;
		} else if (null != givenValue) {
			String validOptionString;
			boolean match;
			for (E validOption : options) {
				validOptionString = validOption.toString();

				match = (caseInsensitive
						 ? validOptionString.equalsIgnoreCase(givenValue)
						 : validOptionString.equals(givenValue));

				if (match) {
					ret = true;
					break;
				}

			}
		}

		return ret;
	}






	
	protected static <E extends Enum<E>>  String getEnumName(E[] values) {
		String enumName;
		if (values.length == 0) {
			enumName = "enumeration";
		} else {
			String name = values[0].getClass().getSimpleName();
			// getSimpleName() contains no dots, so lastIndexOf gives -1, which is clamped to 0,
			// and the full simple name is used.
			int startIndex = Math.max(0, name.lastIndexOf('.'));
			enumName = name.substring(startIndex);
		}
		return enumName;
	}


	/**
	 * Build an error message for displaying a list of allowed option enums.  Format:
	 * String input, String option, String valid
	 * Where:
	 *   - "input" is filled in with the user input.
	 *   - "option" field is filled in with the name of the enumeration in error.
	 *   - "valid" is a comma-separated list of allowed values
	 * @param input the user input
	 * @param values the allowed enums
	 * @return the error message
	 */

		protected static <E extends Enum<E>>  String getErrMsg(Object input, E[] values) {
			// The TreeSet sorts the "name(display)" entries and collapses duplicates. As a result,
			// the error text lists each option once in alphabetical order, regardless of
			// declaration order.
			Set<String> list = new TreeSet<String>();

			String n;
			String s;
			for (E e : values) {
				n = e.name();
				s = e.toString();
				list.add( n + "(" + s +")");
			}

			String errMsg = String.format(INVALID_ENUM_ERR_MSG_1S_2S_3S,
										  String.valueOf(input),
										  getEnumName(values),
										  Convert.listToString(list)
							)  ;
			return errMsg;
		}



	/**
	 * Whether a JMS destination is a queue or a topic.
	 */
	public enum MsgQueueOrTopic {
		queue,
		topic;

		public boolean isQueue() { return this == queue; }

		public boolean isTopic() { return this == topic; }

		public static boolean isQueue(String s) {return  (null != s && (s.equalsIgnoreCase(queue.toString())));}

		public static MsgQueueOrTopic getOption(String s) {
			MsgQueueOrTopic ret = PropertyOption.getOption(s, values());
			return ret;
		}
	}
	/**
	 * Each constant's numeric option defines its behaviour through ordered thresholds, so the
	 * numbers must keep this order. Values 0–3 allow a broken trail, 0–2 also allow rollback, and
	 * only 3 ignores errors. For example, "continue" (3) allows a broken trail but not rollback,
	 * while "abend" (4) allows neither.
	 */
	public enum BrokenTrailOption {
		// Note: we add the toString() method, as broken trail has multiple options
		//  in the parameter the user can enter.

		AUTO			("auto", 0, "continue and/or rollback (default)"), 		// allow broken, allow rollback
		TRUE			("true", 1, "continue and/or rollback (synonym for 'auto')"), 		// allow broken, allow rollback
		ROLLBACK		("rollback", 2, "rollback if mis-matched tx-indicators"), 	// broken trail ok, rollback ok
		CONTINUE		("continue", 3, "process all data, ignore errors (no rollback)"), 	// broken trail ok, rollback bad
		ABEND			("abend", 4, "abend if mismatched tx indicators"),					// broken trail bad, rollback bad
		FALSE			("false", 5, "abend if mismatched tx indicators (synonym for 'abend')");					// broken trail bad, rollback bad

		private final String name;
		private final int    option;
		private final String desc;

		private BrokenTrailOption(String name, int option, String desc) {
			this.name = name;
			this.option = option;
			this.desc = desc;
		}


		public static boolean isValid(String s) {
			// since this enum is backed by a string, using case-insensitive
			//  check here.
			return PropertyOption.isValid(s,values(), true);
		}

		/**
		 * Relies on the option numbering: anything above 3 means mismatched transaction indicators
		 * abend.
		 */
		public final boolean allowBrokenTrail() {
			return option <= 3;
		}

		public final boolean allowRollback() {
			return option <= 2;
		}

		public final boolean ignoreAndContinue() {
			return option == 3;
		}

		@Override
		public final String toString() {
			return this.name;
		}


		/**
		 * Matching is done on the display string, ignoring case. A null value matches nothing and
		 * throws.
		 */
		public static BrokenTrailOption parseOption(String s) {
			for (BrokenTrailOption b : values()) {
				if (b.name.equalsIgnoreCase(s)) {
					return b;
				}
			}

			throw new IllegalArgumentException("Given value \"" + s + "\" is not a valid option; valid values are: " +
											   descOptions());
		}

		/**
		 * Builds an entry for every constant, including the synonyms. Each entry ends with a
		 * trailing space, for example "auto (continue and/or rollback (default)) , true (...) ".
		 */
		public static String descOptions() {
			String opts = null;
			for (BrokenTrailOption e : BrokenTrailOption.values()) {
				if (opts != null) {
					opts += ", ";
				} else {
					opts = "";
				}

				opts += e.name + " (" + e.desc + ") ";
			}
			return opts;
		}

	}


	public enum MsgSessionMode {
			/**
			 * The int values follow the JMS Session acknowledge-mode numbering. dups_ok and dupsok
			 * both map to 3, so the lookup by int returns dups_ok, the first declared. no_ack uses
			 * Short.MAX_VALUE as its value.
			 */
			tx("SESSION_TRANSACTED", 0),
			auto("AUTO_ACKNOWLEDGE",    1),
			client("CLIENT_ACKNOWLEDGE", 2),
			dups_ok("DUPS_OK_ACKNOWLEDGE", 3),
			dupsok("DUPS_OK_ACKNOWLEDGE", 3),
			sclient("SOL_CLIENT_ACKNOWLEDGE", 4),
			no_ack("NO_ACKNOWLEDGE", Short.MAX_VALUE);

			private final String longName;
			private final int value;

			MsgSessionMode(String name, int val) {
				this.longName = name;
				this.value = val;
			}

			/**
			 * toString() returns the long name, so the string lookup accepts either the short
			 * constant name or the long name, for example "auto" or "AUTO_ACKNOWLEDGE".
			 */
			public String toString() { return this.longName; }

			public int getValue() { return this.value;	}

			public static MsgSessionMode getOption(String s) {
				MsgSessionMode ret = PropertyOption.getOption(s, values());
				return ret;
			}

		/**
		 * Returns the first constant with the given value. An unknown value throws, with the
		 * standard name(long-name) option list in the message.
		 */
		public static MsgSessionMode getOption(int i) {

			for(MsgSessionMode opt : values()) {
				if (opt.getValue() == i) {
					return opt;
				}
			}

			Set<String> list = new TreeSet<String>();
			for (MsgSessionMode opt : values()) {
				list.add( opt.toString() + "(" + opt.value + ")");
			}

			String errMsg = getErrMsg(i, MsgSessionMode.values());
			throw new IllegalArgumentException(errMsg);
		}
	}

	public enum MsgDeliveryMode {
			/**
			 * These values match the JMS DeliveryMode constants, NON_PERSISTENT = 1 and PERSISTENT
			 * = 2.
			 */
			NON_PERSISTENT(1),
			PERSISTENT(2);

			private int value;

		MsgDeliveryMode(int value) {
			this.value = value;
		}

		public int getValue() { return this.value; }

			public static MsgDeliveryMode getOption(String s) {
				MsgDeliveryMode ret = PropertyOption.getOption(s, values());
				return ret;
			}

			public static boolean isValid(int i) {

				for(MsgDeliveryMode opt : values()) {
					if (opt.getValue() == i) {
						return true;
					}
				}
				return false;
			}

			public static MsgDeliveryMode getOption(int i) {

				for(MsgDeliveryMode opt : values()) {
					if (opt.getValue() == i) {
						return opt;
					}
				}

				List<String>list = new ArrayList<>();
				for (MsgDeliveryMode opt : values()) {
					list.add( opt.toString() + "(" + opt.value + ")");
				}

				String errMsg = getErrMsg(i, MsgDeliveryMode.values());
				throw new IllegalArgumentException(errMsg);
			}
	}

	/**
	 * JMS message ID types and their ID factory implementations.
	 */
	public enum MsgIdType {
		/**
		 * Constants without an argument are instantiated through a no-arg constructor. Constants
		 * with an argument pass it to a constructor that takes a single String.
		 */
		generic("oracle.goldengate.messaging.id.JmsMsgIdFactory", "JMSTimestamp"),
		gg("oracle.goldengate.messaging.id.JmsMsgIdFactory$GGHeaderMsgIdFactory"),
		header("oracle.goldengate.messaging.id.JmsMsgIdFactory$HeaderMsgIdFactory", "GG_ID"),
		time("oracle.goldengate.messaging.id.JmsMsgIdFactory$TimeMsgIdFactory"),
		none("oracle.goldengate.messaging.id.JmsMsgIdFactory$ValueMsgIdFactory"),
		wmq("oracle.goldengate.messaging.id.JmsMsgIdFactory$WebSphereMqMsgIdFactory"),
		activemq("oracle.goldengate.messaging.id.JmsMsgIdFactory$ActiveMqMsgIdFactory"),
		custom(),
		JMSMessageID("oracle.goldengate.messaging.id.JmsMsgIdFactory", "JMSMessageID"),
		JMSCorrelationID("oracle.goldengate.messaging.id.JmsMsgIdFactory", "JMSCorrelationID"),
		JMSTimestamp("oracle.goldengate.messaging.id.JmsMsgIdFactory", "JMSTimestamp"),
		weblogic();

		private final String factoryName;
		private final String factoryArg;

		MsgIdType() {
			this("oracle.goldengate.messaging.id.JmsMsgIdFactory");
		}

		MsgIdType(String fact) {
			this.factoryName = fact;
			this.factoryArg = null;
		}

		MsgIdType(String factoryName, String arg) {
			this.factoryName = factoryName;
			this.factoryArg = arg;
		}


		//~~~~~~~~~~~~~~~~~~
		// Methods
		//~~~~~~~~~~~~~~~~~~

			public MsgIdFactory getFactory(String arg) {
				return (MsgIdFactory) Util.newInstance(this.factoryName,
										   new Object[] {arg},
										   new Class[] {String.class});
			}

			public MsgIdFactory getFactory() {
				MsgIdFactory ret;
				if (null == this.factoryArg) {
					ret = (MsgIdFactory) Util.newInstance(this.factoryName);
				} else {
					ret = (MsgIdFactory) Util.newInstance(this.factoryName,
												new Object[]{factoryArg},
												new Class[]{String.class});
				}
				return ret;
			}


			public static MsgIdType lookup(String s) {
				// A null or blank value defaults to generic rather than being rejected.
				MsgIdType ret = ((null == s) || (0 == s.trim().length())
								   ? MsgIdType.generic
								   : null);
				String errMsgOptions = null;

				// The loop collects every non-matching constant for the error text while searching
				// for a match by name, ignoring case.
				if (null == ret)
				for(MsgIdType opt : values()) {
					if (opt.name().equalsIgnoreCase(s)) {
						ret = opt;
						logger.debug("found enum for MsgIdType, string: '" + s + "', value='" + ret + "'");
					} else {
						errMsgOptions = (errMsgOptions == null
										 ? ""
										 : errMsgOptions + ", ")
										+ "'" + opt + "'";
					}
				}


				if (null == ret) {
					// An unmatched value that contains '_' or is all upper case is taken as a
					// custom header name and mapped to header. For example, "MY_HDR" becomes
					// header, while "myHdr" is rejected.
					if ((s != null && s.trim().length() > 0)
							&&
						(s.contains("_") || s.toUpperCase().equals(s))) {
						// add default implementation for message header value
						logger.debug("assuming given option for jms message ID is for a custom message header: '" + s + "'");
						ret = MsgIdType.header;
					}
				}

				if (null == ret) {
					String errMsg = "Invalid option given for message ID type: '" + s + "'; valid values: { " + errMsgOptions + "}";
					logger.debug(errMsg);
					throw new IllegalArgumentException(errMsg);
				}

				return ret;
			}

	}
		

		public enum DateFormatOption {
			standard, none, pattern, custom;

			public static DateFormatOption getOption(String s) {
				// Resolution order is: blank gives none, then an exact constant name, then a valid
				// SimpleDateFormat pattern gives pattern, then a loadable class name gives custom,
				// and otherwise the call throws.
				DateFormatOption ret = PropertyOption.getEnumOption(s, values(),
																	none,
																	pattern,
																	custom);
				return ret;
			}
		}
        
        public enum DateParserOption {
			none, pattern, trail, custom;
			
			/**
			 * Uses the same resolution order as DateFormatOption. "trail" is reached only by its
			 * exact name, ignoring case.
			 */
			public static DateParserOption getOption(String s) {
				DateParserOption ret = PropertyOption.getEnumOption(s, values(),
																	none,
																	pattern,
																	custom);
				return ret;
			}
		}

	/**
	 * A multi-value option: unset, "true", "false" or "warn".
	 * Unrecognized values map to UNSET.
	 */
	public enum MultiOption {
		UNSET("unset"),
		GOOD("true"),
		BAD("false"),
		UGLY("warn");

		private final String str; // display string

		private MultiOption(String value) {
			this.str = value;
		}

		public String toString() {
			return str;
		}

		/**
		 * This method never throws. Null, blank and unrecognized values all yield UNSET, and both
		 * the name and the display string match, ignoring case. For example, "GOOD" and "true"
		 * both give GOOD.
		 */
		public static MultiOption getOption(String s) {
			MultiOption ret = ((null == s) || (0 == s.trim().length())
						? MultiOption.UNSET
						: null);

			for(MultiOption opt : MultiOption.values()) {
				if (opt.name().equalsIgnoreCase(s)  ||
						opt.toString().equalsIgnoreCase(s)) {
					ret = opt;
					break;
				}
			}

			if (null == ret) {
				ret = UNSET;
			}

			return ret;
		}
	}



		/**
		 * Boolean option, matched case-insensitively against "true" or "false".
		 */
		public enum BooleanOption {
			TRUE	(true),
			FALSE	(false);

			private final boolean 	bool;
			private final String 	bool_str;

			private BooleanOption(boolean b) {
				this.bool = b;
				// The stored string is always lower case, so find() accepts "TRUE" or "True", but
				// Prop.isValid, which is case-sensitive, accepts only "true".
				this.bool_str = Boolean.toString(b).toLowerCase(Locale.ENGLISH);
			}


			public static boolean isValid(String s) {
				// since this enum is backed by a string, using case-insensitive
				//  check here.
				return PropertyOption.isValid(s,values(), true);
			}

			public final boolean isTrue() { return bool; }

			public final boolean isFalse() { return !bool; }

			public final boolean getBoolean() { return this.bool; }

			@Override
			public final String toString() {
				return this.bool_str;
			}


			/**
			 * Only "true" and "false" are accepted, ignoring case. Anything else, including null
			 * or "yes", throws.
			 */
			public static BooleanOption find(String s) {
				BooleanOption ret = null;

				for (BooleanOption b : values()) {
					if (b.bool_str.equalsIgnoreCase(s)) {
						ret = b;
						break;
					}
				}

				if (null == ret) {
					throw new IllegalArgumentException("Given value \"" + s + "\" is not a valid option for a boolean; valid values are: " +
													   Convert.arrayToString(BooleanOption.values()));
				}
				return ret;
			}

		}



		public enum CheckPointOption {
			unset, none, java, external, java2cuserexit;

			public static String getDefaultImpl() {
				return DefaultGGConfig.class.getName();
			}
		}

		public enum ApplyPropertyUpdates{
            none, tx, op
        }

		/**
		 * Enum constants are singletons, so the backing store and class name assigned by getOption
		 * are shared process-wide. none and map receive their stores when the enum class is
		 * initialized.
		 */
		public enum TokenStoreImpl {
			none(TokenStoreFactory.getTokenStore()),
			map(TokenStoreFactory.getTokenStore(new HashMap())),
			userexit,
			// place-holder only.  If an actual class is given,
			//  the implementation is pre-loaded.
			custom;

			private String className = null;

			private TokenStore tokenStoreImpl = null;


			private TokenStoreImpl() {
				// implementation is set later (e.g. the user exit token store)
				this.tokenStoreImpl = null;
			}

			private TokenStoreImpl(TokenStore t) {
				this.tokenStoreImpl = t;
			}

			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			// Methods
			//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

			public TokenStore getTokenStore() {
				// userexit and custom have no store until getOption has assigned one, so calling
				// this earlier throws.
				if (null == this.tokenStoreImpl)
					throw new IllegalArgumentException("Given value for token store \"" + this.name() + "\" is not correctly configured (no backing token store implementation).");
				return this.tokenStoreImpl;
			}



			/**
			 * Resolves the token store option, and initializes the backing
			 * implementation for the userexit, custom class and predefined
			 * token map cases.
			 *
			 * @param str
			 * @return the token store, or an incompletely configured enum.
			 */
			public static synchronized TokenStoreImpl getOption(String str) {
				// This method is synchronized because it mutates the shared enum constants.
				TokenStoreImpl enumValue = null;

				// assume no tokens.
				if ((null == str) || (0 == str.trim().length())) {

					enumValue = TokenStoreImpl.none;
				} else {
					str = str.trim();

					for (TokenStoreImpl opt : values()) {
						if (opt.name().equalsIgnoreCase(str)) {
							enumValue = opt;
							logger.debug("Found TokenStore option: '" + opt + "', implementation: " + opt.tokenStoreImpl +
										 (null != opt.tokenStoreImpl ? ". " : " (not yet initialized)"));
							break;
						}
					}
				}

				// The checks run in this order: userexit first, then a loadable class name, then a
				// "(" map literal. A class name that also equals a constant name would therefore
				// resolve as that constant only through the userexit branch.
				if ((null != enumValue) && (enumValue == TokenStoreImpl.userexit)) {
					// userExit name is given, so set up the user exit token store
					enumValue.tokenStoreImpl = (TokenStore) Util.newInstance(
							"oracle.goldengate.datasource.UserExitTokenStore");

				} else if (PropertyOption.isClass(str)) {
					// class name for token implementation was given; pre-load it.
					enumValue = custom;

					// The custom store may be set only once per process. A second class name, even
					// the same one, throws ConfigException.
					if ((null != enumValue.className) ||
						(null != enumValue.tokenStoreImpl)) {
						logger.error("Attempt to reset token store implementation after startup: old value='" + enumValue + "', reset value='" + str + "'");
						throw new ConfigException("Attempt to reset token store implementation after startup: old value='" + enumValue + "', new value='" + str + "'");
					}
					enumValue.className = str;
					enumValue.tokenStoreImpl = (TokenStore) Util.newInstance(enumValue.className);
				} else if ((null != str) && str.contains("(")) {
					// a predefined set of token values was given
					logger.debug("Attempt to create a default set of token values: " + str);
					Map m;
					// The map constant's store is replaced on each call, so the most recent map
					// literal wins for all users of TokenStoreImpl.map.
					m = Convert.stringToMap(str, new HashMap());
					logger.info("Using predefined token values: " + Convert.mapToString(m));
					if (null != m) {
						enumValue = TokenStoreImpl.map;
						enumValue.tokenStoreImpl = TokenStoreFactory.getTokenStore(m);
					}
				}

				if (null != enumValue ) {
					logger.debug("returning token implementation: " + enumValue);
				} else {
					throw new IllegalArgumentException(
							"Given value for token store, \"" + str + "\" is not a valid option. Options: " +
							Convert.arrayToString(values()));
				}
				return enumValue;
			}

			@Override
			public String toString() {
				String s = super.toString();
				// For none and map this calls getTokenStore(). For userexit the className is never
				// set, so it prints "(null)".
				switch (this) {
					case none:
					case map:
						s += "(" + this.getTokenStore() + ")";
						break;
					case userexit:
					case custom:
						s += "(" + this.className + ")";
						break;

				}

				return s;
			}
		}


	/**
	 * This method either returns true or throws; it never returns false. Any pattern that
	 * SimpleDateFormat accepts counts as a format string.
	 */
	private static boolean isFormatString(String s) throws Exception {
		SimpleDateFormat f = null;

		try {
			f = new SimpleDateFormat(s);
			logger.debug("Given value \"" + s + "\" is a format string: \"" + f.toPattern() + "\"");
		} catch (Exception e) {
				logger.debug("Given value \"" + s + "\" is NOT a format string, " + e);
				throw e;
		}

		return f != null;
	}


	/**
	 * Class.forName also initializes the class. A null or unknown name is caught and yields false
	 * rather than an exception.
	 */
	public static boolean isClass(String s) {
		// before we instantiate the custom formatter class, see if a valid
		// class is given
		Class<?> c = null;
		try {
			c = Class.forName(s);
			logger.debug("Given value \"" + s + "\" is a custom class: " + c.getCanonicalName());
		} catch (Exception e) {
		  logger.debug("Given value \"" + s + "\" is NOT a custom class, " + e);
		}
		return c != null;
	}

    /**
     * Looks up the constant whose extracted int equals i. If none matches, ifNone is returned, or,
     * when ifNone is null, the method throws with the standard option message.
     */
    public static <ENUM extends Enum<ENUM>> ENUM getEnumOption(int i, ENUM[] values,
                                                               GetValue g, ENUM ifNone) {
        ENUM ret = null;

        for (ENUM opt : values) {
            if (g.getValue(opt) == i) {
                ret = opt;
                break;
            }
        }

        if (null == ret) {
            List<String> list = new ArrayList<>();
            for (ENUM opt : values) {
                list.add(opt.toString() + "(" + g.getValue(opt) + ")");
            }

            String errMsg = getErrMsg(i, values);

            if (null == ifNone) {
                throw new IllegalArgumentException(errMsg);
            } else {
                ret = ifNone;
            }
        }

        return ret;

    }


		public static <ENUM extends Enum<ENUM>> ENUM getEnumOption(String s, ENUM[] values,
                                                                   ENUM none,
                                                                   ENUM pattern, ENUM custom) {
			// A blank or null value maps to the supplied none constant without further checks.
			ENUM ret = ((null == s) || (0 == s.trim().length())
					   ? none
					   : null);
			String errMsgOptions = null;
			String errMsg = null;

			if (null == ret) {
				for(ENUM opt : values) {
					if (opt.name().equalsIgnoreCase(s)) {
						ret = opt;
					} else {
						errMsgOptions = (errMsgOptions == null ? "" : errMsgOptions + ", ")
										+ "'" + opt + "'";
					}
				}
			}

			if (null == ret) {
				errMsg =  "Given value \"" + s + "\" is not a valid predefined format value ({" + errMsgOptions + " }).";
				try {
					// a date format pattern, as used by SimpleDateFormat
					ret = (isFormatString(s) ? pattern : null);
				} catch (Exception parseEx) {
					logger.debug("enum option not format string: " + parseEx);
					errMsg += " The string \"" + s + "\" is not a valid format string (" + parseEx.getLocalizedMessage() + ").";
				}

				if (null == ret) {
					// otherwise a custom parsing/formatting class name
					ret = (isClass(s) ? custom : null);
					if (null == ret) {
						logger.debug("enum option not custom parsing/formatting class: '" + s + "'");
						errMsg += " The string \"" + s + "\" can not be instantiated as a custom formatting class.";
						throw new IllegalArgumentException(errMsg);
					}
				}
			}
			return ret;
		}


	/**
	 * Supplies the int used by getEnumOption(int, ...) to match a constant.
	 */
	public interface GetValue<ENUM extends Enum<ENUM>> {
		int getValue(ENUM option);
	}

}
