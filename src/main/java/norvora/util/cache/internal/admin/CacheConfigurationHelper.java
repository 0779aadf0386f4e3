package norvora.util.cache.internal.admin;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheGroup;
import norvora.util.configuration.NorvoraConfigurationUtil;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains helper functionality to update the configuration of a
 * cache using the application configuration data and dynamic property
 * management
 */
public class CacheConfigurationHelper {

  /**
   * Observer that will be notified when a property is changed.
   */
  public abstract static class ApplicationConfigurationObserver implements
      Observer {

    /**
     * The unchecked cast is needed because the caches come from raw CacheGroup and Cache types.
     */
    @SuppressWarnings("unchecked")
    public void update(Observable arg, Object prop) {

      // Only String notifications are handled, taken as the name of the changed property; anything
      // else is ignored.
      if (prop != null && prop instanceof String) {
        String key = (String) prop;
        // The prefix check keeps unrelated properties away from the parser. A name with the prefix
        // but none of the four suffixes still throws InvalidPropertyNameException out of update.
        if (key.startsWith(kPreffix)) {
          String[] info = getCacheGroupAndCacheFromProperty(key);
          String cgName = info[0];
          // The group name from the property goes to the subclass; a null result is logged as
          // severe, and an empty collection does nothing.
          Collection<CacheGroup> cgs = getCacheGroups(cgName);
          if (cgs != null) {
            for (CacheGroup cg : cgs) {
              String cName = info[1];
              // Group-wide properties, named with "*", are skipped here; only a named cache is
              // reconfigured.
              if (!kAllSelector.equals(cName)) {
                Cache c = cg.getCache(cName);
                if (c != null) {
                  if (c instanceof ConfigurableCache) {
                    // The cache's whole configuration is reread, not just the changed property,
                    // under the group name taken from the property.
                    applyCacheConfiguration(cgName, (ConfigurableCache<Object, Object>) c);
                  } else {
                    log.log(Level.SEVERE, "Cache " + cName + " is not configurable.");
                  }
                } else {
                  log.log(Level.SEVERE, "Cache " + cName + " not found.");
                }
              }
            }
          } else {
            log.log(Level.SEVERE, "Cache group " + cgName + " not found.");
          }
        }

      }
    }

    /**
     * This method must be overridden so that the cache group to configure is
     * specified.
     * 
     * @param cacheGroupName
     *          The name of the cache group to be updated.
     */
    public abstract Collection<CacheGroup> getCacheGroups(String cacheGroupName);

  }

  /**
   * 
   * This exception is thrown when a property name for cache configuration is
   * invalid because it does not contain a cache group name and a cache name.
   */
  public static class InvalidPropertyNameException extends IllegalArgumentException {

    /**
     * Creates the exception for the specified property name.
     */
    public InvalidPropertyNameException(String propertyName) {

      super("The property name for cache configuration: " + propertyName
          + " is invalid: Could not find the cache group name and cache name.");
    }
  }

