/*
 * Stand-in for the profiler toolkit that TracingDataCollector imports, which
 * can't be had: written from its callers in this project.
 */
package com.curamsoftware.bktoolkit.profiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a recorded call tree: one call site, how often it was entered
 * and the time spent in it.
 */
public class ProfilerNode {

  /** The call this node records. */
  private final ProfilerNodeElement value;

  /** The calls made from this one, by class and method name. */
  final Map<String, ProfilerNode> children =
    new LinkedHashMap<String, ProfilerNode>();

  /** How often the call was entered. */
  long count;

  /** The time spent in the call, in milliseconds. */
  long elapsed;

  /**
   * @param value The call this node records.
   */
  ProfilerNode(ProfilerNodeElement value) {

    this.value = value;
  }

  /**
   * @return The {@link ProfilerNodeElement} of this node.
   */
  public Object getValue() {

    return value;
  }

  /**
   * Returns the child for the call, adding it if needed.
   *
   * @param className The class name.
   * @param methodName The method name.
   * @return The child node.
   */
  ProfilerNode child(String className, String methodName) {

    String key = className + '\u0000' + methodName;
    ProfilerNode ret = children.get(key);
    if (ret == null) {
      ret = new ProfilerNode(new ProfilerNodeElement(className, methodName));
      children.put(key, ret);
    }
    return ret;
  }
}
