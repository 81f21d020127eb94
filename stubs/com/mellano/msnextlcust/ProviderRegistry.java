/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust;

import com.mellano.msnextlcust.spi.Provider;
import com.mellano.msnextlcust.spi.ProviderFactory;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Creates providers from their properties through the {@link ProviderFactory} services on the
 * class path, and hands out the interface objects they register.
 */
public class ProviderRegistry {
    private final String uriPrefix;
    private final Map<String, Object> context;
    private final Map<String, Map<String, Map<String, Object>>> properties;

    /**
     * @param uriPrefix The authority of the URIs looked up in this registry
     * @param context The context shared by all providers, e.g. an ObjectMapper under its class name
     * @param properties Each provider's properties, by provider type and then by instance (tag)
     */
    public ProviderRegistry(final String uriPrefix, final Map<String, Object> context,
                            final Map<String, Map<String, Map<String, Object>>> properties) {
        this.uriPrefix = uriPrefix;
        this.context = context;
        this.properties = properties;
    }

    /**
     * @return The context shared by all providers
     */
    public Map<String, Object> getContext() {
        return context;
    }

    /**
     * @return The authority of the URIs looked up in this registry
     */
    public String getUriPrefix() {
        return uriPrefix;
    }

    /**
     * Create the provider that a URI of the form {@code service://PREFIX/v1/TYPE/TAG/INTERFACE}
     * names, and return the object it registered under that interface name.
     * @param uri The provider's URI
     * @param clz The interface the returned object implements
     * @param <T> The interface type
     * @return The provider's interface object
     * @throws ProviderNotFoundException when the type or tag has no properties, or no factory or
     *  interface answers
     */
    public <T> T get(final URI uri, final Class<T> clz) {
        final String[] path = uri.getPath().split("/");
        if (path.length != 5) {
            throw new ProviderNotFoundException(String.format("Not a provider URI: '%s'", uri));
        }
        final String type = path[2];
        final String tag = path[3];
        final Map<String, Object> config = properties.getOrDefault(type, Collections.emptyMap()).get(tag);
        if (config == null) {
            throw new ProviderNotFoundException(String.format("No provider of type '%s' for tag '%s'", type, tag));
        }
        for (final ProviderFactory factory : ServiceLoader.load(ProviderFactory.class)) {
            final Provider provider = factory.createProvider(type, tag, context, config);
            final Object found = provider == null ? null : provider.getInterface(path[4]);
            if (clz.isInstance(found)) {
                return clz.cast(found);
            }
        }
        throw new ProviderNotFoundException(String.format("No provider answers '%s'", uri));
    }
}
