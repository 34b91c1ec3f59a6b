/*
 * Starts the launcher on the jdbc and file sample property files, then checks the column types
 * derived from JDBC metadata. Each launcher test picks its file through oracle.goldengate.conf,
 * which the after-each hook clears; gg.home stays set.
 */
package oracle.goldengate.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.sql.Types;

import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnDataTypeImpl.JDBCColumnDataType;
import oracle.goldengate.datasource.meta.DsType.GGType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;

/**
 * The launcher with the jdbc and file samples: the jdbc source holds its connection settings, the
 * file source refuses to start. Column types read from JDBC metadata.
 */
class JdbcAndFileSourceTest {

  /**
   * Without this, the chosen sample file would still be selected in other tests that expect the
   * default configuration.
   */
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
      // The URL, user and password expected here are the values in the jdbc sample properties.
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
    // The start failure arrives wrapped in Spring's BeanCreationException, so the test reads the
    // most specific cause for the underlying type and message.
    BeanCreationException e = assertThrows(BeanCreationException.class,
        () -> new DataSourceLauncher(new String[0]));
    assertInstanceOf(UnsupportedOperationException.class, e.getMostSpecificCause());
    assertEquals("Not supported yet.", e.getMostSpecificCause().getMessage());
  }

  @Test
  void numericColumnsFromJdbcMetadata() throws Exception {
    // Precision 25 with scale 0 maps to a variable ASCII type, as does precision 0 with scale
    // -127; precision 10 with scale 0 maps to a signed 64-bit type.
    JDBCColumnDataType wide = new JDBCColumnDataType("numeric", Types.NUMERIC, 25, 0, StandardCharsets.UTF_8);
    JDBCColumnDataType unconstrained = new JDBCColumnDataType("NUMBER", Types.NUMERIC, 0, -127, StandardCharsets.UTF_8);
    JDBCColumnDataType narrow = new JDBCColumnDataType("numeric", Types.NUMERIC, 10, 0, StandardCharsets.UTF_8);
    assertEquals(GGType.GG_ASCII_V, wide.getGGType());
    assertEquals(GGType.GG_ASCII_V, unconstrained.getGGType());
    assertEquals(GGType.GG_64BIT_S, narrow.getGGType());

    // A column built on the wide type reports size 26, one more than its precision of 25.
    assertEquals(26, new ColumnMetaData("AMOUNT", 0, wide, true, false, -1, false, -1).size());
  }
}
