package norvora.util.cache.internal.impl.ehcache;

import norvora.util.cache.CacheEntry;
import norvora.util.cache.CacheEvictionApprover;
import norvora.util.cache.CacheListener;
import norvora.util.cache.CacheStatistics;
import norvora.util.cache.exception.CacheOperationException;
import norvora.util.cache.internal.admin.CacheConfiguration;
import norvora.util.cache.internal.admin.ConfigurableCache;
import norvora.util.cache.internal.impl.DefaultCacheEntry;
import norvora.util.cache.internal.impl.ReadOnlyKeyIterator;
import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Statistics;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

/**
 * <p>
 * Concrete implementation of a cache that uses an Ehcache
 * as the adapted cache.  To get from a
 * cache group to the cache, use the {@link EhcacheCacheGroup} class.
 * 
 */
public final class EhcacheCache<K, V> implements ConfigurableCache<K, V> {
  
  /** Logger */
  private static final Logger log = Logger.getLogger(EhcacheCache.class.getName());
  
  /**
   * Number of internal locks to use
   */
  private static final int NUMBER_OF_LOCKS = 10;
  
  /** The list of locks to use */
  private List<Object> locks;
  
  /** The timestamp of the last access */
  private long lastAccessTime;
  
  /** Statistics tracker keeping track of the various get times */
  private NumericCounterStatisticsAggregator statsForGetTime;
  
  /** Indicates whether caching is disabled - when set to true, always load through cache loader */
  private volatile boolean disabled;
  
  /** The Ehcache that this class is a wrapper for */
  private volatile Ehcache adaptedCache;
  
  /**
   * Constructor that takes an Ehcache to adapt and makes a new EhcacheCache
   * @param adapted The Ehcache to adapt.
   */
  EhcacheCache(Ehcache adapted) {
    // A fixed pool of ten lock objects guards loader calls. Keys are striped across the pool by
    // hash, so unrelated keys rarely contend and the lock count never grows.
    adaptedCache = adapted;
    statsForGetTime = new NumericCounterStatisticsAggregator();
    locks = new LinkedList<Object>();
    
    for (int i = 0; i < NUMBER_OF_LOCKS; i++) {
      locks.add(new Object());
    }
    // After this line the pool can't be resized, so lock indexes 0..9 stay valid for the life of
    // the instance.
    locks = Collections.unmodifiableList(locks);
  }
  

  public synchronized void addListener(CacheListener<K> listener) {
    // adapt and set listener on adaptedCache
    adaptedCache.getCacheEventNotificationService().registerListener(new EhcacheCacheListenerAdapter<K>(listener));
  }

  public void clear() {
    // use remove all on adapted cache
    adaptedCache.removeAll();
  }

  public boolean containsKey(K key) {
    // check using adapted cache
    return adaptedCache.isKeyInCache(key);
  }

  public boolean containsValue(V value) {
    // check using adapted cache
    return adaptedCache.isValueInCache(value);
  }

  public V get(K key) {
    // Every call updates the access time and is added to the get-time statistics, hits and misses
    // alike.
    updateLastAccessTime();
    
    long start = System.nanoTime();
    try {
      if (!disabled) {
        Element el = adaptedCache.get(key);
        if (el == null) {
          return loadWithLoader(key);
        } else {
          @SuppressWarnings("unchecked")
          V ret = (V) el.getObjectValue();
          return ret;
        }        
      } else {
        // While the cache is disabled, every get goes through the loaders. put() drops values in
        // that state, so nothing loaded here is stored.
        return loadWithLoader(key);
      }      
    } finally {
      statsForGetTime.add(System.nanoTime() - start);      
    }
    
  }
  
