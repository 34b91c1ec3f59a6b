package oracle.goldengate.util;

/**
 * Unwraps property values given as XML character data, so that a value such as a regular
 * expression can keep leading or trailing blanks and special characters.
 */
public final class CDataUtil {
  private static final String CDATA_START = "<![CDATA[";
  private static final String CDATA_END = "]]>";

  private CDataUtil() {
  }

  /**
   * @param value the property value, may be null
   * @return the text between {@code <![CDATA[} and {@code ]]>} when the trimmed value is
   *         wrapped that way; otherwise the value unchanged (null stays null)
   */
  public static String unwrapCData(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    // Only the wrapping test uses the trimmed text. Blanks inside the wrapper are kept: "
    // <![CDATA[ a ]]> " gives " a ".
    if (trimmed.startsWith(CDATA_START) && trimmed.endsWith(CDATA_END)) {
      return trimmed.substring(CDATA_START.length(), trimmed.length() - CDATA_END.length());
    }
    // An unwrapped value is returned untrimmed.
    return value;
  }
}
