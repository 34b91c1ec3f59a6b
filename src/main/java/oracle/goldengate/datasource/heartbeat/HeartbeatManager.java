/*
 * Writes heartbeat records for one group as JSON files under dirtmp and purges old daily history
 * files. Each save builds a record from the table metadata and columns through
 * HeartbeatRecordBuilder. It then overwrites either the group's single latest-heartbeat file or
 * today's history file, which holds every record kept in memory for the current date. The
 * in-memory history list is shared state: it is seeded from today's file at construction, cleared
 * when the local date changes, and rewritten whole on each history save. A task scheduled in the
 * constructor deletes history files older than the retention period.
 */
package oracle.goldengate.datasource.heartbeat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.DateTimeHelper;
import oracle.goldengate.util.GGException;
import oracle.goldengate.util.taskmanager.TaskManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heart-Beat Manager.
 * 
 */
public class HeartbeatManager
{
  /**
   * A relative path, so every heartbeat file resolves against the process working directory.
   */
  protected static final String TEMP_DIR = "dirtmp";
  protected static final String FILE_SUFFIX = ".json";
  protected static final String FILE_TYPE = "-hb";
  protected static final String GROUP_KEY = "GROUPNAME";
  /**
   * Group name is prepended as given by getHistoryFiles, so only that group prefix followed by a
   * yyyy-MM-dd date matches.
   */
  protected static final String HISTORY_FILE_PATTERN = "-hb-(\\d{4})-(\\d{2})-(\\d{2})" + FILE_SUFFIX;
  /**
   * The suffix "-hb.json" marks a latest-heartbeat file; dated history files end in the date
   * instead, so they never match it.
   */
  protected static final String HEARTBEAT_FILE_PATTERN = FILE_TYPE + FILE_SUFFIX;
  /**
   * 86,400,000 ms. It is multiplied by the retention days for the purge cutoff and by the purge
   * frequency for the scan interval.
   */
  protected static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;
  protected static final long SCAN_INTERVAL_DAY = MILLIS_PER_DAY;

  private static final Logger logger = LoggerFactory.getLogger(HeartbeatManager.class);
  private static final boolean debugEnabled = logger.isDebugEnabled();
  private static final boolean traceEnabled = logger.isTraceEnabled();

  private String groupName = "unknown";
  /**
   * Local date of the records currently in history; each history save compares it with today to
   * detect rollover.
   */
  private String currentDate = getDate();
  private List<HeartbeatRecord> history = new ArrayList<HeartbeatRecord>();
  private ObjectMapper mapper;
  /**
   * Read once from the properties singleton when the manager is built, so the purge task does not
   * see later changes to retention.
   */
  private long retentionDays = HeartbeatProperties.getInstance().getHeartbeatRetentionDays();

  public HeartbeatManager()
  {
    this.groupName = getGroupName();
    this.mapper = new ObjectMapper();
    this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
    // The mapper must exist before this call, because loadHistory uses it to parse today's history
    // file.
    loadHistory();
    Callable<Object> scanTask = () -> {
      removeOldHistoryFiles();
      return null;
    };

    // A purge frequency of 1 gives 86,400,000 ms, one scan per day; a frequency of 3 gives
    // 259,200,000 ms.
    long scanInterval = SCAN_INTERVAL_DAY * HeartbeatProperties.getInstance().getHeartbeatPurgeFrequency();
    // The first scan is requested 1000 ms after construction, and the task uses this manager's
    // group name and retention.
    TaskManagerFactory.getTaskManager().scheduleFutureTaskAtFixedRate(scanTask, 1000L, scanInterval);
  }

