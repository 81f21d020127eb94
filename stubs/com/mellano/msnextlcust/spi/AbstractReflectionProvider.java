/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * A provider whose interfaces are objects annotated with {@link ProviderInterface}.
 */
public abstract class AbstractReflectionProvider implements Provider {
	private final Map<String, Object> interfaces = new HashMap<>();

	/**
	 * @param type The provider type
	 * @param instance The provider instance (tag)
	 * @param context The context shared by all providers
	 * @param properties The provider's properties
	 */
	protected AbstractReflectionProvider(String type, String instance, Map<String, Object> context,
			Map<String, Object> properties) {
	}

	/**
	 * Record each object under the name of its class's {@link ProviderInterface}.
	 * @param objects The interface objects
	 */
	protected void registerInterfaces(Object... objects) {
		for (Object object : objects) {
			interfaces.put(object.getClass().getAnnotation(ProviderInterface.class).name(), object);
		}
	}

	@Override
	public Object getInterface(String name) {
		return interfaces.get(name);
	}
}
