/*
 * Reads statistics from a given set of MBeans over an MBeanServerConnection. reset invokes a
 * "reset" operation on each MBean that declares one. stream writes an XML document of every
 * readable attribute, flushing the buffered text to the stream after each MBean, so output goes
 * out piece by piece rather than all at the end. A failure for one MBean or one attribute is
 * logged, and the loop carries on with the rest.
 */
package norvora.util.jmx.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 *
 * Tool to collect statistic data from Norvora JMX MBeans.
 *
 */
public class NorvoraJMXStatistics {

  private static final Logger log = Logger.getLogger(NorvoraJMXStatistics.class.getName());

  private static final String OPERATION_NAME_RESET = "reset"; //$NON-NLS-1$

  private MBeanServerConnection connection;
  /**
   * May be null or empty; reset then does nothing, and stream writes only the header and an empty
   * STATS element.
   */
  private Set<ObjectName> mbeans;

  /**
   *
   * Constructs a new instance.
   *
   * @param conn the MBean server connection, must not be null.
   * @param mbeans the MBeans to work with.
   */
  public NorvoraJMXStatistics(MBeanServerConnection conn,
    Set<ObjectName> mbeans) {

    super();

    if (conn == null) {
      throw new IllegalArgumentException("MBeanServerConnection cannot be null");
    }

    this.connection = conn;
    this.mbeans = mbeans;

  }

  /**
   *
   * Resets all available statistics from the Norvora MBeans.
   *
   */
  public void reset() {

    if (mbeans != null && mbeans.size() > 0) {

      for (ObjectName objectName : mbeans) {

        try {

          // The operation list is checked before invoking, so an MBean without a reset operation
          // is skipped instead of causing a failed call.
          MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);

          if (mbeanInfo != null) {

            MBeanOperationInfo[] opinfos = mbeanInfo.getOperations();

            if (opinfos != null && opinfos.length > 0) {
              for (MBeanOperationInfo oi : opinfos) {
                if (OPERATION_NAME_RESET.equals(oi.getName())) {
                  // Null params and signature mean only a no-argument reset is called; break stops
                  // at the first matching name, so overloads are not invoked twice.
                  connection.invoke(objectName, OPERATION_NAME_RESET, null, null);
                  if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, "Invoked sucessfully the reset operation for MBean " + objectName);
                  }
                  break;

                }
              }
            }
          }

        } catch (Throwable e) {

          // Catching Throwable keeps one broken MBean from stopping the reset of the others.
          log.log(Level.SEVERE, "Failed to reset statistics for MBean " + objectName, //$NON-NLS-1$
                  e);
        }

      }

    }

  }

  /**
   *
   * Sends to the given stream, the statistics information collected via JMX
   * from the MBeans registered in the configured MBean server connection. The
   * statistics are sent as XML data.
   *
   * @param os
   *          the stream to send the data to.
   *
   * @throws JMException
   * @throws OperationsException
   * @throws IOException
   *
   */
  public void stream(OutputStream os) throws JMException, OperationsException,
      IOException {

    // This one builder is reused for the whole document; flushBufferToStream empties it, so it
    // holds at most one MBean's text between flushes.
    StringBuilder buff = new StringBuilder();

    buff.append("<?xml version='1.0' encoding='UTF-8'?>");
    buff.append("<?xml-stylesheet type='text/xsl' href='JMXStats.xsl'?>");
    buff.append("<STATS>");

    if (mbeans != null && mbeans.size() > 0) {

      for (ObjectName objectName : mbeans) {

        try {

          // Extract the MBean attributes info
          MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);

          if (mbeanInfo != null) {

            MBeanAttributeInfo[] attrInfo = mbeanInfo.getAttributes();

            // The element is named after the class name from the MBeanInfo, not the ObjectName, so
            // two MBeans of the same class give elements with the same NAME.
            buff.append("<MBEAN NAME='");
            buff.append(mbeanInfo.getClassName()).append("'>");

            if (attrInfo != null && attrInfo.length > 0) {

              for (MBeanAttributeInfo beanAttributeInfo : attrInfo) {

                // Write-only attributes are skipped because getAttribute cannot read them.
                if (beanAttributeInfo.isReadable()) {

                  buff.append("<ATTR NAME='");
                  buff.append(beanAttributeInfo.getName());
                  buff.append("' TYPE='");
                  buff.append(beanAttributeInfo.getType());
                  buff.append("'>");
                  buff.append("<VALUE>");

                  // If reading fails, VALUE is left empty, but the closing VALUE and ATTR tags are
                  // still appended after the try.
                  try {
                    Object val = connection.getAttribute(objectName,
                        beanAttributeInfo.getName());
                    if (val instanceof TabularData) {
                      streamTabularData(buff, os, (TabularData) val);
                    } else if (val instanceof CompositeData) {
                      streamCompositeData(buff, os, (CompositeData) val);
                    } else {
                      // Any other value is written through its string form inside CDATA; a null
                      // value becomes the text "null".
                      buff.append("<![CDATA[").append(val).append("]]>");
                    }

                  } catch (Throwable e) {
                    log.log(Level.SEVERE, "Failed to read or process attribute " + beanAttributeInfo //$NON-NLS-1$
                        + " for MBean " + objectName, //$NON-NLS-1$
                        e);
                  }

                  buff.append("</VALUE>");
                  buff.append("</ATTR>");

                }

              }
            }

            buff.append("</MBEAN>");

            // Example: with three MBeans, the XML header goes out with the first MBean's flush,
            // and each later MBean is written on its own flush.
            flushBufferToStream(buff, os);

          }

        } catch (Throwable e) {

          log.log(Level.SEVERE, "Failed to collect statistics from MBean " //$NON-NLS-1$
              + objectName, e);
        }

      }

    }


    buff.append("</STATS>");

    flushBufferToStream(buff, os);

  }

  /**
   * Each row of the table is cast to CompositeData and written as a CD element. The flush at the
   * end sends text that still has the MBEAN and ATTR elements open; their closing tags follow in a
   * later flush.
   */
  private void streamTabularData(StringBuilder buff, OutputStream os,
      TabularData val) throws IOException {

    buff.append("<TD>");
    Collection vals = val.values();
    if (vals != null && vals.size() > 0) {
      for (Object cd : vals) {
        streamCompositeData(buff, os, (CompositeData) cd);
      }
    }
    buff.append("</TD>");

    flushBufferToStream(buff, os);

  }

  /**
   * Keys come from the composite type in its key set order. A nested value is not expanded but
   * written through its string form inside CDATA. Nothing is flushed here; the caller's next flush
   * sends it.
   */
  private void streamCompositeData(StringBuilder buff, OutputStream os,
      CompositeData cd) {

    buff.append("<CD>");
    Set<String> keys = cd.getCompositeType().keySet();
    if (keys != null && keys.size() > 0) {
      for (String key : keys) {

        Object val = cd.get(key);
        buff.append("<CDITEM NAME='");
        buff.append(key);
        buff.append("'>");
        buff.append("<![CDATA[").append(val).append("]]>");
        buff.append("</CDITEM>");

      }
    }
    buff.append("</CD>");
  }

  /**
   * Writes the buffer as UTF-8 to the stream and empties the buffer.
   */
  private void flushBufferToStream(StringBuilder buff, OutputStream os)
      throws IOException {

    // UTF-8 matches the encoding declared in the document header.
    byte[] bytes = buff.toString().getBytes("UTF-8"); //$NON-NLS-1$

    os.write(bytes);
    os.flush();

    buff.delete(0, buff.length());
  }
}
