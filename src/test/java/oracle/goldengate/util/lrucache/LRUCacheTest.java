/*
 * Checks that LRUCache keeps every entry after more than its in-memory limit is stored, holding
 * the rest as spilled, and that iteration, get, remove, stats and clear see every entry. A second
 * test removes keys through the map while iterating its key set and expects the remaining keys and
 * values intact.
 */
package oracle.goldengate.util.lrucache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class LRUCacheTest {

  @Test
  void keepsEveryEntryPastItsInMemoryLimit() {
    Object shared = new Object(); // not serializable: stays in memory, referenced by spilled values
    Map<String, List<Object>> initial = new TreeMap<>();
    initial.put("k0", new ArrayList<>(Arrays.asList("v0", shared)));
    // Limit 2 with one initial entry; after nine more puts, two entries are expected in memory and
    // the rest spilled.
    LRUCache<String, List<Object>> cache = new LRUCache<>(2, initial);
    for (int i = 1; i < 10; i++) {
      cache.put("k" + i, new ArrayList<>(Arrays.asList("v" + i, shared)));
    }

    assertEquals(10, cache.size());
    Set<String> seen = new TreeSet<>();
    for (Iterator<LRUCacheEntrySet<String, List<Object>>> it = cache.iterator(); it.hasNext();) {
      LRUCacheEntrySet<String, List<Object>> e = it.next();
      assertEquals("v" + e.key.substring(1), e.value.get(0));
      seen.add(e.key);
    }
    assertEquals(10, seen.size());
    assertEquals("v0", cache.get("k0").get(0));
    // k1 must come back holding the very same shared object, as assertSame checks.
    assertSame(shared, cache.get("k1").get(1));
    assertEquals("v2", cache.remove("k2").get(0));
    assertEquals(9, cache.size());
    // After k2 is removed: 9 entries, 2 in memory and 7 spilled.
    assertTrue(cache.getStats().contains("in memory=2, spilled=7,"), cache.getStats());

    cache.clear();
    assertEquals(0, cache.size());
    assertFalse(cache.containsKey("k5"));
  }

  @Test
  void keySetIterationSurvivesRemovalThroughTheMap() {
    // Limit 3 with eight keys, so most keys are out of memory when iteration starts.
    Map<String, String> cache = new LRUCache<>(3, new TreeMap<>());
    for (int i = 0; i < 8; i++) {
      cache.put((i % 2 == 0 ? "a" : "b") + i, "v" + i);
    }
    Iterator<String> it = cache.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith("a")) {
        // Removing through the map rather than the iterator must neither break the iteration nor
        // lose any b key.
        cache.remove(key);
      }
    }
    assertEquals(new TreeSet<>(Arrays.asList("b1", "b3", "b5", "b7")), new TreeSet<>(cache.keySet()));
    assertEquals("v7", cache.get("b7"));
    assertEquals("v1", cache.get("b1"));
  }
}
