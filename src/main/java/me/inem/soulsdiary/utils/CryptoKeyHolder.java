package me.inem.soulsdiary.utils;

import android.content.Context;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The app's own key chain: the cipher key is derived from the key id that the caller sets, so the
 * same id gives the same key on every screen and every install; each encryption gets a fresh IV.
 */
public class CryptoKeyHolder implements KeyChain {

    private final CryptoConfig config;
    private final SecureRandom random = new SecureRandom();
    /**
     * Null until setKeyId is called; getCipherKey fails until then.
     */
    private byte[] cipherKey;

    /**
     * The context is not used; only the config's key and IV lengths are read.
     */
    public CryptoKeyHolder(Context context, CryptoConfig config) {
        this.config = config;
    }

    public void setKeyId(String keyId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyId.getBytes(StandardCharsets.UTF_8));
            // The 32-byte SHA-256 digest is cut to config.keyLength, so for KEY_256 (32 bytes) all
            // of it is kept.
            cipherKey = Arrays.copyOf(digest, config.keyLength);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        // Fails rather than encrypting with no key when setKeyId was never called.
        if (cipherKey == null) {
            throw new KeyChainException("No key id set");
        }
        return cipherKey;
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }
}
