package com.mellano.fndmisc.digital.customization;

/**
 * Subtype for rejected arguments. Being unchecked and extending D1ScriptingCustException, it is
 * also caught by any handler for the base type.
 */
public class D1ScriptingCustIllegalArgumentException extends D1ScriptingCustException {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 3909859797972382017L;

    /**
     * Constructor to wrap a throwable into a runtime exception
     *
     * @param message The exception's message
     * @param cause The throwable that caused the exception
     */
    public D1ScriptingCustIllegalArgumentException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with an exception message
     *
     * @param message The exception's message
     */
    public D1ScriptingCustIllegalArgumentException(final String message) {
        super(message);
    }

    /**
     * Constructor to wrap a throwable into a runtime exception
     *
     * @param cause The throwable to wrap
     */
    public D1ScriptingCustIllegalArgumentException(final Throwable cause) {
        super(cause);
    }
}
