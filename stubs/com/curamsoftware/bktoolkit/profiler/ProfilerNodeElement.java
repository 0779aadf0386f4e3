/*
 * Stand-in for the profiler toolkit that TracingDataCollector imports, which
 * can't be had: written from its callers in this project.
 */
package com.curamsoftware.bktoolkit.profiler;

/**
 * What a profiler node records: the class and method name of a call.
 */
public class ProfilerNodeElement {

  /** The class name. */
  private final String className;

  /** The method name. */
  private final String methodName;

  /**
   * @param className The class name.
   * @param methodName The method name.
   */
  public ProfilerNodeElement(String className, String methodName) {

    this.className = className;
    this.methodName = methodName;
  }

  /**
   * @return The class name.
   */
  public String getClassName() {

    return className;
  }

  /**
   * @return The method name.
   */
  public String getMethodName() {

    return methodName;
  }
}
