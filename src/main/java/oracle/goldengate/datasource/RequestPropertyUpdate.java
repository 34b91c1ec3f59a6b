package oracle.goldengate.datasource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests a property update; currently no message is sent.
 */
public class RequestPropertyUpdate {

  private static final Logger logger = LoggerFactory.getLogger(RequestPropertyUpdate.class);

  public RequestPropertyUpdate() { }

  /**
   * send request
   * @param params the update request
   */
  public void requestUpdate(String params) {
    // No message is sent and params is not used, so this always logs false.
    boolean sent = false;
    logger.debug("sent message? " + sent);
  }

}
