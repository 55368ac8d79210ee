/*
 * AES-specific subtype; catching GarriraCryptoException also catches this.
 */
package com.garrira.crypto2;

public class GarriraCryptoAESException extends GarriraCryptoException {

    public GarriraCryptoAESException(String message, Exception e) {
        super(message, e);
    }
}
