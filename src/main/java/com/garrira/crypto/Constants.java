/*
 * Shared crypto settings used across the package: charset, default sign type, key and password
 * sizes, AES and DESede algorithm and transformation names, the Bouncy Castle provider name and
 * fixed IV values.
 */
package com.garrira.crypto;

public final class Constants {

    public static final int KEY_SIZE = 2048;

    public static final int THREE_DES_KEY_SIZE = 2048;
    
    public static final String DEFAULT_CHARSET = "UTF-8";

    public static final String DEFAULT_SIGN_TYPE = "sha256withrsa2048";
    
    public static final Integer PASSWORD_SIZE_128 = 128;

    public static final Integer PASSWORD_3DES_SIZE_168 = 168;
    
    public static final String ALGORITHM_AES = "AES";

    public static final String CIPHER_ALGORITHM_CBC = "AES/CBC/PKCS5Padding";

    public static final String BC_PROVIDER = "BC";

    public static final String DEFAULT_ROOT_IV = "0000000000000000";

    public static final Integer THREEDES_SIZE_128 = 128;

    public static final String ALGORITHM_3DES = "desede";
    
    /**
     * CBC mode chains blocks, so every cipher built with this transformation must also be given an
     * IV.
     */
    public static final String CIPHER_ALGORITHM_3DES = "desede/CBC/PKCS5Padding";
    
    /**
     * Eight bytes, the DESede block size; Garrira3Des passes it as the CBC IV for every cipher it
     * builds.
     */
    public static final byte[] KEY_IV_3DES = { 0, 0, 0, 0, 0, 0, 0, 0 };

}
