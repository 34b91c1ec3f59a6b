/*
 * Drives the userexit source end to end. start() writes the given lines as a properties file,
 * points DataSourceConfig.GGS_CONF at it and builds the source through DataSourceLauncher; send()
 * then passes text lines one at a time to HostStandIn, which makes the matching calls on the
 * source. Handlers of type Rec log each event as a string, so the assertions compare event lists.
 * Ckpt keeps checkpoints in a static list shared by all instances, and the after-each hook shuts
 * the launcher down and unsets the target metadata provider.
 */
package oracle.goldengate.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import host.HostStandIn;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.conf.DsHandler;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.ColumnName;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.datasource.metadata.provider.EntityMetaData;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.GGException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's records reach the handlers: the launcher builds the userexit source from a
 * properties file, and the host stand-in makes the host's calls on it, one input line each.
 */
class UserExitDeliveryTest {
  /**
   * Binds the handler name rec to Rec by class name; tests pair it with gg.handlerlist=rec.
   */
  private static final String REC = "gg.handler.rec.type=" + Rec.class.getName();

  @TempDir
  Path dir;
  private DataSourceLauncher launcher;
  private HostStandIn host;

  @AfterEach
  void shutdown() {
    if (launcher != null) {
      launcher.shutdown();
    }
    // The provider lives in a static store, so without this it would still answer getMetaData in
    // the next test.
    TargetMetaDataStore.unsetMetaDataProvider();
  }

  @Test
  void deliversRecordsTokensAndCheckpoints() throws IOException {
    // The list is static, so it is emptied first to hold only this test's checkpoints.
    Ckpt.set.clear();
    UserExitDataSource ds = start("gg.handlerlist=rec", REC, "gg.checkpoint=" + Ckpt.class.getName());
    // The first operation runs from 7/1000 to 7/1100 and the second from 7/1100 to 7/1250, so the
    // commit reports the end position 7/1250 and that becomes the asynchronous checkpoint.
    send("table HR.EMP ID* NAME", "token user U1 alice", "token gg G1 db01", "row HR.EMP 0 1 - 1 Ann -",
        op("HR.EMP", "INSERT", "7/1000", "7/1100"), "row HR.EMP 0 1 1 1 NULL Ann",
        op("HR.EMP", "UPDATE_FIELDCOMP", "7/1100", "7/1250"), "commit");
    assertEquals(GGTranID.getID(7, 1250), ds.getAsyncCheckpoint());
    // A rolled-back insert comes next, then a DDL whose end position 7/1500 becomes the next
    // checkpoint.
    send("row HR.EMP 0 2 -", op("HR.EMP", "INSERT", "7/1250", "7/1400"), "rollback 7/1250 7/1400",
        "ddl CREATE TABLE HR.DEPT 7/1400 7/1500 \"create table HR.DEPT\"", "flush");
    // The insert shows only the user token because gg.includeggtokens is not set; the update
    // prints before->after per column.
    assertEquals(List.of("meta HR.EMP ID NAME", "begin", "INSERT HR.EMP ID=1 NAME=Ann user:U1=alice",
        "UPDATE_FIELDCOMP HR.EMP ID=1->1 NAME=Ann->NULL", "commit 7/1250", "begin", "INSERT HR.EMP ID=2 NAME=-",
        "rollback", "ddl CREATE TABLE HR.DEPT create table HR.DEPT"), rec(ds, 0).events);
    // commit and DDL set the checkpoint; operations and the rollback do not
    assertEquals(List.of(GGTranID.getID(7, 1250), GGTranID.getID(7, 1500)), Ckpt.set);
    assertEquals(GGTranID.getID(7, 1500), ds.getAsyncCheckpoint());
  }

