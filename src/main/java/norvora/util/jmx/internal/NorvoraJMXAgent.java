package norvora.util.jmx.internal;

import norvora.util.jmx.internal.exception.MBeanRegistrationException;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Agent for managing JMX behavior and logic specific to an application server
 * vendor.
 * 
 * 
 */
public interface NorvoraJMXAgent {

  /**
   * Returns the name under which the bean was registered; NorvoraJMX keeps it for unregisterMBean.
   */
  public abstract ObjectName registerMBean(Class mbeanIntf, Object mBean)
    throws MBeanRegistrationException;

  public abstract void unregisterMBean(ObjectName mbeanObjName)
    throws MBeanRegistrationException;

  /**
   * NorvoraJMX.getStatistics treats a null or empty result as no statistics available.
   */
  public abstract Set<ObjectName> getNorvoraStatisticsMBeans()
    throws MalformedObjectNameException, IOException;

  public abstract MBeanServerConnection getMBeanServerConnection();

}
