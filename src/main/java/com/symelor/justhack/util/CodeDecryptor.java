/*
 * Reverses the server's encryption of codes: decodes the base64 text, decrypts it with the given
 * key and IV, and reads the plain bytes as UTF-8.
 */
package com.symelor.justhack.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the codes the server sends: base64 text, AES/CBC/PKCS5Padding with a 16-character key
 * and IV.
 */
public class CodeDecryptor {

    public String decrypt(String text, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV use their UTF-8 bytes; the IV must come to 16 bytes and the key to a valid
        // AES length, or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        byte[] plain = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