  @Test
  void ggTokensReachOperationsOnlyWhenIncluded() throws IOException {
    // With gg.includeggtokens=true the gg token is delivered too; tokens print sorted by key, so
    // G1 comes before U1.
    UserExitDataSource ds = start("gg.handlerlist=rec", REC, "gg.checkpoint=java", "gg.includeggtokens=true");
    send("table T A", "token user U1 alice", "token gg G1 db01", "row T 0 1 -", op("T", "INSERT", "1/0", "1/10"));
    assertEquals("INSERT T A=1 gg:G1=db01 user:U1=alice", rec(ds, 0).events.get(2));
  }

  @Test
  void tableMetaDataShapedBySettings() throws IOException {
    // src is uppercased to SRC, the regex rewrites schema SRC to TGT, emp becomes EMP, and columns
    // are sorted by name to ID NAME SAL whatever their input order.
    UserExitDataSource ds = start("gg.handlerlist=rec", REC, "gg.checkpoint=java", "gg.schema.normalize=uppercase",
        "gg.schemareplaceregex=^SRC$", "gg.schemareplacestring=TGT", "gg.schema.sortColumnsStrategy=columnName");
    // Each row field is a triple of input column index, after value and before value, with - for
    // none; index 1 is therefore id with value 7, which sorts first.
    send("table src.emp name id*", "table src.emp name id*", "table src.emp name id* sal",
        "row src.emp 0 Ann - 1 7 - 2 10 -", op("src.emp", "INSERT", "1/0", "1/10"));
    // the same definition again fires no event, a changed one does
    assertEquals(List.of("meta TGT.EMP ID NAME", "meta TGT.EMP ID NAME SAL", "begin", "INSERT TGT.EMP ID=7 NAME=Ann SAL=10"),
        rec(ds, 0).events);
  }

  @Test
  void handlersSetUpFromProperties() throws IOException {
    // The per-handler file adds filter.table, which reaches the SkipTable filter as its table
    // setting.
    Path own = Files.write(dir.resolve("a.properties"), List.of("gg.handler.a.filter.table=HR.SECRET"));
    UserExitDataSource ds = start("gg.handlerlist=a,b", "gg.checkpoint=java", "gg.handler.a.type=" + Rec.class.getName(),
        "gg.handler.a.tag=first", "gg.handler.a.filter=" + SkipTable.class.getName(), "gg.handler.a.properties=" + own,
        "gg.handler.b.type=" + Rec.class.getName(), "gg.handler.b.excludeCols=HR.EMP(NAME)",
        "gg.mdp.type=" + Mdp.class.getName(), "gg.mdp.schema=TGT");
    send("table HR.EMP ID* NAME", "table HR.SECRET ID", "row HR.EMP 0 1 - 1 Ann -", op("HR.EMP", "INSERT", "1/0", "1/10"),
        "row HR.SECRET 0 9 -", op("HR.SECRET", "INSERT", "1/10", "1/20"));
    // Listeners come back as b then a, the reverse of gg.handlerlist, so index 0 is b.
    Rec b = rec(ds, 0), a = rec(ds, 1);
    assertEquals(List.of("b", "a", "first"), List.of(b.getName(), a.getName(), a.tag));
    assertTrue(((SkipTable) a.getFilters().get(0)).initialized);
    // Both lists skip the first three events: two metadata events and the begin. Filter a drops
    // HR.SECRET, while b still receives it but leaves out its excluded NAME column.
    assertEquals(List.of("INSERT HR.EMP ID=1 NAME=Ann"), a.events.subList(3, a.events.size()));
    assertEquals(List.of("INSERT HR.EMP ID=1", "INSERT HR.SECRET ID=9"), b.events.subList(3, b.events.size()));
    assertTrue(UserExitDataSource.isMetaDataSupported());
    // getMetaData answers with the result of Mdp.resolve, whose single column is named from
    // gg.mdp.schema.
    assertEquals("TGT_ID", UserExitDataSource.getMetaData("HR.EMP")[0].getColumnName());
  }

