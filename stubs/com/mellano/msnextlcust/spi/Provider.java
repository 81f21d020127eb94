/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust.spi;

/**
 * A provider created by a {@link ProviderFactory}.
 */
public interface Provider {

	/**
	 * @param name The name of a {@link ProviderInterface}
	 * @return The object registered under that name, or null
	 */
	Object getInterface(String name);
}
