package oracle.goldengate.util.lrucache;

/**
 * One key and value handed out by {@link LRUCache#iterator()}.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class LRUCacheEntrySet<K, V> {
  /**
   * For a spilled entry the value is a fresh copy, so changing it does not change the cache.
   */
  public final K key;
  public final V value;

  public LRUCacheEntrySet(K key, V value) {
    this.key = key;
    this.value = value;
  }
}
