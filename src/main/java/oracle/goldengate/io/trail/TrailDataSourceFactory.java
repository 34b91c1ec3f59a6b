/*
 * Creates the single TrailDataSource for a configuration. It tracks live factories with a counter
 * that the constructor increments and shutdown decrements.
 */
package oracle.goldengate.io.trail;

import java.io.File;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.factory.DataSourceFactory;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory creating a single {@link TrailDataSource}.
 */
public class TrailDataSourceFactory
    extends DataSourceFactory
{
    private static final Logger logger =
                    LoggerFactory.getLogger(TrailDataSourceFactory.class);

    private static final InstanceCounter counter =
                    new InstanceCounter(1, TrailDataSourceFactory.class);


    // source definitions file.
    private File sourceDefsFile;

        

    /**
     * Constructor; required.
     *
     * @param config the datasource configuration
     */
    public TrailDataSourceFactory(DsConfiguration config) {
        super(config);

        counter.increment();

        sourceDefsFile = config.getSourceDefsFile();

        logger.debug("constructing: " + counter);
    }
        
        

    /**
     * Holds the source made by createDataSource; a non-null value makes any later call fail.
     */
    TrailDataSource dataSource = null;

    /**
     * Creates the data source; only one instance may be created.
     */
    @Override
    protected GGDataSource createDataSource() {
        // A second call throws ConfigException instead of building another source, so each factory
        // yields at most one TrailDataSource.
        if (dataSource != null) {
            throw new ConfigException("Instance already created, " + counter);
        }

        dataSource = new TrailDataSource(getConfig(), getMetaData());
        logger.info("Created " + dataSource);


        return dataSource;
    }


    /**
     *  Tear-down all resources for this DataSource.
     */
    @Override
    public void shutdown() {
            super.shutdown();
            logger.debug("shutting down: " + counter);

            // This decrement balances the constructor's increment and runs after super.shutdown.
            counter.decrement();
    }
}
