package oracle.goldengate.datasource;

import java.util.EventObject;
import java.util.List;

import oracle.goldengate.datasource.meta.DsMetaData;

/**
 * Base class for events sent to data-source listeners; each subclass sends itself to the matching
 * doProcess overload of a filter.
 */
public abstract class DsEvent extends EventObject {
	private static final long serialVersionUID = 2982406806460015266L;
	private final String desc;
	private final DsMetaData meta;
	/**
	 * Package-private so that subclasses and other classes in this package can read the flags
	 * directly.
	 */
	final int flags;
	/**
	 * Null unless the five-argument constructor is given one.
	 */
	private final GGTranID checkpoint;
	
	
	public DsEvent(Object eventSource, String desc) {
		this(eventSource, null, desc, null, 0);
	}

	
	public DsEvent(Object eventSource, String desc, int flags) {
		this(eventSource,null, desc, null, flags);
	}


	public DsEvent(Object eventSource, String desc, DsMetaData metaData) {
		this(eventSource, null, desc, metaData, 0);
	}

	public DsEvent(Object eventSource, GGTranID checkpoint, String desc, DsMetaData metaData, int flags) {
		super(eventSource);
		this.desc = desc;
		this.meta = metaData;
		this.flags = flags;
		this.checkpoint = checkpoint;
	}


	/**
	 * Processes the list of filters until the event is rejected, or until
	 * all filters have been invoked.
	 * 
	 * @param filterList The filters to apply, in order.
	 * @return True if all filters approve the operation, false otherwise.
	 */
	public boolean passes(List<DsEventFilter> filterList) {
		// Stops at the first filter that rejects the event, so the filters after it are never
		// called; an empty list passes.
		for (DsEventFilter filter : filterList) {
			if (!passes(filter))
				return false;
		}
		return true;
	}
	
	
	/**
	 * Calls the filter doProcess method appropriate to the event type.
	 * @param eventFilter The filter to apply.
	 * @return true if th event passes the event filter.
	 */
	public abstract boolean passes(DsEventFilter eventFilter);
	
	
	/** 
	 * Same as the getSource method.
	 * @return The object on which the event initially occurred.
	 */
	public Object getEventSource() {
		return getSource();
	}

	
	public DsMetaData getMetaData() { return meta; }

	
	public GGTranID getCheckpoint() { return checkpoint; }

	
	/**
	 * Returns the description, which may be null when the constructor was given none.
	 */
	@Override
	public String toString() { return desc; }
}
