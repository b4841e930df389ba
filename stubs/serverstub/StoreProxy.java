// Stands in for the outside server host's proxy objects: answers a proxy interface's calls from the
// server stand-in's records (Store), after the viewer's in-memory adapter where one serves it.
package serverstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.ICloudServices;

/**
 * A proxy interface's calls go first to the target (the viewer's in-memory adapter, extended in
 * this package, or another stand-in class), if there is one and it has a public method of the same
 * name and parameters; what the target leaves unsupported
 * (UnsupportedOperationException) is done on the records of the Store by the method's name:
 * insert/add/save/create/upsert/set stores its record argument, update/replace/modify replaces the
 * first record argument with the second, delete/remove/inactivate takes it out, and any other call
 * answers from the records of the returned type (a list: all that match the record argument by
 * example, or whose IDs equal the int arguments; one record: the first of them). A query the
 * target answers with nothing (null, an empty list) is answered from the records too.
 */
public class StoreProxy implements InvocationHandler {

	private final Object m_Target;
	private final Store m_Store;
	private final java.util.HashMap<Class<?>, Object> m_Services = new java.util.HashMap<>();

	private StoreProxy(Object target, Store store) {
		m_Target = target;
		m_Store = store;
	}

	/** A proxy of the interface over the target (may be null) and the store. */
	public static <T> T create(Class<T> iface, Object target, Store store) {
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new StoreProxy(target, store)));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
			case "equals": return proxy == args[0];
			case "hashCode": return System.identityHashCode(proxy);
			default: return "StoreProxy(" + proxy.getClass().getInterfaces()[0].getName() + ")";
			}
		}
		RxLogWriter.LOG.debug("StoreProxy call: " + method.getDeclaringClass().getSimpleName() + "." + method.getName());
		Method own = null;
		try {
			own = m_Target == null ? null : m_Target.getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			// the target doesn't serve it
		}
		if (own != null) {
			try {
				Object answer = own.invoke(m_Target, args);
				// The stand-in's own methods answer for themselves. The viewer's adapter answers some
				// queries it doesn't serve with nothing: the records may.
				if (own.getDeclaringClass().getPackage() == StoreProxy.class.getPackage()
						|| !(answer == null || (answer instanceof Collection && ((Collection<?>) answer).isEmpty())) || isChange(method.getName()))
					return answer;
				Object stored = onStore(method, args);
				return stored == null || (stored instanceof Collection && ((Collection<?>) stored).isEmpty()) ? answer : stored;
			} catch (InvocationTargetException e) {
				if (!(e.getCause() instanceof UnsupportedOperationException))
					throw e.getCause();
			}
		}
		return onStore(method, args);
	}

	private static boolean isChange(String name) {
		return name.matches("(insert|add|save|create|upsert|set|store|put|write|import|update|replace|modify|change|delete|remove|inactivate|drop|clear).*");
	}

	private Object onStore(Method method, Object[] args) throws Exception {
		String name = method.getName();
		Class<?> ret = method.getReturnType();
		List<Object> records = Store.records(args);
		RxLogWriter.LOG.debug("StoreProxy: " + method.getDeclaringClass().getSimpleName() + "." + name + " answered from the records");
		if (name.equals("isAlive"))
			return true;
		if (name.matches("(insert|add|save|create|upsert|set|store|put|write|import).*") && records.size() == 1) {
			Object stored = m_Store.insert(records.get(0));
			return result(ret, stored, Store.getID(stored));
		}
		if (name.matches("(update|replace|modify|upsert|save|change).*") && records.size() >= 2) {
			Object stored = m_Store.update(records.get(0), records.get(records.size() - 1));
			return result(ret, stored, Store.getID(stored));
		}
		if (name.matches("(delete|remove|inactivate|drop|clear).*") && !records.isEmpty()) {
			boolean removed = false;
			for (Object r : records)
				removed |= m_Store.delete(r);
			return result(ret, records.get(0), removed ? 1 : 0);
		}
		if (ret.isInterface() && java.rmi.Remote.class.isAssignableFrom(ret)) {
			// A further remote service of the server: a proxy of the same kind, over the same records.
			synchronized (m_Services) {
				Object service = m_Services.get(ret);
				if (service == null) {
					service = create(ret, ret == ICloudServices.class ? new CloudServicesStub(m_Store) : null, m_Store);
					java.rmi.server.UnicastRemoteObject.exportObject((java.rmi.Remote) service, 0, null, ServerImpl.SOCKETS);
					m_Services.put(ret, service);
				}
				return service;
			}
		}
		Class<?> element = Collection.class.isAssignableFrom(ret) ? elementType(method.getGenericReturnType()) : ret;
		LinkedList<Object> found = new LinkedList<>();
		if (element != null && element != Object.class && !element.isPrimitive()) {
			Object query = null;
			for (Object r : records)
				if (element.isInstance(r))
					query = r;
			for (Object o : query != null ? m_Store.select(query) : m_Store.all(element))
				if (query != null || idsMatch(o, args))
					found.add(o);
		}
		if (Collection.class.isAssignableFrom(ret)) {
			Collection<Object> c = ret.isAssignableFrom(LinkedList.class) ? new LinkedList<>()
					: ret.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new HashSet<>();
			c.addAll(found);
			return c;
		}
		if (ret == boolean.class)
			return !found.isEmpty();
		if (ret == int.class || ret == long.class)
			return ret == int.class ? (Object) found.size() : (Object) (long) found.size();
		if (ret.isPrimitive())
			return ret == void.class ? null : defaultOf(ret);
		// One record is looked up only by what the call names (a record or an ID).
		return found.isEmpty() || args == null || args.length == 0 ? null : found.getFirst();
	}

	/** The value a changing call returns: the record, its ID, or whether it was done. */
	private static Object result(Class<?> ret, Object record, int id) {
		if (ret == void.class)
			return null;
		if (ret == boolean.class)
			return id != 0 || record != null;
		if (ret == int.class)
			return id;
		if (ret.isInstance(record))
			return record;
		return ret.isPrimitive() ? defaultOf(ret) : null;
	}

	/** With int arguments, a record matches when each of them is the value of one of its ID getters. */
	static boolean idsMatch(Object o, Object[] args) {
		if (args == null)
			return true;
		for (Object a : args) {
			if (!(a instanceof Integer))
				continue;
			boolean hit = false;
			for (Method m : o.getClass().getMethods()) {
				try {
					if (m.getParameterCount() == 0 && m.getReturnType() == int.class && m.getName().endsWith("ID") && a.equals(m.invoke(o)))
						hit = true;
				} catch (Exception e) {
					// not a plain getter
				}
			}
			if (!hit)
				return false;
		}
		return true;
	}

	private static Class<?> elementType(Type type) {
		if (type instanceof ParameterizedType) {
			Type[] a = ((ParameterizedType) type).getActualTypeArguments();
			if (a.length == 1 && a[0] instanceof Class)
				return (Class<?>) a[0];
		}
		return null;
	}

	private static Object defaultOf(Class<?> c) {
		if (c == boolean.class) return false;
		if (c == char.class) return '\0';
		if (c == byte.class) return (byte) 0;
		if (c == short.class) return (short) 0;
		if (c == int.class) return 0;
		if (c == long.class) return 0L;
		if (c == float.class) return 0f;
		return 0d;
	}
}
