/*
 * Counts instances in a shared InstanceCounter: the constructor increments it and logs it at debug
 * level, and close logs it, decrements it, then runs the superclass close.
 */
package oracle.goldengate.datasource.meta;

import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserExitDataSourceMetaData extends DsMetaData {
  private static final Logger logger =
      LoggerFactory.getLogger(UserExitDataSourceMetaData.class);

  private final static InstanceCounter counter =
      new InstanceCounter(1, UserExitDataSourceMetaData.class);

  public UserExitDataSourceMetaData()  {
    super();
    counter.increment();
    logger.debug("constructing: " + counter);

  }

  @Override
  public void close()
  {
    logger.debug("closing: " + counter);
    counter.decrement();
    super.close();
  }
}
