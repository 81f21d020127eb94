/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust;

/**
 * No provider is configured, or none answers, for a looked-up URI.
 */
public class ProviderNotFoundException extends ProviderException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message The exception's message
     */
    public ProviderNotFoundException(final String message) {
        super(message, null);
    }
}
