/*
 * Checks that a CacheInvalidationMessage survives a round trip through its toString form, and that
 * CacheInvalidationHelper.invalidate removes one key of the named cache or, with a null key, all
 * of its entries.
 */
package norvora.util.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.cache.internal.CacheInvalidationHelper;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Invalidation messages and their handling.
 */
class CacheInvalidationTest {

  @Test
  void messageEncodesToOneStringAndDecodesBack() {

    CacheInvalidationMessage<Object> msg =
      new CacheInvalidationMessage<Object>("group", "cache", Arrays.asList("a", 1));
    CacheInvalidationMessage<Object> back =
      new CacheInvalidationMessage<Object>(msg.toString());
    assertEquals(msg, back);
    assertEquals(Arrays.asList("a", 1), back.getEntryKey());

    // With no group and a null key, both fields encode as "-", giving "-:cache:-", which decodes
    // back to nulls; a string with only two parts is rejected with IllegalArgumentException.
    CacheInvalidationMessage<String> noGroupNoKey =
      new CacheInvalidationMessage<String>("cache", (String) null);
    assertEquals("-:cache:-", noGroupNoKey.toString());
    CacheInvalidationMessage<String> decoded =
      new CacheInvalidationMessage<String>("-:cache:-");
    assertNull(decoded.getCacheGroupName());
    assertNull(decoded.getEntryKey());
    assertThrows(IllegalArgumentException.class,
      () -> new CacheInvalidationMessage<String>("only:two"));

    // The key of OtherKey's class is encoded into the string, but decoding it is expected to fail
    // with a RuntimeException whose cause is InvalidClassException.
    String other = new CacheInvalidationMessage<Object>("cache", new OtherKey()).toString();
    assertTrue(assertThrows(RuntimeException.class,
      () -> new CacheInvalidationMessage<Object>(other)).getCause() instanceof InvalidClassException);
  }

  /** A key of a class that a received message may not be decoded to. */
  static class OtherKey implements Serializable {
  }

  @Test
  void invalidateRemovesTheKeyOrClearsTheCache() {

    Cache<String, String> cache =
      CacheManager.getDefaultCacheGroup().getCache("invalidated");
    cache.put("a", "1");
    cache.put("b", "2");

    // This message carries no group name; after a round trip through its string it removes only
    // "a", leaving "b".
    String encoded = new CacheInvalidationMessage<String>("invalidated", "a").toString();
    CacheInvalidationHelper.invalidate(new CacheInvalidationMessage<String>(encoded));
    assertFalse(cache.containsKey("a"));
    assertTrue(cache.containsKey("b"));

    // A null key for the named group and cache clears every entry, so "b" is gone as well.
    CacheInvalidationHelper.invalidate(
      new CacheInvalidationMessage<String>("norvora-group", "invalidated", null));
    assertFalse(cache.containsKey("b"));
  }
}
