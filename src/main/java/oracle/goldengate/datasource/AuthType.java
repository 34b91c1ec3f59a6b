package oracle.goldengate.datasource;

public enum AuthType
{
	/**
	 * Default value when nothing is set.
	 */
    none,
	/**
	 * Username and password based authentication.
	 */
	basic,
	/**
	 * Keytab/principal based Kerberos authentication.
	 */
	kerberos
}
