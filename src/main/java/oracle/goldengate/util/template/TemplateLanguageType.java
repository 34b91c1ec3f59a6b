package oracle.goldengate.util.template;

/**
 * The template languages. Velocity is the only one, so every template path gets a Velocity
 * engine.
 */
public enum TemplateLanguageType {
  /** Apache Velocity (templates ending in ".vm"). */
  velocity;

  /**
   * @param templatePath the template, a class path resource or a file
   * @return a new engine for the template, to be initialised with
   *         {@link TemplateLanguage#init(java.util.Properties)}
   */
  public static TemplateLanguage getEngine(String templatePath) {
    // Each call returns a new engine that shares no state with others; the path is checked only in
    // init.
    return new VelocityTemplateLanguage(templatePath);
  }
}
