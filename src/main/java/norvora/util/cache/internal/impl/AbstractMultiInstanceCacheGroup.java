package norvora.util.cache.internal.impl;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheGroup;
import norvora.util.cache.internal.admin.CacheConfigurationHelper;
import norvora.util.cache.internal.admin.ConfigurableCache;
import norvora.util.configuration.NorvoraConfigurationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache group of which several instances with the same name may exist, each
 * holding its own caches. All instances are registered so that configuration
 * changes can be applied to every live instance.
 */
public abstract class AbstractMultiInstanceCacheGroup implements CacheGroup {

  /** The log. */
  private static final Logger log = Logger
      .getLogger(AbstractMultiInstanceCacheGroup.class.getName());

  /** The caches. */
  protected Map<String, Cache> caches = new HashMap<String, Cache>();

  /** The name. */
  protected String name;

  /** Registers instances and observes configuration changes. */
  private static ConfigurationHelper stConfigurationHelper =
      new ConfigurationHelper();

  /**
   * Helper class to register all instances of AbstractMultiInstanceCacheGroup
   * and to register a configuration observer which looks up the instances and
   * returns them as a collection.
   *
   */
  private static class ConfigurationHelper {

    /** The log. */
    static final Logger log = Logger.getLogger(ConfigurationHelper.class
        .getName());

    /** The registered instances. */
    Map<AbstractMultiInstanceCacheGroup, Object> registeredInstances =
        Collections
            .synchronizedMap(new WeakHashMap<AbstractMultiInstanceCacheGroup, Object>());

    /**
     * Constructor
     */
    public ConfigurationHelper() {

      // subscribe to any events from our configuration object updates
      NorvoraConfigurationUtil.getConfiguration().getObservable().addObserver(
          new CacheConfigurationHelper.ApplicationConfigurationObserver() {
            // Returns every live instance whose name matches exactly, so all instances sharing a
            // group name get the new configuration.
            @Override
            public Collection<CacheGroup> getCacheGroups(String name) {

              List<CacheGroup> ret = new LinkedList<CacheGroup>();
              // Instances that have been garbage collected have already dropped out of the weak
              // map, so only live groups are returned. The synchronized map is iterated under its
              // own lock, as groups may register meanwhile.
              synchronized (registeredInstances) {
                for (AbstractMultiInstanceCacheGroup instance : registeredInstances
                    .keySet()) {
                  if (instance.getName().equals(name)) {
                    ret.add(instance);
                  }
                }
              }

              // The guard avoids building the message string unless FINEST logging is enabled.
              if (log.isLoggable(Level.FINEST)) {
                log
                    .finest("Cache configuration changed. Number "
                        + "of live multi-instance cache groups returned to have new configuration applied: "
                        + ret.size()
                        + ". Total number of live registered "
                        + "multi-instance cache groups: "
                        + registeredInstances.size());
              }

              return ret;
            }
          });
    }

    /**
     * Register instance.
     *
     * @param micg the micg
     */
    public void registerInstance(AbstractMultiInstanceCacheGroup micg) {

      // The map serves as a weak set: only keys matter. It does not keep a group alive once
      // callers drop it.
      registeredInstances.put(micg, null);
    }
  }

  /**
   * Instantiates a new abstract multi instance cache group.
   *
   * @param name Name of this cache group instance.
   */
  public AbstractMultiInstanceCacheGroup(String name) {

    this.name = name;
    // Registering here makes every constructed instance reachable by configuration changes for its
    // name.
    stConfigurationHelper.registerInstance(this);
  }

  /**
   * {@inheritDoc}
   */
  public <K, V> Cache<K, V> getCache(String cacheName) {

    Cache<K, V> ret = caches.get(cacheName);

    if (ret == null) {
      // The cache is configured before it is stored, so a configured cache is never found in the
      // map. createCache must return a ConfigurableCache, or the cast below throws
      // ClassCastException.
      ret = createCache(cacheName);
      // Apply this group's configuration to the newly created cache

      CacheConfigurationHelper.applyCacheConfiguration(getName(),
          (ConfigurableCache) ret);

      caches.put(cacheName, ret);

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + cacheName + " was created and configured.");
      }
    }
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public Set<String> getCacheNames() {

    // This is a read-only view, not a copy. Caches created later show up in it.
    return Collections.unmodifiableSet(caches.keySet());
  }

  /**
   * {@inheritDoc}
   */
  public Collection<Cache> getCaches() {

    // This is a read-only live view over the cached instances.
    return Collections.unmodifiableCollection(caches.values());
  }

  /**
   * Implemented by sub-classes to provide the cache implementation.
   *
   * @param cacheName cache name
   *
   */
  protected abstract <K, V> Cache<K, V> createCache(String cacheName);

  /**
   * {@inheritDoc}
   */
  public String getName() {

    return name;
  }

  /**
   * Not implemented for this cache group.
   */
  public void shutdown() {

    // does nothing 
  }
}
