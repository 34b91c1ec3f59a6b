/*
 * Wraps one Velocity template. init builds a new engine from built-in loader settings, overlaid by
 * an optional settings source, and loads the template once. Callers then put values into a
 * context, merge them with apply and read the text with getString. init must run before apply,
 * because template stays null until then, and getString returns null until the first apply. clear
 * swaps in an empty context and keeps the loaded template.
 */
package oracle.goldengate.util.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import oracle.goldengate.util.ConfigException;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TemplateLanguage} on Apache Velocity. Templates are found on the class path (through
 * the thread context class loader) and as files. Engine settings are read from the resource or
 * file named by the property gg.velocity.properties (default /gg-velocity.properties) and
 * override the built-in ones.
 */
class VelocityTemplateLanguage implements TemplateLanguage {
  private static final Logger logger = LoggerFactory.getLogger(VelocityTemplateLanguage.class);

  private static final String VELOCITY_PROPERTIES = "gg.velocity.properties";
  private static final String DEFAULT_VELOCITY_PROPERTIES = "/gg-velocity.properties";

  private final String templatePath;
  private Template template;
  private VelocityContext context = new VelocityContext();
  private String output;

  VelocityTemplateLanguage(String templatePath) {
    this.templatePath = templatePath;
  }

  @Override
  public void init(Properties props) {
    Properties settings = new Properties();
    // The class path loader is tried first, then the file loader. An empty base path makes the
    // file loader take template names as plain paths.
    settings.setProperty("resource.loaders", "class,file");
    settings.setProperty("resource.loader.class.class",
        "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    settings.setProperty("resource.loader.file.path", "");
    String settingsName = props.getProperty(VELOCITY_PROPERTIES, DEFAULT_VELOCITY_PROPERTIES);
    try (InputStream in = open(settingsName)) {
      // A missing settings source is only a warning, but one that fails while being read stops
      // init with a ConfigException.
      if (in == null) {
        logger.warn("Velocity settings " + settingsName + " not found; using the built-in settings");
      } else {
        settings.load(in);
      }
    } catch (IOException e) {
      throw new ConfigException("Unable to read Velocity settings " + settingsName, e);
    }
    try {
      // Each instance builds its own engine, so settings loaded for one template do not affect
      // another.
      VelocityEngine engine = new VelocityEngine(settings);
      engine.init();
      template = engine.getTemplate(templatePath);
    } catch (VelocityException e) {
      throw new ConfigException("Unable to load template " + templatePath, e);
    }
    logger.debug("Loaded template " + templatePath + " with Velocity settings " + settings);
  }

  @Override
  public void put(String name, Object value) {
    context.put(name, value);
  }

  @Override
  public void clear() {
    context = new VelocityContext();
  }

  @Override
  public void apply() {
    StringWriter writer = new StringWriter();
    // Merging into a fresh writer makes output hold only the latest rendering. A Velocity error
    // during the merge is not caught here.
    template.merge(context, writer);
    output = writer.toString();
  }

  @Override
  public String getString() {
    return output;
  }

  /** Opens a class path resource, else a file; null if neither exists. */
  private static InputStream open(String name) throws IOException {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) {
      loader = VelocityTemplateLanguage.class.getClassLoader();
    }
    // Class loader lookups take no leading slash, so it is stripped. The file check uses the name
    // unchanged, so the default "/gg-velocity.properties" is looked for as a file at the
    // file-system root.
    InputStream in = loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    if (in == null && new File(name).isFile()) {
      in = new FileInputStream(name);
    }
    return in;
  }
}
