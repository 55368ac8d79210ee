/*
 * Pairs an RSA key length with its private and public key strings; values are set once by the
 * constructor and only read afterwards.
 */
package com.garrira.crypto;

public class RSAKey {
    private Integer length;
    private String privateKey;
    private String publicKey;

    /**
     * No checks are made; any argument, including null, is stored as given.
     */
    public RSAKey(Integer length, String privateKey, String publicKey) {
        this.length = length;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public Integer getLength() {
        return length;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

}
