package oracle.goldengate.io.trail;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.goldengate.datasource.DsColumn;
import oracle.goldengate.datasource.DsColumnAfterValue;
import oracle.goldengate.datasource.DsColumnBeforeValue;
import oracle.goldengate.datasource.DsColumnValue;
import oracle.goldengate.datasource.DsOperation;
import oracle.goldengate.datasource.DsRecord;
import oracle.goldengate.datasource.GGTranID;
import oracle.goldengate.datasource.TokenStoreFactory;
import oracle.goldengate.datasource.TxState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.DsType;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.trail.tao.DataImageColumn;
import oracle.goldengate.trail.tao.DataOperation;
import oracle.goldengate.trail.util.TrailUtil;
import oracle.goldengate.util.Convert;
import oracle.goldengate.util.DateString;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrailRecord extends DsRecord {
    
    private static final Logger logger = LoggerFactory.getLogger(TrailRecord.class);
    
    private static SimpleDateFormat sdf_23 = new SimpleDateFormat("yyyy-MM-dd:hh:mm:ss.SSS");
    private static SimpleDateFormat sdf_19 = new SimpleDateFormat("yyyy-MM-dd:hh:mm:ss");
    private static SimpleDateFormat sdf_10 = new SimpleDateFormat("yyyy-MM-dd");
    
    private DateString auditTimestamp = null;
    private TableName tableName = null;
    private GGHeader ggHeader = null;
    
    private DsOperation.OpType recordOpType = DsOperation.OpType.UNDEFINED;
    private long seqno = -1;
    private long rba = -1;
    GGTranID tranID = GGTranID.UNSET;
    
    private TxState txState;
    
    public TrailRecord() {
        // each record holds its own tokens, not those of the records read before it
        super(new ArrayList<DsColumn>(), TokenStoreFactory.getTokenStore().newStore());
    }
    
      public TxState loadRecord(List<FileInputStream> fList, DsMetaData dbMeta) throws IOException {
          FileInputStream fis = fList.get(0);
          ReadableByteChannel in = fis.getChannel();
          
          boolean eof = false;
          while (!eof) {
              int rec_type = loadRecordColumns(in, dbMeta);
              if (rec_type == 'Z') {
                  eof = true;
              }
          }
          
          return txState;
      }
      
      /**
       * Just move one logical record
       */
      private int loadRecordColumns(ReadableByteChannel in, DsMetaData dbMeta) throws IOException {
          
          int retValue = -1;
          
          GGHeader.TokenHdr tkn = new GGHeader.TokenHdr(in);
          retValue = tkn.getTokenType();
          logger.trace("=====> 1st read: " + tkn);
          if (tkn.getTokenType() == 'T') {
              this.loadGGTokens(in, dbMeta);
              retValue = tkn.getTokenType();
              return retValue;
          }
          else if (tkn.getTokenType() == 'U') {
              this.loadUserTokens(tkn, in, dbMeta);
              retValue = tkn.getTokenType();
              return retValue;
          }
          else if (tkn.getTokenType() == 'Z') {
              logger.trace("At end of trail: " + tkn);
              retValue = tkn.getTokenType();
              return retValue;
          }
          else if (tkn.getTokenType() != 'G') {
              logger.warn("Not at beginning of trail: " + tkn);
              retValue = tkn.getTokenType();
              return retValue;
          }

          
          tkn.getLength();
          boolean stillMoreColumnData = true;
          while (stillMoreColumnData) {
              GGHeader gghdr = new GGHeader(in);
              this.txState = gghdr.getTxState();
              this.setAuditTimestamp(gghdr.getAuditTimestamp());
              this.setTableName(gghdr.getTableName());
              this.setPosition(gghdr.getAuditPos(), gghdr.getAuditRBA());
              this.setOpType(gghdr.getOpType());
              
              if (ggHeader == null) {
                  ggHeader = gghdr;
              }
              else {
                  if (! ggHeader.equals(gghdr)) {
                      logger.warn("gghdr changed between operations: old gghdr=" + ggHeader + ", new gghdr=" + gghdr);
                  }
              }
              
              logger.trace("====> GG HDR: " + gghdr);
              TableMetaData tMeta = dbMeta.getTableMetaData(gghdr.getTableName());
              
              int currentPosition = 0;
              int totalRecordLength;
              int numColumnBytesRead;
              DsOperation.OpType opType = gghdr.getOpType();
              if (opType.isFieldCompressed() || opType.isFieldUncompressed()) {
                  totalRecordLength = gghdr.getRecordLength();
                  int num_record_fragments = gghdr.getNumberRecordFragments(); 
                  boolean isContinued = gghdr.isContinued();

                  boolean stillMoreColumnFragments = true;
                  int tokenType = 0;
                  DsColumnValue newColumn = null;
                  byte[] columnByteValue = null;
                  numColumnBytesRead = 0;
                  int numFragementsRead = 0;
                  while (stillMoreColumnFragments) {
                      GGHeader.TokenHdr rec_data = new GGHeader.TokenHdr(in);
                      int rec_length = checkLength(rec_data.getLength(), Integer.MAX_VALUE, "record");
                      tokenType = rec_data.getTokenType();
                      currentPosition = 0;
                      ByteBuffer buf = ByteBuffer.allocate(rec_length);
                      currentPosition = buf.position();
                      int numRead = in.read(buf);
                      currentPosition = buf.position();
                      numColumnBytesRead += currentPosition;
                      if (currentPosition != rec_length) {
                          logger.warn("Less data read than expected. Expected: " + rec_length + " bytes, received: " + currentPosition);
                      }
                      buf.flip();
                      currentPosition = buf.position();
                      
                      while (buf.hasRemaining()) {
                          short col_index = buf.getShort();
                          ColumnMetaData cMeta = tMeta.getColumnMetaData(col_index);
                          short col_length  = buf.getShort();
                          boolean colIsNull = false;
                          if (cMeta.isNullable()) {
                              short col_isNull  = buf.getShort(); 
                              colIsNull  = col_isNull == 0 ? false : true;
                          }
                          
                          currentPosition = buf.position();
                          DsType dataType = cMeta.getDataType();

                          if (opType.isLob()) {
                              logger.debug("reading LOB");
                          }
                          byte[] nextPart = null;

                          String logMsg = "reading trail column: " + 
                                          "(colIndex=" + col_index + ", ggType=" + dataType.getGGDataType() + "), " +
                                          "dataType: " + dataType + ", " + 
                                          "GGHDR: " + gghdr + ", " +
                                          "metaData:" + cMeta;
                          logger.trace(logMsg);

                          switch (dataType.getGGDataType()) {
                              case GG_ASCII_V:
                                  // Length is 2 bytes in the stream
                                  short nextPartLen = buf.getShort();
                                  nextPart = new byte[checkLength(nextPartLen, buf.remaining(), "column")];
                                  buf.get(nextPart);
                                  columnByteValue = concat(columnByteValue, nextPart);
                                  String tmpStr = new String(columnByteValue);
                                  if (! gghdr.isContinued()) {
                                      newColumn = gghdr.isBefore() ? new DsColumnBeforeValue(tmpStr, columnByteValue) : new DsColumnAfterValue(tmpStr, columnByteValue);
                                      addColumnValue(col_index, newColumn);
                                      stillMoreColumnFragments = false;
                                      columnByteValue = null;
                                  }
                                  break;
                              case GG_ASCII_F:
                                  // Fixed length comes from the column metadata
                                  long binaryLen = cMeta.getBinaryLength();
                                  long externLen = cMeta.getColumnLength();
                                  int len = (int)binaryLen;
                                  if (binaryLen != externLen) {
                                      logger.warn("metadata discrepancy, binaryLen='" + binaryLen + "' " + "and externalLen='" + externLen + "'. Using len=" + len);
                                  }
                                  if (binaryLen > Integer.MAX_VALUE || externLen > Integer.MAX_VALUE) {
                                      logger.error("Data truncation occurred; data length is longer than Integer.MAX_VALUE ( " + Integer.MAX_VALUE + ", " + "binaryLen='" + binaryLen + "' " + "and externalLen='" + externLen + "'. Using len=" + len);
                                  }
                                  nextPart = new byte[checkLength(len, buf.remaining(), "column")];
                                  buf.get(nextPart);
                                  columnByteValue = concat(columnByteValue, nextPart);
                                  String tmpStr2 = new String(columnByteValue);
                                  if (! gghdr.isContinued()) {
                                      newColumn = gghdr.isBefore() ? new DsColumnBeforeValue(tmpStr2, columnByteValue) : new DsColumnAfterValue(tmpStr2, columnByteValue);
                                      addColumnValue(col_index, newColumn);
                                      stillMoreColumnFragments = false;
                                      columnByteValue = null;
                                  }
                                  break;
                              case GG_DATETIME:
                                  int nextPartLen2 = buf.getShort();
                                  nextPart = new byte[checkLength(nextPartLen2, buf.remaining(), "column")];
                                  buf.get(nextPart);
                                  columnByteValue = concat(columnByteValue, nextPart);
                                  String tmpStr3 = new String(columnByteValue);
                                  if (! gghdr.isContinued()) {
                                      int sigDigit = cMeta.getMostSignificantDigit();
                                      int lsd = cMeta.getLeastSignificantDigit();
                                      Date tmpDate = null;
                                      try {
                                          tmpDate = sdf_23.parse(tmpStr3);
                                      }
                                      catch (ParseException pe) {
                                          logger.warn("couldn't parse date: " + tmpStr3 + ", " + pe.getLocalizedMessage());
                                      }
                                      newColumn = gghdr.isBefore() ? new DsColumnBeforeValue(tmpStr3, columnByteValue) : new DsColumnAfterValue(tmpStr3, columnByteValue);
                                      addColumnValue(col_index, newColumn);
                                      stillMoreColumnFragments = false;
                                      columnByteValue = null;
                                  }
                                  else {
                                      logger.warn("Oddity.  A date field shouldn't be continued across multiple records.");
                                  }
                                  break;
                              case GG_64BIT_S:
                                  long prec = dataType.getPrecision();
                                  int scale = dataType.getScale();
                                  int size_to_allocate = col_length - 2;
                                  if (size_to_allocate != 8) {
                                      logger.warn("getting double, but length != 8 in stream.");
                                  }
                                  if (gghdr.isContinued()) {
                                      logger.warn("currently not reading continued recs for numbers.");
                                  }
                                  nextPart = new byte[checkLength(size_to_allocate, buf.remaining(), "column")];
                                  buf.get(nextPart);
                                  double val = TrailUtil.bytesToLong(nextPart, 0, nextPart.length);
                                  newColumn = gghdr.isBefore() ? new DsColumnBeforeValue("" + val, nextPart) : new DsColumnAfterValue("" + val, nextPart);
                                  addColumnValue(col_index, newColumn);
                                  stillMoreColumnFragments = false;
                                  break;
                              default:    // do not process unknown section. . switch to next column in stream
                                  logger.warn("Data Type not implemented: " + dataType + ". Column " + "(" + col_index + ") " + " colMeta:" + cMeta);
                                  stillMoreColumnFragments = false;   // forces next loop back to the column defn
                                  columnByteValue = null;
                                  break;
                          } // end reading field content
                          
                          currentPosition = buf.position();
                          logger.trace("still more fragments to read? " + stillMoreColumnFragments);

                          
                      }  // parsing fragement into columns
                  } // processing fragements
              } // end process field record
              else {
                  String msg = "Unsupported Record Body type: " + opType;
                  logger.warn(msg);
                  throw new GGException(msg);
              }
              
              // see if we've read the entire record. if so get out of here, otherwise loop 
              stillMoreColumnData = numColumnBytesRead < totalRecordLength ? true : false;
          }
          
          return retValue;
      }
      
      /**
       * Reads a GG token record and stores it as a key/value pair.
       */
      private int loadGGTokens(ReadableByteChannel in, DsMetaData dbMeta) throws IOException {
          logger.trace("=====> Read GG Tokens ");
          int totalRead = 0;
          
          int rec_type = -1;
          
          GGHeader.TokenHdr tkn = new GGHeader.TokenHdr(in);

          int tok_length = checkLength(tkn.getLength(), Integer.MAX_VALUE, "token");
          rec_type = tkn.getTokenType();

          int currentPosition = 0;
          ByteBuffer buf = ByteBuffer.allocate(tok_length);
          currentPosition = buf.position();
          int numRead = in.read(buf);
          currentPosition = buf.position();
          totalRead += numRead;
          if (currentPosition != tok_length) {
              logger.warn("Reading GG Tokens: Less data than expected. Expected: " + tok_length + " bytes, received: " + currentPosition);
          }
          buf.flip();
          currentPosition = buf.position();
          
          StringBuffer strBuf = new StringBuffer();
          String key = Character.valueOf((char)rec_type).toString();
          String value = null;
          char c = 'X';
          while (buf.hasRemaining()) {
              c = (char)buf.get();
              
              if (c != '\u0000') {
                  strBuf.append(c);
              }
              else {
                  if (value == null) { 
                      value = strBuf.toString();
                      logger.trace("gg token value: key=" + key + ", value="+ value);
                      strBuf = new StringBuffer();
                  }
                  else {
                      logger.warn("unknown part of GG token, " + " (" + tkn + "), " + "key=" + key + ", value=" + strBuf);  
                  }
              }
          }
          
          logger.trace("gg token: " + strBuf);
          
          this.setGGToken(key, value);
          return rec_type;
      }
      
      /**
       * Reads the user tokens following the given header; each token is a
       * null-terminated key followed by a null-terminated value.
       */
      private int loadUserTokens(GGHeader.TokenHdr hdr, ReadableByteChannel in, DsMetaData dbMeta) throws IOException {
          logger.trace("=====> Read User Tokens: " + hdr);
          
          int rec_length = checkLength(hdr.getLength(), Integer.MAX_VALUE, "user token");
          char rec_type = hdr.getTokenType();
          
          int currentPosition = 0;
          ByteBuffer buf = ByteBuffer.allocate(rec_length);
          currentPosition = buf.position();
          in.read(buf);
          currentPosition = buf.position();
          if (currentPosition != rec_length) {
              logger.warn("Less token data read than expected. Expected: " + rec_length + " bytes, received: " + currentPosition);
          }
          buf.flip();
          
          currentPosition = buf.position();
          
          StringBuffer key = new StringBuffer();
          StringBuffer value = new StringBuffer();
          
          char keyChar;
          char valueChar;
          while (buf.hasRemaining()) {
              while (buf.hasRemaining() && (keyChar = (char)buf.get()) != '\0') {
                  key.append(keyChar);
              }
              while (buf.hasRemaining() && (valueChar = (char)buf.get()) != '\0') {
                  value.append(valueChar);
              }
              this.setUserToken(key.toString(), value.toString());
              key.setLength(0);
              value.setLength(0);
          }
          if (logger.isTraceEnabled()) {
              logger.trace("loaded user tokens: " + Convert.mapToString(this.getUserTokens()));
          }
          
          return rec_type;
      }
      
      private static int checkLength(long length, long available, String what) throws IOException {
          if (length < 0 || length > available) {
              throw new GGException("Invalid " + what + " length in trail: " + length + " (available: " + available + ")");
          }
          return (int)length;
      }
      
      private static final byte[] concat(byte[] first, byte[] second) {
          if (first == null || second == null) {
              return (first != null) ? first : second;
          }
            byte[] joined = new byte[first.length + second.length];
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            return joined;
      }
    
    public DateString getAuditTimestamp() {
        return auditTimestamp;
    }
    private void setAuditTimestamp(Date d) {
        if (this.auditTimestamp == null) {
            this.auditTimestamp = new DateString(d);
        }
        else if (! auditTimestamp.getDate().equals(d)) {
            logger.warn("auditTimestamp changed between operations? oldTS=" + this.auditTimestamp + ", newTS=" + d);
        }
    }
    
    public TableName getTableName() {
        return tableName;
    }
    private void setTableName(TableName t) {
        if (this.tableName == null) {
            this.tableName = t;
        }
        else if (! this.tableName.equals(t)) {
            logger.warn("tableName changed between operations? old=" + this.tableName + ", new=" + t);
        }
    }
    
    public long getSeqNo() {
        return seqno;
    }
    public long getRba() {
        return rba;
    }
    public GGTranID getTranID() {
        return tranID;
    }
    private void setPosition(long auditPos, int auditRBA) {
        if (this.seqno == -1) {
            this.seqno = auditPos;
        }
        else {
            if (this.seqno != auditPos) {
                logger.warn("seqno changed between operations? old=" + this.seqno + ", new=" + auditPos);
            }
        }
        
        if (this.rba == -1) {
            this.rba = auditRBA;
        }
        else {
            if (this.rba != auditRBA) {
                logger.warn("rba changed between operations? old=" + this.rba + ", new=" + auditRBA);
            }
        }
        
        this.tranID = GGTranID.getID(seqno, rba);
    }
    
    public DsOperation.OpType getOpType() {
        return this.recordOpType;
    }
    
    private void setOpType(DsOperation.OpType t) {
        if (this.recordOpType == DsOperation.OpType.UNDEFINED) {
            this.recordOpType = t;
        }
        else {
            if (this.recordOpType != t) {
                logger.warn("recordOpType changed between operations? old=" + this.recordOpType + ", new=" + t);
            }
        }
    }
    
    private byte[] lobJoin(byte[] first, int foff, int flen, byte[] second, int soff, int slen) {
        byte[] retBytes = new byte[flen + slen];
        int rind = 0;
        
        if (first != null) {
            for (int i = foff; i < foff + flen; i++) {
                retBytes[rind++] = first[i];
            }
        }
        
        for (int i = soff; i < soff + slen; i++) {
            retBytes[rind++] = second[i];
        }
        
        return retBytes;
    }
    
  public static class DataImage2
  {
    /* Actual bytes in the data image.
    */
   private byte[] _byteRep;

    /* List of column data.
     */
    private List  _columns = null;

    /* Transaction indicator.
     */
    private int _txIndicator;

    /* True if this image contains only lobs.
    */
    private boolean _lobOnly = false;

    /* Indicates whether this is a before or after image*/
    private boolean before = true;

    private DataOperation parent = null;
    
    
    /* Field compression values.
     */
    public static final int FIELDS_UNKNOWN = -1;
    public static final int FIELDS_UNCOMPRESSED = 0;
    public static final int FIELDS_COMPRESSED = 1;
    public static final int FIELDS_PKCOMPRESSED = 2;
    public static final int FIELDS_BYTECOMPRESSED = 3;

    private static String[] _fieldCompressionNames =
    {
      "Uncompressed",
      "Field Compressed",
      "Field PK Compressed",
      "Byte Compressed"
    };
   
    private int _fieldCompressionType = FIELDS_UNKNOWN;
    
    /************************************************************************/
    /***********************                         ************************/
    /***********************    Constructors/Init    ************************/
    /***********************                         ************************/
    /************************************************************************/

    public DataImage2(DataOperation parent, int txIndicator)
    {
      _byteRep     = null;
      _txIndicator = txIndicator;
      this.parent = parent;
    }
    
    public DataImage2(DataOperation parent, byte[] byteRep)
    {
      _byteRep = byteRep;
      _txIndicator = -1;
      this.parent = parent;
    }    

    /* Whether this is a before or after image*/
   public boolean isBefore()
    {
      return before;
    }
    
    public void setBefore(boolean before)
    {
      this.before = before;
    }

    /** Gets the parent data operation for this image. */
    public DataOperation getParent()
    {
      return parent;
    }

    
      protected byte[] getByteRep()
    {
      return null;
    }
    

    /**
     * Include only the lobs in this data image
     */
    public void setLobOnly()
    {
      _lobOnly = true;
    }
    
    public void addColumn(DataImageColumn newColumn)
    {
      if (_columns == null)
        _columns = new ArrayList();

      _columns.add(newColumn);
    }

    /**
     * Gets the list of columns in this data image.  This may return null.
     */
    public List getColumns()
    {
      return _columns;
    }

    /**
     * Gets a column in this data image by index.
     */
    public DataImageColumn getColumn(int columnIndex)
    {
      if (_columns == null)
        return null;

      Iterator it = _columns.iterator();
      while(it.hasNext())
      {
        DataImageColumn col =
          (DataImageColumn)it.next();

        if (col.getIndex() == columnIndex)
        {
          return col;
        }
      }
      
      return null;
    }

    /**
     * Sets the columns in this data image.
     */
    public void setColumns(List _columns)
    {
      this._columns = _columns;      
    }
    
    /**
     * Returns the transaction indicator.
     */
    public int getTxIndicator()
    {
      return _txIndicator;
    }
    
    /**
     * Sets the transaction indicator for this image.
     */
    public void setTxIndicator(int indicator)
    {
      _txIndicator = indicator;
    }

    /** Gets the field compression type. */
    public int getFieldCompressionType()
    {
      return _fieldCompressionType;
    }
    
    /** Sets the field compression type. */
    public void setFieldCompressionType(int compressionType)
    {
      _fieldCompressionType = compressionType;
    }
    
    /** Gets the type field compression name. */
    public String getFieldCompressionTypeName()
    {
      return (_fieldCompressionType == FIELDS_UNKNOWN) ? "Unknown" : _fieldCompressionNames[_fieldCompressionType];
    }

    @Override
    public String toString()
    {
      String dumpStr = "Transaction: " + DataOperation.getTxIndicatorName(_txIndicator) + 
       " Compression: " + (_lobOnly ? "LOB" : getFieldCompressionTypeName()) + "\n";

      String hex = "";
      String ascii = "";
      String columns = "";
      Iterator it = (_columns == null) ? Collections.emptyIterator() : _columns.iterator();
      while (it.hasNext())
      {
        DataImageColumn dic = (DataImageColumn)it.next();
        int index = dic.getIndex();
        int len = dic.getBytes().length;
        
        byte[] indexLenBytes = new byte[4];
        indexLenBytes[0] = (byte)(index / 256);
        indexLenBytes[1] = (byte)(index % 256);
        indexLenBytes[2] = (byte)(len / 256);
        indexLenBytes[3] = (byte)(len % 256);
        String indexHex = TrailUtil.bytesToHex(indexLenBytes, 0, 2);
        String lenHex   = TrailUtil.bytesToHex(indexLenBytes, 2, 2);

        columns += index + " (x" + indexHex + ")  " + len + " (x" + lenHex + ")\n";

        hex += indexHex;
        hex += lenHex;
        hex += TrailUtil.bytesToHex(dic.getBytes(), 0, len);
        
        ascii += TrailUtil.bytesToAscii(indexLenBytes, 0, 2);
        ascii += TrailUtil.bytesToAscii(indexLenBytes, 2, 2);
        ascii += TrailUtil.bytesToAscii(dic.getBytes(), 0, len);
      }

      int newLineCounter = 0;
      int hexCount = 0;
      int asciiCount = 0;
      String hexLine = "";
      String asciiLine = "";
      for (int i = 0; i < hex.length(); i++)
      {
        hexLine += hex.charAt(i);
        if (++hexCount == 4)
        {
          hexLine += " ";
          hexCount = 0;
        }
        
        if (++asciiCount == 2)
        {
          asciiLine += ascii.charAt(i/2);
          asciiCount = 0;
        }

        if (++newLineCounter == 40)
        {
          dumpStr += hexLine + " | " + asciiLine + "\n";
          newLineCounter = 0;
          hexLine = "";
          asciiLine = "";
        }
      }
        
      if (newLineCounter != 0)
      {
        if (hexLine.length() < 50)
        {
          for (int i = hexLine.length(); i < 50; i++)
            hexLine += " ";
        }

        dumpStr += hexLine + " | " + asciiLine + "\n";          
      }
      
      dumpStr += "\n" + columns;
      
      return dumpStr;
    }

    /**
     * Gets a byte representation of this object.
     */
    public byte[] getBytes()
    {
      if (_byteRep == null)
      {
        _byteRep = getByteRep();
      }

      return _byteRep;
    }

    /**
     * Clears the cached byte representation.
     */
    public void invalidateBytes()
    {
      _byteRep = null;
    }

  }
}
