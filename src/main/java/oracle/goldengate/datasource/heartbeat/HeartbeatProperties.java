/*
 * Holds heartbeat settings loaded from dirprm/heartbeat.properties into one lazily created
 * process-wide instance. The private constructor reads the file, parses and range-checks each
 * value, and keeps defaults for bad ones; getInstance creates the instance on the first call under
 * a lock. Setters and modifyParameter change only the in-memory fields. save copies the fields
 * back into the loaded Properties and rewrites the file.
 */
package oracle.goldengate.datasource.heartbeat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heartbeat properties.
 * 
 */
public final class HeartbeatProperties
{
  /**
   * Names accepted by modifyParameter, compared without regard to case.
   */
  public static final String KEY_WORDS[] = { "FREQUENCY", "RETENTION_TIME", "PURGE_FREQUENCY" };
  private static final String PRM_DIR = "dirprm";
  private static final String PROP_FILENAME = "heartbeat.properties";
  private static final String KEY_ENABLED = "heartbeat.enabled";
  private static final String KEY_RETENTION = "heartbeat.retention_time";
  private static final String KEY_DB_NAME = "heartbeat.db.name";
  private static final String KEY_FREQUENCY = "heartbeat.frequency";
  private static final String KEY_PURGE_FREQUENCY = "heartbeat.purge.frequency";
  private static final String NL = "\n";

  private static final Logger logger = LoggerFactory.getLogger(HeartbeatProperties.class);

  private String heartbeatFileName;
  private File propfile;
  private Properties props;

  /**
   * Stays false when no properties file exists or loading fails; an existing file that omits
   * heartbeat.enabled turns it on.
   */
  private boolean heartbeatEnabled = false;
  private long heartbeatRetentionDays = 30;
  private long heartbeatFrequency = 60;
  private long heartbeatPurgeFrequency = 1;
  private String heartbeatDBName = "BigData";

  private static HeartbeatProperties instance;

  private HeartbeatProperties()
  {
    this.heartbeatFileName = PRM_DIR + File.separator + PROP_FILENAME;
    this.propfile = new File(heartbeatFileName);
    this.props = new Properties();
    // Without a file every field keeps its initializer default, so heartbeats remain disabled.
    if (!this.propfile.exists())
    {
      return;
    }

    try (FileInputStream fis = new FileInputStream(propfile))
    {
      props.load(fis);
    } catch (IOException e)
    {
      logger.error("IOException loading Heartbeat properties file '" + this.propfile.getPath() + "', error is "
          + e.getMessage(), e);
      // A load failure also leaves every default in place.
      return;
    }

    this.heartbeatEnabled = Boolean.parseBoolean(props.getProperty(KEY_ENABLED, "true"));

    String val = props.getProperty(KEY_RETENTION, "30");
    try
    {
      // A non-numeric value keeps the field's initializer of 30, which then passes the range check
      // below.
      this.heartbeatRetentionDays = Long.parseLong(val);
    } catch (NumberFormatException e)
    {
      logger.error("Value Specified for " + KEY_RETENTION + " is not numeric, using default");
    }
    // Out-of-range values fall back to 30; for example, both 0 and 400 become 30.
    if (heartbeatRetentionDays < 1 || heartbeatRetentionDays > 365)
    {
      logger.error("Value Specified for " + KEY_RETENTION + " is not between 1 and 365, using default");
      this.heartbeatRetentionDays = 30;
    }

    val = props.getProperty(KEY_FREQUENCY, "60");
    try
    {
      this.heartbeatFrequency = Long.parseLong(val);
    } catch (NumberFormatException e)
    {
      logger.error("Value Specified for " + KEY_FREQUENCY + " is not numeric, using default");
    }
    // Frequency has only a lower bound; zero or a negative value becomes 60.
    if (heartbeatFrequency < 1)
    {
      logger.error("Value Specified for " + KEY_FREQUENCY + " is not valid.");
      this.heartbeatFrequency = 60;
    }

    val = props.getProperty(KEY_PURGE_FREQUENCY, "60");
    try
    {
      this.heartbeatPurgeFrequency = Long.parseLong(val);
    } catch (NumberFormatException e)
    {
      logger.error("Value Specified for " + KEY_PURGE_FREQUENCY + " is not numeric, using default");
    }
    // Zero or a negative value becomes 1, which HeartbeatManager turns into one purge scan per
    // day.
    if (heartbeatPurgeFrequency < 1)
    {
      logger.error("Value Specified for " + KEY_PURGE_FREQUENCY + " is not valid.");
      this.heartbeatPurgeFrequency = 1;
    }

    // Any string is accepted as the database name, and an absent key keeps "BigData".
    this.heartbeatDBName = props.getProperty(KEY_DB_NAME, heartbeatDBName);
  }

  /**
   * Synchronized, so concurrent first callers build only one instance; the loaded settings are
   * then logged through toString at debug level.
   */
  public static synchronized HeartbeatProperties getInstance()
  {
    if (instance == null)
    {
      instance = new HeartbeatProperties();
      logger.debug(instance.toString());
    }
    return instance;
  }

