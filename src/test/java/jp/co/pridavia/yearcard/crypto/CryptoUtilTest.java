package jp.co.pridavia.yearcard.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoUtilTest {

    @Test
    public void blowfishBase64RoundTrip() {
        String sealed = CryptoUtil.encryptBlowfishBase64("card-key", "年賀状 2021");
        assertEquals("年賀状 2021", CryptoUtil.decryptBlowfishBase64("card-key", sealed));
    }

    @Test
    public void aesBase64DecryptsCbcAndRefusesTheWrongKey() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes("UTF-8")));
        String sealed = Base64.encodeToString(cipher.doFinal("bucket/name".getBytes("UTF-8")),
                Base64.NO_WRAP | Base64.URL_SAFE);

        assertEquals("bucket/name", CryptoUtil.decryptAesBase64("0123456789abcdef", "fedcba9876543210", sealed));
        assertNull(CryptoUtil.decryptAesBase64("abcdef0123456789", "fedcba9876543210", sealed));
    }
}
