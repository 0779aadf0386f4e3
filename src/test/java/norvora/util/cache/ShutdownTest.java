/*
 * Checks that ShutdownListener.contextDestroyed and CacheManager.shutdown each end the caches, so
 * a cache obtained before either is expected to refuse further use with IllegalStateException.
 */
package norvora.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import norvora.util.cache.internal.ShutdownListener;

import org.junit.jupiter.api.Test;

/**
 * Shutting the caches down.
 */
class ShutdownTest {

  @Test
  void webApplicationStopAndShutdownEndTheCaches() {

    Cache<String, String> cache = CacheManager.getDefaultCacheGroup().getCache("ending");
    cache.put("a", "1");
    new ShutdownListener().contextDestroyed(null);
    assertThrows(IllegalStateException.class, () -> cache.put("b", "2"));

    // After the listener has ended the default group, getCache gives a working cache again, which
    // CacheManager.shutdown then ends.
    Cache<String, String> again = CacheManager.getDefaultCacheGroup().getCache("ending");
    again.put("a", "1");
    assertEquals("1", again.get("a"));
    CacheManager.shutdown();
    assertThrows(IllegalStateException.class, () -> again.get("a"));
  }
}
