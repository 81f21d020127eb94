/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust;

/**
 * A provider's configuration or an operation's arguments were rejected.
 */
public class ProviderIllegalArgumentException extends ProviderException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message The exception's message
     */
    public ProviderIllegalArgumentException(final String message) {
        super(message, null);
    }
}
