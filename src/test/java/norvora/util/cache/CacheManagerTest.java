/*
 * Exercises the default group "norvora-group" and named groups: one cache instance per name,
 * listener events, hit and miss statistics, loaders behind get and getAll, the rules for creating
 * groups, a race between get and getAll on one key, and startup without cache.properties. Recorder
 * and UpperCaseLoader are also used by CacheConfigurationTest.
 */
package norvora.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.cache.exception.CacheGroupNameAlreadyExists;
import norvora.util.cache.exception.InvalidCacheGroupName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The default cache group on Ehcache and named groups.
 */
class CacheManagerTest {

  /** Records what a listener hears. */
  static class Recorder implements CacheListener<String> {

    /**
     * Each event is appended in the order heard, as its kind followed by the key.
     */
    final List<String> events = new ArrayList<String>();

    public void onPut(String key) {
      events.add("put " + key);
    }

    public void onUpdate(String key) {
      events.add("update " + key);
    }

    public void onRemove(String key) {
      events.add("remove " + key);
    }

    public void onEvict(String key) {
      events.add("evict " + key);
    }

    public void onClear() {
      events.add("clear");
    }
  }

  /** Loads the upper case of a key, except "none". */
  static class UpperCaseLoader extends CacheLoaderAdapter<String, String> {

    /**
     * Null for "none" stands for a key the loader has no value for; the tests expect that key to
     * be absent from the results of get and getAll.
     */
    public String load(String key) {
      return "none".equals(key) ? null : key.toUpperCase();
    }
  }

  @Test
  void defaultGroupGivesEhcacheCachesWithLoadersListenersAndStatistics() {

    CacheGroup group = CacheManager.getDefaultCacheGroup();
    assertEquals("norvora-group", group.getName());
    Cache<String, String> cache = group.getCache("people");
    // getCache returns the same instance for a name, so the listener added here hears every later
    // change to "people".
    assertSame(cache, group.getCache("people"));
    Recorder recorder = new Recorder();
    cache.addListener(recorder);

    cache.put("a", "1");
    cache.put("a", "2");
    assertEquals("2", cache.get("a"));
    assertNull(cache.get("b"));
    // Trace: get("a") counts one hit, get("b") with no loader counts one miss, and the peek below
    // comes later, so hits 1, misses 1, size 1, that one entry in the "memory" layer.
    CacheStatistics stats = cache.getStatistics(CacheStatistics.Accuracy.guaranteed);
    assertEquals(1, stats.getOverallStatistics().getHits());
    assertEquals(1, stats.getOverallStatistics().getMisses());
    assertEquals(1, stats.getOverallStatistics().getSize());
    assertEquals(1, stats.getLayerStatistics().get("memory").getSize());
    assertEquals("2", cache.peek("a"));
    assertTrue(cache.containsKey("a"));
    assertTrue(cache.containsValue("2"));
    assertEquals("2", cache.getEntry("a").getObject());
    assertNull(cache.getEntry("b"));
    assertEquals("2", cache.remove("a"));
    cache.put("c", "3");
    cache.clear();
    // The first put of "a" is heard as a put and the second as an update; gets, peeks and getEntry
    // add no events, while remove and clear add one each.
    assertEquals(Arrays.asList("put a", "update a", "remove a", "put c", "clear"),
      recorder.events);

    // With the loader, a miss on "x" loads "X" and keeps it, as the peek shows; getAll of "x", "y"
    // and "none" returns only the two keys the loader answered.
    cache.registerCacheLoader(new UpperCaseLoader());
    assertEquals("X", cache.get("x"));
    assertEquals("X", cache.peek("x"));
    assertNull(cache.get("none"));
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("x", "X");
    expected.put("y", "Y");
    assertEquals(expected, cache.getAll(new HashSet<String>(Arrays.asList("x", "y", "none"))));
    assertTrue(CacheManager.getCacheGroupNames().contains("norvora-group"));
  }

