/*
 * Stand-in for an application server's JNDI, for runs without one: select it
 * with -Djava.naming.factory.initial=norvora.util.stubs.jndi.MBeanServerContextFactory.
 */
package norvora.util.stubs.jndi;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Gives a context whose lookups of "jmx" (SAP) and
 * "java:comp/env/jmx/runtime" (WebLogic) answer the platform MBean server.
 */
public class MBeanServerContextFactory implements InitialContextFactory {

  /**
   * {@inheritDoc}
   */
  public Context getInitialContext(Hashtable<?, ?> environment) {

    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(),
      new Class<?>[] {Context.class}, new InvocationHandler() {

        public Object invoke(Object proxy, Method method, Object[] args)
          throws Exception {

          if ("close".equals(method.getName())) {
            return null;
          }
          if (!"lookup".equals(method.getName())) {
            throw new OperationNotSupportedException(method.getName());
          }
          String name = String.valueOf(args[0]);
          if ("jmx".equals(name) || "java:comp/env/jmx/runtime".equals(name)) {
            return ManagementFactory.getPlatformMBeanServer();
          }
          throw new NameNotFoundException(name);
        }
      });
  }
}