  /**
   * Loads a value from the cache loader.
   * @param key The key to load the value for
   * @return The value
   */
  private V loadWithLoader(K key) {
    try {
      // Re-reading under the stripe lock means only one of several threads that missed on the same
      // key runs the loaders.
      synchronized (getLockForKey(key)) {
        Element el = adaptedCache.getQuiet(key);
        if (el != null) {
          // may be available while waiting for lock so check one more time
          // Use quiet because this is already part of a get above
          // - this keeps the statistics correct.
          // This is needed because in a loop, N threads will all get stuck on the lock above
          // but only one thread will load the value - once the load is done, another thread
          // can get the value without triggering a load
          @SuppressWarnings("unchecked")
          V ret = (V) el.getObjectValue();
          
          return ret;          
        } else {
          List<CacheLoader> loaders = adaptedCache.getRegisteredCacheLoaders();
          if (loaders != null) {       
            // The first loader that returns a non-null value wins, and later loaders are not
            // asked. Null comes back when no loader has a value.
            for (CacheLoader loader : loaders) {
              @SuppressWarnings("unchecked")
              V loaded = (V)loader.load(key);
              if (loaded != null) {
                put(key, loaded);
                return loaded;
              }
            }
          }
        }
        
        return null;
      }
    } catch (CacheException e) {
      // Loader failures surface as CacheOperationException carrying the key.
      throw new CacheOperationException(key, e);
    }
  }
  
  /**
   * Loads a value from the cache loader.
   * @param keys The keys to load values for
   * @return The value
   */
  private Map<K, V> loadWithLoader(Set<K> keys) {
    if (keys == null) {
      // Special case - let every loader load all of its values into the cache
      synchronized (getLockForKey(null)) {
        List<CacheLoader> loaders = adaptedCache.getRegisteredCacheLoaders();
        for (CacheLoader loader : loaders) {
          @SuppressWarnings("unchecked")
          Map<K, V> loaded = (Map<K, V>)loader.loadAll(null);
          if (loaded != null && loaded.size() > 0) {
            for (Map.Entry<K, V> me: loaded.entrySet()) {
              put(me.getKey(), me.getValue());
            }
          }          
        }
        return null;
      }
    }
    
    // Because ehcache doesn't provide putIfAbsent, the load is wrapped with a lock.
    // Processing is done in sets grouped by the lock object.
    try {
      Map<K, V> ret = new HashMap<K, V>();
      List<LockTuple<K>> locks =  getLockForKeys(keys);
      // Only one stripe lock is held at a time. Shuffling varies the order in which groups are
      // visited, so concurrent bulk loads don't all queue on the same stripe first.
      Collections.shuffle(locks);
      
      for (LockTuple<K> lock : locks) {
        synchronized (lock.getLock()) {
          Set<K> keySubset = lock.getKeys();
          // Keys that arrived while this thread waited for the lock are taken from the cache, not
          // loaded again.
          Set<K> leftToLoad = new HashSet<K>(keySubset);
          for (K key : keySubset) {
            Element el = adaptedCache.getQuiet(key);
            if (el != null) {
              @SuppressWarnings("unchecked")
              V cached = (V) el.getObjectValue();
              ret.put(key, cached);
              leftToLoad.remove(key);
            } 
          }
          if (leftToLoad.size() > 0) {
            List<CacheLoader> loaders = adaptedCache.getRegisteredCacheLoaders();
            if (loaders != null) {
              for (CacheLoader loader : loaders) {
                @SuppressWarnings("unchecked")
                Map<K, V> loaded = (Map<K, V>) loader.loadAll(leftToLoad);

                if (loaded != null) {
                  for (Map.Entry<K, V> me : loaded.entrySet()) {
                    V val = me.getValue();
                    K key = me.getKey();

                    // A null value is neither cached nor returned, and its key stays pending for
                    // the next loader.
                    if (val != null) {
                      put(key, val);
                      ret.put(key, val);
                      leftToLoad.remove(key);
                    }
                  }
                }
              }
            }
          }
        }        
      }
      // An empty result is reported as null, not as an empty map.
      return ret != null && ret.size() > 0 ? ret : null;    
    } catch (CacheException e) {
      throw new CacheOperationException(e);
    }
  }

