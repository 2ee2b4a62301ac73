/*
 * Replacement for Conceal's CryptoConfig (com.facebook.crypto): the real library's cipher runs in a
 * native Android library that cannot load here. Key and IV sizes of AES-GCM.
 */
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_128(16),
    KEY_256(32);

    public final int keyLength;
    public final int ivLength = 12;
    public final int tagLength = 16;

    CryptoConfig(int keyLength) {
        this.keyLength = keyLength;
    }
}
