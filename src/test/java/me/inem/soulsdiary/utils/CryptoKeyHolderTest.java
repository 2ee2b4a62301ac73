/*
 * Checks that a value sealed through CryptoKeyHolder opens only under the same key id and entity.
 * Each crypto call builds a new holder on the Robolectric application with a 256-bit config, so
 * the round trip passes only if two holders given one id produce the same key.
 */
package me.inem.soulsdiary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoKeyHolderTest {

    private static Crypto crypto(String keyId) {
        Context context = RuntimeEnvironment.getApplication();
        CryptoKeyHolder keyHolder = new CryptoKeyHolder(context, CryptoConfig.KEY_256);
        keyHolder.setKeyId(keyId);
        return AndroidConceal.get().createDefaultCrypto(keyHolder);
    }

    @Test
    public void theSameKeyIdAndEntityDecryptAndNothingElseDoes() throws Exception {
        byte[] sealed = crypto("1").encrypt("日记".getBytes(), Entity.create("S123456789"));

        assertArrayEquals("日记".getBytes(), crypto("1").decrypt(sealed, Entity.create("S123456789")));
        // Each pair changes just one input, either the key id or the last digit of the entity. A
        // failed decrypt throws IOException, which the catch swallows, while a successful one
        // reaches fail.
        for (Object[] wrong : new Object[][]{{"2", "S123456789"}, {"1", "S123456780"}}) {
            try {
                crypto((String) wrong[0]).decrypt(sealed, Entity.create((String) wrong[1]));
                fail("decrypted under key " + wrong[0] + " and entity " + wrong[1]);
            } catch (IOException expected) {
            }
        }
    }
}
