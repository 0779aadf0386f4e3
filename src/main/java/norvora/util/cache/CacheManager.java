package norvora.util.cache;

import norvora.util.cache.exception.CacheGroupNameAlreadyExists;
import norvora.util.cache.exception.InvalidCacheGroupName;
import norvora.util.cache.internal.admin.CacheConfigurationHelper;
import norvora.util.cache.internal.impl.CacheProvider;
import norvora.util.cache.internal.impl.ThreadLocalCacheGroup;
import norvora.util.cache.internal.impl.ehcache.EhcacheCacheProvider;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.reflection.ReflectionUtils;
import norvora.util.runtime.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The caching manager. This class keeps track of all registered cache groups.
 */
public class CacheManager {

  /** The logger for this class. */
  private static final Logger log =
    Logger.getLogger(CacheManager.class.getName());

  /** The name of the property used to configure the cache provider. */
  private static final String kCacheProvider = "cache-provider";

  /**
   * The name of the property used to configure the cache configuration.
   */
  private static final String kCacheConfigurationFile =
    "cache-configuration-file";

  /**
   * The name of the property used to configure the cache configuration
   * if there's no app server running.
   */
  private static final String kCacheConfigurationNoAppServerFile =
    "cache-configuration-no-appserver-file";

  /** The name of the default cache group to create. */
  private static final String kDefaultCacheGroupName = "norvora-group";

  /** The caches provider. */
  private static volatile CacheProvider stCacheProvider;

  /**
   * The registered cache groups. The key is the cache group name, the value is
   * the cache group descriptor.
   */
  private static volatile Map<String, CacheGroup> stRegisteredCacheGroups;

  /** A cache group dedicated to the current thread. Initialised lazily. */
  private static volatile ThreadLocal<ThreadLocalCacheGroup> stThreadLocalCacheGroup;

  /** Whether the cache manager is initialised. */
  private static volatile boolean stIsInitialized;

  static {

    try {
      initialize();
    } catch (Throwable e) {
      // -- Do not throw an exception, so that the class can be loaded.
      // -- This allows us catching the exception.
      log.log(Level.SEVERE, "Failed to initialize CacheManager.", e);
    }
  }

  /**
   * Initialise the cache manager.
   */
  private synchronized static void initialize() {

    // -- Bail out, if already initialised

    if (stIsInitialized) {
      return;
    }

    Properties props = new Properties();

    props.setProperty(kCacheProvider,
      "norvora.util.cache.internal.impl.ehcache.EhcacheCacheProvider");
    props.setProperty(kCacheConfigurationFile, "cache.config");
    props.setProperty(kCacheConfigurationNoAppServerFile,
      "cache-no-appserver.config");

    // -- Read in the cache configuration.

    try (InputStream isProps =
      CacheManager.class.getResourceAsStream("cache.properties")) {
      if (isProps == null) {
        throw new FileNotFoundException("cache.properties");
      }
      props.load(isProps);

      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Properties: " + props);
      }
    } catch (IOException e) {
      log.log(Level.SEVERE, "Failed to read cache configuration. Using default values.",
        e);
      log.log(Level.FINEST, "Default properties: " + props);
      // Intentionally not rethrowing the exception!
    }

    // -- Get the configured caches provider, if any.

