/*
 * Wraps a Norvora cache loader so EhCache can use it as its own loader. Lifecycle calls are
 * forwarded and tracked in a status field. Single and bulk loads are delegated, and any exception
 * is rethrown as a CacheException. The overloads that take an extra argument ignore it.
 */
package norvora.util.cache.internal.impl.ehcache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;

/**
 * Class is responsible for adapting {@link norvora.util.cache.CacheLoader} to
 * {@link net.sf.ehcache.loader.CacheLoader} and this way providing cache
 * loader capabilities for EhCache cache group.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class EhcacheCacheLoaderAdapter<K, V>
implements net.sf.ehcache.loader.CacheLoader, Cloneable {

  private norvora.util.cache.CacheLoader<K, V> adaptedCacheLoader;
  private Status status;

  EhcacheCacheLoaderAdapter(norvora.util.cache.CacheLoader<K, V> aAdapted) {

    adaptedCacheLoader = aAdapted;
    status = Status.STATUS_UNINITIALISED;
  }

  @Override
  public net.sf.ehcache.loader.CacheLoader clone(final Ehcache aEhcache)
    throws CloneNotSupportedException {

    // Object.clone makes a shallow copy, so the copy shares the wrapped loader and the current
    // status; the passed cache is not used.
    return (EhcacheCacheLoaderAdapter<K, V>) this.clone();
  }

  @Override
  public void dispose() throws CacheException {

    adaptedCacheLoader.dispose();
    // Status is set only after the wrapped call returns, so a dispose that throws leaves the
    // status unchanged.
    status = Status.STATUS_SHUTDOWN;

  }

  @Override
  public String getName() {

    return adaptedCacheLoader.toString();
  }

  @Override
  public Status getStatus() {

    return status;
  }

  @Override
  public void init() {

    adaptedCacheLoader.init();
    status = Status.STATUS_ALIVE;
  }

  @Override
  public Object load(final Object aKey) throws CacheException {

    try {
      // The cast to K is unchecked, so a key of the wrong type fails inside the wrapped loader and
      // reaches EhCache as a CacheException.
      return adaptedCacheLoader.load((K)aKey);
    } catch (Exception e) {
      throw new CacheException(e);
    }
  }

  @Override
  public Object load(final Object aKey, final Object aArgument) {

    return load(aKey);
  }

  @Override
  public Map loadAll(final Collection aKeys)
  {
    try {
      // A null key collection is passed on as null; otherwise copying the keys into a set merges
      // duplicate keys.
      return adaptedCacheLoader.loadAll(aKeys == null ? null : new HashSet<K>(
          aKeys));
    } catch (Exception e) {
      throw new CacheException(e);
    }
  }

  @Override
  public Map loadAll(final Collection aKeys, final Object aArgument) {

    return loadAll(aKeys);
  }

  norvora.util.cache.CacheLoader<K, V> getAdaptedCacheLoader() {

    return adaptedCacheLoader;
  }

}
