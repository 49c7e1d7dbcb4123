package beldetia.jchem.db.jmx;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers beans with the platform MBean server, under a name made from the bean's class. A bean
 * registered under a name in use replaces the earlier one.
 */
public class MBeanManager {

    private static final Logger logger = Logger.getLogger(MBeanManager.class.getName());

    public static void register(Object bean) {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = getObjectName(bean.getClass());
            synchronized (MBeanManager.class) {
                if (server.isRegistered(name)) {
                    server.unregisterMBean(name);
                }
                server.registerMBean(bean, name);
            }
        } catch (JMException e) {
            logger.log(Level.WARNING, "Could not register bean " + bean.getClass().getName(), e);
        }
    }

    public static ObjectName getObjectName(Class<?> beanClass) throws JMException {
        return new ObjectName(beanClass.getPackage().getName() + ":type=" + beanClass.getSimpleName());
    }
}
