/*
 * Exception raised by this package's cryptographic code, such as cipher or MAC failures and wrong
 * HMAC lengths. Each constructor passes a class name string built once in the static initializer,
 * together with a message key and either arguments or a boolean flag, to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 2197903121180605165L;
    private static final String className;
    static {
        // Each character is XORed with a mask chosen by index mod 5 (15, 50, 94, 62, 25); an empty
        // array skips the loop.
        char [] chars = "".toCharArray();
        int index = 0, length = chars.length;
        if (length == 0) className = ""; else
        while (true) {
            char c = chars[index];
            switch (index % 5) {
            case 0: 
                c ^= 15;
                break;
            case 1: 
                c ^= 50;
                break;
            case 2: 
                c ^= 94;
                break;
            case 3: 
                c ^= 62;
                break;
            default: 
                c ^= 25;
                break;
            }
            chars[index] = c;
            index++;
            if (length <= index) {
                className = (new String(chars)).intern();
                break;
            }
        }
    }

    
    /**
     * Des3EType passes a message key and Integer values to fill it, as in the HMAC length check.
     */
    public KrbCryptoException(String krbErrCode, Object[] args) {
        super(className, krbErrCode, args);
    }

    /**
     * The flag goes straight to KrbException; Des3EType uses this form with true to wrap another
     * exception's toString text.
     */
    public KrbCryptoException(String krbErrCode, boolean delay) {
        super(className, krbErrCode, delay);
    }
}