  @Test
  void unknownHandlerPropertyStopsTheStart() {
    // The property error may be wrapped more than once during start-up, so the loop walks getCause
    // down to the innermost exception before checking its message.
    Exception e = assertThrows(Exception.class, () -> start("gg.handlerlist=rec", REC, "gg.handler.rec.colour=red"));
    Throwable root = e;
    while (root.getCause() != null) {
      root = root.getCause();
    }
    assertTrue(root.getMessage().startsWith("Unknown property 'colour' for " + Rec.class.getName()), root.getMessage());
  }

  @Test
  void columnValuesOneByOneLobChunksAndBinaryEncoding() throws IOException {
    UserExitDataSource ds = start("gg.handlerlist=rec", REC, "gg.checkpoint=java", "gg.binaryencoding=hex");
    // BIN's value 0xCAFE is shown as CAFE under hex encoding; PIC is filled by byte chunks 0102 at
    // offset 0 and 03 at offset 2 of 3 bytes, DOC by abc and def of 6 characters.
    send("table T ID* NAME BIN PIC DOC", "col 0 1 - 0 4", "col 2 0xCAFE - 1 4", "col 3 - - 2 4", "col 4 - - 3 4",
        "lob 3 bin 0 3 0102", "lob 3 bin 2 3 03", "lob 4 str 0 6 abc", "lob 4 str 3 6 def", op("T", "INSERT", "1/0", "1/10"));
    assertEquals("INSERT T ID=1 NAME=- BIN=CAFE PIC=010203 DOC=abcdef", rec(ds, 0).events.get(2));
  }

  @Test
  void restartedLobAndDdlInsideTransactionAreRefused() throws IOException {
    start("gg.handlerlist=rec", REC, "gg.checkpoint=java");
    // After this chunk 3 of the 6 characters of column 1 are held.
    send("table T ID* DOC", "col 0 1 - 0 2", "col 1 - - 1 2", "lob 1 str 0 6 abc");
    // A new chunk at offset 0 while the column is incomplete is refused, and the message gives the
    // received and total size.
    GGException lob = assertThrows(GGException.class, () -> send("lob 1 str 0 6 abc"));
    assertEquals("Previous LOB column chunk is still not completed. Size 3/6", lob.getMessage());
    // The operation still goes through after the refused chunk, which leaves a transaction open.
    send(op("T", "INSERT", "1/0", "1/10"));
    // A DDL arriving inside that open transaction is refused.
    assertThrows(IllegalStateException.class, () -> send("ddl DROP TABLE T 1/10 1/20 \"drop table T\""));
  }

  @Test
  void handlerAbendReachesTheHostAsGGException() throws IOException {
    // abendOn=DELETE makes Rec answer ABEND only for the delete.
    start("gg.handlerlist=rec", REC, "gg.checkpoint=java", "gg.handler.rec.abendOn=DELETE");
    send("table T ID*", "row T 0 1 -", op("T", "INSERT", "1/0", "1/10"), "row T 0 - 1");
    GGException e = assertThrows(GGException.class, () -> send(op("T", "DELETE", "1/10", "1/20")));
    assertEquals("Error detected handling operation added event.", e.getMessage());
  }

  @Test
  void xidAndCsnReachTransactionAndOperation() throws IOException {
    // Ids records only the id strings instead of the column text Rec would add.
    UserExitDataSource ds = start("gg.handlerlist=ids", "gg.handler.ids.type=" + Ids.class.getName(), "gg.checkpoint=java");
    send("table T A", "row T 0 1 -", op("T", "INSERT", "1/0", "1/10"));
    // Index 2 follows the metadata and begin events; op() sends CSN 4711 and XID 0.1.2 with every
    // operation, and both transaction and operation report them.
    assertEquals("xid 0.1.2/0.1.2 csn 4711/4711", rec(ds, 0).events.get(2));
  }

