/*
 * Receives a trail record in pieces through separate callbacks and turns the pieces into metadata,
 * operation, transaction, heartbeat and DDL events for the data source's listeners. Column values
 * arrive first, either one at a time or as a MessagePack buffer, optionally followed by LOB
 * chunks, and collect in a shared column buffer. An operation callback then maps, pads, enriches
 * and regex-rewrites those columns, wraps them in a DsOperation that is added to the current
 * transaction, and swaps in a fresh buffer. Table metadata arrives earlier through
 * newTableMetaData, which may record a mapped layout that operation creation later follows. A
 * transaction is created by the first operation that finds none open; commit, rollback and flush
 * callbacks close it out.
 */
package oracle.goldengate.datasource;

import static java.lang.System.nanoTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.DsColumnValue.BinaryEncoding;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.conf.PropertyOption.Prop;
import oracle.goldengate.datasource.heartbeat.HeartbeatManager;
import oracle.goldengate.datasource.heartbeat.HeartbeatProperties;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DefaultSortColumnsStrategy;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.SortColumnsStrategy;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metadata.provider.DefaultMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.EntityMetaData;
import oracle.goldengate.datasource.metadata.provider.ResolutionException;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.CDataUtil;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.ContentRegexReplacer;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;
import oracle.goldengate.util.DateTimeHelper;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.InstanceCounter;
import oracle.goldengate.util.RegexReplacer;
import oracle.goldengate.util.SchemaRegexReplacer;
import oracle.goldengate.util.Util;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageStringCodingException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.ByteBufferInput;
import org.msgpack.value.ExtensionValue;
import org.msgpack.value.Variable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data source fed through JNI callbacks with the columns, operations and
 * transactions read from the trail.
 */
public class UserExitDataSource extends AbstractDataSource {
	/**
	 * Reused for every packed column buffer: createColumnValue points it at the incoming buffer
	 * instead of allocating a new input per record.
	 */
	private ByteBufferInput byteBufferInput = new ByteBufferInput(java.nio.ByteBuffer.allocate(0));
	/**
	 * Built over an empty buffer only so the field is never null; each packed-buffer call resets
	 * it onto byteBufferInput before reading.
	 */
	private MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(java.nio.ByteBuffer.allocate(0));
	private static final Logger logger = LoggerFactory.getLogger(UserExitDataSource.class);
	/**
	 * Log levels are read once when the class loads, so a level changed at runtime does not change
	 * which debug or trace messages these checks let through.
	 */
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();
	/**
	 * Tracks live instances: the constructor increments it and close() decrements it.
	 */
	private static final InstanceCounter counter = new InstanceCounter(1, UserExitDataSource.class);

	/**
	 * Indexed by source column position. Gaps are filled with MISSING_COLUMN, and after each
	 * operation or heartbeat invalidateColBuffer replaces the list rather than clearing it.
	 */
	private List<DsColumn> colBuffer = new LinkedList<>(); // Represents the
															// current record.
	private List<DsColumn> mappedCols = new LinkedList<>();

	/**
	 * Grows to the largest LOB total size seen so far and is never shrunk, so later LOBs of up to
	 * that size do not force the stream to resize.
	 */
	private int colLobBufferCapacity = 4096;
	private ByteArrayOutputStream colLobBuffer = new ByteArrayOutputStream(colLobBufferCapacity);
	/**
	 * Recorded when a LOB's first chunk arrives and read only for the error message about an
	 * unfinished LOB.
	 */
	private int colLobTotalSize;

	/**
	 * Holders passed back into unpackValue so each column read fills the same objects instead of
	 * allocating new ones.
	 */
	private Variable msgPackColumnIndicator = new Variable();
	private Variable msgPackColumnValue = new Variable();

	/**
	 * REPORT makes malformed or unmappable bytes raise CharacterCodingException, which the
	 * packed-buffer reader turns into a GGException naming the column, instead of silently
	 * substituting characters.
	 */
	private CharsetDecoder utf8CharsetDecoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
	/**
	 * Two fixed-order UTF-16 decoders; the packed-buffer reader picks one from the incoming
	 * buffer's byte order.
	 */
	private CharsetDecoder utf16beCharsetDecoder = StandardCharsets.UTF_16BE.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
	private CharsetDecoder utf16leCharsetDecoder = StandardCharsets.UTF_16LE.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

	/**
	 * The interface used for setting checkpoints
	 */
	private final GGConfig checkpointManager;

	/**
	 * The token store attached to each operation record
	 */
	private TokenStore tokenStore;

	public final static int DT_YEAR_TO_DAY_LEN = 10;
	/**
	 * Compared with the length of a timestamp string to detect passthrough datetime values in the
	 * packed-buffer reader.
	 */
	public final static int DT_YEAR_TO_SECOND_LEN = 19;
	public final static int DY_YEAR_TO_FRACTION_LEN = 29;
	/**
	 * Compared with a column's binary length in getDateString: a column of exactly this length is
	 * parsed as a zoned timestamp.
	 */
	public final static int DT_YEAR_TO_TZMINUTE_LEN = 30 + 6;

	/**
	 * Determines whether queued property changes are applied after each
	 * operation.
	 */
	private final boolean updatePropertyOnOperation;

	/**
	 * Set from INCLUDEGGTOKENS in the constructor and passed to every per-operation token store
	 * created in createOperation.
	 */
	private boolean includeGGTokens = false;
	private final BinaryEncoding binaryEncoding;
	/**
	 * When true, update columns that carry only a before image get a copy of it as their after
	 * image.
	 */
	private final boolean enrichAfterImageFromBeforeImage;
	private final boolean abendOnMissingColumns;
	/**
	 * Set by the column callbacks whenever a gap is padded; createOperation clears it for
	 * non-update operations and checks it for updates.
	 */
	private boolean hasMissingColumns = false;
	private final boolean passthroughDatetime;
	/**
	 * One shared placeholder instance is put at every gap, in both the column buffer and the
	 * mapped lists, rather than a new object per gap.
	 */
	public static final DsColumn MISSING_COLUMN = new DsColumnComposite();

	/**
	 * Written by setAsyncCheckpoint and read by getAsyncCheckpoint; volatile so a write is visible
	 * to a reader on another thread.
	 */
	private volatile GGTranID asyncCheckpointID = null;
	private SchemaRegexReplacer schemaRegexReplacer = null;
	private ContentRegexReplacer contentRegexReplacer = null;
	private boolean normalizeObjectNames = false;
	private boolean normalizeObjectNamesToUpperCase = false;
	private SortColumnsStrategy sortColumnsStrategy = null;
	/**
	 * Turns the raw xid and csn bytes of each operation into the strings handed to the transaction
	 * and operation.
	 */
	private TransactionInfo txInfo;
	/**
	 * Zone in which zone-less timestamp strings are read; the system default unless
	 * SOURCETIMESTAMPZONEID is set.
	 */
	private ZoneId srcZoneId = ZoneId.systemDefault();
	/**
	 * Per-transaction operation number: createTransaction sets it to 1 and createOperation
	 * increments it after each operation.
	 */
	private int currOpSeqno;
	/**
	 * Once set, later flush() calls fire nothing; nothing in this class resets it.
	 */
	private boolean flushAlreadyCalled = false;

	private HeartbeatManager hbManager;
	/**
	 * Position of the last saved heartbeat, shared by heartbeat and heartbeat-history records so
	 * both are ordered against one another.
	 */
	private long lastHbSeqno = 0;
	private long lastHbRba = 0;

	/**
	 * Set when a LOB value completes, copied into the next operation and then cleared, so only
	 * that operation is flagged.
	 */
	private boolean hasLobValue = false;

