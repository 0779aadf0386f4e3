/*
 * Checks that system properties under "norvora.cache.norvora-group." shape a cache of the default
 * group when it is created and again after NorvoraConfigurationManager.configurationChanged(), and
 * that a group built from Ehcache XML keeps its own timeouts.
 */
package norvora.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.cache.internal.admin.CacheConfiguration;
import norvora.util.cache.internal.admin.ConfigurableCache;
import norvora.util.configuration.internal.NorvoraConfigurationManager;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Caches configured from properties, when created and after a change.
 */
class CacheConfigurationTest {

  static {
    // The first key names the cache "sized" and the "*" keys hold for every cache of the group, so
    // "sized" gets size 5, FIFO and a time to live of 60, while time to idle, set by none, stays
    // null.
    System.setProperty("norvora.cache.norvora-group.sized.size", "5");
    System.setProperty("norvora.cache.norvora-group.*.evictionPolicy", "fifo");
    System.setProperty("norvora.cache.norvora-group.*.timeToLive", "60");
  }

  @Test
  void propertiesApplyWhenCreatedAndAfterAChange() {

    ConfigurableCache<String, String> cache =
      (ConfigurableCache<String, String>) CacheManager.getDefaultCacheGroup()
        .<String, String> getCache("sized");
    CacheConfiguration conf = cache.getConfiguration();
    assertEquals(Integer.valueOf(5), conf.getSize());
    assertEquals(CacheConfiguration.EvictionPolicy.FIFO, conf.getEvictionPolicy());
    assertEquals(Long.valueOf(60), conf.getTimeToLive());
    assertNull(conf.getTimeToIdle());
    cache.put("a", "1");

    // With size 0 the test expects the held entry gone and a new put not kept, while a get through
    // a loader still returns the loaded value, "C" for "c".
    System.setProperty("norvora.cache.norvora-group.sized.size", "0");
    NorvoraConfigurationManager.configurationChanged();
    assertEquals(Integer.valueOf(0), cache.getConfiguration().getSize());
    assertFalse(cache.containsKey("a"));
    cache.put("b", "2");
    assertFalse(cache.containsKey("b"));
    cache.registerCacheLoader(new CacheManagerTest.UpperCaseLoader());
    assertEquals("C", cache.get("c"));

    // Back at size 7, puts are kept again and the value loaded for "d" stays in the cache.
    System.setProperty("norvora.cache.norvora-group.sized.size", "7");
    NorvoraConfigurationManager.configurationChanged();
    assertEquals(Integer.valueOf(7), cache.getConfiguration().getSize());
    cache.put("b", "2");
    assertTrue(cache.containsKey("b"));
    assertEquals("D", cache.get("d"));
    assertTrue(cache.containsKey("d"));
  }

  @Test
  void timeoutsOfTheEhcacheConfigurationStayWhenNoPropertySetsThem() {

    // The XML sets eternal to false with a time to live of 60 seconds; the group's Ehcache manager
    // is then found by its name among all managers to check that the underlying cache is still not
    // eternal.
    CacheManager.createCacheGroup("expiring", new ByteArrayInputStream(("<ehcache updateCheck='false'>"
      + "<defaultCache maxElementsInMemory='100' eternal='false' timeToLiveSeconds='60'"
      + " overflowToDisk='false'/></ehcache>").getBytes())).getCache("entries");
    net.sf.ehcache.CacheManager group = net.sf.ehcache.CacheManager.ALL_CACHE_MANAGERS.stream()
      .filter(cm -> "expiring".equals(cm.getName())).findFirst().get();
    assertFalse(group.getEhcache("entries").getCacheConfiguration().isEternal());
  }
}
