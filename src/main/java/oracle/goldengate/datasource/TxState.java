/*
 * Names the position of an operation within a transaction, each with a display name, one-letter
 * code and numeric state. getState maps 0 to 4 back to constants and any other number, such as 7
 * or -1, to UNKNOWN.
 */
package oracle.goldengate.datasource;

/**
 * Defines the transaction state
 *
 */
public enum TxState {

  BEGIN("BEGIN", "B", 0),
  MIDDLE("MIDDLE", "M", 1),
  END("END", "E", 2),
  WHOLE("WHOLE", "W", 3),
  UNKNOWN("UNKNOWN", "U", 4);

  private final short state;
  private final String ch;
  private final String name;

  TxState(String name, String ch, int s) {
    this.name = name;
    // The int is cast to short; the codes 0 to 4 all fit without loss.
    this.state = (short)s;
    this.ch = ch;
  }

  public short getState() {
    return this.state;
  }

  public String getChar() {
    return this.ch;
  }

  public static TxState getState(int s) {
    TxState ret;
    switch(s) {
    case 0:
      ret = BEGIN;
      break;
    case 1:
      ret = MIDDLE;
      break;
    case 2:
      ret = END;
      break;
    case 3:
      ret = WHOLE;
      break;
    case 4:
      ret = UNKNOWN;
      break;
    default:
      ret = UNKNOWN;
      break;

    }

    return ret;

  }

  @Override
  public String toString() {
    return this.name;
  }

}
