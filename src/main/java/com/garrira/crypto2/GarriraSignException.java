/*
 * Checked exception for signing failures, built from a message alone or with a cause. It is not a
 * GarriraCryptoException, so it must be caught separately.
 */
package com.garrira.crypto2;

public class GarriraSignException extends Exception {

    private static final long serialVersionUID = 2236738522766865245L;

    public GarriraSignException(String message, Throwable cause) {
        super(message, cause);
    }

    public GarriraSignException(String message) {
        super(message);
    }

}
