package norvora.util.jmx.internal;

import com.sap.engine.frame.RuntimeProperties;
import com.sap.jmx.ObjectNameFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * SAP extension of NorvoraJMXAgentDefault. Uses the JMX environment as provided
 * in SAP.
 */
public class NorvoraJMXAgentSAP extends NorvoraJMXAgentDefault {

  /**
   * Looks the MBean server up under the JNDI name "jmx". A naming failure is rethrown unchecked,
   * so the agent fails instead of running without a server.
   */
  protected MBeanServer createMBeanServer() {

    try {
      InitialContext ctx = new InitialContext();
      return (MBeanServer) ctx.lookup("jmx");
    } catch (NamingException e) {
      throw new RuntimeException(e);
    }
  }

  public Set<ObjectName> getNorvoraStatisticsMBeans() throws MalformedObjectNameException,
      IOException {

    // Queries all per-node application resources and keeps only those whose "name" key, built by
    // createObjectName as "<interface>#<class loader hash>", names a "StatsMBean" interface.
    // Returns an empty set, never null, when nothing matches.
    Set<ObjectName> ons = getMBeanServerConnection()
        .queryNames(
            new ObjectName("com.sap.default:j2eeType=SAP_ApplicationResourcePerNode,*"), //$NON-NLS-1$

            null);

    Set<ObjectName> ret = new HashSet<ObjectName>();

    if (ons != null && ons.size() > 0) {
      // Filter to include only the Norvora MBeans
      for (ObjectName objectName : ons) {
        String name = objectName.getKeyProperty("name"); //$NON-NLS-1$
        if (name != null && name.contains("StatsMBean#")) { //$NON-NLS-1$
          ret.add(objectName);
        }
      }

      return ret;
    }

    return ret;
  }

  /**
   * Adding the class loader hash gives same-named interfaces from different loaders distinct
   * names, as long as their hash codes differ.
   */
  protected ObjectName createObjectName(Class<?> mbeanIntf)
      throws MalformedObjectNameException {

    // Register the MBeans as SAP application resources per node.
    return ObjectNameFactory.getNameForApplicationResourcePerNode(
        mbeanIntf.getName() + "#" + mbeanIntf.getClassLoader().hashCode(),
        RuntimeProperties.get(4), "\"\"", //$NON-NLS-1$

        "\"\""); //$NON-NLS-1$

  }

}
