/*
 * Decrypts a file named by the web page with AES in CBC mode with PKCS5 padding, and returns the
 * plaintext to the page as binary data. execute sends the "decrypt" action to decryptFile.
 * decryptFile resolves the path, gets a new decrypting Cipher from getAESCipher using the fixed
 * key and IV constants, and streams the file through it into memory. Each outcome ends in one
 * success or error call on the CallbackContext.
 */
package com.iflytek.musicexam.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AESPlugin extends CordovaPlugin {
    private static final String KEY = "REPLACE_WITH_KEY";
    private static final String IV_STRING = "123456abcd789ef0";
    // 加解密算法/模式/填充方式
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("decrypt".equals(action)) {
            String srcPath = args.getString(0);
            try {
                decryptFile(srcPath, callbackContext);
            } catch (Exception e) {
                callbackContext.error("decrypt error!");
            }
            // Returns true even after an error, so Cordova treats the action as handled. Returning
            // false for any other action reports that action as unknown.
            return true;
        }
        return false;
    }

    /**
     * 解密文件
     */
    private static void decryptFile(String srcPath,CallbackContext callbackContext) throws Exception {
        File srcFile;

        if (srcPath.startsWith("file:///")) {
            URI originPath = URI.create(srcPath);
            srcFile = new File(originPath);
        } else {
            srcFile = new File(srcPath);
        }
        if (!srcFile.exists()) {
            callbackContext.error("file: " + srcPath + " not Exist!");
            return;
        }
        Cipher cipher = getAESCipher(KEY, Cipher.DECRYPT_MODE);
        try (InputStream inputStream = new FileInputStream(srcFile);
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, cipher)) {
            int read;
            byte[] buf = new byte[1024];
            while ((read = inputStream.read(buf)) != -1) {
                cipherOutputStream.write(buf, 0, read);
            }
            cipherOutputStream.flush();
            // Closing the cipher stream runs the final block and strips the padding; without this
            // close, the last block would be missing from baos. The whole plaintext is held in
            // memory before it is sent.
            cipherOutputStream.close();
            callbackContext.success(baos.toByteArray());
        } catch (IOException e) {
            callbackContext.error("file: " + srcFile.getName() + " read/write Error!");
        }
    }


    /**
     * 获取AESCipher
     */
    private static Cipher getAESCipher(String key,int mode) throws Exception {
        // Key and IV bytes come from getBytes with the platform default charset. AES accepts only
        // 16, 24 or 32 byte keys, and CBC needs a 16 byte IV; otherwise init throws and the page
        // gets "decrypt error!".
        byte[] raw = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, ALGORITHM);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        IvParameterSpec iv = new IvParameterSpec(IV_STRING.getBytes());
        cipher.init(mode, skeySpec, iv);
        return cipher;
    }
}
