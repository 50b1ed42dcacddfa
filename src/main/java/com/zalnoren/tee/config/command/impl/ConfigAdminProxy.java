/*
 * Wraps the OSGi ConfigurationAdmin service, reached only by reflection on its class and method
 * names, and offers get, update, set-bundle-location and delete on a configuration chosen by pid.
 * The constructor binds the currently registered service and adds a listener that binds on
 * REGISTERED and releases on UNREGISTERING. Each public operation first calls checkService, then
 * getConfig, which fetches the Configuration object and resolves its Method handles the first
 * time. Reflective failures other than IO, state or runtime exceptions are printed rather than
 * rethrown, so callers may get null back.
 */
package com.zalnoren.tee.config.command.impl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ConfigAdminProxy {

	private static final String CONFIG_ADMIN_CLASS = "org.osgi.service.cm.ConfigurationAdmin";
	private static final String METHOD_NAME_GET_CONFIG = "getConfiguration";
	/**
	 * Parameter types passed to getMethod on the service's runtime class to find
	 * getConfiguration(String).
	 */
	private static final Class[] METHOD_ARGS_GET_CONFIG = new Class[] {String.class};
	
	private static final String METHOD_NAME_GET_PROPS = "getProperties";
	private static final Class[] METHOD_ARGS_GET_PROPS = new Class[0];

	private static final String METHOD_NAME_UPDATE = "update";
	private static final Class[] METHOD_ARGS_UPDATE = new Class[] {Dictionary.class};
	
	private static final String METHOD_NAME_SET_BUNDLE_LOCATION = "setBundleLocation";
	private static final Class[] METHOD_ARGS_SET_BUNDLE_LOCATION = new Class[] {String.class};
	
	private static final String METHOD_NAME_DELETE = "delete";
	private static final Class[] METHOD_ARGS_DELETE = new Class[0];

	/**
	 * Class.forName never returns null, so this is true unless loading AccessibleObject throws
	 * ClassNotFoundException.
	 */
	private static final boolean SUPPORTS_ACCESSIBLE_OBJECT;
	
	static {
		boolean temp = false; 
		try {
			temp = Class.forName("java.lang.reflect.AccessibleObject") != null;
		} catch (ClassNotFoundException cnfe) {
			temp = false;
		}
		SUPPORTS_ACCESSIBLE_OBJECT = temp;
	}

	private final BundleContext bc;
	
	/**
	 * Null means no service is bound; while it is set, setService ignores other references, so at
	 * most one service is bound at a time.
	 */
	private ServiceReference ref;
	
	private Object service;

	private Method getConfigMethod;

	/**
	 * These four handles are looked up on the first Configuration object returned and cleared by
	 * unsetService, so a newly bound service gets them looked up again.
	 */
	private Method updateMethod;
	private Method getPropsMethod;
	private Method setBundleLocationMethod;
	private Method deleteMethod;

	
	public ConfigAdminProxy(BundleContext bc) {
		this.bc = bc;
		
		setService(bc.getServiceReference(CONFIG_ADMIN_CLASS));
		
		ServiceListener listener = new ServiceListener() {
			public void serviceChanged(ServiceEvent event) {
				ServiceReference ref = event.getServiceReference();
				switch (event.getType()) {
					case ServiceEvent.REGISTERED:
						setService(ref);
						break;
					case ServiceEvent.UNREGISTERING:
						unsetService(ref);
						break;
				}
			}
		};
		
		try {
			// The filter reads "(objectClass=org.osgi.service.cm.ConfigurationAdmin)", so only
			// that interface's registrations reach the listener.
			bc.addServiceListener(listener, '(' + Constants.OBJECTCLASS + '=' + CONFIG_ADMIN_CLASS + ')');
		} catch (InvalidSyntaxException ise) {
			// Won't happen: Cannot create filter from bad syntax 
			throw new RuntimeException("Unexpected InvalidSyntaxException: " + ise);
		}
	}

	public Dictionary updateConfigProps(String pid, Dictionary newProps, int timeout) throws IOException, IllegalArgumentException {
		checkService();
		Object config = getConfig(pid);

		Dictionary res = null;
		try {
			if (config != null) {
				res = (Dictionary) invokeMethod(updateMethod, config, new Object[] {newProps});
				// Pause after the update; defaults to 1000 ms
				try {
					Thread.yield();
					// A timeout below 1, such as 0 or -5, becomes a 1000 ms pause; an interrupt
					// just ends the pause early.
					if (timeout < 1)
						timeout = 1000;
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					// Go on;
				}
			}
		} catch (Throwable thr) {
			// Other checked throwables are printed and swallowed, so the method then returns
			// whatever res holds.
			if (thr instanceof IOException)
				throw (IOException) thr;
			else
			if (thr instanceof RuntimeException)
				throw (RuntimeException) thr;
			else
				thr.printStackTrace();
		}
		
		return res;
	}	
	
	public Dictionary getConfigProps(String pid) throws IllegalStateException, IOException {
		checkService();
		
		Dictionary res = null;
		try {
			Object config = getConfig(pid);
			if (config != null)
				res = (Dictionary) invokeMethod(getPropsMethod, config, new Object[0]);
		} catch (Throwable thr) {
			if (thr instanceof IllegalStateException)
				throw (IllegalStateException) thr;
			else
			if (thr instanceof IOException)
				throw (IOException) thr;
			else
				thr.printStackTrace();
		}
		
		return res;
	}

	public void setConfigBundleLocation(String location, String pid) throws IllegalStateException, IOException {
		checkService();
		
		try {
			Object config = getConfig(pid);
			if (config != null)
				invokeMethod(setBundleLocationMethod, config, new Object[] {location});
		} catch (Throwable thr) {
			if (thr instanceof IllegalStateException)
				throw (IllegalStateException) thr;
			else
			if (thr instanceof IOException)
				throw (IOException) thr;
			else
				thr.printStackTrace();
		}
	}

	public void deleteConfig(String pid) throws IllegalStateException, IOException {
		checkService();
		
		try {
			Object config = getConfig(pid);
			if (config != null)
				invokeMethod(deleteMethod, config, new Object[0]);
		} catch (Throwable thr) {
			if (thr instanceof IllegalStateException)
				throw (IllegalStateException) thr;
			else
			if (thr instanceof IOException)
				throw (IOException) thr;
			else
				thr.printStackTrace();
		}
	}

	private Object getConfig(String pid) throws IOException {
		Object res = null;
		
		try {
			res = invokeMethod(getConfigMethod, service, new Object[] {pid});
			
			// If any handle is missing, all four are looked up again together from the
			// Configuration just returned.
			if (updateMethod == null || getPropsMethod == null || setBundleLocationMethod == null || deleteMethod == null) {
				updateMethod = setupMethod(res, METHOD_NAME_UPDATE, METHOD_ARGS_UPDATE);
				getPropsMethod = setupMethod(res, METHOD_NAME_GET_PROPS, METHOD_ARGS_GET_PROPS);
				setBundleLocationMethod = setupMethod(res, METHOD_NAME_SET_BUNDLE_LOCATION, METHOD_ARGS_SET_BUNDLE_LOCATION);
				deleteMethod = setupMethod(res, METHOD_NAME_DELETE, METHOD_ARGS_DELETE);
			}
		} catch (Throwable thr) {
			if (thr instanceof IOException)
				throw (IOException) thr;
			else
			if (thr instanceof SecurityException)
				throw (SecurityException) thr;
			else
				thr.printStackTrace();
		}
		
		return res;
	}

	/*package*/
	void setService(ServiceReference ref) {
		// A null reference, or any reference while one is already bound, is ignored, so a second
		// REGISTERED event for another ConfigurationAdmin does not replace the first.
		if (this.ref != null || ref == null)
			return;
		
		this.ref = ref;
		this.service = bc.getService(ref);

		// getService can return null if the service went away after its reference was obtained;
		// the binding is then reset so a later lookup can retry.
		if (service == null) {
			System.out.println("ServRef is not null (" + ref + "), but the service in null (" + service + ") !!!");
			unsetService(ref);
		} else {
			getConfigMethod = setupMethod(service, METHOD_NAME_GET_CONFIG, METHOD_ARGS_GET_CONFIG);
		}
	}

	/*package*/
	void unsetService(ServiceReference ref) {
		// Only the bound reference is released; unregistering events for other ConfigurationAdmin
		// registrations leave the state untouched.
		if (!ref.equals(this.ref))
			return;
		
		bc.ungetService(ref);
		service = null;
		this.ref = null;
		getConfigMethod = null;
		updateMethod = null;
		getPropsMethod = null;
		setBundleLocationMethod = null;
		deleteMethod = null;
	}
	
	private void checkService() {
		// Retry looking up the ConfigAdmin service a few times, sleeping between attempts
		final int n = 2;
		// With n = 2 this checks three times and sleeps twice: i = 0 and i = 1 each sleep 100 ms
		// then look the service up, and i = 2 throws if still unbound.
		for (int i = 0; i <= n; ++i) {
			if (ref != null)
				return;
			if (i == n) // N-th iteration
				throw new IllegalStateException("ConfigAdmin service is not available");
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				// ignore
			}
			setService(bc.getServiceReference(CONFIG_ADMIN_CLASS));
		}
	}
	
	private static Object invokeMethod(Method method, Object target, Object[] args) throws Throwable {
		Object res = null;
		
		try {
			// InvocationTargetException is unwrapped so callers see the exception
			// ConfigurationAdmin itself threw, such as an IOException; argument and access errors
			// are printed and null is returned.
			res = method.invoke(target, args);
		} catch (IllegalArgumentException iarge) {
			iarge.printStackTrace();
		} catch (IllegalAccessException iacce) {
			iacce.printStackTrace();
		} catch (InvocationTargetException ite) {
			throw ite.getTargetException();
		}

		return res;
	}

	private Method setupMethod(Object obj, String name, Class[] args) {
		try {
			return setAccessible(obj.getClass().getMethod(name, args));
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		
		// A method that cannot be resolved drops the binding, so the next checkService looks the
		// service up again.
		service = null;
		ref = null;
		return null;
	}
	
	private static Method setAccessible(Method method) {
		// Only when java.lang.reflect.AccessibleObject is available
		if (SUPPORTS_ACCESSIBLE_OBJECT && !method.isAccessible())
			method.setAccessible(true);
		return method;
	}
}
