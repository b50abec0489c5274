/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding and passes the ciphertext
 * around as Base64 text through BASE64. The key string's bytes serve both as the DES key and as
 * the IV, so text encrypted with one key string decrypts only with that same string.
 */
package com.alvara.jiahemachine.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

  public static String encryptDES(String encryptString, String encryptKey) throws Exception {
    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    DESKeySpec dks = new DESKeySpec(encryptKey.getBytes("UTF-8"));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    SecretKey key = keyFactory.generateSecret(dks);
    // DES/CBC needs an IV of exactly 8 bytes, so the key string must encode to 8 bytes or init
    // throws.
    IvParameterSpec ivps = new IvParameterSpec(encryptKey.getBytes());
    cipher.init(Cipher.ENCRYPT_MODE, key, ivps);
    byte[] encryptData = cipher.doFinal(encryptString.getBytes("UTF-8"));
    return new String(BASE64.encode(encryptData));
  }

  public static String decryptDES(String decryptString, String decryptKey) throws Exception {
    byte[] byteMi = BASE64.decode(decryptString.toCharArray());
    IvParameterSpec iv = new IvParameterSpec(decryptKey.getBytes());
    // The raw key bytes are used directly here, and the IV below has the same 8-byte requirement.
    SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, key, iv);
    // doFinal strips the PKCS5 padding and throws if that padding is malformed.
    byte decryptedData[] = cipher.doFinal(byteMi);

    return new String(decryptedData);
  }

}
