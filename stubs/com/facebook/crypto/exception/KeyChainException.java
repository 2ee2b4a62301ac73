/* Replacement for Conceal's KeyChainException: a key chain could not give its key. */
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
