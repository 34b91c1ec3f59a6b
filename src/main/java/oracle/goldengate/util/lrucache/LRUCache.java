package oracle.goldengate.util.lrucache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map that keeps at most {@code limit} entries in memory, in least-recently-used order, and
 * moves the least recently used values out to a temporary file. No entry is dropped: a value
 * that was moved out is read back when it is looked up, replaced or removed, and is included by
 * every iteration.
 * <p>
 * Values are written with Java serialization. Objects in a value that are not
 * {@link Serializable} (listeners, connections and the like) are not written; the cache keeps
 * them in memory and the value read back refers to the same objects. Keys always stay in
 * memory.
 * <p>
 * Iterations ({@link #iterator()}, {@link #keySet()}, {@link #entrySet()}) run over a snapshot
 * of the keys, so the map may be changed through its own methods while they run. The cache is
 * not thread-safe.
 *
 * @param <K> key type
 * @param <V> value type, whose serializable parts are written to the spill file
 */
public class LRUCache<K, V> extends AbstractMap<K, V> {
  private static final Logger logger = LoggerFactory.getLogger(LRUCache.class);

  /**
   * A limit of 0 or less keeps nothing in memory: each insert is written out at once.
   */
  private final int limit;
  private final LinkedHashMap<K, V> memory;
  /** Offset and length in the spill file of each value that is not in memory. */
  private final Map<K, long[]> spilled = new LinkedHashMap<>();
  /** Objects kept in memory for the spilled values that refer to them; the index is the handle. */
  private final List<Object> retained = new ArrayList<>();
  private final Map<Object, Integer> retainedIndex = new IdentityHashMap<>();
  private File spillFile;
  private RandomAccessFile spillData;
  private long hits;
  private long loads;
  private long spills;

  /**
   * @param limit the number of entries kept in memory
   * @param initialContents entries copied into the new cache
   */
  public LRUCache(int limit, Map<K, V> initialContents) {
    this.limit = limit;
    // Access order makes get move an entry to the most recent end; removeEldestEntry is asked
    // after every insert.
    this.memory = new LinkedHashMap<K, V>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // An insert adds at most one entry, so spilling one eldest entry keeps memory at or under
        // the limit.
        if (size() > LRUCache.this.limit) {
          // The value is written out before the entry leaves memory, so no value is lost between
          // the two maps.
          spill(eldest.getKey(), eldest.getValue());
          return true;
        }
        return false;
      }
    };
    // Entries beyond the limit spill in the iteration order of initialContents; a null map throws
    // NullPointerException.
    putAll(initialContents);
  }

  @Override
  public int size() {
    // A key is never in both maps between calls, because values are unspilled before they are put
    // into memory.
    return memory.size() + spilled.size();
  }

  @Override
  public boolean containsKey(Object key) {
    return memory.containsKey(key) || spilled.containsKey(key);
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    // containsKey is tested first because a value stored as null also makes get return null.
    if (memory.containsKey(key)) {
      hits++;
      return memory.get(key);
    }
    if (!spilled.containsKey(key)) {
      return null;
    }
    // A reloaded value becomes the most recent entry and may push the current eldest out to the
    // file.
    V value = unspill(key);
    memory.put((K) key, value);
    return value;
  }

  @Override
  public V put(K key, V value) {
    // Unspilling first keeps the key out of both maps at once; the old value is read only to be
    // returned.
    V old = spilled.containsKey(key) ? unspill(key) : null;
    V previous = memory.put(key, value);
    // At most one of the two comes from a stored entry, because a key lives in only one map.
    return previous != null ? previous : old;
  }

  @Override
  public V remove(Object key) {
    if (memory.containsKey(key)) {
      return memory.remove(key);
    }
    // The value is read back to be returned and counts as a reload; its bytes stay in the file.
    return spilled.containsKey(key) ? unspill(key) : null;
  }

  /**
   * Removes every entry and deletes the spill file.
   */
  @Override
  public void clear() {
    memory.clear();
    spilled.clear();
    // Retained objects are released only here; replacing or removing entries does not drop them.
    retained.clear();
    retainedIndex.clear();
    if (spillData != null) {
      try {
        spillData.close();
      } catch (IOException e) {
        logger.warn("Unable to close LRUCache spill file " + spillFile, e);
      }
      // Deletion comes after closing so that no open handle is left on the file.
      if (!spillFile.delete()) {
        logger.warn("Unable to delete LRUCache spill file " + spillFile);
      }
      // The next spill creates a new file.
      spillData = null;
      spillFile = null;
    }
  }

  @Override
  public Set<K> keySet() {
    return new AbstractSet<K>() {
      @Override
      public Iterator<K> iterator() {
        return snapshotIterator(key -> key);
      }

      @Override
      public int size() {
        return LRUCache.this.size();
      }

      @Override
      public boolean contains(Object key) {
        return containsKey(key);
      }
    };
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return new AbstractSet<Map.Entry<K, V>>() {
      @Override
      public Iterator<Map.Entry<K, V>> iterator() {
        // peek reads spilled values without loading them into memory; setValue on these entries
        // changes only the entry.
        return snapshotIterator(key -> new SimpleEntry<>(key, peek(key)));
      }

      @Override
      public int size() {
        return LRUCache.this.size();
      }
    };
  }

  /**
   * Iterates over all entries, those in memory first, without changing their recency.
   *
   * @return an iterator over the entries present when it was created
   */
  public Iterator<LRUCacheEntrySet<K, V>> iterator() {
    // Each spilled value is deserialized afresh on every next().
    return snapshotIterator(key -> new LRUCacheEntrySet<>(key, peek(key)));
  }

  /**
   * @return the in-memory limit, the entry counts and how often values were found in memory,
   *         written out and read back
   */
  public String getStats() {
    return "LRUCache stats: limit=" + limit + ", in memory=" + memory.size()
        + ", spilled=" + spilled.size() + ", memory hits=" + hits + ", spills=" + spills
        + ", reloads=" + loads + ", spill file=" + (spillFile == null ? "none" : spillFile);
  }

  private <T> Iterator<T> snapshotIterator(Function<K, T> element) {
    // Keys are copied now: entries added later are not visited, and a key removed meanwhile is
    // still returned with a null value.
    List<K> keys = new ArrayList<>(size());
    keys.addAll(memory.keySet());
    keys.addAll(spilled.keySet());
    Iterator<K> it = keys.iterator();
    return new Iterator<T>() {
      private K last;

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public T next() {
        last = it.next();
        return element.apply(last);
      }

      @Override
      public void remove() {
        LRUCache.this.remove(last);
      }
    };
  }

  /** Returns the value without moving it into memory or changing the order. */
  private V peek(K key) {
    if (memory.containsKey(key)) {
      return memory.get(key);
    }
    long[] location = spilled.get(key);
    // A value read back is a new copy, so changes made to it are not written back to the file.
    return location == null ? null : read(location);
  }

  /** Reads a spilled value and forgets its location; the file space is freed by clear(). */
  private V unspill(Object key) {
    loads++;
    // The key must be spilled; callers check containsKey first, because a missing location cannot
    // be read.
    return read(spilled.remove(key));
  }

  private void spill(K key, V value) {
    try {
      // The value is serialized in memory first, so a failed serialization leaves the file and the
      // maps unchanged.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new SpillOutputStream(bytes)) {
        out.writeObject(value);
      }
      if (spillData == null) {
        // The file is created on the first spill only; deleteOnExit removes it if clear is never
        // called.
        spillFile = File.createTempFile("lrucache", ".spill");
        spillFile.deleteOnExit();
        spillData = new RandomAccessFile(spillFile, "rw");
        logger.debug("LRUCache spills to " + spillFile);
      }
      // Values are always appended and space is never reused, so the file grows until clear.
      // Spilling a 100-byte value twice leaves 200 bytes.
      long offset = spillData.length();
      spillData.seek(offset);
      spillData.write(bytes.toByteArray());
      // The location is stored as {offset, length}.
      spilled.put(key, new long[] { offset, bytes.size() });
      spills++;
    } catch (IOException e) {
      throw new GGException("Unable to write LRUCache entry for key " + key + " to " + spillFile, e);
    }
  }

  @SuppressWarnings("unchecked")
  private V read(long[] location) {
    try {
      // The cast cannot lose bits, since the length came from an int-sized byte array.
      byte[] bytes = new byte[(int) location[1]];
      spillData.seek(location[0]);
      spillData.readFully(bytes);
      // Each value is its own stream with its own header, so values can be read in any order.
      try (ObjectInputStream in = new SpillInputStream(new ByteArrayInputStream(bytes))) {
        return (V) in.readObject();
      }
    } catch (IOException | ClassNotFoundException e) {
      throw new GGException("Unable to read LRUCache entry at " + location[0] + " from " + spillFile, e);
    }
  }

  /** Handle written in place of an object that is kept in memory. */
  private static final class Retained implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int index;

    Retained(int index) {
      this.index = index;
    }
  }

  private final class SpillOutputStream extends ObjectOutputStream {
    SpillOutputStream(OutputStream out) throws IOException {
      super(out);
      // Without this call, replaceObject is never invoked.
      enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) {
      // Serializable objects are written with their fields; every other object, even the value
      // itself, becomes a handle.
      if (obj instanceof Serializable) {
        return obj;
      }
      // Identity lookup gives the same object the same handle across spills and keeps equal but
      // distinct objects apart.
      Integer index = retainedIndex.get(obj);
      if (index == null) {
        index = retained.size();
        retained.add(obj);
        retainedIndex.put(obj, index);
      }
      return new Retained(index);
    }
  }

  /** Resolves classes through the thread context class loader first, where plug-in classes are. */
  private final class SpillInputStream extends ObjectInputStream {
    SpillInputStream(InputStream in) throws IOException {
      super(in);
      // Without this call, resolveObject is never invoked.
      enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) {
      // A handle becomes the very object kept in memory, so the value read back shares it.
      return obj instanceof Retained ? retained.get(((Retained) obj).index) : obj;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      // If the context loader is null or cannot see the class, the default lookup of
      // ObjectInputStream is used.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader != null) {
        try {
          return Class.forName(desc.getName(), false, loader);
        } catch (ClassNotFoundException e) {
          // not visible there; fall back to the default lookup
        }
      }
      return super.resolveClass(desc);
    }
  }
}
