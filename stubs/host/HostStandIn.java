/*
 * Stand-in for the native host (the capture process), which is not part of this project and is
 * not rebuilt. It does the host's part and no more: it builds the framework through
 * DataSourceLauncher (default context and properties, as the host does; arguments after the input
 * file go to the launcher), takes the UserExitDataSource, makes the calls the host's JNI side
 * makes, one input line per call, and shuts the launcher down.
 *
 * Input: one host call a line, the first word naming it; blank lines and lines starting with '#'
 * are skipped.
 *   table <name> <column>[*]...                        newTableMetaData (* marks a key column)
 *   row <table> {<index> <after> <before>}...           createColumnValue(TableMetaData, ByteBuffer), one MessagePack buffer
 *   col <index> <after> <before> <count> <max>          createColumnValue(int, ...), one column
 *   lob <index> str|bin <offset> <total> <chunk>        putLobChunkAsString (UTF-8) / putLobChunkAsBinary (chunk in hex)
 *   token user|gg <name> <value>                        sets a token of the next record on the configured token store
 *   op <table> <type> <time> <seq>/<rba> <nextSeq>/<nextRba> <txState> <csn> <xid>   createOperation
 *   heartbeat <arguments of op>                         createHeartbeat (a heartbeat-table record)
 *   heartbeathistory <arguments of op>                  createHeartbeatHistory
 *   commit                                              commitTx, then prints getAsyncCheckpoint()
 *   rollback <seq>/<rba> <nextSeq>/<nextRba>            rollbackTransaction
 *   ddl <type> <objectType> <name> <seq>/<rba> <nextSeq>/<nextRba> <text>          createDDLOperation
 *   flush                                               flush
 * Values: "-" no image, NULL a SQL null, 0x<hex> bytes, "..." text with blanks, else the text.
 * <type> is an operation type name (INSERT, UPDATE_FIELDCOMP, DELETE, TRUNCATE, CREATE, ...) or its
 * code, <time> an ISO instant, <txState> BEGIN|MIDDLE|END|WHOLE, <objectType> TABLE, VIEW, ...
 * The configured token store is emptied after each op, so tokens belong to the next record only.
 *
 * Run: java -cp "target/classes:target/lib/*" -Dgg.home=samples
 *        -Doracle.goldengate.conf=host.properties host.HostStandIn samples/host-input.txt
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.goldengate.datasource.DataSourceLauncher;
import oracle.goldengate.datasource.DsOperation.OpType;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.ObjectType;
import oracle.goldengate.datasource.TokenStore;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.UserExitDataSource;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.util.Util;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class HostStandIn {
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

  private final UserExitDataSource ds;
  private final PrintStream out;
  /** The metadata newTableMetaData returned, by the name the host gave. */
  private final Map<String, TableMetaData> tables = new HashMap<>();
  /** The configured token store (gg.tokens=userexit), once a token line has used it. */
  private TokenStore tokens;

  public HostStandIn(UserExitDataSource ds, PrintStream out) {
    this.ds = ds;
    this.out = out;
  }

  public static void main(String[] args) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(args[0]));
    DataSourceLauncher launcher = new DataSourceLauncher(Arrays.copyOfRange(args, 1, args.length));
    try {
      HostStandIn host = new HostStandIn((UserExitDataSource) launcher.getDataSource(), System.out);
      for (String line : lines) {
        host.call(line);
      }
    } finally {
      launcher.shutdown();
    }
  }

  /** Makes the host call one input line names. */
  public void call(String line) throws IOException {
    List<String> w = new ArrayList<>();
    Matcher m = WORD.matcher(line);
    while (m.find()) {
      w.add(m.group(1) != null ? m.group(1) : m.group(2));
    }
    if (w.isEmpty() || w.get(0).startsWith("#")) {
      return;
    }
    switch (w.get(0)) {
    case "table": {
      ColumnMetaData[] cols = new ColumnMetaData[w.size() - 2];
      for (int i = 0; i < cols.length; i++) {
        String c = w.get(i + 2);
        cols[i] = new ColumnMetaData(c.replace("*", ""), i, c.endsWith("*"));
      }
      tables.put(w.get(1), ds.newTableMetaData(w.get(1), false, cols));
      break;
    }
    case "row": {
      MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
      p.packShort((short) ((w.size() - 2) / 3));
      for (int i = 2; i + 2 < w.size(); i += 3) {
        p.packShort(Short.parseShort(w.get(i)));
        pack(p, w.get(i + 1));
        pack(p, w.get(i + 2));
      }
      ds.createColumnValue(tables.get(w.get(1)), ByteBuffer.wrap(p.toByteArray()));
      break;
    }
    case "col":
      ds.createColumnValue(num(w, 1), text(w.get(2)), bytes(w.get(2)), text(w.get(3)), bytes(w.get(3)),
          !"-".equals(w.get(2)), !"-".equals(w.get(3)), num(w, 4), num(w, 5));
      break;
    case "lob": {
      boolean str = "str".equals(w.get(2));
      byte[] chunk = str ? w.get(5).getBytes(StandardCharsets.UTF_8) : HexFormat.of().parseHex(w.get(5));
      if (str) {
        ds.putLobChunkAsString(num(w, 1), ByteBuffer.wrap(chunk), num(w, 3), chunk.length, num(w, 4), StandardCharsets.UTF_8);
      } else {
        ds.putLobChunkAsBinary(num(w, 1), ByteBuffer.wrap(chunk), num(w, 3), chunk.length, num(w, 4));
      }
      break;
    }
    case "token":
      tokens = PropertyOption.TokenStoreImpl.userexit.getTokenStore();
      if ("gg".equals(w.get(1))) {
        tokens.setGGToken(w.get(2), w.get(3));
      } else {
        tokens.setUserToken(w.get(2), w.get(3));
      }
      break;
    case "op":
    case "heartbeat":
    case "heartbeathistory": {
      TableMetaData t = tables.get(w.get(1));
      int type = opType(w.get(2)).getValue();
      long time = julian(Instant.parse(w.get(3)));
      long[] pos = pos(w.get(4));
      long[] next = pos(w.get(5));
      short state = TxState.valueOf(w.get(6)).getState();
      byte[] csn = w.get(7).getBytes(StandardCharsets.UTF_8);
      byte[] xid = w.get(8).getBytes(StandardCharsets.UTF_8);
      if ("heartbeat".equals(w.get(0))) {
        ds.createHeartbeat(t, type, time, pos[0], pos[1], next[0], next[1], state, csn, xid);
      } else if ("heartbeathistory".equals(w.get(0))) {
        ds.createHeartbeatHistory(t, type, time, pos[0], pos[1], next[0], next[1], state, csn, xid);
      } else {
        ds.createOperation(t, type, time, pos[0], pos[1], next[0], next[1], state, csn, xid);
        if (tokens != null) {
          tokens.reset();
        }
      }
      break;
    }
    case "commit": {
      ds.commitTx();
      GGTranID cp = ds.getAsyncCheckpoint();
      out.println("host: checkpoint " + (cp == null ? "none" : cp.getSeqNo() + "/" + cp.getRBA()));
      break;
    }
    case "rollback": {
      long[] pos = pos(w.get(1));
      long[] next = pos(w.get(2));
      ds.rollbackTransaction(pos[0], pos[1], next[0], next[1]);
      break;
    }
    case "ddl": {
      long[] pos = pos(w.get(4));
      long[] next = pos(w.get(5));
      ds.createDDLOperation(opType(w.get(1)).getValue(), ObjectType.valueOf(w.get(2)).getValue(), w.get(3), w.get(6),
          pos[0], pos[1], next[0], next[1]);
      break;
    }
    case "flush":
      ds.flush();
      break;
    default:
      throw new IllegalArgumentException("Unknown host call: " + line);
    }
  }

  /** Packs one image: indicator and value, as the host's MessagePack buffer holds it. */
  private static void pack(MessageBufferPacker p, String v) throws IOException {
    if ("-".equals(v)) {
      p.packNil();
    } else if ("NULL".equals(v)) {
      p.packBoolean(true);
    } else if (v.startsWith("0x")) {
      byte[] b = HexFormat.of().parseHex(v.substring(2));
      p.packBoolean(false).packBinaryHeader(b.length);
      p.writePayload(b);
    } else {
      p.packBoolean(false).packString(v);
    }
  }

  private static String text(String v) {
    return "-".equals(v) || "NULL".equals(v) || v.startsWith("0x") ? null : v;
  }

  private static byte[] bytes(String v) {
    return v.startsWith("0x") ? HexFormat.of().parseHex(v.substring(2)) : null;
  }

  private static int num(List<String> w, int i) {
    return Integer.parseInt(w.get(i));
  }

  /** @return the instant as the host passes it: microseconds since the Julian day 0 */
  private static long julian(Instant t) {
    Instant day0 = Util.fromJulianTimestamp(0);
    return (t.getEpochSecond() - day0.getEpochSecond()) * 1_000_000L + (t.getNano() - day0.getNano()) / 1000;
  }

  private static long[] pos(String v) {
    String[] s = v.split("/");
    return new long[] { Long.parseLong(s[0]), Long.parseLong(s[1]) };
  }

  private static OpType opType(String v) {
    if (v.matches("\\d+")) {
      return OpType.getOpType(Integer.parseInt(v));
    }
    for (OpType t : OpType.values()) {
      if (t.toString().equals(v)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown operation type: " + v);
  }
}
