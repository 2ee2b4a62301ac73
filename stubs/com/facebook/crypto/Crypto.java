/*
 * Replacement for Conceal's Crypto: AES-GCM from the JDK instead of the native library. The
 * output is the IV followed by the ciphertext and its tag; the Entity is bound in as associated
 * data, so a wrong key or entity fails to decrypt with an IOException.
 */
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private final KeyChain keyChain;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    public byte[] encrypt(byte[] plainText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = keyChain.getNewIV();
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, entity, plainText, 0, plainText.length);
        // The output is the IV followed directly by the ciphertext and tag. Conceal's own Crypto
        // writes a version byte and a cipher-id byte before the IV, so neither format can read
        // data sealed by the other.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    public byte[] decrypt(byte[] cipherText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        if (cipherText.length < config.ivLength + config.tagLength) {
            throw new IOException("Cipher text is too short");
        }
        byte[] iv = Arrays.copyOf(cipherText, config.ivLength);
        return run(Cipher.DECRYPT_MODE, iv, entity, cipherText, iv.length, cipherText.length - iv.length);
    }

    private byte[] run(int mode, byte[] iv, Entity entity, byte[] data, int offset, int length)
            throws KeyChainException, CryptoInitializationException, IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(config.tagLength * 8, iv));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        cipher.updateAAD(entity.getBytes());
        try {
            return cipher.doFinal(data, offset, length);
        } catch (AEADBadTagException e) {
            throw new IOException("Wrong key or entity", e);
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }
}
