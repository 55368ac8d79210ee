/*
 * Checked exception that Garrira3Des uses to wrap every underlying cryptographic failure.
 */
package com.garrira.crypto2;

public class GarriraCryptoException extends Exception {

	public GarriraCryptoException(String message, Exception e) {
		super(message, e);
	}
}
