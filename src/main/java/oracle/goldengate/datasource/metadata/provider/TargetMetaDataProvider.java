package oracle.goldengate.datasource.metadata.provider;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Interface for a target metadata provider used to fetch and apply metadata.
 * 
 *
 */
public interface TargetMetaDataProvider {
    /**
     * Resolves the metadata for a table by name from the metadata provider.
     * If no metadata exists a null value should be returned vsia the
     * metadata class.
     * @param tableName the table name
     * @return metadata for the table
     * @throws ResolutionException if there is an error fetching the metadata
     */
    public TableMetaData resolve(TableName tableName) throws ResolutionException;
    
    /**
     * Persists/applies the metadata to the store backing the metadata
     * provider.  
     * @param tableMetaData Metadata to store
     * @return true if the metadata was persisted, false if it is being ignored
     */
    public boolean apply(TableMetaData tableMetaData);
    
    /**
     * Initialization method.
     */
    public void init();
    
   /**
    * Destroy provider.
    */
    public void destroy();
    
    /**
     *  
     * Returns Entity metadata information.
     * 
     * @return Entity metadata for this provider
     */
     public EntityMetaData getEntityMetaData();
    
}