  /**
   * Writes current field values over any loaded ones.
   */
  public void save() throws IOException
  {
    // Keys in the file other than these five are kept, because props still holds everything that
    // was loaded.
    props.setProperty(KEY_ENABLED, Boolean.toString(this.heartbeatEnabled));
    props.setProperty(KEY_DB_NAME, this.heartbeatDBName);
    props.setProperty(KEY_FREQUENCY, Long.toString(this.heartbeatFrequency));
    props.setProperty(KEY_PURGE_FREQUENCY, Long.toString(this.heartbeatPurgeFrequency));
    props.setProperty(KEY_RETENTION, Long.toString(this.heartbeatRetentionDays));
    // The file is overwritten. If it cannot be opened for writing, the IOException reaches the
    // caller and the info message is not logged.
    try (FileOutputStream fos = new FileOutputStream(propfile))
    {
      props.store(fos, "GoldenGate BigData Heartbeat Properties");
    }
    logger.info("Heartbeat Properties have been saved to " + heartbeatFileName);
  }

  public boolean isHeartbeatEnabled()
  {
    return heartbeatEnabled;
  }

  public long getHeartbeatRetentionDays()
  {
    return heartbeatRetentionDays;
  }

  public String getHeartbeatDBName()
  {
    return heartbeatDBName;
  }

  public long getHeartbeatFrequency()
  {
    return heartbeatFrequency;
  }

  public long getHeartbeatPurgeFrequency()
  {
    return heartbeatPurgeFrequency;
  }

  public void setHeartbeatEnabled(boolean heartbeatEnabled)
  {
    this.heartbeatEnabled = heartbeatEnabled;
  }

  public void setHeartbeatRetentionDays(long heartbeatRetentionDays)
  {
    this.heartbeatRetentionDays = heartbeatRetentionDays;
  }

  public void setHeartbeatFrequency(long heartbeatFrequency)
  {
    this.heartbeatFrequency = heartbeatFrequency;
  }

  public void setHeartbeatPurgeFrequency(long heartbeatPurgeFrequency)
  {
    this.heartbeatPurgeFrequency = heartbeatPurgeFrequency;
  }

  public void setHeartbeatDBName(String heartbeatDBName)
  {
    this.heartbeatDBName = heartbeatDBName;
  }

  public boolean doesPropertiesExist()
  {
    // Checks the disk on each call, so it also sees a file created by save after startup.
    return propfile.exists();
  }

  public Optional<String> modifyParameter(String parmName, String parmValue)
  {
    // Returns an error message on rejection, or empty on success. A rejected value leaves the
    // fields unchanged, and nothing reaches disk until save is called.
    if (!isKeyWord(parmName))
    {
      return Optional.of("Specified Parameter Name '" + parmName + "' is not Valid.");
    }

    // The keywords are distinct, so at most one of the branches below runs.
    if (parmName.equalsIgnoreCase("FREQUENCY"))
    {
      long val;
      try
      {
        val = Long.parseLong(parmValue);
      } catch (NumberFormatException e)
      {
        return Optional.of("Value Specified for FREQUENCY is not numeric.");
      }
      if (val < 1)
      {
        return Optional.of("Value Specified for FREQUENCY is not valid.");
      }
      this.heartbeatFrequency = val;
    }

    if (parmName.equalsIgnoreCase("RETENTION_TIME"))
    {
      long val;
      try
      {
        val = Long.parseLong(parmValue);
      } catch (NumberFormatException e)
      {
        return Optional.of("Value Specified for RETENTION_TIME is not numeric.");
      }
      // Uses the same 1 to 365 range as loading; for example, 366 is rejected.
      if (val < 1 || val > 365)
      {
        return Optional.of("Value Specified for RETENTION_TIME is not valid.");
      }
      this.heartbeatRetentionDays = val;
    }

    if (parmName.equalsIgnoreCase("PURGE_FREQUENCY"))
    {
      long val;
      try
      {
        val = Long.parseLong(parmValue);
      } catch (NumberFormatException e)
      {
        return Optional.of("Value Specified for PURGE_FREQUENCY is not numeric.");
      }
      if (val < 1)
      {
        return Optional.of("Value Specified for PURGE_FREQUENCY is not valid.");
      }
      this.heartbeatPurgeFrequency = val;
    }

    return Optional.empty();
  }

  private static boolean isKeyWord(String word)
  {
    // A null word never matches, because equalsIgnoreCase returns false for null, so
    // modifyParameter reports it as not valid.
    for (String kw : KEY_WORDS)
    {
      if (kw.equalsIgnoreCase(word))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString()
  {
    // Writes one key=value line per setting, using the file's own key names, after a line giving
    // the file path.
    StringBuilder sb = new StringBuilder();
    sb.append("HEARTBEAT configuration file ").append(this.heartbeatFileName).append(NL);
    sb.append(KEY_ENABLED).append("=").append(this.heartbeatEnabled).append(NL);
    sb.append(KEY_FREQUENCY).append("=").append(this.heartbeatFrequency).append(NL);
    sb.append(KEY_RETENTION).append("=").append(this.heartbeatRetentionDays).append(NL);
    sb.append(KEY_PURGE_FREQUENCY).append("=").append(this.heartbeatPurgeFrequency).append(NL);
    sb.append(KEY_DB_NAME).append("=").append(this.heartbeatDBName).append(NL);
    return sb.toString();
  }
}
