package oracle.goldengate.datasource;

import java.io.IOException;
import java.io.Reader;

import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.InstanceCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource holding a supplied XML input reader.
 * 
 * <p>
 * Status: XML Datasource prototype; starting, suspending and resuming
 * are not supported yet.
 * </p>
 * 
 */
public class XMLDataSource extends AbstractDataSource {

    private static final Logger logger = LoggerFactory.getLogger(XMLDataSource.class);

    /**
     * The counter is raised in the constructor and lowered in close, so it tracks instances not
     * yet closed.
     */
    private static final InstanceCounter counter = new InstanceCounter(1, XMLDataSource.class);

    private Reader xmlInput;

    public XMLDataSource(Reader xml, DataSourceConfig config, DsMetaData dsMeta) {
        super(config, dsMeta);
        counter.increment();

        this.xmlInput = xml;
    }

    @Override
    public void close() {

        // The superclass is closed first. A failure there skips the counter decrement and leaves
        // the reader open.
        super.close();

        logger.debug("Closing, " + this.getName());
        // Each close call lowers the counter, so one close per instance keeps the count balanced.
        counter.decrement();

        try {
            // An IOException from the reader is logged and swallowed, so close itself does not
            // fail for it.
            this.xmlInput.close();
        } catch (IOException ioe) {
            logger.warn("exception closing input stream, " + ioe);
        }
    }

    @Override
    public String toString() {
        return "XmlDataSource[ " + super.toString() + "]";
    }

    /** Start consuming the input; not supported yet. */
    @Override
    public void start() {
        // start, suspend and resume always throw. This source can be built and closed, but not
        // run.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** Suspend consuming the input; not supported yet. */
    @Override
    public void suspend() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** Resume input consumption; not supported yet. */
    @Override
    public void resume() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
