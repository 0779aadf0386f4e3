package norvora.util.configuration;

import java.util.Observable;

/**
 * Provides a way of obtaining properties file values, given a parameter key.
 *
 * The kinds of supported values are:
 * <ul>
 *   <li>Strings
 *   <li>Integer
 *   <li>Long
 *   <li>Boolean
 * </ul>
 *
 * The <code>NorvoraConfiguration</code> interface is provided automatically by
 * ${@link norvora.util.configuration.NorvoraConfigurationUtil#getConfiguration() NorvoraConfigurationUtil}.
 *
 */
public interface NorvoraConfiguration {

  /**
   * Get a String parameter from the relevant properties file.
   *
   * @param key an identification string for an individual property
   * @return parameter value
   */
  String getString(String key);

  /**
   * Get an int/Integer parameter from the relevant properties file.
   * Parameter's value defined as string must be of valid Java int/Integer
   * format, supported radixes: 10 (default, decimal); 8 (octal, starts with
   * '0'); 16 (hexadecimal, starts with '0x' or '#').
   *
   * @param key an identification string for an individual property
   * @return parameter value or null if not found
   */
  Integer getInt(String key);

  /**
   * Get an long/Long parameter from the relevant properties file.
   * Parameter's value defined as string must be of valid Java long/Long
   * format, supported radixes: 10 (default, decimal); 8 (octal, starts with
   * '0'); 16 (hexadecimal, starts with '0x' or '#').
   *
   * @param key an identification string for an individual property
   * @return parameter value or null if not found
   */
  Long getLong(String key);

  /**
   * Get a Boolean parameter from the relevant properties file.
   * The allowed values for this parameter are "true" or "yes", or "false"
   * (case-insensitive). For any other value false is returned as per Java.
   *
   * @param key
   * @return parameter value or false by default
   */
  Boolean getBoolean(String key);

  /**
   * Get underlying java.util.Observable.
   *
   * @return java.util.Observable
   */
  java.util.Observable getObservable();

}