  public void saveHeartbeat(TableMetaData tableMetaData, List<DsColumn> cols)
  {
    HeartbeatRecord rec = HeartbeatRecordBuilder.build(cols, tableMetaData);

    String json;
    try
    {
      json = this.mapper.writeValueAsString(rec);

    } catch (JsonProcessingException e)
    {
      logger.error("Formatting of Heartbeat Failed, Error is " + e.getMessage(), e);
      return;
    }

    // FileOutputStream truncates the file, so the file only ever holds the most recent heartbeat
    // record.
    File hbFile = new File(getHeartbeatFileName());
    FileOutputStream fos;
    try
    {
      fos = new FileOutputStream(hbFile);
    } catch (FileNotFoundException e1)
    {
      logger.error("Open of Heartbeat File Failed, Error is " + e1.getMessage(), e1);
      return;
    }

    try
    {
      // getBytes uses the platform default charset. Failures here and above are only logged, so
      // the caller never sees an exception and the file may be left truncated.
      fos.write(json.getBytes());
    } catch (IOException e)
    {
      logger.error("Write of Heartbeat File Failed, Error is " + e.getMessage(), e);
      return;
    } finally
    {
      try
      {
        fos.close();
      } catch (IOException e)
      {
        logger.error("Close of Heartbeat File Failed, Error is " + e.getMessage(), e);
      }
    }

    if (traceEnabled)
    {
      logger.trace("Writing Heartbeat, " + HeartbeatRecordBuilder.toString(rec));
    }
  }

  public void saveHeartbeatHistory(TableMetaData tableMetaData, List<DsColumn> cols)
  {
    String nowDate = getDate();
    // A change in local date, such as the first save after midnight, drops the previous day's
    // records so that the new dated file starts with just this record.
    if (!nowDate.equals(currentDate))
    {
      history.clear();
      logger.debug("Heartbeat History File is rolling over to a new date.");
      currentDate = nowDate;
    }

    HeartbeatRecord rec = HeartbeatRecordBuilder.build(cols, tableMetaData);
    history.add(rec);
    HeartbeatHistoryRecord histRec = new HeartbeatHistoryRecord();
    // The wrapper shares the live history list rather than a copy, so the JSON includes every
    // record added today, including any loaded at startup.
    histRec.setRecords(history);

    String json;
    try
    {
      json = this.mapper.writeValueAsString(histRec);
    } catch (JsonProcessingException e)
    {
      logger.error("Formatting of Heartbeat History Failed, Error is " + e.getMessage(), e);
      return;
    }

    // The whole day's list is rewritten on every save, so the cost of each write grows with the
    // number of heartbeats already recorded today.
    File hbFile = new File(getHeartbeatHistoryFileName());
    FileOutputStream fos;
    try
    {
      fos = new FileOutputStream(hbFile);
    } catch (FileNotFoundException e1)
    {
      logger.error("Open of Heartbeat History File Failed, Error is " + e1.getMessage(), e1);
      return;
    }

    try
    {
      fos.write(json.getBytes());
    } catch (IOException e)
    {
      logger.error("Write of Heartbeat History File Failed, Error is " + e.getMessage(), e);
      return;
    } finally
    {
      try
      {
        fos.close();
      } catch (IOException e)
      {
        logger.error("Close of Heartbeat History File Failed, Error is " + e.getMessage(), e);
      }
    }

    if (traceEnabled)
    {
      logger.trace("Writing Heartbeat History, " + history.size() + " records written.");
    }
  }

  private void loadHistory()
  {
    // Only today's history file is read; earlier dated files are left to the purge task.
    String histFileName = getHeartbeatHistoryFileName();
    File histFile = new File(histFileName);

    if (!histFile.exists())
    {
      logger.trace("No Existing Heartbeat History File '" + histFileName + "' found, skipping load.");
      return;
    }

    HeartbeatHistoryRecord histRec;
    try
    {
      histRec = this.mapper.readValue(histFile, HeartbeatHistoryRecord.class);
    } catch (Exception e)
    {
      logger.trace("Exception " + e.getClass().getName() + " occurred loading Heartbeat History File '" + histFileName
          + "' Error is " + e.getMessage());
      return;
    }

    history.clear();
    history.addAll(histRec.getRecords());

    if (debugEnabled)
    {
      logger.debug("Heartbeat History Loaded, " + history.size() + " records loaded.");
    }
  }

  private String getHeartbeatFileName()
  {
    return getHeartbeatFileName(this.groupName);
  }

  private String getHeartbeatHistoryFileName()
  {
    return getHeartbeatHistoryFileName(this.groupName);
  }

  protected static String getHeartbeatFileName(String name)
  {
    // For group EXT1 this gives dirtmp/EXT1-hb.json, using the platform separator.
    return TEMP_DIR + File.separator + name + FILE_TYPE + FILE_SUFFIX;
  }

