/*
 * Stand-in for the profiler toolkit that TracingDataCollector imports, which
 * can't be had: written from its callers in this project.
 */
package com.curamsoftware.bktoolkit.profiler;

/**
 * Decides which recorded nodes are written out.
 */
public interface ProfilerNodeFilter {

  /**
   * @param node The node.
   * @return Whether the node, with its children, is written out.
   */
  boolean accept(ProfilerNode node);
}
