package oracle.goldengate.datasource.metadata.provider;

import java.util.HashMap;
import java.util.Map;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MetaData Store is an abstraction layer for Metadata providers.  This
 * store is responsible for fetching metadata from the provider.
 * It also maintains a cache of metadata in-memory.
 */
public class TargetMetaDataStore {
    private final static Logger logger = LoggerFactory.getLogger(TargetMetaDataStore.class);
	
    
    /*
     * Singleton instance.
     */
    private static TargetMetaDataStore INSTANCE = new TargetMetaDataStore();
    
    // The concrete metadata provider to use for fetching metadata
    private TargetMetaDataProvider targetMetaDataProvider = null;
    
    // Metadata from the provider is stored off in this store.  The key is the table name
    private Map<TableName, TableMetaData> metaDataStore = new HashMap<TableName, TableMetaData>();
    
    // Entity metadata cached from the provider.
    private EntityMetaData entityMetaData = null;

    // Non-instantiable - block construction
    private TargetMetaDataStore(){};    
    
    /**
     * Get the metadata of the entity (Metadata Provider) 
     */
    public EntityMetaData getEntityMetaData(){
        if(entityMetaData == null){
        	// Fetched lazily on first call and then reused; a null answer from the provider is not
        	// cached, so the provider is asked again next time.
        	entityMetaData = this.targetMetaDataProvider.getEntityMetaData();
        }
        return entityMetaData;
    }    

        


    /**
     * Removes metadata for the input table from the in-memory store.
     */
    public void invalidateMetaData(TableName tableName){
        if(logger.isDebugEnabled()){
    	  logger.debug("Invalidating table metadata from cache. Table name "+tableName);        	
        }
        // Only the table entry is removed; cached entity metadata is kept until
        // unsetMetaDataProvider.
        metaDataStore.remove(tableName);
    }
    
    /**
     * Retrieves the cached metadata for the table given the <tt>TableName</tt>. If cached metadata does not
     * exist then the metadata is retrieved from the metadata provider.
     *          
     * @param tableName - Source table name.
     * @return TableMetaData - The table's metadata.
     * @throws ResolutionException If there is an error in the resolution of table metadata.
     */
    public TableMetaData retrieveMetaData(TableName tableName) throws ResolutionException {
        if(logger.isDebugEnabled()){
           logger.debug("Resolving metadata for table "+tableName.getOriginalName());        	
        }
        TableMetaData tableMetaData = metaDataStore.get(tableName);
         
        if(tableMetaData == null){
            if(logger.isDebugEnabled()){
    	        logger.debug("Metadata not in cache. Retriving metadata from target. "+tableName.getOriginalName());        	
            }          
            // A null result is still stored below, so a table with no metadata keeps returning
            // null from the cache until invalidateMetaData removes it.
            tableMetaData = targetMetaDataProvider.resolve(tableName);
            // The HashMap is not synchronized, so concurrent lookups on the singleton need outside
            // coordination.
            metaDataStore.put(tableName, tableMetaData);
        }
        return tableMetaData;
    }
    
    /**
     * Retrieves the singleton instance.
     */
    public static TargetMetaDataStore getInstance(){
    	return INSTANCE;
    }  
           
    /**
     * Sets the Metadata Provider if not already initialized
     */
    public static void setMetaDataProvider(TargetMetaDataProvider targetMetaDataProvider){
    	// First provider wins: later calls are ignored until unsetMetaDataProvider clears it, so a
    	// replacement must unset first.
    	if(!INSTANCE.isMetaDataProviderInitialized()){
    		INSTANCE.targetMetaDataProvider = targetMetaDataProvider;
    	}
    }
    
    private boolean isMetaDataProviderInitialized(){
    	return targetMetaDataProvider != null;
    }
    
    /**
     * Gets the Metadata Provider
     */   
    public TargetMetaDataProvider getMetaDataProvider(){
    	return targetMetaDataProvider;
    }
    
    /**
     * Resets the Metadata Provider and the cached entity metadata.
     */      
    public static void unsetMetaDataProvider(){
    	 INSTANCE.targetMetaDataProvider = null;
    	 // Cleared together with the provider so getEntityMetaData asks the next provider instead
    	 // of returning stale data; cached table metadata is not cleared here.
    	 INSTANCE.entityMetaData = null;
    }
}
