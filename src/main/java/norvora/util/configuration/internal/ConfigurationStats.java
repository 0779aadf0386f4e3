/*
 * Collects ParameterStats by name; adding a name twice keeps the later entry, and getStats gives
 * callers a read-only live view.
 */
package norvora.util.configuration.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistics about configuration parameters, keyed by parameter name.
 */
public class ConfigurationStats {

  private Map<String, ParameterStats> stats = new HashMap<>();

  public ConfigurationStats() {
  }

  public Map<String, ParameterStats> getStats() {
    return Collections.unmodifiableMap(stats);
  }

  void addParameterStats(final ParameterStats stats) {
    this.stats.put(stats.getName(), stats);
  }

}
