package norvora.util.jmx.internal;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.UserMBeanCollaborator;
import com.ibm.websphere.management.exception.AdminException;

import norvora.util.jmx.internal.exception.MBeanRegistrationException;

import java.io.IOException;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 *
 * Norvora JMX agent implementation for the IBM Websphere Application Server zOS
 * environment. Uses the IBM Websphere specific factories and methods to
 * register Norvora MBeans.
 *
 */
public class NorvoraJMXAgentWASzOS extends NorvoraJMXAgentDefault {

  public NorvoraJMXAgentWASzOS() throws RuntimeException {
    super();
  }

  /**
   * The name pattern is applied by the server query itself, so no filtering is done here.
   */
  public Set<ObjectName> getNorvoraStatisticsMBeans()
      throws MalformedObjectNameException, IOException {

    return getMBeanServerConnection().queryNames(
        new ObjectName("WebSphere:name=*StatsMBean,*"), //$NON-NLS-1$

        null);
  }

  protected MBeanServer createMBeanServer() {

    return AdminServiceFactory.getMBeanFactory().getMBeanServer();

  }

  /**
   * Registers through the WebSphere MBean factory rather than the MBean server. The simple
   * interface name is passed both as type and as ID. The descriptor path comes from the full name,
   * e.g. a.b.FooMBean gives "a/b/FooMBean.xml". An AdminException is wrapped.
   */
  public ObjectName registerMBean(Class mbeanIntf, Object bean)
      throws MBeanRegistrationException {

    MBeanFactory mbfactory = AdminServiceFactory.getMBeanFactory();

    // Object that provide a relay to the mbean to register.
    RuntimeCollaborator rc = new UserMBeanCollaborator(bean);

    // This is the connecter name used to register the MBean with
    String mbeanName = mbeanIntf.getSimpleName();

    // The MBeanDescriptor XML file.
    String descFile = mbeanIntf.getName().replace('.', '/') + ".xml"; //$NON-NLS-1$


    try {
      return mbfactory.activateMBean(mbeanName, rc, mbeanName, descFile);
    } catch (AdminException e) {
      throw new MBeanRegistrationException(e);
    }

  }

  /**
   * Expects the ObjectName returned by registerMBean. An AdminException is wrapped.
   */
  public void unregisterMBean(ObjectName mbeanObjName)
      throws MBeanRegistrationException {

    MBeanFactory mbfactory = AdminServiceFactory.getMBeanFactory();

    try {
      mbfactory.deactivateMBean(mbeanObjName);
    } catch (AdminException e) {
      throw new MBeanRegistrationException(e);
    }

  }
}
