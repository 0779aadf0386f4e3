/*
 * Stand-in for the profiler toolkit that TracingDataCollector imports, which
 * can't be had: written from its callers in this project.
 */
package com.curamsoftware.bktoolkit.profiler;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Records, per thread and while enabled, a tree of enter/exit calls with
 * their counts and elapsed times, and writes the trees as XML.
 */
public class ProfilerSkeleton {

  /** The recorded threads. */
  private final Map<Thread, Record> records =
    new ConcurrentHashMap<Thread, Record>();

  /** Whether calls are recorded. */
  private volatile boolean enabled;

  /** The most threads recorded at once. */
  private volatile int maxThreadsRecorded = Integer.MAX_VALUE;

  /** How long, in ms, a thread may be idle before its record is dropped. */
  private volatile long maxThreadIdleTime = Long.MAX_VALUE;

  /** How often, in ms, idle threads are looked for. */
  private volatile long purgePeriod = 60000L;

  /** When idle threads were last looked for. */
  private volatile long lastPurge = System.currentTimeMillis();

  /**
   * The calls of one thread.
   */
  private static class Record {

    /** The root of the tree. */
    final ProfilerNode root = new ProfilerNode(null);

    /** The open calls, innermost first, with their start times. */
    final LinkedList<Object[]> open = new LinkedList<Object[]>();

    /** The time of the last enter or exit. */
    volatile long lastActive = System.currentTimeMillis();
  }

  /**
   * Records the start of a call on the current thread.
   *
   * @param className The class name.
   * @param methodName The method name.
   * @param args The arguments, not recorded.
   */
  public void enter(String className, String methodName, Object[] args) {

    if (!enabled) {
      return;
    }
    long now = System.currentTimeMillis();
    if (now - lastPurge >= purgePeriod) {
      purge(now);
    }
    Thread t = Thread.currentThread();
    Record r = records.get(t);
    if (r == null) {
      synchronized (records) {
        if (records.size() >= maxThreadsRecorded) {
          return;
        }
        r = new Record();
        records.put(t, r);
      }
    }
    synchronized (r) {
      ProfilerNode parent =
        r.open.isEmpty() ? r.root : (ProfilerNode) r.open.getFirst()[0];
      ProfilerNode node = parent.child(className, methodName);
      node.count++;
      r.open.addFirst(new Object[] {node, Long.valueOf(now)});
      r.lastActive = now;
    }
  }

  /**
   * Records the end of the innermost open call on the current thread.
   */
  public void exit() {

    Record r = records.get(Thread.currentThread());
    if (r == null) {
      return;
    }
    synchronized (r) {
      if (r.open.isEmpty()) {
        return;
      }
      long now = System.currentTimeMillis();
      Object[] call = r.open.removeFirst();
      ((ProfilerNode) call[0]).elapsed += now - ((Long) call[1]).longValue();
      r.lastActive = now;
    }
  }

  /**
   * Drops the records of threads idle for longer than the idle time.
   *
   * @param now The current time.
   */
  private void purge(long now) {

    lastPurge = now;
    for (Iterator<Record> it = records.values().iterator(); it.hasNext();) {
      if (now - it.next().lastActive > maxThreadIdleTime) {
        it.remove();
      }
    }
  }

  /**
   * Turns recording on or off; off drops what was recorded.
   *
   * @param enabled Whether to record.
   */
  public void setEnabled(boolean enabled) {

    this.enabled = enabled;
    if (!enabled) {
      records.clear();
    }
  }

  /**
   * @param max The most threads recorded at once.
   */
  public void setMaxThreadsRecorded(int max) {

    maxThreadsRecorded = max;
  }

  /**
   * @param millis How long a thread may be idle before its record is dropped.
   */
  public void setMaxThreadIdleTime(long millis) {

    maxThreadIdleTime = millis;
  }

  /**
   * @param millis How often idle threads are looked for.
   */
  public void setPurgePeriod(long millis) {

    purgePeriod = millis;
  }

  /**
   * Writes every recorded thread's tree as XML.
   *
   * @param writer Where to write.
   * @throws IOException The write failed.
   */
  public void streamDataAsXML(Writer writer) throws IOException {

    streamDataAsXML(writer, null);
  }

  /**
   * Writes every recorded thread's tree as XML, leaving out the nodes that
   * the filter refuses.
   *
   * @param writer Where to write.
   * @param filter The filter, or null for all nodes.
   * @throws IOException The write failed.
   */
  public void streamDataAsXML(Writer writer, ProfilerNodeFilter filter)
    throws IOException {

    for (Map.Entry<Thread, Record> me : records.entrySet()) {
      writer.write("<THREAD NAME='"
        + StringEscapeUtils.escapeXml(me.getKey().getName()) + "'>");
      synchronized (me.getValue()) {
        streamChildren(writer, me.getValue().root, filter);
      }
      writer.write("</THREAD>");
    }
  }

  /**
   * Writes the children of a node; the caller holds the lock of its record.
   *
   * @param writer Where to write.
   * @param node The node.
   * @param filter The filter, or null.
   * @throws IOException The write failed.
   */
  private void streamChildren(Writer writer, ProfilerNode node,
    ProfilerNodeFilter filter) throws IOException {

    for (ProfilerNode child : node.children.values()) {
      if (filter != null && !filter.accept(child)) {
        continue;
      }
      ProfilerNodeElement e = (ProfilerNodeElement) child.getValue();
      writer.write("<NODE CLASS='" + StringEscapeUtils.escapeXml(e.getClassName())
        + "' METHOD='" + StringEscapeUtils.escapeXml(e.getMethodName())
        + "' COUNT='" + child.count + "' ELAPSED='" + child.elapsed + "'>");
      streamChildren(writer, child, filter);
      writer.write("</NODE>");
    }
  }
}
