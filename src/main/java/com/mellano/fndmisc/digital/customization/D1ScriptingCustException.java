package com.mellano.fndmisc.digital.customization;

/**
 * Unchecked wrapper for failures in customization processing. Reflection and swagger parsing
 * errors are rethrown as this type, so callers need no throws clauses.
 */
public class D1ScriptingCustException extends RuntimeException {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5824818862654703832L;

    /**
     * Constructor to wrap a throwable into a runtime exception
     *
     * @param message The exception's message
     * @param cause The throwable that caused the exception
     */
    public D1ScriptingCustException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with an exception message
     *
     * @param message The exception's message
     */
    public D1ScriptingCustException(final String message) {
        super(message);
    }

    /**
     * Constructor to wrap a throwable into a runtime exception
     *
     * @param cause The throwable to wrap
     */
    public D1ScriptingCustException(final Throwable cause) {
        super(cause);
    }
}
