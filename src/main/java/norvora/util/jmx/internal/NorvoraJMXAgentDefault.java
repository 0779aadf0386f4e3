package norvora.util.jmx.internal;

import norvora.util.jmx.internal.exception.MBeanRegistrationException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.StandardMBean;

@SuppressWarnings("unchecked")
public class NorvoraJMXAgentDefault implements NorvoraJMXAgent {

  /**
   * The MBean server this agent creates.
   * <p>
   * Override the {@link #createMBeanServer()} method to create your own MBean
   * server.
   */
  private MBeanServer mbeanServer;

  /**
   * A default public constructor.
   * 
   */
  public NorvoraJMXAgentDefault() {

    // Called from the constructor, so an override runs before the subclass's own fields are
    // initialized.
    mbeanServer = createMBeanServer();

  }

  /**
   * This method can be overridden by subclasses if they have a particular need
   * to create a certain MBean server. The default implementation returns the
   * platform MBean server for the JVM instance (locally).
   * 
   * @return Server.
   */
  protected MBeanServer createMBeanServer() {

    return ManagementFactory.getPlatformMBeanServer();

  }

  /**
   * Creates the object name of the MBean.
   * 
   * @param mbeanIntf The given MBean interface.
   * @return an object name.
   * @throws MalformedObjectNameException
   */
  protected ObjectName createObjectName(Class<?> mbeanIntf)
    throws MalformedObjectNameException {

    // The class loader hash keeps names distinct when one interface is loaded by several class
    // loaders. Registering the same interface twice from one loader fails because the name is
    // already taken.
    return new ObjectName("com.curamsoftware:name=" + mbeanIntf.getName()
        + ",type=statistics" + ",classLoader="
        + mbeanIntf.getClassLoader().hashCode());

  }

  /*
   * (non-Javadoc)
   * 
   * @see norvora.util.jmx.internal.NorvoraJMXAgent#registerMBean(java.lang.Class,
   * java.lang.Object)
   */
  @Override
  public ObjectName registerMBean(Class mbeanIntf, Object mBean)
    throws MBeanRegistrationException {

    try {

      // StandardMBean rejects an mBean that does not implement mbeanIntf, so a wrongly configured
      // interface fails here.
      StandardMBean standardMBean = new StandardMBean(mBean, mbeanIntf);
      ObjectInstance objInst =
        mbeanServer.registerMBean(standardMBean, createObjectName(mbeanIntf));
      return objInst.getObjectName();

    } catch (Exception e) {

      throw new MBeanRegistrationException(e);

    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * norvora.util.jmx.internal.NorvoraJMXAgent#unregisterMBean(javax.management.
   * ObjectName)
   */
  @Override
  public void unregisterMBean(ObjectName mbeanObjName)
    throws MBeanRegistrationException {

    try {

      mbeanServer.unregisterMBean(mbeanObjName);

    } catch (Exception e) {

      throw new MBeanRegistrationException(e);

    }

  }

  @Override
  public Set<ObjectName> getNorvoraStatisticsMBeans()
    throws MalformedObjectNameException, IOException {

    // Matches every MBean in the com.curamsoftware domain on this server, including ones not
    // registered by this agent.
    return mbeanServer.queryNames(new ObjectName("com.curamsoftware:*"), null);

  }

  @Override
  public MBeanServerConnection getMBeanServerConnection() {

    // The local MBeanServer is itself a connection, so no remote connector is opened.
    return mbeanServer;

  }

}
