/*
 * Checks that SchemaRegexReplacer applies each regex to each dot-separated part of a table name,
 * so the anchored ^DEV_ strips both the schema and the table prefix, and that it also applies to
 * plain strings.
 */
package oracle.goldengate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SchemaRegexReplacerTest {

  @Test
  void replacesEachPartOfQualifiedNameInPositionalOrder() {
    SchemaRegexReplacer r = new SchemaRegexReplacer(new DefaultRegexReplacerImpl());
    // unwrapCData is expected to strip the blanks and the CDATA wrapper, leaving ^DEV_.
    r.addRegexAndReplacement(CDataUtil.unwrapCData(" <![CDATA[^DEV_]]> "), "");
    r.addRegexAndReplacement("ORDERS", "ORDERS_HIST");
    assertEquals("CAT.SALES.ORDERS_HIST", r.executeRegexReplacementTableName("CAT.DEV_SALES.DEV_ORDERS"));
    assertEquals("ORDERS_HIST_ID", r.executeRegexReplacementString("ORDERS_ID"));
  }
}
