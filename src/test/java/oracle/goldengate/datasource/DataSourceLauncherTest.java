/*
 * Checks that DataSourceLauncher builds a source from the sample configuration under gg.home,
 * resolves source types by simple or package-qualified class name, and rejects a context argument
 * that is not an XML file. Each launcher it builds is shut down in a finally block.
 */
package oracle.goldengate.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import oracle.goldengate.datasource.conf.DsSource.Sources;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.Test;

/**
 * The launcher's job: build the configured source from the default context and the sample
 * properties, then shut down.
 */
class DataSourceLauncherTest {

  @Test
  void startsSampleConfigurationAndShutsDown() {
    // gg.home stays set after this test, so later tests in the same JVM also read the samples
    // directory.
    System.setProperty("gg.home", "samples");
    DataSourceLauncher launcher = new DataSourceLauncher(new String[0]);
    try {
      UserExitDataSource ds = assertInstanceOf(UserExitDataSource.class, launcher.getDataSource());
      assertEquals(1, ds.getDataSourceListeners().size());
      assertEquals("java", ((DataSourceConfig) launcher.getConfig()).getProperty(PropertyOption.Prop.CHECKPOINT_MODE));
    } finally {
      launcher.shutdown();
    }
  }

  @Test
  void sourceTypeFoundBySimpleOrQualifiedName() {
    // A package prefix is ignored: both JMS names resolve to jms, and DbDataSource resolves to
    // jdbc.
    assertEquals(List.of(Sources.jms, Sources.jms, Sources.jdbc), Arrays.asList(Sources.findSourceType("JMSDataSource"),
        Sources.findSourceType("x.y.JMSDataSource"), Sources.findSourceType("x.y.DbDataSource")));
  }

  @Test
  void refusesContextThatIsNotXml() {
    // Flag and value arrive as one argument, and the message names only the value after the flag.
    ConfigException e = assertThrows(ConfigException.class,
        () -> new DataSourceLauncher(new String[] { "-a ctx.txt" }));
    assertEquals("Expected XML Context file required. Received: ctx.txt", e.getMessage());
  }
}
