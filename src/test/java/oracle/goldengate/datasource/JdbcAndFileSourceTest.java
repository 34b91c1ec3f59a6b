package oracle.goldengate.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;

/**
 * The launcher with the jdbc and file samples: the jdbc source holds its connection settings, the
 * file source refuses to start.
 */
class JdbcAndFileSourceTest {

  @AfterEach
  void clearConf() {
    System.clearProperty("oracle.goldengate.conf");
  }

  @Test
  void jdbcSampleBuildsDbDataSourceWithItsSettings() {
    System.setProperty("gg.home", "samples");
    System.setProperty("oracle.goldengate.conf", "jdbc.properties");
    DataSourceLauncher launcher = new DataSourceLauncher(new String[0]);
    try {
      DbDataSource ds = assertInstanceOf(DbDataSource.class, launcher.getDataSource());
      assertEquals("jdbc:postgresql://localhost:5432/ggsource", ds.getJdbcURL());
      assertEquals("gguser", ds.getDbUser());
      assertEquals("ggpass", ds.getDbPassword());
    } finally {
      launcher.shutdown();
    }
  }

  @Test
  void fileSampleStopsLauncherWithStartRefusal() {
    System.setProperty("gg.home", "samples");
    System.setProperty("oracle.goldengate.conf", "file.properties");
    BeanCreationException e = assertThrows(BeanCreationException.class,
        () -> new DataSourceLauncher(new String[0]));
    assertInstanceOf(UnsupportedOperationException.class, e.getMostSpecificCause());
    assertEquals("Not supported yet.", e.getMostSpecificCause().getMessage());
  }
}
