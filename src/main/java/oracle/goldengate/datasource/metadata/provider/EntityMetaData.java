package oracle.goldengate.datasource.metadata.provider;

import java.nio.charset.Charset;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityMetaData 
{
	private static final Logger logger = LoggerFactory.getLogger(EntityMetaData.class);

	// Member variables
	private Locale m_dbLocale;
	private Charset m_charSet;
	private Charset m_ncharSet;
	private boolean m_isCatalogSupported;
	private boolean m_isSchemaSupported;
	private IdentifierMode m_identifierMode;
	private IdentifierMode m_quotedIdentifierMode;
	private String m_entityType;
	private String m_quotationMark;
	
	/** Default data source charset. UTF-8. */
	public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	/** Default data source national charset.  UTF-8 */
	public static final Charset DEFAULT_NCHARSET = Charset.forName("UTF-8");
	/** Default string quotation mark, used when none is given */
	public static final String DEFAULT_QUOTATION_MARK = "'";

	/**
	 * Constructor
	 * @param locale is the locale of a Target entity
	 * @param charSet is the character set used by Target default string data
	 * @param nCharSet is the National character set used by Target unicode string data
	 * @param isCatalogSupported designates whether the catalog part of a table name is supported by Target
	 * @param isSchemaSupported designates whether the schema part of a table name is supported by Target
	 */
	public EntityMetaData(Locale locale, Charset charSet, Charset nCharSet, boolean isCatalogSupported, 
							boolean isSchemaSupported, IdentifierMode identifierMode, 
							IdentifierMode quotedIdentifierMode, String entityType, String quotationMark) 
	{
		if (logger.isDebugEnabled())
			logger.debug("Entry EntityMetaData");				
		// Null arguments fall back to defaults, so the getters for charset, national charset,
		// locale and quotation mark never return null.
		m_charSet = charSet==null? DEFAULT_CHARSET : charSet;
		m_ncharSet = nCharSet==null? DEFAULT_NCHARSET : nCharSet;
		m_dbLocale = locale==null? Locale.getDefault() : locale;
		m_isCatalogSupported = isCatalogSupported;
		m_isSchemaSupported = isSchemaSupported;
		// The identifier modes are stored as given; getIdentifierMode and getQuotedIdentifierMode
		// throw NullPointerException if they were null.
		m_identifierMode = identifierMode;
		m_quotedIdentifierMode = quotedIdentifierMode;
		m_entityType = entityType;
		// An empty string also falls back to a single quote.
		m_quotationMark = quotationMark==null || quotationMark.isEmpty()? DEFAULT_QUOTATION_MARK : quotationMark;
	}

	/**
	 * @return the Locale associated with the source or target entity
	 * This is the locale setting of the database or the application.
	 */
	public Locale getDBLocale()
	{
		return this.m_dbLocale;
	}

	public String getEntityType()
	{
		return this.m_entityType;
	}
	
	/**
	 * @return the character set associated with the source or target entity
	 */
	public Charset getCharset()
	{
		return this.m_charSet;
	}
	
	/**
	 * @return the National Character set associated with the source or target entity
	 */
	public Charset getNCharSet()
	{
		return this.m_ncharSet;
	}

	/**
	 * 
	 * @return true if the Catalog component of a three-part table name is valid for the Handler Entity
	 */
	public boolean isCatalogSupported()
	{
		return this.m_isCatalogSupported;
	}

	/**
	 * 
	 * @return true if the Schema component of a three-part table name is valid for the Handler Entity
	 */
	public boolean isSchemaSupported()
	{
		return this.m_isSchemaSupported;
	}

	/**
	 * 
	 * @return 0 - case sensitive 1 - case insensitive Mixed case 2 - case insensitive lowercase 3 - case insensitive UPPERCASE
	 */
	public int getIdentifierMode()
	{
		return this.m_identifierMode.getValue();
	}
	/**
	 * 
	 * @return 0 - case sensitive 1 - case insensitive Mixed case 2 - case insensitive lowercase 3 - case insensitive UPPERCASE
	 */
	public int getQuotedIdentifierMode()
	{
		return this.m_quotedIdentifierMode.getValue();
	}
	/**
	 * 
	 * @return the quotation mark used byDS, single quotes by default
	 */
	public String getQuotationMark()
	{
		return this.m_quotationMark;
	}
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(" getEntityType = " + getEntityType() + " , ");
		stringBuilder.append(" Charset  = " + getCharset() + " , ");
		stringBuilder.append(" National Charset  = " + getNCharSet()+ " , ");

		stringBuilder.append(" isCatalogSupported = " + isCatalogSupported() + " , ");
		stringBuilder.append(" isSchemaSupported = " + isSchemaSupported() + " , ");

		stringBuilder.append(" identifierMode = " + getIdentifierMode() + " , ");
		stringBuilder.append(" quotedIentifierMode = " + getQuotedIdentifierMode() + " , ");
		stringBuilder.append(" quotationMark = " + getQuotationMark() + " , ");
		stringBuilder.append(" locale = " + getDBLocale() + "  ");

		return stringBuilder.toString();
	}
	
	/** 
	 * Enumeration for identifier mode.
	 *
	 */
	public static enum IdentifierMode {

		IdentifierCS(0, "cs"), IdentifierCIMixedCase(1, "ciMixedCase"), IdentifierCILowerCase(
				2, "ciLowerCase"), IdentifierCIUpperCase(3, "ciUpperCase");

		private int value;
		private String stringValue;

		IdentifierMode(int val, String strVal) {
			this.value = val;
			this.stringValue = strVal;
		}
		/**
		 * @return the enum value.
		 */
		public int getValue() {
			return this.value;
		}

		/**
		 * @return the enum string value.
		 */
		public String getStringValue() {
			return this.stringValue;
		}
		
		/**
		 * @return given string as IdentifierMode
		 */
		public static IdentifierMode getIdentifierMode(String stringValue) {

			IdentifierMode mode = null;

			for (IdentifierMode im : IdentifierMode.values()) {
				// Case-insensitive, so "CS" and "cs" both match; an unmatched or null string
				// returns null.
				if (im.getStringValue().equalsIgnoreCase(stringValue)) {
					mode = im;
					break;
				}
			}

			return mode;
		}
	}	
}
