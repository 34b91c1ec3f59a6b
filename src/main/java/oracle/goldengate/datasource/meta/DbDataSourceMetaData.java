package oracle.goldengate.datasource.meta;

import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An extension of DsMetaData to provide DB information as used for metadata
 * loading. For different DB's JDBC URL should be validated for correct values.
 * 
 */
public class DbDataSourceMetaData extends DsMetaData
{
   private static final Logger logger = LoggerFactory.getLogger(DbDataSourceMetaData.class);
   /**
    * Counts live instances; every constructed object should be closed so the count returns to its
    * start.
    */
   private static final InstanceCounter counter = new InstanceCounter(1,DbDataSourceMetaData.class);
   private String jdbcURL;
   private String user;
   private String pass;

   /**
    * Private so every instance goes through the counting constructor.
    */
   private DbDataSourceMetaData()
   {
      // Disable no-args constructor
   }

   /**
    * DbDataSourceMetaData construction with all values set to valid values.
    * No validations are performed.
    * 
    * @param url
    *           the JDBC URL to create a connection
    * @param user
    *           the username to use with the jdbcURL
    * @param pass
    *           the password associated with the user
    */
   public DbDataSourceMetaData(String url, String user, String pass)
   {
      // Incremented before the fields are set; close() decrements, so calling close twice lowers
      // the count twice.
      counter.increment();
      logger.debug("constructing: "+counter);
      jdbcURL = url;
      this.user = user;
      this.pass = pass;
   }

   /**
    * Return the JDBC url, should be non-null and valid
    * 
    * @return jdbcURL
    */
   public String getJdbcURL()
   {
      return jdbcURL;
   }

   /**
    * Return the user to be used with the JDBC URL for creating a connection.
    * The user should be non-null if credentials are required.
    * 
    * @return user
    */
   public String getDbUser()
   {
      return user;
   }

   /**
    * Return the password associated with the user. The password is required to
    * be non-null for credentialed connections.
    * 
    * @return pass
    */
   public String getDbPassword()
   {
      return pass;
   }

   /**
    * Releases this instance by decrementing the instance counter.
    */
   @Override
   public void close()
   {
      logger.debug("closing: "+counter);
      counter.decrement();
      super.close();
   }
}