  public Map<K, V> getAll(Set<K> keys) {
    updateLastAccessTime();
    
    if (!disabled) {
    
      if (keys == null) {
        return null;
      } else {
        // Process using get first, so that cached values are returned
        // without needing a lock; only the misses are loaded
        
        Set<K> notInCache = new HashSet<K>();
        Map<K, V> ret = new HashMap<K, V>();
        
        for (K key : keys) {
          // This get counts toward Ehcache hit/miss statistics, while the re-check under the lock
          // uses getQuiet so a miss isn't counted twice.
          Element el = adaptedCache.get(key);
          
          if (el != null) {
            @SuppressWarnings("unchecked")
            V ehValue = (V) el.getObjectValue();
            ret.put(key, ehValue);
          } else {
            notInCache.add(key);
          }
        }
        Map<K, V> loaded = loadWithLoader(notInCache);
        
        if (loaded != null) {
          ret.putAll(loaded);
        }
        
        // Null means no key produced a value. A null key set also returns null without loading
        // anything.
        return ret != null && ret.size() > 0 ? ret : null;
      }
    } else {
      // When disabled, a null key set asks every loader for all values, but since put() is
      // ignored, this returns null.
      return loadWithLoader(keys);
    }
  }
  
  public void load(K key) {
    loadWithLoader(key);
  }
  
  public void loadAll(Set<K> keys) {
    loadWithLoader(keys);
  }