	/**
	 * Initializes the UserExitDataSource.
	 * 
	 * @param conf
	 *            - the configuration object
	 * @param meta
	 *            - the metadata
	 */
	public UserExitDataSource(DataSourceConfig conf, DsMetaData meta) {
		// The parent is built first; the settings below read conf and several are pushed into
		// static or shared holders such as ErrorContext and DateString.
		super(conf, meta);
		counter.increment();
		if (debugEnabled) {
			logger.debug("Creating UserExitDataSource: " + counter);
		}
		// Defaults to base64; an unknown name makes valueOf throw IllegalArgumentException, which
		// this constructor does not catch.
		binaryEncoding = conf.getProperty(Prop.BINARYENCODING) == null ? BinaryEncoding.base64
				: BinaryEncoding.valueOf(conf.getProperty(Prop.BINARYENCODING));
		// Boolean.valueOf gives true only for "true" in any letter case, so a misspelt value
		// silently means false; the same holds for the next two flags.
		enrichAfterImageFromBeforeImage = conf.getProperty(Prop.UPDATEENRICHAFTERIMAGEFROMBEFOREIMAGE) == null ? false
				: Boolean.valueOf(conf.getProperty(Prop.UPDATEENRICHAFTERIMAGEFROMBEFOREIMAGE));
		abendOnMissingColumns = conf.getProperty(Prop.ABENDONMISSINGCOLUMNS) == null ? false
				: Boolean.valueOf(conf.getProperty(Prop.ABENDONMISSINGCOLUMNS));
		passthroughDatetime = conf.getProperty(Prop.PASSTHROUGHDATETIME) == null ? false
				: Boolean.valueOf(conf.getProperty(Prop.PASSTHROUGHDATETIME));

		// Checkpoints are passed to this manager, so construction fails at once without one.
		checkpointManager = conf.getGGConfigMgr();
		if (checkpointManager == null)
			throw new ConfigException("Checkpointing implementation undefined");
		tokenStore = conf.getTokenStore();
		if (debugEnabled) {
			logger.debug("Loading tokens from : " + tokenStore);
		}
		// Decides whether queued configuration changes are applied after every operation or only
		// after commit and rollback.
		updatePropertyOnOperation = conf.isPropertyUpdateOnOp();
		// Checked only when the JVM runs with assertions enabled.
		assert !conf.isPropertyUpdateEnabled() || (updatePropertyOnOperation || conf.isPropertyUpdateOnTx())
				: "if property refresh enabled, update must be either between transactions or between operations";

		getMemoryStatus("Initialization");

		String tok = conf.getProperty(Prop.INCLUDEGGTOKENS);
		// A missing or empty value means false.
		includeGGTokens = (tok == null || tok.length() == 0) ? Boolean.FALSE : Boolean.valueOf(tok);
		if (debugEnabled) {
			logger.debug("Value retrieved from + " + Prop.INCLUDEGGTOKENS.getName() + " + is :: " + includeGGTokens);
		}
		// With tokens enabled, the configured store is replaced by a new store built for that
		// setting before the regex replacers are registered on it.
		if (includeGGTokens)
			tokenStore = tokenStore.newStore(includeGGTokens);
		String regexReplacerClassName = conf.getProperty(Prop.REGEXREPLACERCLASS);
		// A missing or empty class name falls back to the default replacer implementation.
		if (regexReplacerClassName == null || regexReplacerClassName.length() == 0)
			regexReplacerClassName = "oracle.goldengate.util.DefaultRegexReplacerImpl";

		// Reads numbered regex and replacement pairs: first the bare key, then suffix 1, 2 and so
		// on, stopping at the first missing or empty regex. For example, with keys for the bare
		// name, 1 and 3 set, suffix 2 is missing, so the loop stops and the pair with suffix 3 is
		// never read.
		int ctr = 0;
		boolean loop = true;
		do {
			String configSuffix;
			if (ctr == 0) {
				configSuffix = "";
			} else {
				configSuffix = java.lang.Integer.toString(ctr);
			}
			String schemaReplaceRegex = CDataUtil
					.unwrapCData(conf.getPropertyUsingStringKey(Prop.SCHEMAREPLACEREGEX.getKey() + configSuffix));
			if (schemaReplaceRegex == null || schemaReplaceRegex.isEmpty()) {
				loop = false;
			} else {
				String schemaReplaceString = CDataUtil
						.unwrapCData(conf.getPropertyUsingStringKey(Prop.SCHEMAREPLACESTRING.getKey() + configSuffix));
				// A regex without a replacement string replaces its matches with an empty string.
				if (schemaReplaceString == null)
					schemaReplaceString = "";
				// The replacer is created only when the first regex is found, so with no regex
				// configured the field stays null and later name rewriting is skipped.
				if (schemaRegexReplacer == null) {
					schemaRegexReplacer = new SchemaRegexReplacer(
							(RegexReplacer) Util.newInstance(regexReplacerClassName));
					tokenStore.setSchemaRegexReplacer(schemaRegexReplacer);
					logger.info("Catalog, schema, table, and column name search and replace"
							+ " using one or more regular expressions is enabled.");
				}
				// Pairs are added in key order, and that positional order is what the log message
				// reports.
				schemaRegexReplacer.addRegexAndReplacement(schemaReplaceRegex, schemaReplaceString);
				logger.info("Schema search and replacement has been configured in positional order [" + ctr
						+ "] which uses the regular expression " + schemaReplaceRegex
						+ " to analyze schema strings and replace matches" + " with [" + schemaReplaceString + "].");
			}
			ctr++;
		} while (loop);

		// Same numbered-key scheme as above, for replacing data values rather than names.
		ctr = 0;
		loop = true;
		do {
			String configSuffix;
			if (ctr == 0) {
				configSuffix = "";
			} else {
				configSuffix = java.lang.Integer.toString(ctr);
			}
			String contentReplaceRegex = CDataUtil
					.unwrapCData(conf.getPropertyUsingStringKey(Prop.CONTENTREPLACEREGEX.getKey() + configSuffix));
			if (contentReplaceRegex == null || contentReplaceRegex.isEmpty()) {
				loop = false;
			} else {
				String contentReplaceString = CDataUtil.unwrapCData(
						conf.getPropertyUsingStringKey(Prop.CONTENTREPLACESTRING.getKey() + configSuffix));
				if (contentReplaceString == null)
					contentReplaceString = "";
				// Created lazily like the schema replacer; createOperation skips value rewriting
				// while this is null.
				if (contentRegexReplacer == null) {
					contentRegexReplacer = new ContentRegexReplacer(
							(RegexReplacer) Util.newInstance(regexReplacerClassName));
					tokenStore.setContentRegexReplacer(contentRegexReplacer);
					logger.info("Data content search and replace using one or more"
							+ " regular expressions is enabled.");
				}
				contentRegexReplacer.addRegexAndReplacement(contentReplaceRegex, contentReplaceString);
				logger.info("Content search and replacement has been configured in positional order [" + ctr
						+ "] which uses regular expression " + contentReplaceRegex
						+ " to analyze content strings and replace matches with ["
						+ contentReplaceString + "].");
			}
			ctr++;
		} while (loop);

		// Error code lists are parsed into the shared ErrorContext; a NumberFormatException from
		// that parsing becomes a ConfigException.
		try {
			ErrorContext.getInstance().setDuplicateErrorCodes(
					conf.getPropertyUsingStringKey(Prop.DUPLICATEERRORCODES.getKey()));
			ErrorContext.getInstance().setNotFoundErrorCodes(
					conf.getPropertyUsingStringKey(Prop.NOTFOUNDERRORCODES.getKey()));
			ErrorContext.getInstance().setDeadlockErrorCodes(
					conf.getPropertyUsingStringKey(Prop.DEADLOCKERRORCODES.getKey()));
		} catch (NumberFormatException e) {
			logger.error("Unable to set error codes." + e.getMessage());
			throw new ConfigException("Unable to set error codes." + e.getMessage());
		}
		String normalizeConfig = conf.getProperty(Prop.NORMALIZEOBJECTNAMES);
		// Any value at all turns normalization on, so a value other than uppercase or lowercase
		// aborts construction rather than being ignored.
		normalizeObjectNames = (normalizeConfig != null);
		if (normalizeObjectNames) {
			if (normalizeConfig.equalsIgnoreCase("UPPERCASE"))
				normalizeObjectNamesToUpperCase = true;
			else if (normalizeConfig.equalsIgnoreCase("LOWERCASE"))
				normalizeObjectNamesToUpperCase = false;
			else {
				String errorMessage = "Invalid property value for " + Prop.NORMALIZEOBJECTNAMES.getKey()
						+ ".  Acceptable values are 'uppercase' or 'lowercase'.";
				logger.error(errorMessage);
				throw new ConfigException(errorMessage);
			}
		}

		// "columnName" in any case selects the built-in strategy; any other value is loaded as a
		// class, and only a class of the wrong type is reported as a ConfigException here.
		String sortColumns = conf.getProperty(Prop.SORTCOLUMNSSTRATEGY);
		if (sortColumns != null) {
			if (sortColumns.equalsIgnoreCase("columnName"))
				sortColumnsStrategy = new DefaultSortColumnsStrategy();
			else {
				try {
					sortColumnsStrategy = (SortColumnsStrategy) Util.newInstance(sortColumns);
				} catch (ClassCastException exception) {
					String errorMessage = "Invalid implementation of column sorting strategy (" + sortColumns + ")";
					logger.error(errorMessage);
					throw new ConfigException(errorMessage);
				}
			}
		}

		// Only when this pattern is set does the packed-buffer reader turn timestamp columns into
		// DateString values, since it checks DateString.isFormatterConfigured().
		String timestampFormat = conf.getProperty(Prop.FORMATTIMESTAMP);
		if (timestampFormat != null) {
			DateTimeFormatter dtf = null;
			try {
				dtf = DateTimeFormatter.ofPattern(timestampFormat);
			} catch (IllegalArgumentException exception) {
				String errorMessage = "Invalid format specified in " + Prop.FORMATTIMESTAMP.getKey() + " ("
						+ timestampFormat
						+ ").  Refer to the java.time.format.DateTimeFormatter documentation for acceptable pattern.";
				logger.error(errorMessage);
				throw new ConfigException(errorMessage);
			}

			String zoneIdStr = conf.getProperty(Prop.FORMATTIMESTAMPZONEID);
			// Without a zone id the formatter gets the system default zone, so instants always
			// format in some zone.
			if (zoneIdStr == null)
				dtf = dtf.withZone(ZoneId.systemDefault());
			else {
				ZoneId zoneId = null;
				try {
					zoneId = ZoneId.of(zoneIdStr);
				} catch (Exception exception) {
					String errorMessage = "Invalid zone id specified in " + Prop.FORMATTIMESTAMPZONEID.getKey() + " ("
							+ zoneIdStr
							+ ").  Refer to the java.time.ZoneId documentation for acceptable values.";
					logger.error(errorMessage);
					throw new ConfigException(errorMessage);
				}
				dtf = dtf.withZone(zoneId);
			}
			// Installed through a static DateString setter rather than kept on this instance.
			DateString.setTimestampFormatter(dtf);
		}

		String timestampWithTimeZoneFormat = conf.getProperty(Prop.FORMATTIMESTAMPWITHTIMEZONE);
		if (timestampWithTimeZoneFormat != null) {
			DateTimeFormatter dtf = null;
			try {
				dtf = DateTimeFormatter.ofPattern(timestampWithTimeZoneFormat);
			} catch (IllegalArgumentException exception) {
				String errorMessage = "Invalid format specified in " + Prop.FORMATTIMESTAMPWITHTIMEZONE.getKey()
						+ " (" + timestampWithTimeZoneFormat
						+ ").  Refer to the java.time.format.DateTimeFormatter documentation for acceptable pattern.";
				logger.error(errorMessage);
				throw new ConfigException(errorMessage);
			}

			String zoneIdStr = conf.getProperty(Prop.FORMATTIMESTAMPWITHTIMEZONEZONEID);
			// Unlike the plain timestamp formatter, no zone is forced when none is configured, so
			// values keep their own zone when formatted.
			if (zoneIdStr != null) {
				ZoneId zoneId = null;
				try {
					zoneId = ZoneId.of(zoneIdStr);
				} catch (Exception exception) {
					String errorMessage = "Invalid zone id specified in "
							+ Prop.FORMATTIMESTAMPWITHTIMEZONEZONEID.getKey() + " (" + zoneIdStr
							+ ").  Refer to the java.time.ZoneId documentation for acceptable values.";
					logger.error(errorMessage);
					throw new ConfigException(errorMessage);
				}
				dtf = dtf.withZone(zoneId);
			}
			DateString.setTimestampWithTimeZoneFormatter(dtf);
		}

		// An invalid zone id aborts construction; with no property, srcZoneId keeps the system
		// default.
		String srcZoneIdStr = conf.getProperty(Prop.SOURCETIMESTAMPZONEID);
		if (srcZoneIdStr != null) {
			try {
				srcZoneId = ZoneId.of(srcZoneIdStr);
			} catch (Exception exception) {
				String errorMessage = "Invalid source zone id specified in "
						+ Prop.SOURCETIMESTAMPZONEID.getKey() + " ("
						+ srcZoneIdStr + ").  Refer to the java.time.ZoneId documentation for acceptable values.";
				logger.error(errorMessage);
				throw new ConfigException(errorMessage);
			}
		}

		String legacyUtcTimestampStr = conf.getProperty(Prop.LEGACYTIMESTAMPZONEID);
		// Only the value "utc", in any letter case, switches on the legacy formatter; any other
		// value is ignored.
		if (legacyUtcTimestampStr != null && legacyUtcTimestampStr.equalsIgnoreCase("utc")) {
			DateString.setUtcLegacyFormatter();
		}

		// Created last, after every check above has passed.
		txInfo = new TransactionInfo();
		hbManager = new HeartbeatManager();
	}

