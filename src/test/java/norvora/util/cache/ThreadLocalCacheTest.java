/*
 * Tests the thread-local cache groups. Each thread gets one group of its own, returned again on
 * repeat calls, and create gives a separate one. A cache in that group is driven through its
 * loader, listener, statistics, expiry and eviction approver. A second test checks that a
 * configuration change reaches existing groups while another thread builds a new group. The static
 * block sets the one-second time-to-live before any test asks for the cache. RegisteringGroup's
 * static flags are shared between the second test and the thread that its getName starts.
 */
package norvora.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.cache.exception.CacheOperationException;
import norvora.util.cache.internal.admin.ConfigurableCache;
import norvora.util.cache.internal.impl.ThreadLocalCacheGroup;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.configuration.internal.NorvoraConfigurationManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.Test;

/**
 * Thread-local multi-instance caches.
 */
class ThreadLocalCacheTest {

  static {
    // Entries of the cache "short" live one second.
    System.setProperty("norvora.cache.thread-group.short.timeToLive", "1");
  }

  @Test
  void threadLocalCachesLoadEvictWithVetoesAndCount() throws Exception {

    CacheGroup group = CacheManager.getThreadLocalCacheGroup();
    assertSame(group, CacheManager.getThreadLocalCacheGroup());
    assertNotSame(group, CacheManager.createThreadLocalCacheGroup());
    // A single-thread executor asks from another thread and must get a different group, so the
    // group is bound to the calling thread.
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      assertNotSame(group, other.submit(CacheManager::getThreadLocalCacheGroup).get());
    } finally {
      // Shut down in finally so the executor thread does not outlive a failed assertion.
      other.shutdown();
    }

    // The cache named "short" picks up the one-second lifetime from the property pattern
    // norvora.cache.thread-group.<cache>.timeToLive.
    Cache<String, String> cache = group.getCache("short");
    CacheManagerTest.Recorder recorder = new CacheManagerTest.Recorder();
    cache.addListener(recorder);
    cache.registerCacheLoader(new CacheManagerTest.UpperCaseLoader());
    // The first get misses and the loader gives "A". The second get is a hit, which the statistics
    // below count.
    assertEquals("A", cache.get("a"));
    assertEquals("A", cache.get("a"));
    cache.put("kept", "k");
    // Expected figures are 1 hit and 1 miss from the two gets, and size 2 for "a" and "kept".
    CacheStatistics stats = cache.getStatistics(CacheStatistics.Accuracy.bestEffort);
    assertEquals(1, stats.getOverallStatistics().getHits());
    assertEquals(1, stats.getOverallStatistics().getMisses());
    assertEquals(2, stats.getOverallStatistics().getSize());

    // The approver vetoes eviction of "kept" only, so just "a" may be evicted once it has expired.
    cache.registerEvictionApprover((key, entry) -> !"kept".equals(key));
    // Sleep just past the one-second lifetime so both entries have expired.
    Thread.sleep(1100);
    // This put is what the test expects to trigger eviction: "a" goes, with one eviction counted
    // and an "evict a" event, while the veto keeps "kept".
    cache.put("b", "B");
    assertFalse(cache.containsKey("a"));
    assertTrue(cache.containsKey("kept"));
    assertTrue(recorder.events.contains("evict a"));
    // A null accuracy still yields statistics.
    assertEquals(1, cache.getStatistics(null).getOverallStatistics().getEvictions());

    cache.registerCacheLoader(new CacheLoaderAdapter<String, String>() {
      public String load(String key) throws Exception {
        throw new Exception("down");
      }
    });
    // A loader that throws makes get fail with CacheOperationException.
    assertThrows(CacheOperationException.class, () -> cache.get("none"));
  }

  /** A group that, once armed, has another thread create a group while its name is asked. */
  static class RegisteringGroup extends ThreadLocalCacheGroup {

    /**
     * Set at most once per arming. It is volatile so the test thread can see it and join that
     * thread.
     */
    static volatile Thread stRegistering;

    /**
     * Armed only after both test groups exist, so their own getName calls start no thread.
     */
    static volatile boolean stArmed;

    @Override
    public String getName() {

      // Only the first call after arming starts the thread that constructs a new group.
      if (stArmed && stRegistering == null) {
        stRegistering = new Thread(ThreadLocalCacheGroup::new);
        stRegistering.start();
        try {
          // The wait is bounded to 200 ms, so getName returns even if the new group cannot finish
          // constructing while this call is in progress.
          stRegistering.join(200);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
      return super.getName();
    }
  }

  @Test
  void configurationChangeReachesTheGroupsWhileAnotherRegisters() throws Exception {

    // Size setting of the cache named "registering", used by both groups.
    String key = "norvora.cache.thread-group.registering.size";
    System.setProperty(key, "5");
    // Reading the key first makes the configuration watch it. ConfigurationTest shows that only
    // keys read before are reported as changed.
    NorvoraConfigurationUtil.getConfiguration().getInt(key);
    ConfigurableCache<?, ?> first =
      (ConfigurableCache<?, ?>) new RegisteringGroup().getCache("registering");
    ConfigurableCache<?, ?> second =
      (ConfigurableCache<?, ?>) new RegisteringGroup().getCache("registering");
    System.setProperty(key, "6");
    // Armed after both groups exist, so the registering thread starts during the change
    // notification.
    RegisteringGroup.stArmed = true;
    NorvoraConfigurationManager.configurationChanged();
    // The join fails with a null pointer unless getName was called after arming, so it also checks
    // that the notification asked for the group name.
    RegisteringGroup.stRegistering.join();
    // Both existing groups must see the new size despite the concurrent registration.
    assertEquals(Integer.valueOf(6), first.getConfiguration().getSize());
    assertEquals(Integer.valueOf(6), second.getConfiguration().getSize());
  }
}