  @Test
  void listenerSetAfterTheFirstIsNamedAndConfigured() {
    // Built straight from key/value pairs, with no launcher or properties file.
    DataSourceConfig conf = new DataSourceConfig(new String[][] { { "gg.handlerlist", "a" },
        { "gg.handler.a.type", Rec.class.getName() }, { "gg.handler.a.tag", "first" } });
    DsHandler h = conf.getHandlers().get(0);
    // This first call creates the configured listener; one set afterwards still receives the
    // handler's name and tag.
    h.getDataSourceListener();
    Rec next = new Rec();
    h.setDataSourceListener(next);
    assertEquals(List.of("a", "first"), Arrays.asList(next.getName(), next.tag));
  }

  /** Builds the userexit source through the launcher from the given properties. */
  private UserExitDataSource start(String... props) throws IOException {
    // Each call rewrites the same file in the test's temporary directory.
    Path file = Files.write(dir.resolve("test.properties"), Arrays.asList(props));
    System.setProperty("gg.home", "samples");
    System.setProperty(DataSourceConfig.GGS_CONF, file.toString());
    try {
      launcher = new DataSourceLauncher(new String[0]);
    } finally {
      // Cleared in finally so a failing start does not leave the property set for later tests.
      System.clearProperty(DataSourceConfig.GGS_CONF);
    }
    UserExitDataSource ds = (UserExitDataSource) launcher.getDataSource();
    // The host object writes its output to System.out.
    host = new HostStandIn(ds, System.out);
    return ds;
  }

  private void send(String... lines) throws IOException {
    for (String line : lines) {
      host.call(line);
    }
  }

  /**
   * Every operation carries the same timestamp, transaction state WHOLE, CSN 4711 and XID 0.1.2;
   * pos and next are seqno/rba pairs.
   */
  private static String op(String table, String type, String pos, String next) {
    return "op " + table + " " + type + " 2024-05-01T10:00:00Z " + pos + " " + next + " WHOLE 4711 0.1.2";
  }

  /**
   * The index follows the source's listener order, which need not match gg.handlerlist, as
   * handlersSetUpFromProperties shows.
   */
  private static Rec rec(UserExitDataSource ds, int i) {
    return (Rec) ds.getDataSourceListeners().get(i);
  }

  /** A handler that records the events it receives; it answers ABEND to operations of type abendOn. */
  public static class Rec extends AbstractHandler {
    /**
     * One string per event in arrival order; tests compare it whole or by sublist.
     */
    final List<String> events = new ArrayList<>();
    String tag;
    /**
     * Compared with the operation type's name; left null it matches no type.
     */
    String abendOn;

    public void setTag(String tag) {
      this.tag = tag;
    }

    public void setAbendOn(String abendOn) {
      this.abendOn = abendOn;
    }

    @Override
    public Status metaDataChanged(DsEvent e, DsMetaData meta) {
      // Every callback calls super before recording.
      super.metaDataChanged(e, meta);
      StringBuilder sb = new StringBuilder("meta " + ((TableMetaData) e.getEventSource()).getTableName());
      ((TableMetaData) e.getEventSource()).getColumnMetaData().forEach(c -> sb.append(" ").append(c.getColumnName()));
      events.add(sb.toString());
      return Status.OK;
    }

    @Override
    public Status transactionBegin(DsEvent e, DsTransaction tx) {
      super.transactionBegin(e, tx);
      events.add("begin");
      return Status.OK;
    }

