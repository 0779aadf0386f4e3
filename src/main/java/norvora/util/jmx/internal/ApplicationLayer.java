/*
 * Enum naming the layer an in-flight call is recorded under; shown callers pass custom or ejb.
 */
package norvora.util.jmx.internal;

public enum ApplicationLayer {
  web, ejb, dataAccess, custom
}
