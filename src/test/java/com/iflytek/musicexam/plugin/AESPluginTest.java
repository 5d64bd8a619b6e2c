/*
 * Encrypts a known byte pattern with the AES plugin's own key and IV, writes it to a cache file
 * and checks what the decrypt action returns. The action is given the file both as a plain path
 * and as a file URI. Decrypting a file that does not exist is checked as an error with a fixed
 * message.
 */
package com.iflytek.musicexam.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AESPluginTest extends HostTest {

    @Test
    public void decryptGivesBackThePlainBytesFromAPathOrAFileUri() throws Exception {
        byte[] plain = new byte[3000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        // The key and IV are private statics of the plugin, read by reflection so that the test
        // encrypts exactly as the plugin expects to decrypt.
        String key = ReflectionHelpers.getStaticField(AESPlugin.class, "KEY");
        String iv = ReflectionHelpers.getStaticField(AESPlugin.class, "IV_STRING");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The string bytes are used directly as the key and the IV, in the platform default
        // charset.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        File file = new File(activity.getCacheDir(), "song.enc");
        Files.write(file.toPath(), cipher.doFinal(plain));

        for (String arg : new String[]{file.getAbsolutePath(), file.toURI().toString().replace("file:/", "file:///")}) {
            exec("AESPlugin", "decrypt", "[\"" + arg + "\"]");
            PluginResult result = last();
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, result.getMessageType());
            // An array buffer result carries its bytes as Base64 text, so the message is decoded
            // before it is compared.
            assertArrayEquals(plain, Base64.getDecoder().decode(result.getMessage()));
        }
    }

    @Test
    public void decryptOfAMissingFileIsAnError() throws Exception {
        String path = new File(activity.getCacheDir(), "none.enc").getAbsolutePath();
        exec("AESPlugin", "decrypt", "[\"" + path + "\"]");
        // A String message is compared in its JSON-quoted form by assertResult.
        assertResult(PluginResult.Status.ERROR, "file: " + path + " not Exist!");
    }
}
