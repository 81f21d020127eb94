/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust.spi;

import java.util.Map;

/**
 * A plug-in's factory, found through java.util.ServiceLoader.
 */
public interface ProviderFactory {

	/**
	 * @param type The provider type
	 * @param instance The provider instance (tag)
	 * @param context The context shared by all providers
	 * @param config The provider's properties
	 * @return The provider, or null when this factory has none of that type
	 */
	Provider createProvider(String type, String instance, Map<String, Object> context, Map<String, Object> config);
}
