package oracle.goldengate.datasource.conf;

import oracle.goldengate.datasource.meta.DbDataSourceMetaData;
import oracle.goldengate.datasource.meta.DefgenDataSourceMetaData;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.datasource.meta.UserExitDataSourceMetaData;

/**
 * The place from which the {@link DsMetaData} is constructed at the beginning
 * of a datasource run.<br/>
 * Each constant has an associated print name and {@link DsMetaData} provider
 * class.
 */
public enum MetaDataSrc {
  sourcedefs("SourceDefs", DefgenDataSourceMetaData.class),
  jdbc("JdbcMetaData", DbDataSourceMetaData.class),
  userexit("UserExitMetaData", UserExitDataSourceMetaData.class),
  dynamic("MetaData", DsMetaData.class);

  private String printName;
  private Class provider;

  /**
   * The print name and provider are stored but never read in this enum; toString() returns the
   * constant name, not the print name.
   */
  private MetaDataSrc(String propName, Class metaDataprovider) {
    printName = propName;
    provider = metaDataprovider;
  }

  @Override
  public String toString() {
    return name();
  }
}