	@Override
	public void close() {
		// Decremented before the parent closes so the count drops even if parent cleanup throws.
		counter.decrement();
		super.close();
	}

	@Override
	public String getStatusReport() {
		// Adds only a debug line; the report itself comes from the parent.
		if (debugEnabled)
			logger.debug("UserExitDataSource.getStatusReport");
		return super.getStatusReport();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void setAsyncCheckpoint(GGTranID checkpoint, boolean updateNow) {
		// Null and the UNSET marker are ignored, so a later getAsyncCheckpoint still returns the
		// last real position.
		if (checkpoint != null && !GGTranID.UNSET.equals(checkpoint)) {
			if (debugEnabled)
				logger.debug("== JNI callback == setCheckpoint(" + checkpoint.getSeqNo() + "/" + checkpoint.getRBA()
						+ ")");
			asyncCheckpointID = checkpoint;
			// With updateNow, the position is also pushed to the checkpoint manager straight away
			// instead of only being stored for getAsyncCheckpoint.
			if (updateNow) {
				checkpointManager.setCheckpoint(checkpoint.getSeqNo(), checkpoint.getRBA(), false);
			}
		}
	}

	/**
	 * Presence is decided by the flags, not by the values: with hasCurrentValue true and both
	 * current arguments null, the composite still gets an after value holding null, which differs
	 * from a column with no after image at all.
	 */
	public DsColumn createColumnValue(String currentValueStr,
			byte[] currentValueBinary,
			String beforeValueStr,
			byte[] beforeValueBinary,
			boolean hasCurrentValue,
			boolean hasBeforeValue) {
		DsColumn composite = new DsColumnComposite();
		if (hasCurrentValue) {
			composite.add(new DsColumnAfterValue(currentValueStr, currentValueBinary, binaryEncoding));
		}
		if (hasBeforeValue) {
			composite.add(new DsColumnBeforeValue(beforeValueStr, beforeValueBinary, binaryEncoding));
		}
		return composite;
	}

	/**
	 * Same flag rules as createColumnValue, but each present string is parsed into a DateString; a
	 * present image with a null string becomes a DateString value of null.
	 */
	private DsColumn createTimestampValue(String currentValueStr,
			String beforeValueStr,
			boolean hasCurrentValue,
			boolean hasBeforeValue,
			ColumnMetaData colMeta) {
		DsColumn composite = new DsColumnComposite();
		if (hasCurrentValue) {
			DateString value = currentValueStr != null ? getDateString(currentValueStr, colMeta) : null;
			composite.add(new DsColumnAfterValue(value));
		}
		if (hasBeforeValue) {
			DateString value = beforeValueStr != null ? getDateString(beforeValueStr, colMeta) : null;
			composite.add(new DsColumnBeforeValue(value));
		}
		return composite;
	}

	private DateString getDateString(String stringValue, ColumnMetaData colMeta) {
		// Picks the parser from the column's binary length. Exactly DT_YEAR_TO_TZMINUTE_LEN means
		// the string carries its own offset; anything else is read as a wall-clock time in
		// srcZoneId. For example, with srcZoneId at UTC+02:00, a wall-clock 10:00 becomes the
		// instant 08:00 UTC. A parse failure throws DateTimeParseException, which is not caught
		// here.
		switch ((int) colMeta.getBinaryLength()) {
		case DT_YEAR_TO_TZMINUTE_LEN:
			return new DateString(ZonedDateTime.parse(stringValue, DateTimeHelper.timestampWithZoneFormatter));
		default:
			return new DateString(LocalDateTime.parse(stringValue, DateTimeHelper.timestampFormatter)
					.atZone(srcZoneId).toInstant());
		}
	}

	/**
	 * Single-column callback: it writes the value at its source index in colBuffer, and
	 * createOperation later consumes the whole buffer.
	 */
	public void createColumnValue(int index,
			String currentValueStr,
			byte[] currentValueBinary,
			String beforeValueStr,
			byte[] beforeValueBinary,
			boolean hasCurrentValue,
			boolean hasBeforeValue,
			int columnCount,
			int columnMax) {

		if (debugEnabled) {
			logger.debug("== JNI == createColumnValue()");
		}
		if (traceEnabled) {
			logger.trace("== JNI == index: " + index + " (" + (columnCount + 1) + "/" + columnMax + ")");
			if (hasCurrentValue) {
				if (currentValueBinary != null) {
					logger.trace("== JNI ==   currentValue (binary): " + currentValueBinary);
				}
				if (currentValueStr != null) {
					logger.trace("== JNI ==   currentValue (string): " + currentValueStr);
				}
			}
			if (hasBeforeValue) {
				if (beforeValueBinary != null) {
					logger.trace("== JNI ==   beforeValue (binary): " + beforeValueBinary);
				}
				if (beforeValueStr != null) {
					logger.trace("== JNI ==   beforeValue (string): " + beforeValueStr);
				}
			}
		}
		// columnCount is the position of this call within the record and must lie in [0,
		// columnMax); for example, with columnMax 4 a count of 4 is rejected.
		if (columnCount < 0 || columnCount >= columnMax) {
			throw new IllegalArgumentException(
					"Unexpected columnCount: " + columnCount + ", expected: " + "[0 .. " + columnMax + ").");
		}

		// fill in the missing columns with empty data
		while (colBuffer.size() < index) {
			// Pads gaps before the index. If index 5 arrives while the buffer holds 3 columns,
			// positions 3 and 4 get MISSING_COLUMN and the record is marked as having missing
			// columns. A later call for an index already present replaces that entry instead of
			// appending.
			colBuffer.add(MISSING_COLUMN);
			hasMissingColumns = true;
		}

		//
		// Commit or update an existing column
		//
		if (colBuffer.size() == index)
			colBuffer.add(createColumnValue(currentValueStr, currentValueBinary,
					beforeValueStr, beforeValueBinary, hasCurrentValue, hasBeforeValue));
		else
			colBuffer.set(index, createColumnValue(currentValueStr, currentValueBinary,
					beforeValueStr, beforeValueBinary, hasCurrentValue, hasBeforeValue));
	}

	/**
	 * Unpacks the MessagePack encoded column buffer of a record.
	 *
	 * @param tableMetaData
	 *            - the metadata of the table the columns belong to
	 * @param byteBuffer
	 *            - the packed column values
	 */
	public void createColumnValue(TableMetaData tableMetaData, ByteBuffer byteBuffer) {
		// Packed variant of the column callback: one call carries every column of the record and
		// fills colBuffer with the same padding and overwrite rules.
		if (debugEnabled) {
			logger.debug("== JNI == createColumnValue()");
		}
		if (traceEnabled) {
			logger.trace("== JNI == byteBuffer=" + byteBuffer.toString());
		}

		// The byte order of the incoming buffer selects which UTF-16 decoder reads UTF-16 values;
		// UTF-8 values do not depend on it.
		ByteOrder bo = byteBuffer.order();
		CharsetDecoder utf16CharsetDecoder;
		if (bo.equals(ByteOrder.LITTLE_ENDIAN)) {
			utf16CharsetDecoder = utf16leCharsetDecoder;
		} else {
			utf16CharsetDecoder = utf16beCharsetDecoder;
		}

		// The input must point at the new buffer before the unpacker is reset onto it, or the
		// unpacker would keep reading the previous record's bytes.
		byteBufferInput.reset(byteBuffer);
		try {
			unpacker.reset(byteBufferInput);
		} catch (IOException e) {
			// this resets buffer, it should not happen
		}

		// Kept outside the try so the catch blocks can name the column being read when decoding
		// fails.
		short columnIndex = 0;
		try {
			// Buffer layout: a column count, then for each column its source index, an after
			// indicator with an optional value, and a before indicator with an optional value.
			short columnMax = unpacker.unpackShort();
			for (short columnCount = 0; columnCount < columnMax; columnCount++) {
				String currentValueStr = null;
				byte[] currentValueBinary = null;
				String beforeValueStr = null;
				byte[] beforeValueBinary = null;
				boolean hasCurrentValue = false;
				boolean hasBeforeValue = false;

				// Get the source column index from the buffer
				columnIndex = unpacker.unpackShort();
				// A boolean indicator means the image is present, with true meaning a null value
				// and no value following. Any other indicator type leaves the image absent and
				// nothing more is read for it.
				msgPackColumnIndicator = unpacker.unpackValue(msgPackColumnIndicator);
				if (msgPackColumnIndicator.isBooleanValue()) {
					boolean isNull = msgPackColumnIndicator.asBooleanValue().getBoolean();
					if (!isNull) {

						// type
						msgPackColumnValue = unpacker.unpackValue(msgPackColumnValue);

						// A string is UTF-8, an extension of type 0x00 is UTF-16, and a binary
						// value is kept as raw bytes; any other extension type leaves the image
						// present with a null value.
						if (msgPackColumnValue.isStringValue()) {
							// UTF-8 encoded string
							currentValueStr = utf8CharsetDecoder
									.decode(ByteBuffer.wrap(msgPackColumnValue.asStringValue().asByteArray()))
									.toString();
						} else if (msgPackColumnValue.isExtensionValue()) {
							// UTF-16 encoded string
							ExtensionValue xValue = msgPackColumnValue.asExtensionValue();
							switch (xValue.getType()) {
							case 0x00: // 0x00 is the application-specific
										// extension type for UTF-16.
								currentValueStr = utf16CharsetDecoder.decode(ByteBuffer.wrap(xValue.getData()))
										.toString();
								break;
							default:
								break;
							}
						} else if (msgPackColumnValue.isBinaryValue()) {
							currentValueBinary = msgPackColumnValue.asBinaryValue().asByteArray();
						}
					}
					// Set for both null and non-null values, so a column present with a null value
					// is kept apart from one that was not sent.
					hasCurrentValue = true;
				}
				// --------------------------------------
				// before
				// --------------------------------------
				msgPackColumnIndicator = unpacker.unpackValue(msgPackColumnIndicator);
				// The before image follows the same indicator and value rules as the after image.
				if (msgPackColumnIndicator.isBooleanValue()) {
					boolean isNull = msgPackColumnIndicator.asBooleanValue().getBoolean();
					if (!isNull) {

						// type
						msgPackColumnValue = unpacker.unpackValue(msgPackColumnValue);

						if (msgPackColumnValue.isStringValue()) {
							// UTF-8 encoded string
							beforeValueStr = utf8CharsetDecoder
									.decode(ByteBuffer.wrap(msgPackColumnValue.asStringValue().asByteArray()))
									.toString();
						} else if (msgPackColumnValue.isExtensionValue()) {
							// UTF-16 encoded string
							ExtensionValue xValue = msgPackColumnValue.asExtensionValue();
							switch (xValue.getType()) {
							case 0x00: // 0x00 is the application-specific
										// extension type for UTF-16.
								beforeValueStr = utf16CharsetDecoder.decode(ByteBuffer.wrap(xValue.getData()))
										.toString();
								break;
							default:
								break;
							}
						} else if (msgPackColumnValue.isBinaryValue()) {
							beforeValueBinary = msgPackColumnValue.asBinaryValue().asByteArray();
						}
					}
					hasBeforeValue = true;
				}
				if (columnCount < 0 || columnCount >= columnMax) {
					throw new IllegalArgumentException(
							"Unexpected columnCount: " + columnCount + ", expected: " + "[0 .. " + columnMax + ").");
				}

				// fill in the missing columns with empty data
				while (colBuffer.size() < columnIndex) {
					// Fills gaps up to this column's source index, as in the single-column
					// callback; a repeated index later overwrites the earlier entry.
					colBuffer.add(MISSING_COLUMN);
					hasMissingColumns = true;
				}

				// if we are dealing with timestamp column then return string
				// value as DateString (calculate java-friendly timezone)
				// convert value to timezone
				DsColumn colValue = null;
				// Metadata is looked up by source index, the same index used in colBuffer.
				ColumnMetaData colMeta = tableMetaData.getColumnMetaData(columnIndex);
				// Timestamp columns become DateString values only when a timestamp formatter was
				// configured; otherwise they stay as plain strings.
				if (DateString.isFormatterConfigured() && colMeta.isTimestamp()) {
					// If pass through Oracle Datetime is set then input in
					// Oracle date format should be passed as character data. So
					// do not apply DateString formatter in such case.
					boolean isOracleDate = false;
					// With passthrough on, a string of exactly DT_YEAR_TO_SECOND_LEN (19)
					// characters in either image keeps both images as plain strings. For example,
					// a 19-character after value with a longer before value leaves both unparsed.
					if (passthroughDatetime) {
						if (currentValueStr != null && currentValueStr.length() == DT_YEAR_TO_SECOND_LEN) {
							isOracleDate = true;
						} else if (beforeValueStr != null && beforeValueStr.length() == DT_YEAR_TO_SECOND_LEN) {
							isOracleDate = true;
						}
					}
					if (isOracleDate) {
						colValue = createColumnValue(currentValueStr, currentValueBinary,
								beforeValueStr, beforeValueBinary, hasCurrentValue, hasBeforeValue);
					} else {
						colValue = createTimestampValue(currentValueStr, beforeValueStr,
								hasCurrentValue, hasBeforeValue, colMeta);
					}
				} else
					colValue = createColumnValue(currentValueStr, currentValueBinary,
							beforeValueStr, beforeValueBinary, hasCurrentValue, hasBeforeValue);

				// Commit or update an existing column
				if (colBuffer.size() == columnIndex)
					colBuffer.add(colValue);
				else
					colBuffer.set(columnIndex, colValue);
			}
		} catch (CharacterCodingException e) {
			// Decoding failures become GGException naming the column; the original exception is
			// only logged.
			String errMessage = "Unable to decode column " + columnIndex + " : " + e.getMessage();
			logger.error(errMessage, e);
			throw new GGException(errMessage);
		} catch (MessageStringCodingException e) {
			// Logged with the column index and rethrown unchanged.
			logger.error("Unable to unpack column " + columnIndex + " : " + e.getMessage());
			throw e;
		} catch (IOException e) {
			// Any other read failure means the buffer did not match the expected layout and is
			// reported as a configuration error.
			logger.error("Unable to parse column buffer." + e.getMessage());
			throw new ConfigException("Unable to parse column buffer." + e.getMessage());
		}

	}

	/**
	 * Sets the LOB value of the column at the given index.
	 */
	private void createLobValue(int columnIndex, String currentValueStr, byte[] currentValueBinary) {
		// A LOB is attached to a column entry already in colBuffer; an index at or past the
		// buffer's size makes the list lookup throw before the null check is reached.
		DsColumn composite = colBuffer.get(columnIndex);
		if (composite == null) {
			throw new IllegalArgumentException("Column is not found at index: " + columnIndex);
		}

		//
		// Commit or update an existing column
		//
		if (composite.hasBeforeValue()) {
			// A column that already holds a before image receives the LOB as its before value;
			// otherwise the LOB becomes the after value.
			DsColumnBeforeValue beforeValue = new DsColumnBeforeValue(currentValueStr, currentValueBinary,
					binaryEncoding);
			composite.add(beforeValue);
		} else {
			DsColumnAfterValue afterValue = new DsColumnAfterValue(currentValueStr, currentValueBinary, binaryEncoding);
			composite.add(afterValue);
		}
		// Flags the operation that will consume this buffer as carrying LOB data.
		hasLobValue = true;
	}

	private void putLobChunk(ByteBuffer lobChunk, int chunkOffset, int chunkSize, int totalSize) {
		// A chunk offset of 0 starts a new LOB, so the assembly buffer must be empty; leftover
		// bytes mean the previous LOB never received its last chunk.
		if (chunkOffset == 0) {
			if (colLobBuffer.size() != 0) {
				throw new GGException("Previous LOB column chunk is still not completed. Size "
						+ colLobBuffer.size() + "/" + colLobTotalSize);
			}
			// Growing to the full LOB size up front lets every later chunk of this LOB be appended
			// without the stream resizing.
			if (totalSize > colLobBufferCapacity) {
				// Increase the buffer capacity ahead of time to avoid resize
				// every time
				colLobBufferCapacity = totalSize;
				colLobBuffer = new ByteArrayOutputStream(totalSize);
			}
			colLobTotalSize = totalSize;
		}

		// Chunks are appended in arrival order; chunkOffset is used only to spot the first chunk,
		// not to place the bytes.
		byte[] bytes;
		if (lobChunk.hasArray()) {
			// Prevent the data copy
			bytes = lobChunk.array();
		} else {
			bytes = new byte[chunkSize];
			// For a buffer without a backing array, exactly chunkSize bytes are copied from the
			// current position.
			lobChunk.get(bytes);
		}
		colLobBuffer.write(bytes, 0, chunkSize);
		// Leaves the chunk buffer's position back at zero after its bytes are taken.
		lobChunk.rewind();
	}

	public void putLobChunkAsString(int columnIndex, ByteBuffer lobChunk, int chunkOffset,
			int chunkSize, int totalSize, Charset charset) throws java.io.UnsupportedEncodingException {
		if (debugEnabled) {
			logger.debug("== JNI == putLobChunkAsString()");
		}
		if (traceEnabled) {
			logger.trace(
					"== JNI == columnIndex: " + columnIndex + ", lobChunk: " + lobChunk + ", chunkOffset: "
							+ chunkOffset
							+ ", chunkSize: "
							+ chunkSize + ", totalSize: " + totalSize + ", charset: " + charset);
		}
		// For example, a LOB of 10000 bytes arriving as chunks at offsets 0, 4096 and 8192, sized
		// 4096, 4096 and 1808, completes on the third chunk because 8192 + 1808 equals 10000.
		putLobChunk(lobChunk, chunkOffset, chunkSize, totalSize);

		// Last chunk
		if (chunkOffset + chunkSize == totalSize) {
			// Bytes are decoded only after the last chunk, so a multibyte character split across
			// two chunks still decodes correctly.
			createLobValue(columnIndex, colLobBuffer.toString(charset.name()), null);
			// Emptied after the value is built so the next LOB's first chunk passes the
			// unfinished-LOB check.
			colLobBuffer.reset();
		}
	}

	public void putLobChunkAsBinary(int columnIndex, ByteBuffer lobChunk, int chunkOffset,
			int chunkSize, int totalSize) {
		if (debugEnabled) {
			logger.debug("== JNI == putLobChunkAsBinary()");
		}
		if (traceEnabled) {
			logger.trace(
					"== JNI == columnIndex: " + columnIndex + ", lobChunk: " + lobChunk + ", chunkOffset: "
							+ chunkOffset
							+ ", chunkSize: "
							+ chunkSize + ", totalSize: " + totalSize);
		}
		putLobChunk(lobChunk, chunkOffset, chunkSize, totalSize);

		// Last chunk
		if (chunkOffset + chunkSize == totalSize) {
			// toByteArray copies the bytes, so resetting the stream does not alter the stored
			// value.
			createLobValue(columnIndex, null, colLobBuffer.toByteArray());
			colLobBuffer.reset();
		}

	}

	public ErrorInfo createOperation(TableMetaData tableMetaData,
			int operationType,
			long operationJulianTimestamp,
			long seqno,
			long rba,
			long nextSeqno,
			long nextRba,
			short txState,
			byte[] csn,
			byte[] xid) {
		if (debugEnabled) {
			logger.debug("== JNI == createOperation(" + tableMetaData.getTableName() + ", " + operationType + ", "
					+ seqno + ", " + rba + ", " + nextSeqno + ", " + nextRba + ", " + txState + ", " + xid + ", " + csn
					+ ")");
		}

		// Errors recorded while this operation is processed are returned to the caller, so earlier
		// errors are cleared first.
		ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
		// The Julian timestamp becomes an Instant, and the next position is always marked as set
		// for this callback.
		createOperation(tableMetaData, operationType, Util.fromJulianTimestamp(operationJulianTimestamp),
				seqno, rba, nextSeqno, nextRba, true, txState, xid, csn, colBuffer);
		// Swaps in a fresh buffer so the next record starts empty.
		invalidateColBuffer(tableMetaData);
		return ErrorContext.getInstance().getErrorInfo();
	}

	public void createOperation(TableMetaData tableMetaData,
			int io_type,
			Instant operationTime,
			long seqno_pos,
			long rba_pos,
			long next_seqno_pos,
			long next_rba_pos,
			boolean isNextPosSet,
			short transactionState,
			byte[] xid,
			byte[] csn,
			List<DsColumn> cols) {
		// Builds one operation from the collected columns and adds it to the current transaction,
		// starting a transaction when none is open. Columns are first checked for gaps, then
		// mapped to the target layout, then enriched, padded and rewritten.
		long fireStart = nanoTime();
		DsOperation.OpType opType = DsOperation.OpType.getOpType(io_type);
		// Check for missing columns up front as cols changes based on mapping
		if (!opType.isUpdate()) {
			// Gaps matter only for updates, so any other operation type clears the flag. For an
			// update with gaps and the abend option on, processing stops before mapping can hide
			// them.
			hasMissingColumns = false;
		} else if (abendOnMissingColumns && hasMissingColumns) {
			abendDueToMissingColumns(seqno_pos, rba_pos, opType, tableMetaData.getTableName());
		}

		TableMetaData mappedTableMetaData = tableMetaData.getMappedMetaData();
		// A mapped layout exists when column sorting or unassigned columns changed the target
		// columns. Each target position then takes the column at its source index; for example,
		// source indices [2, 0] over three columns give the list [cols[2], cols[0]].
		if (mappedTableMetaData != null) {
			if (!opType.isTruncate()) { // no need to map column data for
										// truncate operation
				mappedCols.clear();
				for (int sourceIndex: mappedTableMetaData.getSourceColumnIndices()) {
					// A source index beyond the received columns gives a placeholder, and an
					// update then abends when that option is on.
					if (sourceIndex < cols.size()) {
						mappedCols.add(cols.get(sourceIndex));
					} else {
						mappedCols.add(MISSING_COLUMN);
						if (abendOnMissingColumns && opType.isUpdate()) {
							abendDueToMissingColumns(seqno_pos, rba_pos, opType, tableMetaData.getTableName());
						}
					}
				}
				// The reused mappedCols list becomes the record's column list; invalidateColBuffer
				// replaces it before a later mapped operation clears it.
				cols = mappedCols;
			}
			// From here on the target layout decides the expected column count and the table
			// carried by the operation.
			tableMetaData = mappedTableMetaData;
		}

		// Convert param values to objects applicable to the underlying system
		GGTranID tranId = GGTranID.getID(seqno_pos, rba_pos);
		// The next position travels with the operation, together with its own position.
		GGTranID nextOpTranId = GGTranID.getID(next_seqno_pos, next_rba_pos);
		TxState state = TxState.getState(transactionState);
		TableName tableName = tableMetaData.getTableName();
		if (traceEnabled) {
			logger.trace("createOperation(): table: " + tableName + ", io_type: " + io_type + " (" + opType
					+ "), operationTime: "
					+ operationTime + ", pos: " + seqno_pos + "/" + rba_pos + ", next pos: " + next_seqno_pos
					+ "/" + next_rba_pos + ", transactionState=" + transactionState + "(" + state + "), cols: "
					+ Convert.listToString(cols));
		}

		stats.opRecv();

		/*
		 * For creating DsTransaction and DsOperation, we need to create the
		 * strings from the bytes
		 */
		txInfo.setXid(xid);
		// Both values must be set before the strings are read below.
		txInfo.setCsn(csn);

		// Both strings are passed on in this order to the transaction and the operation.
		String xidStr = txInfo.getXidStr();
		String csnStr = txInfo.getCsnStr();

		// A truncate carries no columns, whatever was received.
		if (opType.isTruncate()) {
			cols = new LinkedList<>(); // truncate operation should not have any
										// columns.
		} else if (enrichAfterImageFromBeforeImage && opType.isUpdate()) { // if
																			// the
																			// enrichAfterImageFromBeforeImage
																			// is
																			// true
																			// and
																			// there
																			// are
																			// before
																			// images
																			// then
																			// before
																			// images
																			// will
																			// be
																			// added
																			// as
																			// the
																			// after
																			// images
			for (DsColumn col : cols) {
				// Only columns with a before image and no after image are enriched. A timestamp
				// stays a timestamp, a null before value gives a null after value, and other
				// values copy both string and binary forms.
				if (col.hasBeforeValue() && !col.hasAfterValue()) {
					DsColumn before = col.getBefore();
					if (before.hasTimestampValue()) {
						col.add(new DsColumnAfterValue(before.isValueNull() ? null : before.getTimestamp()));
					} else if (before.isValueNull()) {
						col.add(new DsColumnAfterValue(null, null, binaryEncoding));
					} else {
						col.add(new DsColumnAfterValue(before.getValue(), before.getBinary(), binaryEncoding));
					}
				}
			}
		}

		int expectedNumCols = tableMetaData.getNumColumns();
		// More columns than the table defines cannot be mapped, so this stops processing; fewer
		// columns are padded below.
		if (cols.size() > expectedNumCols) {
			throw new IllegalStateException("The currently populated column list has more columns (" + cols.size()
					+ ") than the expected size (" + expectedNumCols + ").");
		}
		// fill in the missing columns with empty data
		while (cols.size() < expectedNumCols) {
			// For example, a table of 5 columns with 3 received gets two placeholders appended,
			// and an update abends at the first one when that option is on.
			cols.add(MISSING_COLUMN);
			if (abendOnMissingColumns && opType.isUpdate()) {
				abendDueToMissingColumns(seqno_pos, rba_pos, opType, tableMetaData.getTableName());
			}
		}
		// Values are rewritten only when a content regex was configured.
		if (contentRegexReplacer != null) {
			for (DsColumn col : cols) {
				// Only non-null string images are rewritten; binary and timestamp values are
				// skipped. The replacement is stored as a new string value in the same image slot.
				if ((col.getBefore() != null) && !col.getBefore().isValueNull() && col.getBefore().hasBinaryValue() == false && col.getBefore().hasTimestampValue() == false) {
					String replacement = contentRegexReplacer.executeRegexReplacementString(col.getBefore().getValue());
					DsColumnValue updated = new DsColumnBeforeValue(replacement, null, binaryEncoding);
					col.add(updated);
				}
				if ((col.getAfter() != null) && !col.getAfter().isValueNull() && col.getAfter().hasBinaryValue() == false && col.getAfter().hasTimestampValue() == false) {
					String replacement = contentRegexReplacer.executeRegexReplacementString(col.getAfter().getValue());
					DsColumnValue updated = new DsColumnAfterValue(replacement, null, binaryEncoding);
					col.add(updated);
				}
			}
		}

		// Create the tx if required, but don't hook it up to the buffer until
		// the begin notification is sent
		DsTransaction currTx = getCurrentTx();
		// A truncate arriving with no open transaction gets one created just for it and committed
		// right after it is added.
		boolean accommodateTruncateOp = false;
		if (currTx == null) {
			// Creating the transaction fires the begin event at once and resets the operation
			// number to 1.
			currTx = createTransaction(tranId, operationTime, null, xidStr, csnStr);
			// Accommodate truncate operations that aren't surrounded by
			// begin/end tx
			if (opType.isTruncate()) {
				accommodateTruncateOp = true;
			}
		}

		// Counts the operation under its position in the transaction.
		switch (state) {
		case BEGIN:
			stats.opBegin();
			break;
		case MIDDLE:
			stats.opMiddle();
			break;
		case END:
			stats.opEnd();
			break;
		case WHOLE:
			stats.opWhole();
			break;
		default:
			break;
		}

		// Create a new token store (a clone of the one configured) for this op
		tokenStore = tokenStore.newStore(includeGGTokens);
		// Each new store gets both replacers attached again, including null when a replacer is not
		// configured.
		tokenStore.setContentRegexReplacer(contentRegexReplacer);
		tokenStore.setSchemaRegexReplacer(schemaRegexReplacer);

		// The operation receives the current operation number and the missing-column and LOB flags
		// gathered while its columns were collected.
		DsOperation op = new DsOperation(tableName, tableMetaData, opType, new DateString(operationTime), tranId,
				state, new DsRecord(cols, tokenStore),
				isNextPosSet, nextOpTranId, xidStr, csnStr, currOpSeqno, hasMissingColumns, hasLobValue);
		// Cleared so a LOB in this record does not flag later operations.
		hasLobValue = false;
		currOpSeqno++;

		/* Add the op to the tx and fire the notification */
		addOperationToTransactionAndFireEvent(currTx, op);
		// A truncate committed here leaves no open transaction; otherwise the transaction buffer
		// is pruned and the transaction stays open for its commit callback.
		if (accommodateTruncateOp) {
			// Commit the transaction if truncate operation is there
			commitTransaction(currTx);
		} else {
			pruneTxBuffer();
		}

		// The measured time covers mapping, events and commit.
		stats.addToProcessingTimeNano(fireStart);
	}

	private void abendDueToMissingColumns(long seqno_pos,
			long rba_pos,
			OpType opType,
			TableName tableName) {
		// The message names the operation type, trail position and table, and says how to turn the
		// check off; it is logged and thrown as IllegalStateException.
		String message =
				String.format("The %s operation record in the trail at pos[%s/%s] for table [%s] has missing columns.%n"
						+ "Configure extract to generate trail records with all the column values. %n"
						+ "Alternatively you can disable this check by setting gg.abend.on.missing.columns=false.",
						opType.getSqlType(), seqno_pos, rba_pos, tableName);
		logger.error(message);
		throw new IllegalStateException(message);
	}

	public boolean isHeartbeatEnabled()
	{
		// Reads the shared heartbeat settings rather than this instance's configuration.
		return HeartbeatProperties.getInstance().isHeartbeatEnabled();
	}

	public ErrorInfo createHeartbeat(TableMetaData tableMetaData,
			int operationType,
			long operationJulianTimestamp,
			long seqno,
			long rba,
			long nextSeqno,
			long nextRba,
			short txState,
			byte[] csn,
			byte[] xid) {
		if (debugEnabled) {
			logger.debug("== JNI == createHeartbeat(" + tableMetaData.getTableName() + ", " + operationType + ", "
					+ seqno + ", " + rba + ", " + nextSeqno + ", " + nextRba + ", " + txState + ", " + xid + ", "
					+ csn + ")");
		}

		// With heartbeats disabled, the collected columns are discarded and null is returned
		// instead of error info.
		if (!HeartbeatProperties.getInstance().isHeartbeatEnabled())
		{
			// Ignore the heartbeat processing if not enabled.
			invalidateColBuffer(tableMetaData);
			return null;
		}

		// Only a heartbeat at or after the last processed position is saved;
		// older ones are ignored.
		if ( !(seqno < lastHbSeqno || (seqno == lastHbSeqno && rba < lastHbRba))) {
			// Saved only at or after the last saved position. For example, after 3/500, a
			// heartbeat at 3/400 is ignored, while 3/500 and 4/0 are saved. The current column
			// list is handed over before invalidateColBuffer swaps in a new one, so the saved list
			// keeps its contents.
			hbManager.saveHeartbeat(tableMetaData, colBuffer);
			lastHbSeqno = seqno;
			lastHbRba = rba;
			invalidateColBuffer(tableMetaData);
			// Error info is reset only after the save, so this path returns an empty error state;
			// an ignored heartbeat returns null.
			ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
			return ErrorContext.getInstance().getErrorInfo();
		}

		invalidateColBuffer(tableMetaData);
		return null;
	}


	public ErrorInfo createHeartbeatHistory(TableMetaData tableMetaData,
													int operationType,
													long operationJulianTimestamp,
													long seqno,
													long rba,
													long nextSeqno,
													long nextRba,
													short txState,
													byte[] csn,
													byte[] xid) {
		if (debugEnabled) {
			logger.debug("== JNI == createHeartbeatHistory(" + tableMetaData.getTableName() + ", " + operationType + ", "
					+ seqno + ", " + rba + ", " + nextSeqno + ", " + nextRba + ", " + txState + ", " + xid + ", "
					+ csn + ")");
		}

		// Same enable check as createHeartbeat.
		if (!HeartbeatProperties.getInstance().isHeartbeatEnabled())
		{
			// Ignore the heartbeat processing if not enabled.
			invalidateColBuffer(tableMetaData);
			return null;
		}

		// Only a heartbeat at or after the last processed position is saved;
		// older ones are ignored.
		if ( !(seqno < lastHbSeqno || (seqno == lastHbSeqno && rba < lastHbRba))) {
			// Shares the last-saved position with createHeartbeat, so a history record older than
			// the last saved heartbeat is also ignored.
			hbManager.saveHeartbeatHistory(tableMetaData, colBuffer);
			lastHbSeqno = seqno;
			lastHbRba = rba;
			invalidateColBuffer(tableMetaData);
			ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
			return ErrorContext.getInstance().getErrorInfo();
		}

		invalidateColBuffer(tableMetaData);
		return null;
	}

	/**
	 * Builds the transaction and fires its begin event at once; the transaction is attached to the
	 * buffer only when operations are added.
	 */
	public DsTransaction createTransaction(GGTranID tranId,
			Instant txStartTime,
			Instant txEndTime,
			String xidStr,
			String csnStr) {
		DsTransaction tx = null;

		if (traceEnabled) {
			logger.trace("createTransaction: startTime=" + txStartTime + "endTime=" + txEndTime + ", ID: " + tranId + ", xidStr=" + xidStr + ", csnStr=" + csnStr);
		}
		stats.txRecv();
		// Operations in the new transaction are numbered from 1.
		currOpSeqno = 1;

		// Create a new transaction but do not hook it up to the buffer until
		// the begin notification is sent
		tx = new DsTransaction(tranId, new DateString(txStartTime), null, xidStr, csnStr);
		long fireStart = nanoTime();
		Status result = fireTransactionBegin(tx);
		stats.addToProcessingTimeNano(fireStart);

		// A listener answering ABEND stops processing with a GGException; the transaction is not
		// returned.
		if (result == Status.ABEND) {
			throw new GGException("Error detected on begin transaction event.");
		}

		return tx;
	}

	public GGTranID getAsyncCheckpoint() {
		if (debugEnabled) {
			logger.debug("== JNI == getAsyncCheckpoint() => " + (asyncCheckpointID == null ? "null"
					: asyncCheckpointID.getSeqNo() + "/" + asyncCheckpointID.getRBA()));
		}
		// Null until the first valid checkpoint is set; afterwards the last one set.
		return asyncCheckpointID;
	}

	public boolean isCheckpointAsync() {
		if (debugEnabled) {
			logger.debug("== JNI == isCheckpointAsync()");
		}
		// Always reports asynchronous checkpointing.
		return true;
	}

	public static boolean isMetaDataSupported() {
		if (debugEnabled) {
			logger.debug("== JNI == isMetaDataSupported()");
		}
		// DefaultMetaDataProvider is not supported so we must check whether
		// metadata is supported.
		TargetMetaDataProvider provider = TargetMetaDataStore.getInstance().getMetaDataProvider();
		// The default provider counts as no metadata support, so true needs a provider other than
		// DefaultMetaDataProvider.
		return provider != null && !(provider instanceof DefaultMetaDataProvider);
	}

	public static ColumnMetaData[] getMetaData(String objectName) {
		if (debugEnabled) {
			logger.debug("== JNI == getMetaData(" + objectName + ")");
		}
		TableName tableName = new TableName(objectName);
		TableMetaData tableMetaData = null;
		try {

			// A name that cannot be resolved returns null to the caller instead of throwing.
			tableMetaData = TargetMetaDataStore.getInstance().retrieveMetaData(tableName);
		} catch (ResolutionException exception) {
			logger.warn("Cannot resolve the metadata for " + objectName);
			return null;
		}

		List<ColumnMetaData> columnMetaDataList = tableMetaData.getColumnMetaData();
		// A new array is built from the table's column list.
		return columnMetaDataList.toArray(new ColumnMetaData[0]);
	}

	public static EntityMetaData getEntityMetaData() {
		if (debugEnabled)
			logger.debug("== JNI == getEntityMetaData()");
		return TargetMetaDataStore.getInstance().getEntityMetaData();
	}

	public ErrorInfo beginTx() {
		if (debugEnabled) {
			logger.debug("== JNI == beginTx()");
		}
		ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
		// Opens nothing itself: it only checks that no transaction is active, since the first
		// operation creates the transaction.
		if (getCurrentTx() != null) {
			throw new IllegalStateException(
					"Unexpected transaction begin source event.  Current active transaction was started at: "
							+ getCurrentTx().getTranID().getSeqNo() + "/" + getCurrentTx().getTranID().getRBA());
		}
		return ErrorContext.getInstance().getErrorInfo();
	}

	public ErrorInfo commitTx() {
		if (debugEnabled) {
			logger.debug("== JNI == commitTx()");
		}
		ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
		// With no open transaction nothing is fired, and the cleared error info is returned.
		if (getCurrentTx() != null) {
			commitTransaction(getCurrentTx());
		}
		return ErrorContext.getInstance().getErrorInfo();
	}

	public ErrorInfo rollbackTransaction(long seqno,
			long rba,
			long nextSeqno,
			long nextRba) {
		if (debugEnabled) {
			logger.debug("== JNI == rollbackTransaction()");
		}
		if (traceEnabled) {
			logger.trace("== JNI == pos: " + seqno + "/" + rba + ", " + "nextPos: " + nextSeqno + "/" + nextRba);
		}
		ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
		DsTransaction transaction = getCurrentTx();
		if (transaction != null) {
			// The rollback carries the next position; the current position is only logged.
			rollbackTransaction(transaction, GGTranID.getID(nextSeqno, nextRba));
		}
		return ErrorContext.getInstance().getErrorInfo();
	}

	public boolean canCommit() {
		if (debugEnabled) {
			logger.debug("== JNI == canCommit()");
		}
		// Always allows the caller to commit.
		return true;
	}

	public ErrorInfo flush() {
		if (debugEnabled) {
			logger.debug("== JNI == flush()");
		}
		ErrorContext.getInstance().resetErrorInfo(); // Clear previous Errors
		// Only the first flush reaches listeners; repeats return cleared error info and fire
		// nothing.
		if (!flushAlreadyCalled) {
			Status result = fireFlush();
			if (result == Status.ABEND) {
				throw new GGException("Error detected handling flush event.");
			}
			flushAlreadyCalled = true;
		} else {
			logger.debug("flush() was successfully called previously, ignoring this flush() request.");
		}
		return ErrorContext.getInstance().getErrorInfo();
	}

	public void createDDLOperation(int operationType, int objectType,
			String objectName, String ddlText, long seqno, long rba, long nextSeqno, long nextRba) {
		if (debugEnabled) {
			logger.debug("== JNI == createDDLOperation(" + operationType + ", " + objectType + ", " + objectName + ", ["
					+ ddlText + "], " + "pos:" + seqno + "/" + rba + ", nextPos: " + nextSeqno + "/" + nextRba + ")");
		}
		// DDL is handled only between transactions.
		if (getCurrentTx() != null) {
			throw new IllegalStateException(
					"Unexpected DDL operation event called within the scope of source transaction.");
		}
		if (schemaRegexReplacer != null) {
			// Only the object name is rewritten; the DDL text is passed on unchanged, as the
			// warning states.
			objectName = schemaRegexReplacer.executeRegexReplacementTableName(objectName);
			logger.warn("Schema name regular expression search and replacement is not applied to DDL statements.  "
					+ "Object name: " + objectName + " DDL text: [" + ddlText + "]");
		}
		// The event carries the next position, built from the next seqno and RBA.
		Status result = fireDDLOperation(DsOperation.OpType.getOpType(operationType),
				ObjectType.getObjectType(objectType), objectName, ddlText, GGTranID.getID(nextSeqno, nextRba));
		if (result == Status.ABEND) {
			throw new GGException("Error detected handling DDL operation event.");
		}
	}

	public TableMetaData newTableMetaData(String objectName, boolean usingPseudoKey, ColumnMetaData[] colMetas) {
		if (debugEnabled) {
			logger.debug("== JNI == newTableMetaData(" + objectName + ", " + usingPseudoKey + ")");
		}
		// Arrays.asList wraps the given array, so renames made below change the caller's column
		// metadata objects.
		return newTableMetaData(objectName, usingPseudoKey, Arrays.asList(colMetas));
	}

	public TableMetaData newTableMetaData(String objectName,
			boolean usingPseudoKey,
			List<ColumnMetaData> colMetas) {
		// Builds the source-layout metadata and, when sorting or unassigned columns change the
		// layout, a mapped target layout linked to it. The store keeps the target layout; the
		// caller gets the source layout, which createOperation follows to the target.
		long fireStart = nanoTime();

		// Each column is renamed from its original name, so the case change is based on the source
		// name.
		if (normalizeObjectNames) {
			if (normalizeObjectNamesToUpperCase) {
				objectName = objectName.toUpperCase();
				for (ColumnMetaData colMeta: colMetas) {
					colMeta.renameColumn(colMeta.getOriginalColumnName().toUpperCase());
				}
			} else {
				objectName = objectName.toLowerCase();
				for (ColumnMetaData colMeta: colMetas) {
					colMeta.renameColumn(colMeta.getOriginalColumnName().toLowerCase());
				}
			}
		}

		if (schemaRegexReplacer != null) {
			String orig = objectName;
			objectName = schemaRegexReplacer.executeRegexReplacementTableName(objectName);
			if (!orig.equals(objectName))
				logger.info("Executing regex table name modification.  Original table name [" + orig
						+ "].  Modified table name [" + objectName + "].");
			// The regex also reads the original name, not the normalized one. For example, with
			// uppercase on, "Id" first becomes "ID"; a regex that does not match "Id" leaves "ID",
			// while a matching regex renames from "Id" and replaces the uppercase result.
			for (ColumnMetaData colMeta: colMetas) {
				String originalColumnName = colMeta.getOriginalColumnName();
				String modifiedColumnName = schemaRegexReplacer.executeRegexReplacementString(originalColumnName);
				if (!originalColumnName.equals(modifiedColumnName)) {
					logger.info("Executing regex column name modification for table [" + objectName
							+ "].  Original column name [" + originalColumnName
							+ "].  Modified column name [" + modifiedColumnName + "].");
					colMeta.renameColumn(modifiedColumnName);
				}
			}
		}

		DsMetaData metaDataStore = getMetaData();
		TableName tableName = new TableName(objectName);

		// Counts the columns as received, before any are dropped.
		stats.tableMetaDataReceived(colMetas.size());

		TableMetaData tableMetaData = new TableMetaData(tableName, colMetas);
		// Kept as the return value, because tableMetaData may be replaced by the mapped layout
		// below.
		TableMetaData origTableMetaData = tableMetaData;
		tableMetaData.setPseudoKey(usingPseudoKey);

		boolean checkUnassigned = true;
		if (sortColumnsStrategy != null) {
			// Creating a new TableMeteData instance for sorted columns
			// The logic below is to determine whether the new TableMetaData
			// instance is needed
			int[] sourceColumnIndices = sortColumnsStrategy.getColumnOrder(tableMetaData);
			// The strategy returns, for each target position, the source index to take; a null
			// result means no reordering, and the unassigned-column check below then applies.
			if (sourceColumnIndices != null) {
				// The array must have one entry per source column, including unassigned ones,
				// which are dropped afterwards.
				if (sourceColumnIndices.length != colMetas.size()) {
					String errorMessage =
							"Incorrect implementation of sorting strategy for table " + objectName + ", expecting "
									+
									colMetas.size() + " elements of column indices, got " + sourceColumnIndices.length
									+ ".";
					logger.error(errorMessage);
					throw new GGException(errorMessage);
				}
				boolean sameOrder = true;
				int numUnassignedCols = 0;
				int keyIdx = 0;
				int colIdx = 0;
				List<ColumnMetaData> modifiedColMetas = new ArrayList<>(colMetas.size());
				for (int i = 0; i < sourceColumnIndices.length; i++) {
					int sourceIndex = sourceColumnIndices[i];
					// Each entry must name an existing source column, for example 0 to 2 for three
					// columns.
					if (sourceIndex < 0 || sourceIndex >= sourceColumnIndices.length) {
						String errorMessage = "Incorrect implementation of sorting strategy for table " + objectName
								+ ", out of bound column index " + sourceIndex + " for target column id: " + i
								+ ", number of columns: " + sourceColumnIndices.length + ".";
						logger.error(errorMessage);
						throw new GGException(errorMessage);
					}
					// Any entry that differs from its position means the order changed; for
					// example [1, 0, 2] swaps the first two columns.
					if (i != sourceIndex) {
						sameOrder = false;
					}
					ColumnMetaData cmeta = colMetas.get(sourceIndex);
					// An unassigned key column aborts; other unassigned columns are counted and
					// left out of the target layout.
					if (!cmeta.isAssigned()) {
						if (cmeta.isKeyCol()) {
							String errorMessage =
									"Cannot have a key column (" + cmeta.getColumnName() + ") of table " + objectName
											+ " to be unassigned/unmapped.";
							logger.error(errorMessage);
							throw new GGException(errorMessage);
						}
						numUnassignedCols++;
					} else {
						// Assigned columns get consecutive target positions; key columns also get
						// consecutive key indexes in the new order.
						if (cmeta.isKeyCol()) {
							modifiedColMetas.add(new ColumnMetaData(cmeta, colIdx, keyIdx));
							keyIdx++;
						} else {
							modifiedColMetas.add(new ColumnMetaData(cmeta, colIdx, colIdx));
						}
						colIdx++;
					}
				}
				// Drops unassigned source indices so the index array lines up with the filtered
				// column list.
				if (numUnassignedCols > 0) {
					sourceColumnIndices = removeUnassignedCols(colMetas, sourceColumnIndices, numUnassignedCols);
				}
				// A mapped layout is created only when the order changed or columns were dropped;
				// otherwise the source layout serves as is.
				if (!sameOrder || numUnassignedCols > 0) {
					TableMetaData modifiedMetaData = new TableMetaData(tableName, modifiedColMetas);
					tableMetaData.setMappedMetaData(modifiedMetaData);
					modifiedMetaData.setSourceColumnIndices(sourceColumnIndices);
					tableMetaData = modifiedMetaData;
				}
				// The sorting path has already dealt with unassigned columns, so the separate
				// check is skipped.
				checkUnassigned = false;
			}
		}
		if (checkUnassigned) {
			// No user defined sorting of columns, but there might be unassigned
			// columns
			TableMetaData modifiedMetadata = removeUnassignedCols(colMetas, tableName);
			// Null means every column is assigned and no mapped layout is needed.
			if (modifiedMetadata != null) {
				tableMetaData.setMappedMetaData(modifiedMetadata);
				tableMetaData = modifiedMetadata;
			}
		}

		boolean fireEvent = false;
		TableMetaData previousTableMetaData = metaDataStore.getTableMetaData(tableName);

		// The first layout seen for a table is stored and announced.
		if (previousTableMetaData == null) {
			metaDataStore.setTableMetaData(tableMetaData);
			fireEvent = true;
		} else if (!tableMetaData.equals(previousTableMetaData)) {
			// A changed layout keeps a link to the replaced one, and that one's own link is
			// dropped, so only one earlier version is kept; an equal layout fires no event.
			previousTableMetaData.setPreviousVersion(null);
			tableMetaData.setPreviousVersion(previousTableMetaData);
			metaDataStore.setTableMetaData(tableMetaData);
			fireEvent = true;
		}

		if (fireEvent) {
			// Listeners receive the stored layout, which is the target layout when one was
			// created.
			Status result = fireMetaDataChanged(tableMetaData, metaDataStore);
			if (result == Status.ABEND) {
				throw new GGException("Error detected handling metadata changed event.");
			}
		}
		stats.addToMetadataProcessingTimeNano(fireStart);

		// The source layout is returned so column callbacks index by source position.
		return origTableMetaData;
	}

	/**
	 * Keeps assigned entries in their sorted order. For example, [2, 0, 1] with column 0
	 * unassigned gives [2, 1]; the result length is the entry count minus numUnassignedCols.
	 */
	private int[] removeUnassignedCols(List<ColumnMetaData> colMetas, int[] srcIndices, int numUnassignedCols) {
		int[] result = new int[srcIndices.length - numUnassignedCols];
		int resIdx = 0;
		for (int i = 0; i < srcIndices.length; i++) {
			if (colMetas.get(srcIndices[i]).isAssigned())
				result[resIdx++] = srcIndices[i];
		}
		return result;
	}

	/**
	 * Returns null when every column is assigned. Otherwise it builds a compacted layout in the
	 * original order: for columns A, B and C with B unassigned, the source indices are [0, 2] and
	 * the columns get positions 0 and 1 while keeping their key indexes.
	 */
	private TableMetaData removeUnassignedCols(List<ColumnMetaData> colMetas, TableName tableName) {
		int numUnassignedCols = 0;
		for (int i = 0; i < colMetas.size(); i++) {
			ColumnMetaData cmeta = colMetas.get(i);
			if (!cmeta.isAssigned()) {
				// An unassigned key column aborts, as in the sorting path.
				if (cmeta.isKeyCol()) {
					String errorMessage =
							"Cannot have a key column (" + cmeta.getColumnName() + ") of table " + tableName
									+ " to be unassigned/unmapped.";
					logger.error(errorMessage);
					throw new GGException(errorMessage);
				}
				numUnassignedCols++;
			}
		}
		if (numUnassignedCols == 0)
			return null;
		int[] srcIndices = new int[colMetas.size() - numUnassignedCols];
		List<ColumnMetaData> modifiedColMetas = new ArrayList<>(srcIndices.length);
		int colIdx = 0;
		for (int i = 0; i < colMetas.size(); i++) {
			ColumnMetaData cmeta = colMetas.get(i);
			if (cmeta.isAssigned()) {
				srcIndices[colIdx] = i;
				modifiedColMetas.add(new ColumnMetaData(cmeta, colIdx, cmeta.getKeyIndex()));
				colIdx++;
			}
		}
		TableMetaData modifiedMetaData = new TableMetaData(tableName, modifiedColMetas);
		modifiedMetaData.setSourceColumnIndices(srcIndices);

		return modifiedMetaData;
	}

	private void addOperationToTransactionAndFireEvent(DsTransaction tx, DsOperation op) {
		if (traceEnabled) {
			logger.trace("add op to tx, pos=" + op.getPosition() + " (seqno=" + op.getPositionSeqno() + ", rba="
					+ op.getPositionRba() + ") txState=" + tx.getTransactionState() + ", begin="
					+ tx.getTransactionBeginTime());
		}
		// The operation joins the transaction before listeners are told, so they see it in the
		// transaction.
		tx.addOperation(op);

		Status result = fireOperationAdded(tx, op);
		// OK and CHKPT both count as sent; any other status stops processing with a GGException.
		if (result == Status.OK) {
			stats.opSent();
		} else if (result == Status.CHKPT) {
			stats.opSent();
		} else {
			throw new GGException("Error detected handling operation added event.");
		}

		// With per-operation updates on, queued changes apply after every operation as well as at
		// commit and rollback.
		if (updatePropertyOnOperation) {
			this.applyQueuedConfigurationChanges();
		}
	}

	private void commitTransaction(DsTransaction transaction) {
		long fireStart = nanoTime();

		// ABEND stops processing before the transaction is counted as sent.
		Status result = fireTransactionCommit(transaction);
		if (result == Status.ABEND) {
			throw new GGException("Error detected handling transaction commit event.");
		}
		stats.txSent();

		stats.addToProcessingTimeNano(fireStart);
		// Apply any queued configuration changes
		this.applyQueuedConfigurationChanges();
	}

	private void rollbackTransaction(DsTransaction transaction, GGTranID nextPos) {
		long fireStart = nanoTime();

		// The next position is set before the event fires, so listeners get it with the rollback.
		transaction.setNextTranID(nextPos);
		Status result = fireRollback(transaction);
		if (result == Status.ABEND) {
			throw new GGException("Error detected handling transaction rollback event.");
		}
		stats.txSent();

		stats.addToProcessingTimeNano(fireStart);
		// Apply any queued configuration changes
		this.applyQueuedConfigurationChanges();
	}

	private void invalidateColBuffer(TableMetaData tableMetaData) {
		// An empty buffer is left as is. Otherwise new lists replace the old ones instead of
		// clearing them, because the old lists were handed to a record or to the heartbeat manager
		// and must keep their contents; mappedCols is replaced only when the table has a mapped
		// layout.
		if (colBuffer.size() > 0) {
			colBuffer = new LinkedList<>();
			if (tableMetaData.getMappedMetaData() != null) {
				mappedCols = new LinkedList<>();
			}
		}
	}
}
