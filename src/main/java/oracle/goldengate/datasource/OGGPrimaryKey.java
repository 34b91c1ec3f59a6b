/*
 * Declares one method that produces a String key from table metadata, an operation and a boolean
 * flag.
 */
package oracle.goldengate.datasource;

import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.meta.TableMetaData;

/**
 *
 *          Interface for generating primary key
 */
public interface OGGPrimaryKey {
    String getKey(TableMetaData tMeta, Op op, boolean beforePK);
}
