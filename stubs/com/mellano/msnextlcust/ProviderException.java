/*
 * Stand-in for the provider framework com.mellano.msnextlcust, which no registry serves: only the
 * members that this library calls.
 */
package com.mellano.msnextlcust;

/**
 * Unchecked failure of a provider: its lookup, creation or operation.
 */
public class ProviderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message The exception's message
     * @param cause The throwable that caused the exception, or null
     */
    public ProviderException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause The throwable to wrap
     */
    public ProviderException(final Throwable cause) {
        super(cause);
    }
}
