/*
 * Holds one in-flight interaction: its start time in epoch milliseconds, the user name, the
 * target, and a parent UUID that stays null until the package-private setParent is called.
 * toString renders all four fields, with the start time shown as a Date.
 */
package norvora.util.jmx.internal;

import java.util.Date;
import java.util.UUID;

/**
 *
 * Information for in-flight interactions.
 *
 */
public class InFlightData {

  /**
   * InFlightDataCollector.started sets this to the id on top of the calling thread's stack, so it
   * links a nested interaction to the one that encloses it.
   */
  protected UUID parentData;
  protected long timeStarted;
  protected String username;
  protected String target;

  /**
   *
   * Constructs a new instance.
   *
   */
  public InFlightData(long timeStarted, String username, String target) {
    super();
    this.timeStarted = timeStarted;
    this.username = username;
    this.target = target;
  }

  /**
   *
   * Constructs a new instance.
   *
   */
  public InFlightData(String username, String target) {
    // The start time is taken from the clock when the object is built.
    this(System.currentTimeMillis(), username, target);
  }

  public UUID getParent() {
    return parentData;
  }

  public String getTarget() {
    return target;
  }

  public long getTimeStarted() {
    return timeStarted;
  }

  public String getUsername() {
    return username;
  }

  public String toString() {

    StringBuilder buff = new StringBuilder();

    buff.append("Parent UUID: ");
    buff.append(parentData);

    buff.append(" Username: ");
    buff.append(username);


    buff.append(" Target: ");
    buff.append(target);


    buff.append(" Timestamp: ");
    buff.append(new Date(timeStarted));

    return buff.toString();

  }

  // ------------------------------------------------------------------------------------------------
  //
  // INTERNAL
  //
  // ------------------------------------------------------------------------------------------------

  void setParent(UUID uuid) {
    this.parentData = uuid;
  }

}
