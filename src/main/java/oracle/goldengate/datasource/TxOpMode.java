package oracle.goldengate.datasource;

import oracle.goldengate.util.Convert;

/**
 * Defines a behavior mode to process the DataSource.
 * Determines how incoming operations are processed.
 * <br>Implementation note: Contains some convenience
 * methods for checking whether an instance is of a
 * certain type.
 *
 */
public enum TxOpMode {
  // each mode has an abbreviated and a long name
  op("op", "operation"), // only operation
  /**
   * The abbreviation is what toString returns, so it is also how the modes appear in the error
   * from find.
   */
  tx("tx", "transaction"), // only transaction
  meta("meta", "metadata"), // only meta data
  /**
   * For this mode the abbreviation and the long name are both "all".
   */
  all("all", "all"); // both (full input)

  private String abbrev;
  private String longName;
  TxOpMode(String shortName, String longName) {
    this.abbrev = shortName;
    this.longName = longName;
  }

  @Override
  public String toString() {
    // Returns the abbreviation, not name(), although for every constant the two are the same.
    return this.abbrev;
  }

  public String getDescription() {
    return ("mode '" + this.longName + "'");
  }

  /**
   * meta is neither an operation mode nor a transaction mode. all counts as both.
   */
  public boolean isOperationMode() {
    return (this == op || this == all);
  }

  public boolean isTransactionMode() {
    return (this == tx || this == all);
  }

  /**
   * find an enum type based on a string value, ignoring case.
   *
   * @param s string to search with
   * @return the enum type associated with that string
   */
  public static TxOpMode find(String s) {
    // Matching ignores case on the abbreviation, the constant name and the long name, so "OP",
    // "Operation" and "op" all give op. A null s throws NullPointerException.
    for (TxOpMode m : TxOpMode.values()) {
      if (s.equalsIgnoreCase(m.abbrev) || // check short name or name or description
          s.equalsIgnoreCase(m.name())
              || s.equalsIgnoreCase(m.longName))
        return m;
    }

    // not found:
    String msg = "Invalid mode, '" + s + "'; must be one of: {"
        + Convert.arrayToString(TxOpMode.values()) + "}.";
    // No default exists. An unknown mode is rejected rather than mapped.
    throw new IllegalArgumentException(msg);
  }

}
