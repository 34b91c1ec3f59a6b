package oracle.goldengate.datasource.metadata.provider;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Implementation of {@link TargetMetaDataProvider} that does not provide
 * any table meta data.
 */
public class DefaultMetaDataProvider implements TargetMetaDataProvider {

	/**
	 * Kept only so the same property wiring used for other providers can set it; no method here
	 * reads it.
	 */
	private boolean autoConfigure = true;
	
	@Override
	public TableMetaData resolve(TableName tableName)
			throws ResolutionException 
	{
		// Always null: no table is ever resolved by this provider.
		return null;
	}

	@Override
	public boolean apply(TableMetaData tableMetaData) 
	{
		return false;
	}

	@Override
	public void init()
	{
	}

	@Override
	public EntityMetaData getEntityMetaData() 
	{
		return null;
	}

	@Override
	public void destroy() 
	{
	}

	/**
	 * Enable or disable auto configuration.
	 * @param autoConfigure true to enable auto configuration.
	 */
	public void setAutoConfigure(boolean autoConfigure) 
	{
		this.autoConfigure = autoConfigure;
	}

	/**
	 * @return true if auto configuration is enabled.
	 */
	public boolean isAutoConfigure() 
	{
		return this.autoConfigure;
	}
}
