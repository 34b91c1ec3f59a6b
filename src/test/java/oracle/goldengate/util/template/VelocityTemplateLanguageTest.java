/*
 * Checks that the engine chosen for a class-path .vm path renders the data source report through
 * init, put of counters and a handler list, apply, and then getString. The nested Handler supplies
 * the getName and reportStatus values the template prints on each handler line.
 */
package oracle.goldengate.util.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class VelocityTemplateLanguageTest {

  /** Stands in for a handler: the report template reads its name and status. */
  public static class Handler {
    public String getName() {
      return "printer";
    }

    public String reportStatus() {
      return "ops=7";
    }
  }

  @Test
  void rendersReportTemplateFromClassPath() {
    // The leading slash names the template from the class path root.
    TemplateLanguage t = TemplateLanguageType.getEngine("/oracle/goldengate/datasource/userexit_report.vm");
    t.init(new Properties());
    t.put("tx_received", 3L);
    t.put("op_received", 42L);
    t.put("handlers", Collections.singletonList(new Handler()));
    t.apply();

    String report = t.getString();
    assertTrue(report.startsWith("User exit data source statistics"), report);
    assertTrue(report.contains("Transactions: received=3,"), report);
    assertTrue(report.contains("Operations: received=42,"), report);
    assertTrue(report.contains("printer: ops=7"), report);
  }
}
