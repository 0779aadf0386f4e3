package norvora.util.configuration.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Provides a way of obtaining properties file values, given a parameter key.
 *
 * The kinds of supported values are "String", "int" (with a convenient "getInt"
 * method that converts the String properties value to an int) and "boolean"
 * (with "getBoolean" method that converts the String properties value to a
 * boolean).
 *
 * Each parameter is identified by a string. It is important for the caller to
 * know the type (generic string, int or boolean) for a property, and hence
 * which method to use to retrieve the property's value.
 *
 *
 */
public abstract class NorvoraConfigurationAbstract extends Observable implements
  NorvoraConfiguration {

  /**
   * A logger for diagnostic messages.
   */
  private static final Logger log =
    Logger.getLogger(NorvoraConfigurationAbstract.class.getName());

  /**
   * Observers interested in receiving updates.
   */
  private List<Observer> observers = new LinkedList<>();

  /**
   * The configuration parameters.
   */
  private Map<String, ParameterData> properties = new InternalMap();

  /**
   * Constructor.
   */
  protected NorvoraConfigurationAbstract() {
  }

  /**
   * {@inheritDoc}
   */
  public Boolean getBoolean(final String key) {
    // The first lookup reads from the source and caches the result, even when it is null. Later
    // calls do not re-read until configurationChanged runs.
    ParameterData vph = properties.get(key);
    if (vph == null) {
      // Value not found in memory - read from file(s)
      Boolean val = readBoolean(key);
      vph = new ParameterData(ParameterData.Type.bool, val);
      properties.put(key, vph);
    }

    Object val = vph.getValue(true);

    if (val instanceof Boolean) {
      return (Boolean) val;
    } else if (val instanceof String) {
      // Values stored as strings are parsed on every call, so a key filled by putString can still
      // be read here.
      return parseBoolean((String) val);
    } else {
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "The value of parameter " + key + " "
          + "is of a type that cannot be converted to a boolean. "
          + "Value: " + val + ". Type: " + (val == null ? "-" : val.getClass())
          + ". Returning FALSE.");
      }
      // A missing key gives FALSE here, whereas getInt and getLong give null.
      return Boolean.FALSE;
    }
  }

  /**
   * {@inheritDoc}
   */
  public Integer getInt(final String key) {
    ParameterData vph = properties.get(key);
    if (vph == null) {
      // Value not found in memory - read from file(s)
      Integer val = readInt(key);
      vph = new ParameterData(ParameterData.Type.integer, val);
      properties.put(key, vph);
    }

    Object val = vph.getValue(true);

    if (val instanceof Number) {
      // A Long value is narrowed, so 4294967297L comes back as 1.
      return ((Number) val).intValue();
    } else if (val instanceof String) {
      // Integer.decode throws NumberFormatException on bad text. For example, "0x1F" gives 31, but
      // "08" fails as octal.
      return parseInt((String) val);
    } else {
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "The value of parameter " + key + " "
          + "is of a type that cannot be converted to an integer. "
          + "Value: " + val + ". Type: " + (val == null ? "-" : val.getClass())
          + ". Returning null.");
      }

      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public Long getLong(final String key) {
    ParameterData vph = properties.get(key);

    if (vph == null) {
      // Value not found in memory - read from file(s)
      Long val = readLong(key);
      vph = new ParameterData(ParameterData.Type.longinteger, val);
      properties.put(key, vph);
    }

    Object val = vph.getValue(true);

    if (val instanceof Number) {
      return ((Number) val).longValue();
    } else if (val instanceof String) {
      return parseLong((String) val);
    } else {
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "The value of parameter " + key + " "
          + "is of a type that cannot be converted to a long. "
          + "Value: " + val + ". Type: " + (val == null ? "-" : val.getClass())
          + ". Returning null.");
      }

      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getString(final String key) {
    ParameterData vph = properties.get(key);
    if (vph == null) {
      // Value not found in memory - read from file(s)
      String val = readString(key);
      // The string is trimmed, here and when configurationChanged re-reads it.
      vph = new ParameterData(ParameterData.Type.string,
          val == null ? null : val.trim());
      properties.put(key, vph);
    }

    Object val = vph.getValue(true);

    // Boolean and number values are rendered as text, so putInt(k, 5) followed by getString(k)
    // gives "5".
    return val == null ? null : String.valueOf(val);
  }

  /**
   * Read a boolean parameter from where it's read from. Typically only used
   * when the parameter could not be found in memory.
   *
   * @param key
   *        Parameter name
   * @return Parameter value
   */
  protected Boolean readBoolean(final String key) {
    String val = readString(key);

    return val == null ? null : parseBoolean(val);
  }

  /**
   * Read an integer parameter from where it's read from. Typically only used
   * when the parameter could not be found in memory.
   *
   * @param key
   *        Parameter name
   * @return Parameter value
   */
  protected Integer readInt(final String key) {
    String val = readString(key);

    return val == null ? null : parseInt(val);
  }

  /**
   * Read a long parameter from where it's read from. Typically only used
   * when the parameter could not be found in memory.
   *
   * @param key
   *        Parameter name
   * @return Parameter value
   */
  protected Long readLong(final String key) {
    String val = readString(key);

    return val == null ? null : parseLong(val);
  }

  /**
   * Read a string parameter from where it's read from. Typically only used
   * when the parameter could not be found in memory.
   *
   * @param key
   *        Parameter name
   *
   * @return Parameter value
   */
  protected String readString(final String key) {
    // The base class knows no values. Every read method goes through this one, so a subclass only
    // needs to override it.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void configurationChanged() {
    /*
     * This is called when some values have been updated. The changed flag of
     * the observable is set every time any value changes. We keep a list of
     * all the keys for which the value has changed or which have been removed.
     * For each of these keys we call notifyObservers().
     */
    Set<String> keysForChangedValues = new HashSet<>();
    synchronized (this) {
      // If no reload happened, every cached key is re-read with the reader for its recorded type.
      // If a reload happened, the new contents are compared with the snapshot taken by clear().
      if (!getInternalMap().wasReloaded()) {

        // The properties were not reloaded. Therefore, we must go through
        // all the properties and update their values.
        Set<String> keys = properties.keySet();
        for (String key : keys) {
          ParameterData vph = properties.get(key);

          // Refresh the value of the current properties
          Object newVal = null;
          switch (vph.type) {
            case string:
              newVal = StringUtils.trim(readString(key));

              break;
            case integer:
              newVal = readInt(key);

              break;
            case bool:
              newVal = readBoolean(key);

              break;
            case longinteger:
              newVal = readLong(key);

              break;
            default:
              break;
          }
          // Only keys whose value really changed, compared null-safely, are reported.
          if (vph.update(newVal)) {
            keysForChangedValues.add(key);
          }
        }
      } else {

        // The properties were reloaded. Detect changed values of the existing
        // properties and any properties that have been removed.
        Map<String, ParameterData> oldValues =
          getInternalMap().getOldContents();
        // From here on, get() no longer falls back to the snapshot, so a null from properties
        // below means the key is absent in the new contents.
        getInternalMap().removeOldContents();

        if (oldValues != null) {
          // Check the new property values against the values held
          // in oldValues and detect modifications and add the keys
          // to keysForChangedValues
          for (Map.Entry<String, ParameterData> entry : properties.entrySet()) {
            // Reads here pass false so that the comparison does not inflate access counts.
            Object newValue = entry.getValue().getValue(false);
            ParameterData vph = oldValues.get(entry.getKey());

            // Keys that appear only in the new contents are not reported as changed.
            if (vph != null) {
              Object oldValue = vph.getValue(false);

              if (!ObjectUtils.equals(newValue, oldValue)) {
                keysForChangedValues.add(entry.getKey());
              }
            }
          }

          // Check if any properties have been removed.
          // Detect removals and add the keys to keysForChangedValues.
          // Removed entries are kept with a null value and treated as
          // non-existing.
          for (Map.Entry<String, ParameterData> oldEntry : oldValues.entrySet()) {
            String oldKey = oldEntry.getKey();
            if (properties.get(oldKey) == null) {
              Object oldValue = oldEntry.getValue().getValue(false);
              if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST,
                  "The parameter " + oldKey
                  + " has been removed (not found in the new "
                  + "configuration)." + "Old value: " + oldValue);
              }
              // A key whose old value was already null, because it was never found or was already
              // marked absent, is not reported again.
              if (oldValue != null) {
                keysForChangedValues.add(oldKey);
                if (log.isLoggable(Level.FINEST)) {
                  log.log(Level.FINEST,
                    "The removed parameter " + oldKey
                    + " has been added to the list of notifications "
                    + "(old value was not " + "null).");
                }

              }
              // Mark this parameter as absent
              properties.put(oldKey, new ParameterData(oldEntry.getValue()
                  .getType(), null));
            }
          }
        }
      }
    }

    // Observers are notified outside the synchronized block above.
    for (String key : keysForChangedValues) {
      // Observable clears its changed flag after each notification, so it must be set again for
      // every key, or only the first key would reach observers.
      setChanged();
      notifyObservers(key);
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST,
          "The value of parameter " + key + " "
          + "has changed. Observers have been notified.");
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public Observable getObservable() {
    return this;
  }

  /**
   * Given another configuration, copy its observers.
   *
   * @param conf
   *        the configuration to copy the observers from
   */
  public synchronized void copyObserversFrom(
    final NorvoraConfiguration conf) {

    // Only another NorvoraConfigurationAbstract exposes its observers; for any other type nothing is
    // copied.
    if (conf instanceof NorvoraConfigurationAbstract) {
      NorvoraConfigurationAbstract aconf = (NorvoraConfigurationAbstract) conf;
      List<Observer> others = aconf.getObservers();
      if (others != null) {
        for (Observer observer : others) {
          addObserver(observer);
        }
      }
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Observers have been copied from " + conf);
      }
    }
  }

  /**
   * Obtains list of observers.
   */
  private synchronized List<Observer> getObservers() {
    // A read-only copy taken under this configuration's lock, so the caller can iterate it while
    // observers are added or removed here.
    return Collections.<Observer> unmodifiableList(new LinkedList<>(observers));
  }

  /**
   * Adds an observer if not already added.
   */
  @Override
  public synchronized void addObserver(final Observer o) {
    // Checked before anything is stored, so the local list never holds null.
    if (o == null) {
      throw new NullPointerException();
    }
    if (!observers.contains(o)) {
      observers.add(o);
    }

    // Observable does not expose its observers, so the local list is kept alongside it. Both must
    // be changed together, as deleteObserver and deleteObservers do.
    super.addObserver(o);

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Observer " + o
        + " has been added. Total number of observers: " + observers.size());
    }
  }

  /**
   * Notifies observers.
   */
  @Override
  public void notifyObservers(final Object arg) {
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Notifying observers: " + observers);
    }
    super.notifyObservers(arg);
  }

  /**
   * Removes observer.
   */
  @Override
  public synchronized void deleteObserver(final Observer o) {
    observers.remove(o);
    super.deleteObserver(o);
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Observer " + o + " has been removed.");
    }
  }

  /**
   * Removes observers.
   */
  @Override
  public synchronized void deleteObservers() {
    observers.clear();
    super.deleteObservers();
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Observers have been removed.");
    }
  }

  /**
   * @param val
   * @return Boolean value parsed from the given value.
   */
  protected Boolean parseBoolean(final String val) {
    if (val == null) {
      return Boolean.FALSE;
    } else {
      if (val.equalsIgnoreCase("yes")) {
        return Boolean.TRUE;
      } else {
        // Besides "yes", only "true" in any case gives TRUE; "no", "1" and other text give FALSE.
        return Boolean.parseBoolean(val);
      }
    }
  }

  /**
   * @param val
   * @return Integer value parsed from the given value.
   */
  protected Integer parseInt(final String val) {
    // No trimming is done here, so " 5" throws NumberFormatException.
    return val == null ? null : Integer.decode(val);
  }

  /**
   * @param val
   * @return Long value parsed from the given value.
   */
  protected Long parseLong(final String val) {
    return val == null ? null : Long.decode(val);
  }

  /**
   * Remove all configuration parameters.
   */
  protected synchronized void clear() {
    // InternalMap.clear snapshots the current entries first. This puts configurationChanged on its
    // reload path, and lookups fall back to the old values until the map is filled again.
    properties.clear();
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "All configuration parameters have been cleared.");
    }
  }

  /**
   * Adds the given parameter to the set of configuration parameters.
   *
   * @param key the identification string for the individual property.
   * @param value the integer value for the configuration param.
   */
  protected void putInt(final String key, final int value) {
    // This replaces any existing entry for the key, and the replacement starts with a fresh access
    // counter.
    properties.put(key, new ParameterData(ParameterData.Type.integer, Integer
        .valueOf(value)));
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Added integer parameter " + key
        + " with value " + value);
    }
  }

  /**
   * Adds the given parameter to the set of configuration parameters.
   *
   * @param key the identification string for the individual property.
   * @param value the long value for the configuration param.
   */
  protected void putLong(final String key, final long value) {
    properties.put(key, new ParameterData(ParameterData.Type.longinteger,
        Long.valueOf(value)));
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Added long parameter " + key
        + " with value " + value);
    }
  }

  /**
   * Adds the given parameter to the set of configuration parameters.
   *
   * @param key the identification string for the individual property.
   * @param value the string value for the configuration param.
   */
  protected void putString(final String key, final String value) {
    properties.put(key, new ParameterData(ParameterData.Type.string,
        value == null ? null : value.trim()));
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Added string parameter " + key
        + " with value '" + value
        + "'. Note that quotes are not part "
        + "of the value.");
    }
  }

  /**
   * Adds the given parameter to the set of configuration parameters.
   *
   * @param key the identification string for the individual property.
   * @param value the boolean value for the configuration param.
   */
  protected void putBoolean(final String key, final boolean value) {
    properties.put(key, new ParameterData(ParameterData.Type.bool, Boolean
        .valueOf(value)));
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Added boolean parameter " + key
        + " with value " + value);
    }
  }

  /**
   * Gets the internal map of parameters.
   *
   * @return InternalMap
   */
  private InternalMap getInternalMap() {
    // This cast always holds, because properties is only ever created as an InternalMap.
    return (InternalMap) properties;
  }

  /**
   * {@inheritDoc}
   */
  public ConfigurationStats getStats() {

    ConfigurationStats stats = new ConfigurationStats();

    for (Map.Entry<String, ParameterData> me : properties
      .entrySet()) {
      ParameterData pd = me.getValue();

      // Reading values for stats is not counted as an access. A null value is reported as the text
      // "null".
      stats.addParameterStats(new ParameterStats(me.getKey(), String
          .valueOf(pd.getValue(false)), String.valueOf(pd.getType()),
          pd.getAccessCount()));
    }

    return stats;
  }

  /**
   * {@inheritDoc}
   */
  public void resetStats() {
    for (Map.Entry<String, ParameterData> me : properties
      .entrySet()) {
      ParameterData pd = me.getValue();

      // The counters are shared with snapshot copies, so resetting them here also resets the
      // copies held during a reload.
      pd.resetStats();
    }
  }

  /**
   * A map where get() will consult another map in case the requested entry is
   * absent.
   *
   * The InternalMap is used to hold the existing values of the current set of
   * properties. Clearing it keeps a copy of the previous contents until
   * removeOldContents() is called.
   *
   */
  private static class InternalMap extends
    ConcurrentHashMap<String, ParameterData> {
    /**
     * A logger for diagnostic messages.
     */
    private static final Logger log = Logger.getLogger(InternalMap.class
      .getName());

    /**
     * Clone field.
     */
    private Map<String, ParameterData> clone;

    public InternalMap() {
    }

    /**
     * @return true if properties were reloaded
     */
    public synchronized boolean wasReloaded() {
      // A reload is in effect from clear() until removeOldContents().
      if (clone != null) {
        return true;
      }
      return false;
    }

    /**
     * Destroy cloned contents.
     */
    public synchronized void removeOldContents() {
      clone = null;
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Cloned properties destroyed.");
      }
    }

    /**
     * Clones current content.
     */
    @Override
    public synchronized void clear() {
      // Make shallow copy of current properties
      clone = new ConcurrentHashMap<>();
      // The copies share access counters with the originals, so reads served from the snapshot
      // still count toward the same parameter.
      for (Map.Entry<String, ParameterData> me : entrySet()) {
        clone.put(me.getKey(), new ParameterData(me.getValue()));
      }
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Properties cloned: " + clone.toString());
      }

      // The snapshot is taken before clearing, so a lookup made after the clear still finds the
      // old value.
      super.clear();
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Properties cleared.");
      }
    }

    /**
     * Returns old contents.
     */
    public synchronized Map<String, ParameterData> getOldContents() {
      // Call only while wasReloaded() is true. The caller gets a copy that is unaffected by later
      // changes to the snapshot.
      return new HashMap<>(clone);
    }

    /**
     * Updated get method.
     */
    @Override
    public ParameterData get(final Object key) {
      // Hits are served without locking; the lock is taken only to consult the snapshot on a miss.
      ParameterData vph = super.get(key);
      if (vph == null) {
        synchronized (this) {
          if (clone != null) {
            vph = clone.get(key);
            if (log.isLoggable(Level.FINEST)) {
              log.log(Level.FINEST,
                "Obtained value from cloned properties. Key: " + key
                + ", Value: " + vph);
            }
          }
        }
      }
      return vph;
    }
  }

  /**
   * A container class, which is used to hold an object (the value), together
   * with an indication of whether the object is a string, an integer, a long
   * or a boolean. It also records how many times a value had been accessed.
   */
  private static class ParameterData {
    /**
     * The possible parameter types.
     */
    public static enum Type {
      string, integer, bool, longinteger;
    };

    /**
     * This parameter's type.
     */
    private Type type;

    /**
     * This parameter's value.
     */
    private Object value;

    /**
     * A counter, which records how many times this value had been accessed.
     */
    private AtomicLong accessCount;

    /**
     * @param type
     * @param value
     */
    public ParameterData(final Type type, final Object value) {
      this.type = type;
      this.value = value;
      this.accessCount = new AtomicLong();
    }

    /**
     * Just like the other constructor, but this one doesn't create the access
     * counter. Instead, the counter is shared with another ParameterData,
     * preserving the value.
     *
     * @param value
     *        another value to clone
     */
    public ParameterData(final ParameterData value) {
      this.type = value.type;
      this.value = value.value;
      // The counter is shared, not copied, so accesses through either object add to one count.
      this.accessCount = value.accessCount;
    }

    /**
     * @return the type
     */
    public Type getType() {
      return type;
    }

    /**
     * @param countingAccess
     *        whether or not, this call will be recorded in the value accessor
     *
     * @return the value
     */
    public Object getValue(final boolean countingAccess) {
      if (countingAccess) {
        accessCount.incrementAndGet();
      }

      return value;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Updates value.
     *
     * @param newValue
     *        the new value
     *
     * @return true if the new value differs from the old value and has been set
     */
    public boolean update(final Object newValue) {
      // The comparison is null-safe, so null to null counts as unchanged. The access count is left
      // untouched.
      if (ObjectUtils.equals(this.value, newValue)) {
        return false;
      } else {
        this.value = newValue;
        return true;
      }
    }

    /**
     * @return the access count
     */
    public long getAccessCount() {
      return accessCount.get();
    }

    /**
     * Resets access counter.
     */
    public void resetStats() {
      accessCount.set(0L);
    }
  }
}