  public V peek(K key) {
    // get the value using get quiet - this doesn't affect the ehcache statistics
    Element el = adaptedCache.getQuiet(key);
    if (el == null) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      V ret = (V) el.getObjectValue();
      return ret;
    }
  }

  public void put(K key, V value) {
    if (!disabled) {
      // Ignoring puts while disabled keeps the cache empty after configure() has cleared it.
      adaptedCache.put(new Element(key, value));
    }
  }

  public V remove(K key) {
    // Ehcache remove just removes the key without returning the value - 
    // to implement this method, we can just add a separate step to get the value
    // using getQuiet and then remove using remove on the adapted cache
    Element el = adaptedCache.getQuiet(key);
    if (el == null) {
      return null;
    } else {
      Object ret = el.getObjectValue();
      adaptedCache.remove(key);
      
      @SuppressWarnings("unchecked")
      V convRet = (V) ret;
      return convRet;
    }
  }

  public synchronized void removeListener(CacheListener<K> listener) {
    Set allListeners = adaptedCache.getCacheEventNotificationService().getCacheEventListeners();
    if (allListeners != null) {
      for (Object obj : allListeners) {
        if (obj instanceof EhcacheCacheListenerAdapter) {
          @SuppressWarnings("unchecked")
          EhcacheCacheListenerAdapter<K> adapter = (EhcacheCacheListenerAdapter<K>) obj;
          // Matching is by identity on the wrapped listener, and only the first matching adapter
          // is removed.
          if (adapter.getAdaptedCacheListener() == listener) {
            adaptedCache.getCacheEventNotificationService().unregisterListener(adapter);
            return;
          }
          
        }
      }
    }
  }
  
  public synchronized void registerCacheLoader(norvora.util.cache.CacheLoader<K,V> loader) {
    adaptedCache.registerCacheLoader(new EhcacheCacheLoaderAdapter<K, V>(loader));
  }
  
  public synchronized void unregisterCacheLoader(norvora.util.cache.CacheLoader<K,V> loader) {
    List<CacheLoader> adapters = adaptedCache.getRegisteredCacheLoaders();
    if (adapters != null) {
      EhcacheCacheLoaderAdapter<K,V> adapterToRemove = null;
      for (CacheLoader cla : adapters) {
        if (!(cla instanceof EhcacheCacheLoaderAdapter) ) {
          continue;
        }
        EhcacheCacheLoaderAdapter<K,V> ehcla = (EhcacheCacheLoaderAdapter<K,V>) cla;
        
        // Matching uses equals on the wrapped loader, and only the first match is unregistered.
        if (loader.equals(ehcla.getAdaptedCacheLoader())) {
          adapterToRemove = ehcla;
          break;
        }        
      }
      if (adapterToRemove != null) {
        adaptedCache.unregisterCacheLoader(adapterToRemove);
      }
    }
  }

  public CacheStatistics getStatistics(CacheStatistics.Accuracy accuracy) {
    // The accuracy is set on the adapted cache itself, so it persists after this call.
    adaptedCache.setStatisticsAccuracy(convertStatAccuracy(accuracy));
    Statistics stats = adaptedCache.getStatistics();

    if (stats != null) {
      CacheStatistics.Statistics overall = new CacheStatistics.Statistics(stats.getCacheHits(), stats
          .getCacheMisses(), stats.getObjectCount(), stats.getEvictionCount(),
          statsForGetTime.getAll(), lastAccessTime);

      // The memory layer reuses the overall miss and eviction counts and the same get-time
      // figures.
      CacheStatistics.Statistics memStats = new CacheStatistics.Statistics(stats.getInMemoryHits(), stats
          .getCacheMisses(), stats.getMemoryStoreObjectCount(), stats
          .getEvictionCount(), statsForGetTime.getAll(), lastAccessTime);

      // The disk layer uses -1 for every figure it cannot supply.
      CacheStatistics.Statistics diskStats = new CacheStatistics.Statistics(stats.getOnDiskHits(), -1L, stats
          .getDiskStoreObjectCount(), -1L, new NumericCounterStatistics(-1L, -1L,
          -1.0F, -1.0F, -1L), -1L);

      Map<String, CacheStatistics.Statistics> layers = new HashMap<String, CacheStatistics.Statistics>();
      layers.put("memory", memStats);
      layers.put("disk", diskStats);
      CacheStatistics ret = new CacheStatistics(overall, layers, accuracy);

      return ret;
    } else {
      return null;
    }

  }
  
  private int convertStatAccuracy(CacheStatistics.Accuracy accuracy) {
    switch (accuracy) {
    case bestEffort:
      return Statistics.STATISTICS_ACCURACY_BEST_EFFORT;
    case guaranteed:
      return Statistics.STATISTICS_ACCURACY_GUARANTEED;
    }
    // Any accuracy other than the two named values maps to no accuracy.
    return Statistics.STATISTICS_ACCURACY_NONE;
  }

  public void resetStatistics() {
    adaptedCache.clearStatistics();
  }

  public String getName() {
    return adaptedCache.getName();
  }
  
  public synchronized void configure(CacheConfiguration config) {
    // A size of 0 disables the cache: it is cleared and all gets go
    // through the cache loaders
    
    Integer size = config.getSize();
    
    // Null size leaves the current size and the enabled state untouched. Any non-zero size
    // re-enables a disabled cache.
    if (size != null) {
      disabled = false;
      if (size == 0) {
        disabled = true;
        clear();
        // Returning here means a size of 0 ignores every other setting in the config.
        return;
      }
    }
    
    MemoryStoreEvictionPolicy ehcacheEvPol = null;
    CacheConfiguration.EvictionPolicy evPol = config.getEvictionPolicy();
    // With no policy in the config, the current cache's policy is kept below.
    if (evPol != null) {
      switch (config.getEvictionPolicy()) {
      case LRU:
        ehcacheEvPol = MemoryStoreEvictionPolicy.LRU;
        break;
      case LFU:
        ehcacheEvPol = MemoryStoreEvictionPolicy.LFU;
        break;
      case FIFO:
        ehcacheEvPol = MemoryStoreEvictionPolicy.FIFO;
        break;
      default:
        ehcacheEvPol = MemoryStoreEvictionPolicy.LRU;
        log.log(Level.SEVERE, new StringBuilder("Unrecongnized eviction policy: ").append(config.getEvictionPolicy()).append(" for cache: ").append(getName()).append(". ")
            .append("Setting the eviction policy to LRU.").toString());
        break;
      }
    }
    
    Long timeToIdle = config.getTimeToIdle();
    // The eternal flag comes from the new config's timeouts. Timeouts that the config omits are
    // copied from the current cache below, together with its eternal flag.
    boolean eternal = true;
    if (timeToIdle != null && timeToIdle > 0) {
      eternal = false;
    }
    Long timeToLive = config.getTimeToLive();
    if (timeToLive != null && timeToLive > 0) {
      eternal = false;
    }
    
    net.sf.ehcache.config.CacheConfiguration currentConfig = adaptedCache.getCacheConfiguration();
    
    if (size == null) {
      size = currentConfig.getMaxElementsInMemory();
    }
    
    if (ehcacheEvPol == null) {
      ehcacheEvPol = currentConfig.getMemoryStoreEvictionPolicy();
    }
    
    if (timeToIdle == null) {
      timeToIdle = currentConfig.getTimeToIdleSeconds();
      eternal = eternal && currentConfig.isEternal();
    }
    
    if (timeToLive == null) {
      timeToLive = currentConfig.getTimeToLiveSeconds();
      eternal = eternal && currentConfig.isEternal();
    }
    
    // Ehcache configuration is rebuilt by creating a replacement cache with the same name, which
    // carries over overflow and persistence settings from the current one.
    Ehcache newCache = new Cache(
        adaptedCache.getName(), 
        size, 
        ehcacheEvPol, 
        currentConfig.isOverflowToDisk(), 
        null, 
        eternal, 
        timeToLive, 
        timeToIdle, 
        currentConfig.isDiskPersistent(), 
        currentConfig.getDiskExpiryThreadIntervalSeconds(), 
        adaptedCache.getCacheEventNotificationService()
        );
        
    // copy over the cache loaders
    List<CacheLoader> loaders = adaptedCache.getRegisteredCacheLoaders();
    if (loaders != null && loaders.size() > 0) {
      for (CacheLoader loader : loaders) {
        newCache.registerCacheLoader(loader);
      }
    }
    // copy over the event listeners
    Set<CacheEventListener> listeners = adaptedCache.getCacheEventNotificationService().getCacheEventListeners();
    if (listeners != null && listeners.size() > 0) {
      for (CacheEventListener listener : listeners) {
        newCache.getCacheEventNotificationService().registerListener(listener);
      }
    }
    
    CacheManager cm = adaptedCache.getCacheManager();
    // The old cache must leave the manager before one with the same name can be added.
    cm.removeCache(adaptedCache.getName());
    cm.addCache(newCache);
    // It is possible that threads will be caught in between removing the adapted
    // cache and setting this here. For the sake of simplicity, just allow this to 
    // happen
    adaptedCache = newCache;
    
    if (log.isLoggable(Level.FINEST)) {
      log.finest(new StringBuilder("Cache ").append(getName()).append(": Configured with: ").append(config).append(". Eternal flag: ").append(eternal).toString());
    }
            
  }
  
  public CacheConfiguration getConfiguration() {
    CacheConfiguration ret = null;
    net.sf.ehcache.config.CacheConfiguration ehconfig = adaptedCache.getCacheConfiguration();
    
    if (ehconfig != null) {
      int size = ehconfig.getMaxElementsInMemory();      
      // While disabled, the size is reported as 0 to match what configure() was given.
      if (disabled) {
        size = 0;
      }
      MemoryStoreEvictionPolicy ehep = ehconfig.getMemoryStoreEvictionPolicy();
      
      CacheConfiguration.EvictionPolicy ep = null;
      if (ehep != null) {
        if (ehep.equals(MemoryStoreEvictionPolicy.LRU)) {
          ep = CacheConfiguration.EvictionPolicy.LRU;
        } else if (ehep.equals(MemoryStoreEvictionPolicy.LFU)) {
          ep = CacheConfiguration.EvictionPolicy.LFU;
        } else if (ehep.equals(MemoryStoreEvictionPolicy.FIFO)) {
          // An Ehcache policy other than LRU, LFU or FIFO is reported as null.
          ep = CacheConfiguration.EvictionPolicy.FIFO;
        }
      }
      
      long timeToLive = ehconfig.getTimeToLiveSeconds();
      long timeToIdle = ehconfig.getTimeToIdleSeconds();
      
      ret = new CacheConfiguration(
          Integer.valueOf(size),
          ep, 
          timeToLive == 0 ? null : Long.valueOf(timeToLive),
          timeToIdle == 0 ? null : Long.valueOf(timeToIdle)
          );
    }
    return ret;
  }
  
  
  /**
   * Returns the object to use as a lock when querying the cache for a key.  This method
   * hashes the key to pick one of the internal locks.
   * @param key The key 
   * @return The object to use as a lock
   */
  private Object getLockForKey(Object key) {
    if (key == null) {
      // Null keys have no hash code, so they always share lock 0.
      return locks.get(0);
    }
    int hc = getKeyHashCode(key);
    // Example: a hash code of -23 gives 23, and 23 % 10 = 3. Math.abs(Integer.MIN_VALUE) stays
    // negative, so the outer abs is what keeps the index within 0..9.
    int lidx = Math.abs(hc%NUMBER_OF_LOCKS);
    return locks.get(lidx);
  }
  
  private int getKeyHashCode(Object key) {
    return Math.abs(key.hashCode());
  }
  
  /**
   * Groups the keys by the lock object to use when querying the cache for them.
   * @param keys The keys 
   * @return The locks, each with the keys it guards
   */
  private List<LockTuple<K>> getLockForKeys(Set<K> keys) {
    // Keys are grouped by the lock object they hash to, so each stripe is taken once per bulk
    // load.
    Map<Object,LockTuple<K>> map = new HashMap<Object,LockTuple<K>>();
    
    for (K key : keys) {
      Object kl = getLockForKey(key);
        
      LockTuple<K> tup = map.get(kl);
      if (tup == null) {
        tup = new LockTuple<K>(kl, new HashSet<K>());
        map.put(kl, tup);
      }
      tup.addKey(key);          
    } 
    return new LinkedList<LockTuple<K>>(map.values());
  }
  
  public Iterator<K> getKeyIterator() {
    return new ReadOnlyKeyIterator<K>(this.adaptedCache.getKeys().iterator());
  }
  public CacheEntry<V> getEntry(K key) {
    long start = System.nanoTime();
    try {
      updateLastAccessTime();
      // This reads the cache only. A miss returns null and does not invoke the loaders, though it
      // still counts in the get-time statistics.
      Element element = adaptedCache.get(key);
      
      return createEntryFromElement(element);
    } finally {
      statsForGetTime.add(System.nanoTime() - start);
    }
  }
  
  private void updateLastAccessTime() {
    lastAccessTime = System.currentTimeMillis();
  }
  
  private CacheEntry<V> createEntryFromElement(Element element) {      
    if (element == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    V objectValue = (V) element.getObjectValue();      
    // The creation and access times come from the Ehcache element.
    return new DefaultCacheEntry<V>(objectValue, element.getCreationTime(), element.getLastAccessTime());
  }


  public synchronized void registerEvictionApprover(CacheEvictionApprover<K, V> cea) {
    // Always throws: this cache type does not accept eviction approvers.
    throw new RuntimeException("Functionality not yet supported by global caches");    
  }


  public synchronized void unregisterEvictionApprover(CacheEvictionApprover<K, V> cea) {
    throw new RuntimeException("Functionality not yet supported by global caches");
  }


  /**
   * Pairs one stripe lock with the mutable set of keys it guards.
   */
  public static class LockTuple<K> {
    private Object lock;
    private Set<K> keys;
    
    public LockTuple(Object lock, Set<K> keys) {
      super();
      this.lock = lock;
      this.keys = keys;
    }
    
    public Object getLock() {
      return lock;
    }
    public Set<K> getKeys() {
      return keys;
    }
    
    void addKey(K key) {
      keys.add(key);
    }
    
  }
}