  @Test
  void namedGroupsAreCreatedFromAConfigurationAndFoundAgain() {

    // A group created by name is found again by that name, and its caches are apart from those of
    // the default group, which has no "one" in its own "numbers".
    CacheGroup second = CacheManager.createCacheGroup("second", config());
    assertSame(second, CacheManager.getCacheGroup("second"));
    assertTrue(CacheManager.getCacheGroups().contains(second));
    Cache<String, Integer> cache = second.getCache("numbers");
    cache.put("one", 1);
    assertEquals(Integer.valueOf(1), cache.get("one"));
    assertFalse(CacheManager.getDefaultCacheGroup().getCache("numbers").containsKey("one"));

    // A name already in use throws CacheGroupNameAlreadyExists, and a name with a dot throws
    // InvalidCacheGroupName.
    assertThrows(CacheGroupNameAlreadyExists.class,
      () -> CacheManager.createCacheGroup("second", config()));
    assertThrows(InvalidCacheGroupName.class,
      () -> CacheManager.createCacheGroup("with.dot", config()));
  }

  @Test
  void getAllReturnsAKeyThatAnotherThreadLoadedMeanwhile() throws Exception {

    Cache<String, String> cache = CacheManager.getDefaultCacheGroup().getCache("racing");
    // "loading" signals that the loader thread is inside load for "k", and "release" lets that
    // load finish once the bulk thread has started on the same key.
    CountDownLatch loading = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    cache.registerCacheLoader(new CacheLoaderAdapter<String, String>() {

      public String load(String key) {
        loading.countDown();
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        return "V";
      }
    });
    Thread loader = new Thread(() -> cache.get("k"));
    loader.start();
    loading.await();
    List<Map<String, String>> all = new ArrayList<Map<String, String>>();
    Thread bulk = new Thread(() -> all.add(cache.getAll(Collections.singleton("k"))));
    bulk.start();
    // The bulk load misses, then waits for the key's lock that the loading thread holds.
    for (int i = 0; i < 5000 && bulk.getState() != Thread.State.BLOCKED; i++) {
      // The wait is capped at about 5000 sleeps of one millisecond, so the test goes on even if
      // the bulk thread is never seen BLOCKED.
      Thread.sleep(1);
    }
    release.countDown();
    loader.join();
    bulk.join();
    // The test expects getAll to return the value that the other thread loaded, not to miss it;
    // joining the bulk thread makes its write to the list visible here.
    assertEquals(Arrays.asList(Collections.singletonMap("k", "V")), all);
  }

  @Test
  void defaultsServeWhenCachePropertiesAreMissing() throws Exception {

    // This loader defines its own copies of the classes of norvora.util.cache from the same code
    // location and hides every resource ending in "/cache.properties", so CacheManager starts
    // again without that file.
    URL classes = CacheManager.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader hiding = new URLClassLoader(new URL[] {classes},
      CacheManager.class.getClassLoader()) {

      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          // Only classes under norvora.util.cache. are defined by this loader, which is then their
          // own loader; every other class comes from the parent.
          if (c == null && name.startsWith("norvora.util.cache.")) {
            c = findClass(name);
          }
          return c != null ? c : super.loadClass(name, resolve);
        }
      }

      @Override
      public URL getResource(String name) {
        return name.endsWith("/cache.properties") ? null : super.getResource(name);
      }
    }) {
      Class<?> manager = hiding.loadClass(CacheManager.class.getName());
      // A class other than the one already loaded proves that the copy was defined here and not
      // taken from the parent.
      assertNotSame(CacheManager.class, manager);
      assertNotNull(manager.getMethod("getDefaultCacheGroup").invoke(null));
    }
  }

  /**
   * A new stream is built on each call; the group holds up to 100 entries in memory, eternal and
   * without disk overflow.
   */
  private static InputStream config() {

    return new ByteArrayInputStream(("<ehcache updateCheck='false'>"
      + "<defaultCache maxElementsInMemory='100' eternal='true' overflowToDisk='false'/>"
      + "</ehcache>").getBytes());
  }
}