  /**
   * Action to be taken on each cache available for configuration to reflect the
   * settings in the properties file. By default it will try to find a cache
   * group with the name cacheGroupName in the properties, and a cache
   * cache.getName().size where size is "size" to set the maximum size of the
   * cache, "evictionPolicy" to set the eviction policy, "timeToLive" to set the
   * TTL and "timeToIdle" to set the TTI.
   * 
   * @param cacheGroupName
   *          The name of the cache group backing cache configuration.
   * @param cache
   *          The cache to be updated.
   */
  public static <K, V> void applyCacheConfiguration(String cacheGroupName,
      ConfigurableCache<K, V> cache) {

    // Each attribute is read for this cache first, then from the group-wide "*" entry. For group g
    // and cache c: norvora.cache.g.c.size, then norvora.cache.g.*.size.
    Integer size = getCacheIntProperty(cacheGroupName, cache, kSizeSuffix);

    String evPol = getCacheStringProperty(cacheGroupName, cache,
        kEvictionPolicySuffix);
    CacheConfiguration.EvictionPolicy evPolEnum = null;

    // Matching ignores case, so "lru" gives LRU. An unrecognised value is logged and evPolEnum
    // stays null, the same as when no property is set.
    if (evPol != null) {
      try {
        evPolEnum = Enum.valueOf(CacheConfiguration.EvictionPolicy.class, evPol.toUpperCase());
      } catch (IllegalArgumentException e) {
        log.log(Level.SEVERE, "Unrecognized eviction policy: " + evPol + " for cache: "
            + cache.getName() + ". The eviction policy was set to LRU.", e);
      }
    }
    Long timeToLive = getCacheLongProperty(cacheGroupName, cache,
        kTimeToLiveSuffix);
    Long timeToIdle = getCacheLongProperty(cacheGroupName, cache,
        kTimeToIdleSuffix);

    // Soft-reference use is not read from properties; this constructor leaves it null.
    CacheConfiguration conf = new CacheConfiguration(size, evPolEnum,
        timeToLive, timeToIdle);

    cache.configure(conf);
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Cache " + cache.getName() + " in group " + cacheGroupName
          + " configured with: " + cache.getConfiguration());
    }
  }

  /**
   * Returns the cache integer property with the specified suffix for the
   * specified cache in the specified cache group.
   * 
   * @param cacheGroupName
   *          The cache group name.
   * @param cache
   *          The cache.
   * @param suffix
   *          The property name suffix.
   * @return {@link Integer} with the cache property value or null of no property
   *         was found.
   */
  private static <K, V> Integer getCacheIntProperty(String cacheGroupName,
      ConfigurableCache<K, V> cache, String suffix) {

    // Only a null result falls back to the group-wide property, so a value set for the cache
    // itself always wins.
    Integer prop = NorvoraConfigurationUtil.getConfiguration().getInt(
        buildPropertyName(cacheGroupName, cache, suffix));

    if (prop != null) {
      return prop;
    }

    return NorvoraConfigurationUtil.getConfiguration().getInt(
        buildPropertyName(cacheGroupName, suffix));
  }

  /**
   * Returns the cache long property with the specified suffix for the specified
   * cache in the specified cache group.
   * 
   * @param cacheGroupName
   *          The cache group name.
   * @param cache
   *          The cache.
   * @param suffix
   *          The property name suffix.
   * @return {@link Long} with the cache property value or null of no property
   *         was found.
   */
  private static <K, V> Long getCacheLongProperty(String cacheGroupName,
      ConfigurableCache<K, V> cache, String suffix) {

    Long prop = NorvoraConfigurationUtil.getConfiguration().getLong(
        buildPropertyName(cacheGroupName, cache, suffix));

    if (prop != null) {
      return prop;
    }

    return NorvoraConfigurationUtil.getConfiguration().getLong(
        buildPropertyName(cacheGroupName, suffix));
  }

  /**
   * Returns the cache String property with the specified suffix for the
   * specified cache in the specified cache group.
   * 
   * @param cacheGroupName
   *          The cache group name.
   * @param cache
   *          The cache.
   * @param suffix
   *          The property name suffix.
   * @return A {@link String} with the cache property value or null of no
   *         property was found.
   */
  private static <K, V> String getCacheStringProperty(String cacheGroupName,
      ConfigurableCache<K, V> cache, String suffix) {

    String prop = NorvoraConfigurationUtil.getConfiguration().getString(
        buildPropertyName(cacheGroupName, cache, suffix));

    if (prop != null) {
      return prop;
    }

    return NorvoraConfigurationUtil.getConfiguration().getString(
        buildPropertyName(cacheGroupName, suffix));
  }

  /**
   * Returns a configuration property name for the supplied parameters.
   * 
   * @param cacheGroupName
   *          The name of the cache group.
   * @param cache
   *          The cache for retrieving the property name.
   * @param suffix
   *          The property name suffix.
   * @return The property name.
   */
  private static <K, V> String buildPropertyName(String cacheGroupName,
      ConfigurableCache<K, V> cache, String suffix) {

    // For group g, cache c and suffix timeToLive this gives "norvora.cache.g.c.timeToLive".
    return kPreffix + cacheGroupName + "." + cache.getName() + "." + suffix;
  }

  /**
   * Returns a general configuration property name for the supplied parameters.
   * 
   * @param cacheGroupName
   *          The name of the cache group.
   * @param suffix
   *          The property name suffix.
   * @return The property name.
   */
  private static String buildPropertyName(String cacheGroupName, String suffix) {

    // For group g and suffix timeToLive this gives "norvora.cache.g.*.timeToLive".
    return kPreffix + cacheGroupName + "." + kAllSelector + "." + suffix;
  }

  /**
   * Will search for a cache group and cache name on a qualified property name.
   * For example
   * 
   * norvora.cache.cacheGroupName.cacheName.timeToIdle will return an array with
   * the values: cacheGroupName and cacheName.
   * 
   * @param property
   *          The inpput property name.
   * @return An array with the values described above.
   * @throws InvalidPropertyNameException
   *           If the property name cannot be parsed.
   */
  private static String[] getCacheGroupAndCacheFromProperty(String property) {

    // "norvora.cache.g.c.size" gives ["g", "c"]; "norvora.cache.g.a.b.timeToIdle" gives ["g", "a.b"],
    // because the group name stops at the first dot and the greedy cache part backs off to the
    // last known suffix.
    Matcher matcher = kPattern.matcher(property);

    if (matcher.find()) {
      if (matcher.groupCount() >= 2) {
        String[] ret = new String[2];
        ret[0] = matcher.group(1);
        ret[1] = matcher.group(2);
        return ret;
      } else {
        throw new InvalidPropertyNameException(property);
      }
    }

    throw new InvalidPropertyNameException(property);
  }

  /**
   * Logger for this class.
   */
  private final static Logger log = Logger.getLogger(CacheConfigurationHelper.class
      .getName());

  /**
   * Preffix for all cache config properties.
   */
  private final static String kPreffix = "norvora.cache.";

  /**
   * Suffix for all par cache size properties.
   */
  private final static String kSizeSuffix = "size";

  /**
   * Suffix for all par cache eviction policy properties.
   */
  private final static String kEvictionPolicySuffix = "evictionPolicy";

  /**
   * Suffix for all par cache time to idle properties.
   */
  private final static String kTimeToIdleSuffix = "timeToIdle";

  /**
   * Suffix for all par cache time to live properties.
   */
  private final static String kTimeToLiveSuffix = "timeToLive";

  /**
   * This identifier is used to select all caches in a cache group.
   */
  private final static String kAllSelector = "*";

  /**
   * Given that property names are qualified with cache groups and cache names,
   * this pattern will search for both configurations.
   */
  private static Pattern kPattern = Pattern.compile(kPreffix.replace(".", "\\.")
      + "([^\\.]+)\\.(.+)(\\." + kSizeSuffix + "|\\." + kEvictionPolicySuffix
      + "|\\." + kTimeToIdleSuffix + "|\\." + kTimeToLiveSuffix + ")");

}
