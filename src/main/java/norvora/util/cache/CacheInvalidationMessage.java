package norvora.util.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A cache invalidation message. This class can be encoded in a single string to
 * make it easier for cluster implementations to send or receive cache
 * invalidation messages.
 */
public class CacheInvalidationMessage<K>
  implements Serializable {

  /**
   * The classes that a decoded key may be made of: the JDK's plain value and
   * collection types (java.lang, java.util, java.math, java.time, no
   * subpackages, and java.io.Serializable) and arrays of them or of primitives.
   */
  private static final Pattern kKeyClassPattern = Pattern.compile(
    "(\\[+L)?(java\\.(lang|util|math|time)\\.[^.;]+|java\\.io\\.Serializable);?|\\[+[ZBCDFIJS]");

  /** The name of the cache group where the message originated. */
  private String cacheGroupName;

  /** the cache in the cache group. */
  private String cacheName;

  /** The key of the element which has changed. */
  private K entryKey;

  /**
   * Constructor.
   *
   * @param encodedMessage A message which was previously encoded using the
   *        toString() method.
   */
  public CacheInvalidationMessage(String encodedMessage) {

    StringTokenizer tok = new StringTokenizer(encodedMessage, ":");

    int idx = 0;
    while (tok.hasMoreTokens()) {

      String token = tok.nextToken();

      switch (idx) {

        case 0:
          if (!"-".equals(token)) {
            cacheGroupName = token;
          }
          break;

        case 1:
          if (!"-".equals(token)) {
            cacheName = token;
          }
          break;

        case 2:
          if (!"-".equals(token)) {
            entryKey = decodeKey(token);
          }
          break;

        default:
          break;
      }
      idx++;
    }

    if (idx != 3) {
      throw new IllegalArgumentException("Invalid encoded message: "
        + encodedMessage);
    }
  }

  /**
   * Constructor.
   *
   * @param cacheGroupName Name of the cache group from which the message
   *        originated, possibly null.
   * @param cacheName Identifies the cache from which the message originated,
   *        possibly null.
   * @param entryKey Identifies the entry in the cache for which the message is
   *        sent, possibly null.
   */
  @SuppressWarnings("unchecked")
  public CacheInvalidationMessage(String cacheGroupName, String cacheName,
    K entryKey) {

    this.cacheGroupName = cacheGroupName;
    this.cacheName = cacheName;
    this.entryKey = entryKey;
  }

  /**
   * Constructor which uses no cache group name. The above constructor is a
   * better solution.
   *
   * @param cacheName Identifies the cache from which the message originated,
   *        possibly null.
   * @param entryKey Identifies the entry in the cache for which the message is
   *        sent, possibly null.
   */
  public CacheInvalidationMessage(String cacheName, K entryKey) {

    this(null, cacheName, entryKey);
  }

  /**
   * @return The name of the cache group from which the message originated,
   *         possibly null.
   */
  public String getCacheGroupName() {

    return cacheGroupName;
  }

  /**
   * @return The name of the cache in which the change originated.
   */
  public String getCacheName() {

    return cacheName;
  }

  /**
   * @return The key of the entry which has changed.
   */
  public K getEntryKey() {

    return entryKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    StringBuilder buff = new StringBuilder();

    // -- Format: <CacheGroupNameOrDash>:<CacheNameOrDash>:key
    if (cacheGroupName == null) {
      buff.append("-");
    } else {
      buff.append(cacheGroupName);
    }
    buff.append(":");

    buff.append(cacheName == null ? "-" : cacheName);
    buff.append(":");
    buff.append(encodeKey(entryKey));

    return buff.toString();
  }

  /**
   * @return true, if the {@link #getEntryKey()} can be serialized to a byte
   *         array; otherwise false.
   */
  public boolean isSerializable() {

    return entryKey instanceof Serializable;
  }

  /**
   * Encode the cache key as a String.
   *
   * @param key The key object to encode.
   * @return The encoded key.
   */
  private String encodeKey(K key) {

    if (key == null || !isSerializable()) {
      return "-";
    }

    // -- Encode as hex string

    try {
      return new String(Hex.encodeHex(packObject((Serializable) key)));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decode the cache key.
   *
   * @param key The encoded key.
   * @return The decoded object (map key).
   */
  @SuppressWarnings("unchecked")
  private K decodeKey(String key) {

    try {
      return (K) unpackObject(Hex.decodeHex(key.toCharArray()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (DecoderException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Serialise an object to a byte array.
   *
   * @param obj The model object to serialise. It has to be serialisable.
   * @return The serialised object. This can be read again by {@link
   *         #unpackObject(byte[])}.
   * @throws IOException Thrown, if the object could not be encoded.
   */
  private static byte[] packObject(Serializable obj)
    throws IOException {

    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(buff);

    oos.writeObject(obj);

    return buff.toByteArray();
  }

  /**
   * Deserialise a serialised object coded by {@link #packObject(Serializable)}.
   * Only the classes matched by {@link #kKeyClassPattern} are read.
   *
   * @param buff A byte array containing the serialised object.
   * @return The created model object.
   * @throws IOException Thrown, if the object could not be decoded or is made
   *         of another class.
   * @throws ClassNotFoundException Thrown, if a required class was not found.
   */
  private static Object unpackObject(byte[] buff)
    throws IOException, ClassNotFoundException {

    ObjectInputStream ois =
      new ObjectInputStream(new ByteArrayInputStream(buff)) {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {

          if (!kKeyClassPattern.matcher(desc.getName()).matches()) {
            throw new InvalidClassException(desc.getName(),
              "Not a class a cache key may be decoded to");
          }
          return super.resolveClass(desc);
        }
      };
    return ois.readObject();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {

    if (this == obj) {
      return true;
    }
    if (!(obj instanceof CacheInvalidationMessage)) {
      return false;
    }

    CacheInvalidationMessage that = (CacheInvalidationMessage) obj;
    EqualsBuilder eb = new EqualsBuilder();

    eb.append(cacheGroupName, that.cacheGroupName);
    eb.append(cacheName, that.cacheName);
    eb.append(entryKey, that.entryKey);

    return eb.isEquals();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {

    HashCodeBuilder hc = new HashCodeBuilder();

    hc.append(cacheGroupName);
    hc.append(cacheName);
    hc.append(entryKey);

    return hc.toHashCode();
  }
}
