/*
 * Stand-in for the profiler toolkit that TracingDataCollector imports, which
 * can't be had: written from its callers in this project.
 */
package com.curamsoftware.bktoolkit.profiler;

import java.util.regex.Pattern;

/**
 * Accepts the nodes of one class whose method name matches a regular
 * expression.
 */
public class ProfilerNodeFilterRegex implements ProfilerNodeFilter {

  /** The class name. */
  private final String className;

  /** The pattern for the method name. */
  private final Pattern pattern;

  /**
   * @param className The class name that accepted nodes have.
   * @param regex The regular expression that their method names match.
   */
  public ProfilerNodeFilterRegex(String className, String regex) {

    this.className = className;
    this.pattern = Pattern.compile(regex);
  }

  /**
   * {@inheritDoc}
   */
  public boolean accept(ProfilerNode node) {

    ProfilerNodeElement e = (ProfilerNodeElement) node.getValue();
    return className.equals(e.getClassName()) && e.getMethodName() != null
      && pattern.matcher(e.getMethodName()).matches();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    return className + ":" + pattern;
  }
}
