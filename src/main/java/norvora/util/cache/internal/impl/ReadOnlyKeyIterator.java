package norvora.util.cache.internal.impl;

import java.util.Iterator;

/**
 * An iterator over cache keys that refuses {@link #remove()}.
 *
 * @param <K> The type of the cache keys.
 */
public class ReadOnlyKeyIterator<K> implements Iterator<K> {

  /** The wrapped iterator. */
  private final Iterator<?> keys;

  /**
   * @param keys The iterator to wrap.
   */
  public ReadOnlyKeyIterator(Iterator<?> keys) {

    this.keys = keys;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasNext() {

    return keys.hasNext();
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public K next() {

    return (K) keys.next();
  }

  /**
   * Not supported: the keys are read-only.
   */
  public void remove() {

    throw new UnsupportedOperationException("The keys are read-only.");
  }
}
