package oracle.goldengate.datasource.metadata.provider;

import java.nio.charset.Charset;
import java.util.Locale;

import oracle.goldengate.datasource.AuthType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract {@link TargetMetaDataProvider} providing a base implementation
 * 
 * @see TargetMetaDataProvider
 */
public abstract class AbstractMetaDataProvider implements TargetMetaDataProvider
{
	/** The logger for the class */
	private static final Logger logger = LoggerFactory.getLogger(AbstractMetaDataProvider.class);
	
	/** Enable or disable auto configuration */
	private boolean autoConfigure = true;

	/** Charset used */
	private String charset;
	
	/** Nationl Charset used */
	private String nationalCharset;
	
	/** Locale used */
	private String locale;
	
	/** Locale used for Database */
	private Locale dbLocale;
	
	/** Authentication type used */
	private AuthType authType;
	
	/** Keytab file used by Kerberos */
	private String kerberosKeytabFile;
	
	/** Kerberos Principal */
	private String kerberosPrincipal;
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public abstract TableMetaData resolve(TableName tableName) throws ResolutionException;

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public abstract boolean apply(TableMetaData tableMetaData);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void init();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void destroy();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract EntityMetaData getEntityMetaData();

	public Charset getCharset()
	{
		// Resolved on every call; an unknown name makes Charset.forName throw rather than fall
		// back.
		return charset!=null && !charset.isEmpty() ? Charset.forName(charset) : EntityMetaData.DEFAULT_CHARSET;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}
	
	/**
	 * @return the National Charset to be used for all database read / write operations.
	 * Returned value will never be null or empty.
	 */
	public Charset getNationalCharset()
	{
		// Null or empty falls back to UTF-8; a name is looked up anew each call.
		return nationalCharset!=null && !nationalCharset.isEmpty() ? Charset.forName(nationalCharset) :  EntityMetaData.DEFAULT_NCHARSET;
	}

	/**
	 * Set the Nationl Charset for all database read / write operations.
	 * @param nationalCharset that to be used.  
	 * May be null or empty if the default is required.
	 */
	public void setNationalCharset(String nationalCharset)
	{
		this.nationalCharset = nationalCharset;
	}	
	
	/**
	 * @return the Locale that to be used.  Will be null if not set.
	 */
	public String getLocale()
	{
		return locale;
	} 
	
	/**
	 * @return the Locale to be used for parsing date / time field data.
	 * Returned value will never be null or empty.
	 */
	public Locale getDBLocale()
	{
		// Computed once and cached; later setLocale calls do not change the cached value.
		if (this.dbLocale == null)
		{
			if (locale == null || locale.isEmpty()) {
				this.dbLocale = Locale.getDefault();
			} else {
				// "en_US" splits into language and country; any other shape, such as "en" or
				// "en_US_POSIX", is passed whole as the language.
				String[] temp = locale.split("_");
				if (temp.length == 2) {
					this.dbLocale = new Locale(temp[0], temp[1]);
				} else {
					this.dbLocale = new Locale(locale);
				}
			}
		}
		return this.dbLocale;
	}

	/**
	 * Set the Locale for parsing date / time field data.
	 * @param locale that to be used.  
	 * May be null or empty if the default is required.
	 */
	public void setLocale(String locale)
	{
		this.locale = locale;
	}	

	/**
	 * Get the Authentication Type.
	 * @return AuthType Authentication Type.
	 */
	public AuthType getAuthType() 
	{
		// Never returns null, so callers need no null check before comparing.
		return authType == null ? AuthType.none : authType;
	}

	/**
	 * Set the Authentication Type.
	 * @param authType Authentication type.
	 */
	public void setAuthType(String authType) 
	{
		try
		{
			// valueOf is case-sensitive and throws NullPointerException, not
			// IllegalArgumentException, on null, so a null value is not caught here.
			this.authType = AuthType.valueOf(authType);
		}
		catch (IllegalArgumentException illegalArgumentException)
		{
			logger.error("Invalid authentication type configured " + authType+ ". Setting authType to \"none\"", illegalArgumentException);
			// A bad value is logged and downgraded instead of stopping start-up.
			this.authType = AuthType.none;
		}
	}

	/**
	 * @return the Kerberos Keytab file to be used.  Will be null if not set.
	 */
	public String getKerberosKeytabFile() 
	{
		return kerberosKeytabFile;
	}

	/**
	 * Set the Kerberos keytab file.
	 * @param kerberosKeytabFile the Kerberos Keytab file.
	 */
	public void setKerberosKeytabFile(String kerberosKeytabFile)
	{
		this.kerberosKeytabFile = kerberosKeytabFile;
	}

	/**
	 * @return the Kerberos Principal to be used.  Will be null if not set.
	 */
	public String getKerberosPrincipal() 
	{
		return kerberosPrincipal;
	}

	/**
	 * Set the Kerberos Principal.
	 * @param kerberosPrincipal the Kerberos Principal.
	 */
	public void setKerberosPrincipal(String kerberosPrincipal)
	{
		this.kerberosPrincipal = kerberosPrincipal;
	}

	/**
	 * Enable or disable auto configuration.
	 * @param autoConfigure true to enable auto configuration.
	 */
	public void setAutoConfigure(boolean autoConfigure) 
	{
		this.autoConfigure = autoConfigure;
	}

	/**
	 * @return true if auto configuration is enabled.
	 */
	public boolean isAutoConfigure() 
	{
		return this.autoConfigure;
	}
}
