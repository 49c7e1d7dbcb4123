package beldetia.jchem.db.status.impl;

import beldetia.jchem.db.status.StatusObserver;
import beldetia.jchem.db.status.incident.IncidentInfo;
import beldetia.jchem.db.status.incident.impl.SimpleCDIDErrorIncident;
import beldetia.jchem.db.status.incident.impl.SimpleExceptionMsgIncident;
import beldetia.jchem.db.status.incident.impl.SimpleIncident;
import beldetia.jchem.db.status.incident.impl.SimpleQEIncident;
import beldetia.jchem.db.status.incident.impl.SimpleQTEIncident;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds an incident set: a proxy over an incident set interface whose each method gives a new
 * incident, described by the method's {@link IncidentInfo}, that reports to the given observer.
 */
public class IncidentsProxyFactory<T> {

	/**
	 * The incident classes, the most specific first; a method gets the first one its return type
	 * accepts.
	 */
	private static final Class<?>[] INCIDENT_CLASSES = { SimpleCDIDErrorIncident.class,
			SimpleExceptionMsgIncident.class, SimpleQEIncident.class, SimpleQTEIncident.class,
			SimpleIncident.class };

	public T createIncidentsProxy(Class<T> incidentsSet, StatusObserver observer) {
		Object proxy = Proxy.newProxyInstance(incidentsSet.getClassLoader(), new Class<?>[] { incidentsSet },
				new InvocationHandler() {
					@Override
					public Object invoke(Object p, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(observer, args);
						}
						return createIncident(method, observer);
					}
				});
		return incidentsSet.cast(proxy);
	}

	private static Object createIncident(Method method, StatusObserver observer) throws ReflectiveOperationException {
		IncidentInfo info = method.getAnnotation(IncidentInfo.class);
		if (info == null) {
			throw new IllegalArgumentException("No incident info on " + method);
		}
		for (Class<?> c : INCIDENT_CLASSES) {
			if (method.getReturnType().isAssignableFrom(c)) {
				return c.getConstructor(IncidentInfo.class, StatusObserver.class).newInstance(info, observer);
			}
		}
		throw new IllegalArgumentException("No incident implements " + method.getReturnType());
	}
}