    @Override
    public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
      super.operationAdded(e, tx, op);
      StringBuilder sb = new StringBuilder(op.getOperationType() + " " + op.getTableName());
      // Columns listed for this table under excludeCols are skipped; without the setting nothing
      // is skipped.
      Set<ColumnName> skip = getExcludeCols() == null ? Set.of() : getExcludeCols().getOrDefault(op.getTableName(), new TreeSet<>());
      for (int i = 0; i < op.getNumColumns(); i++) {
        ColumnMetaData m = op.getTableMetaData().getColumnMetaData(i);
        DsColumn c = op.getColumn(i);
        if (!skip.contains(m.getColumn())) {
          // A column with a before value prints before->after; a missing after value prints as -.
          sb.append(" ").append(m.getColumnName()).append("=").append(c.hasBeforeValue() ? c.getBefore() + "->" : "")
              .append(c.hasAfterValue() ? c.getAfter() : "-");
        }
      }
      // A TreeMap sorts the tokens by key; a key the record also holds as a gg token gets the gg:
      // label, any other key user:.
      new TreeMap<>(op.getTokens()).forEach((k, t) -> sb.append(op.getRecord().getGGToken(k) != null ? " gg:" : " user:")
          .append(k).append("=").append(t.getValue()));
      events.add(sb.toString());
      return op.getOperationType().toString().equals(abendOn) ? Status.ABEND : Status.OK;
    }

    @Override
    public Status transactionCommit(DsEvent e, DsTransaction tx) {
      super.transactionCommit(e, tx);
      // Prints seqno/rba of the position after the transaction.
      events.add("commit " + tx.getNextTranID().getSeqNo() + "/" + tx.getNextTranID().getRBA());
      return Status.OK;
    }

    @Override
    public Status transactionRollback(DsEvent e, DsTransaction tx) {
      super.transactionRollback(e, tx);
      events.add("rollback");
      return Status.OK;
    }

    @Override
    public Status ddlOperation(DsOperation.OpType opType, ObjectType objectType, String objectName, String ddlText) {
      super.ddlOperation(opType, objectType, objectName, ddlText);
      events.add("ddl " + opType + " " + objectType + " " + objectName + " " + ddlText);
      return Status.OK;
    }

    @Override
    public String reportStatus() {
      return getName();
    }
  }

  /** Records the XID and CSN of each operation and its transaction. */
  public static class Ids extends Rec {
    @Override
    public Status operationAdded(DsEvent e, DsTransaction tx, DsOperation op) {
      events.add("xid " + tx.getXidStr() + "/" + op.getXidStr() + " csn " + tx.getCsnStr() + "/" + op.getCsnStr());
      return Status.OK;
    }
  }

  /** The java checkpoint implementation, remembering each position it is given. */
  public static class Ckpt extends DefaultGGConfig {
    /**
     * Static so the test can read the positions whichever instance the configuration creates.
     */
    static final List<GGTranID> set = new ArrayList<>();

    @Override
    public int setCheckpoint(long seqno, long rba, boolean adpLag) {
      // The position is recorded before the inherited checkpoint logic runs.
      set.add(GGTranID.getID(seqno, rba));
      return super.setCheckpoint(seqno, rba, adpLag);
    }
  }

  /** A filter that drops the operations of one table. */
  public static class SkipTable extends DsEventAdapter {
    String table;
    boolean initialized;

    public void setTable(String table) {
      this.table = table;
    }

    @Override
    public void init(DsConfiguration conf) {
      // Only marks the call, so the test can check that the filter was initialized.
      initialized = true;
    }

    @Override
    public boolean doProcess(DsOperation op, DsMetaData meta) {
      // Returning false drops the operation; with no table set nothing is dropped.
      return !op.getTableName().toString().equals(table);
    }
  }

  /** A target metadata provider answering one column named after its schema property. */
  public static class Mdp implements TargetMetaDataProvider {
    String schema;

    public void setSchema(String schema) {
      this.schema = schema;
    }

    @Override
    public TableMetaData resolve(TableName tableName) {
      // Every table resolves to one column named schema plus _ID, so TGT_ID when
      // gg.mdp.schema=TGT.
      return new TableMetaData(tableName, List.of(new ColumnMetaData(schema + "_ID", 0)));
    }

    @Override
    public boolean apply(TableMetaData tableMetaData) {
      return false;
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public EntityMetaData getEntityMetaData() {
      return null;
    }
  }
}