    try {
      String factoryClassName = props.getProperty(kCacheProvider).trim();
      Class<?> fc = ReflectionUtils.getClass(factoryClassName);
      stCacheProvider = (CacheProvider) fc.newInstance();
    } catch (Exception e) {
      // -- In case this fails.
      log.log(Level.SEVERE, "Failed to install the configured cache provider. Falling back on the default one.",
        e);
      stCacheProvider = new EhcacheCacheProvider();

      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Installed the default caching provider: "
          + stCacheProvider);
      }
    }

    String resource = props.getProperty(kCacheConfigurationFile).trim();

    if (!RuntimeEnvironment.runningInAppServer()) {
      resource = props.getProperty(kCacheConfigurationNoAppServerFile).trim();
    }

    // -- Create the caches group registry and register the default cache group.

    stRegisteredCacheGroups = new ConcurrentHashMap<String, CacheGroup>();

    InputStream isConfig = CacheManager.class.getResourceAsStream(resource);

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Cache configuratin file: " + resource);
    }

    try {
      createCacheGroupNoInitCheck(kDefaultCacheGroupName, isConfig);
    } catch (CacheGroupNameAlreadyExists e) {
      // -- Intentionally not rethrowing this exception.
      log.log(Level.SEVERE, "Failed to create the default cache group.", e);
    }

    // -- Initialise all pieces.

    // -- Create the cache group dedicated to the current thread.
    // -- By placing the creation into an overridden method we have ensured
    // -- that it will be called upon first use in each thread and only then.
    stThreadLocalCacheGroup = new ThreadLocal<ThreadLocalCacheGroup>() {

      /**
       * {@inheritDoc}
       */
      @Override
      protected ThreadLocalCacheGroup initialValue() {

        return new ThreadLocalCacheGroup();
      }
    };
    final Map<String, CacheGroup> cgs = stRegisteredCacheGroups;
    final CacheProvider cp = stCacheProvider;

    // -- Add shut down hook.
    try {
      Runtime.getRuntime().addShutdownHook(new Thread() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

          try {
            CacheManager.shutdownCaches(cgs.values(), cp);
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      });

      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Added shut down hook.");
      }
    } catch (Exception e) {
      log.log(Level.WARNING, "Failed to install the JVM shut down hook to shut down caching.",
        e);
      // Intentionally not rethrowing this exception.
    }

    // -- Mark as initialised.

    stIsInitialized = true;

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Initialized ok.");
    }

    // -- Observe the configuration and refresh depending caches.
    NorvoraConfigurationUtil.getConfiguration().getObservable().addObserver(
      new CacheConfigurationHelper.ApplicationConfigurationObserver() {

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<CacheGroup> getCacheGroups(String name) {

          CacheGroup cg = CacheManager.getCacheGroup(name);
          if (cg == null) {
            return null;
          }

          List<CacheGroup> lst = new LinkedList<CacheGroup>();
          lst.add(cg);

          return lst;
        }
      });
  }

  /**
   * Disallow instantiation.
   */
  private CacheManager() {

  }

  /**
   * Initialise the cache manager, if needed.
   */
  private static void initializeIfNeeded() {

    if (!stIsInitialized) {
      initialize();
    }
  }

  /**
   * @return The default cache group. This has the name {@link #kDefaultCacheGroupName}.
   */
  public static CacheGroup getDefaultCacheGroup() {

    initializeIfNeeded();

    return stRegisteredCacheGroups.get(kDefaultCacheGroupName);
  }

  /**
   * Cache groups are created vie the cache group factory. Call this to obtain a
   * reference to the active factory.
   *
   * @return The active cache group factory.
   */
  public static CacheGroupFactory getCacheGroupFactory() {

    initializeIfNeeded();

    return stCacheProvider;
  }

  /**
   * Create a new cache group.
   *
   * @param name The desired name of the cache group.
   * @param configuration A stream associated with a cache configuration file.
   *        This configuration needs to be in a format understood by the
   *        underlying cache implementation.
   * @throws CacheGroupNameAlreadyExists Thrown, if a cache group with the
   *        specified name exists already.
   * @throws InvalidCacheGroupName If the name of the cache group is invalid in
   *         this environment (ie. invalid for this cache group factory).
   * @return The created cache group.
   */
  public static synchronized CacheGroup createCacheGroup(String name,
    InputStream configuration)
    throws CacheGroupNameAlreadyExists, InvalidCacheGroupName {

    initializeIfNeeded();

    return createCacheGroupNoInitCheck(name, configuration);
  }

  /**
   * Helper method.
   *
   * @param name Cache name
   * @param configuration Configuration file stream
   * @return A cache group
   * @throws CacheGroupNameAlreadyExists Name exists
   * @throws InvalidCacheGroupName Invalid name
   */
  private static CacheGroup createCacheGroupNoInitCheck(String name,
    InputStream configuration)
    throws CacheGroupNameAlreadyExists, InvalidCacheGroupName {

    if (stRegisteredCacheGroups.get(name) != null) {
      throw new CacheGroupNameAlreadyExists(name);
    }

    // -- Create the cache group and register it

    CacheGroup ret = stCacheProvider.createCacheGroup(name, configuration);

    stRegisteredCacheGroups.put(name, ret);

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Created and registered cache group: " + name);
    }

    return ret;
  }

  /**
   * Obtain the cache group with the specified name.
   *
   * @param name The name of the cache group to get.
   * @return The requested cache group object or null, if no group with the
   *         specified name has been registered.
   */
  public static CacheGroup getCacheGroup(String name) {

    initializeIfNeeded();

    return stRegisteredCacheGroups.get(name);
  }

  /**
   * @return A read-only, possibly empty, set of cache group names.
   */
  public static Set<String> getCacheGroupNames() {

    initializeIfNeeded();

    return Collections.unmodifiableSet(stRegisteredCacheGroups.keySet());
  }

  /**
   * @return A read-only, possibly empty, collection of cache groups.
   */
  public static Collection<CacheGroup> getCacheGroups() {

    initializeIfNeeded();

    return Collections.unmodifiableCollection(stRegisteredCacheGroups.values());
  }

  /**
   * Each thread has its own cache group which is not shared between threads.
   * This allows creating caches local to each thread. Such caches are NOT
   * managed at all, ie. they do not have a stable name and can not be obtained
   * using one of the above methods, that are used to retrieve registered cache
   * groups. Their purpose is to initialise values ONCE in each thread and then
   * access them as often as needed.
   * <p>
   * Do not close or shut down this group or any of its thread-local containing
   * caches. If you do that, you may release other less hardy thread-local
   * caches as well.
   *
   * @return The cache group for the current thread, never null.
   */
  public static CacheGroup getThreadLocalCacheGroup() {

    initializeIfNeeded();

    return stThreadLocalCacheGroup.get();
  }

  /**
   * Each thread has its own cache group which is not shared between threads.
   * This allows creating caches local to each thread. Such caches are NOT
   * managed at all, ie. they do not have a stable name and can not be obtained
   * using one of the above methods, that are used to retrieve registered cache
   * groups. Their purpose is to initialise values ONCE in each thread and then
   * access them as often as needed.
   * <p>
   * Do not close or shut down the created group! The group you create may be
   * linked up with another less hardy thread-local containing group. If you do
   * that, you may release the other caches-group as well.
   *
   * @return The cache group for the current thread, never null.
   */
  public static CacheGroup createThreadLocalCacheGroup() {

    return new ThreadLocalCacheGroup();
  }

  /**
   * Shutting the cache manager down is optional. The cache manager and all
   * caches are shut down automatically when the JVM terminates.
   */
  public synchronized static void shutdown() {

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Shutting down...");
    }

    if (!stIsInitialized) {
      return;
    }

    shutdownCaches(stRegisteredCacheGroups.values(), stCacheProvider);

    stIsInitialized = false;

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Shut down.");
    }
  }

  /**
   * Helper method for {@link #shutdown()} and the JVM shut down hook.
   *
   * @param caches A collection of cache groups to shut down.
   * @param cacheProvider The cache provider to shut down.
   */
  private static void shutdownCaches(Collection<CacheGroup> caches,
    CacheProvider cacheProvider) {

    for (CacheGroup cacheGroup : caches) {
      cacheGroup.shutdown();
    }

    cacheProvider.shutdown();
  }
}