  protected static String getHeartbeatHistoryFileName(String name)
  {
    // For group EXT1 this gives dirtmp/EXT1-hb-yyyy-MM-dd.json with today's local date, so the
    // name changes at local midnight.
    return TEMP_DIR + File.separator + name + FILE_TYPE + "-" + getDate() + FILE_SUFFIX;
  }

  protected static List<String> getHeartbeatGroupNames()
  {
    List<String> hbFiles = new ArrayList<String>();
    File dir = new File(TEMP_DIR + File.separator);

    File[] files = dir.listFiles();
    // A missing dirtmp makes listFiles return null, and the result is then an empty list.
    if (files != null)
    {
      for (File file : files)
      {
        if (file.isFile() && file.getName().endsWith(HEARTBEAT_FILE_PATTERN))
        {
          // Strips the suffix to recover the group name; for example, EXT1-hb.json yields EXT1.
          hbFiles.add(file.getName().substring(0, file.getName().length() - HEARTBEAT_FILE_PATTERN.length()));
        }
      }
    }

    return hbFiles;
  }

  private static String getDate()
  {
    Date date = new Date(System.currentTimeMillis());
    // A new formatter is built on each call with the default time zone, so the date rolls over at
    // local midnight rather than GMT midnight.
    SimpleDateFormat output = new SimpleDateFormat();
    output.applyPattern("yyyy-MM-dd");
    return output.format(date);
  }

  public static String getDateTime(long millis)
  {
    Date date = new Date(millis);
    SimpleDateFormat format = new SimpleDateFormat();
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    format.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // Formats in GMT and pads the three millisecond digits with six zeros, giving nine fractional
    // digits; a time at half a second past ends in .500000000.
    return format.format(date) + "000000";
  }

  public static long convertDateTime(String dateStr)
  {
    try
    {
      // Returns the epoch milliseconds of the parsed date, or -1 when DateTimeHelper throws
      // GGException.
      Date date = DateTimeHelper.getDate(dateStr);
      return date.getTime();
    } catch (GGException e)
    {
      return -1;
    }
  }

  private void removeOldHistoryFiles()
  {
    List<File> files = getHistoryFiles(groupName);
    // Files last modified before now minus retentionDays days are deleted; with 30 days the cutoff
    // lies 2,592,000,000 ms back. The check uses the modification time, not the date in the file
    // name.
    long ageLimit = System.currentTimeMillis() - (retentionDays * MILLIS_PER_DAY);

    logger.debug("Scanning for and Removing Heartbeat History files older than " + retentionDays + " days.");

    for (File historyFile : files)
    {
      logger.trace("Found file " + historyFile.getAbsolutePath());
      if (historyFile.lastModified() < ageLimit)
      {
        logger.debug("Deleting Heartbeat History file " + historyFile.getAbsolutePath() + " due to retention policy.");
        if (!historyFile.delete())
        {
          logger.debug("Delete of Heartbeat History file " + historyFile.getAbsolutePath()
              + " Failed. Will mark for deletion when the process terminates.");
          // A file that cannot be deleted now is queued for removal at JVM exit, and later scans
          // will find and log it again until then.
          historyFile.deleteOnExit();
        }
      }
    }
  }

  public static String getGroupName()
  {
    // The group comes from the GROUPNAME JVM system property; when it is absent, every file name
    // uses "unknown".
    String gn = System.getProperty(GROUP_KEY);
    String groupName = "unknown";
    if (gn != null)
    {
      groupName = gn;
    }
    else
    {
      logger.error("GROUPNAME is not found in the Java Properties, defaulting to " + groupName);
    }
    return groupName;
  }

  // Get the history files for the group.
  protected static List<File> getHistoryFiles(String groupName)
  {
    List<File> fileList = new ArrayList<File>();
    // matches() requires the whole file name to fit, so only names of the form
    // group-hb-dddd-dd-dd.json are returned and the latest-heartbeat file is excluded.
    Pattern pattern = Pattern.compile(groupName + HISTORY_FILE_PATTERN);
    File[] files = new File(TEMP_DIR).listFiles();
    if (files != null && files.length > 0)
    {
      for (File file : files)
      {
        Matcher matcher = pattern.matcher(file.getName());
        if (matcher.matches())
        {
          fileList.add(file);
        }
      }
    }
    return fileList;
  }
}
