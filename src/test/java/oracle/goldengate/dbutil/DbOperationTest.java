/*
 * Unit tests of the dbutil model with no database: the name conversions main prints (captured by
 * swapping System.out), a transaction of two operations with their columns, operation-code names,
 * and an unparsable timestamp.
 */
package oracle.goldengate.dbutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The dbutil model: name conversions, operation type names, before/after rules and durations.
 */
class DbOperationTest {

  @Test
  void mainPrintsNameConversions() {
    PrintStream stdout = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush writes each println into the buffer, and the finally restores stdout even if main
    // throws.
    System.setOut(new PrintStream(buf, true));
    try {
      DbOperation.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    // %n matches the platform line separator println uses.
    assertEquals(String.format("EMPLOYEES becomes Employees%nJOB_HISTORY becomes JobHistory%n"), buf.toString());
  }

  @Test
  void transactionOfOperationsAndColumns() {
    // Start and end times are 1.5 s apart, which gives the expected duration of 1500.
    DbTransaction tx = new DbTransaction("2020-01-01 10:00:00.000", "2020-01-01 10:00:01.500");
    DbOperation upd = new DbOperation("HR.JOB_HISTORY", 15, "2020-01-01 10:00:01.500");
    upd.addDbColumn(new DbColumn(0, "ID", "7", "7", 1, 1));
    // One value slot is null and the other is "old", and getBeforeOrAfterValue is expected to
    // return "old".
    upd.addDbColumn(new DbColumn(1, "NOTE", null, "old", 0, 1));
    tx.addDbOperation(upd);
    // "T1" has no dot, so its schema part is expected to be empty.
    DbOperation trunc = new DbOperation("T1", 100, "2020-01-01 10:00:01.500");
    tx.addDbOperation(trunc);

    assertEquals(1500, tx.getDuration());
    assertEquals(2, tx.getNumDbOperations());
    assertEquals("Update", upd.getType());
    assertEquals("HR", upd.getJustSchemaName());
    assertEquals("JobHistory", upd.getJustTableNameAsXMLName());
    assertTrue(upd.canHaveBeforeValues() && upd.canHaveAfterValues());
    assertEquals("old", upd.getDbColumnByName("NOTE").getBeforeOrAfterValue());
    assertEquals("Truncate", trunc.getType());
    assertEquals("", trunc.getJustSchemaName());
    assertEquals("TX", trunc.getJustTableNameAsXMLName());
    assertFalse(trunc.canHaveBeforeValues() || trunc.canHaveAfterValues());
    assertNull(trunc.getDbColumnByName("ID"));
  }

  @Test
  void unknownOperationCodeIsNamedUnknown() {
    // Code 42 has no name, so the fallback "Unknown" is expected.
    assertEquals("Unknown", DbOperation.getDbOperationType(42));
    assertEquals("Dump", DbOperation.getDbOperationType(65));
  }

  @Test
  void unparseableTimeShowsAsNull() {
    // The T-separated form does not parse, so the time string is expected as null.
    DbOperation op = new DbOperation("HR.EMP", 5, "2020-01-01T10:00:00");

    assertNull(op.getTxTimeAsString());
    assertTrue(op.toString().startsWith("DbOperation {Type:Insert,Table:HR.EMP,TS:null,"), op.toString());
  }
}
