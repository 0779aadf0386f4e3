package norvora.util.cache.internal.impl.ehcache;

import norvora.util.cache.CacheListener;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Adapts a {@link CacheListener} to work with the Ehcache interfaces.
 */
public final class EhcacheCacheListenerAdapter<K> implements CacheEventListener, Cloneable {
  
  /** The CacheListener that this object is adapting */
  private CacheListener<K> adaptedCacheListener;
  
  /**
   * Constructor for the EhcacheCacheListenerAdapter.
   * 
   * @param adapted The cache listener to be adapted.
   */
  EhcacheCacheListenerAdapter(CacheListener<K> adapted) {
    adaptedCacheListener = adapted;
  }
  
  public void dispose() {
    // nothing to dispose
  }

  public void notifyElementEvicted(Ehcache cache, Element element) {
    // The element key is cast to K without checking, so a mismatched key type fails inside the
    // listener.
    adaptedCacheListener.onEvict((K)element.getObjectKey());
  }

  public void notifyElementExpired(Ehcache cache, Element element) {
    // expiry is not passed on to the listener
  }

  public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
    adaptedCacheListener.onPut((K)element.getObjectKey());
  }

  public void notifyElementRemoved(Ehcache cache, Element element)
      throws CacheException {
    adaptedCacheListener.onRemove((K)element.getObjectKey());
  }

  public void notifyElementUpdated(Ehcache cache, Element element)
      throws CacheException {
    adaptedCacheListener.onUpdate((K)element.getObjectKey());
  }

  public void notifyRemoveAll(Ehcache cache) {
    // A removeAll is reported as one clear event, not one remove per key.
    adaptedCacheListener.onClear();
  }
  
  @Override
  public Object clone() {
    try {
      // This is a shallow copy, so the clone wraps the same listener instance and removeListener's
      // identity match still finds it.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // shouldn't ever happen
      throw new RuntimeException(e);
    }
  }
  
  CacheListener<K> getAdaptedCacheListener() {
    // removeListener compares this by identity to decide which adapter to unregister.
    return adaptedCacheListener;
  }

}
