package oracle.goldengate.util.template;

import java.util.Properties;

/**
 * A template that values are put into and that is then applied to produce text. Obtained from
 * {@link TemplateLanguageType#getEngine(String)}.
 */
public interface TemplateLanguage {

  /**
   * Sets up the engine and loads the template.
   *
   * @param props the data source properties; engine settings may be named there
   */
  void init(Properties props);

  /** Makes a value available to the template under the given name. */
  void put(String name, Object value);

  /** Removes all values put so far. */
  void clear();

  /** Renders the template with the current values. */
  void apply();

  /** @return the text produced by the most recent {@link #apply()} */
  String getString();
}
