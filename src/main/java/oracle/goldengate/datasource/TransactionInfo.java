package oracle.goldengate.datasource;

import java.nio.charset.StandardCharsets;

/**
 * Class to hold transaction information about Xid and Csn for a transaction.
 * It is also useful for a class to contain Xid/Csn as transaction header and/or footer
 * for a transaction.
 */
public class TransactionInfo {

    private byte[] xid;
    private byte[] csn;
    private String xidStr;
    private String csnStr;

    public void setXid(byte[] xidIn) {

        // The check is by reference. Passing the same array again after changing its bytes keeps
        // the old string.
        if (xidIn == xid) {
            return;
        } else {
            xid = xidIn;
            xidStr = getXidAsString(xid);
        }
    }

    public void setCsn(byte[] csnIn) {

        if (csnIn == csn) {
            return;
        } else {
            // The string form is decoded once here, so getCsnStr stays cheap. A null array gives a
            // null string.
            csn = csnIn;
            csnStr = getCsnAsString(csn);
        }
    }

    public String getXidStr() {
        return xidStr;
    }

    public String getCsnStr() {
        return csnStr;
    }

    /**
     * Convert a CSN into string representation by decoding its bytes as UTF-8.
     *
     * @param csn The CSN to be converted into a string.
     * @return The CSN as a string, or null if the CSN is null.
     */
    public String getCsnAsString(byte[] csn) {

        if (csn == null) {
            return null;
        }
        // Bytes that are not valid UTF-8 are replaced with U+FFFD rather than raising an error.
        return new String(csn, StandardCharsets.UTF_8);
    }

    /**
     * Convert a transaction Xid into string representation by decoding its
     * bytes as UTF-8.
     *
     * @param xid Transaction identifier to be converted into a string.
     * @return The transaction identifier as a string, or null if the Xid is null.
     */
    public String getXidAsString(byte[] xid) {
        if (xid == null) {
            return null;
        }
        return new String(xid, StandardCharsets.UTF_8);
    }

}
