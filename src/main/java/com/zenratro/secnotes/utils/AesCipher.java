/*
 * Encrypts and decrypts text with a password using AES in CBC mode with PKCS5 padding. Each
 * encryption draws a fresh 16-byte IV and a 16-byte salt, and derives the key as an HMAC-SHA256 of
 * the password bytes keyed by that salt. The output is IV, salt and ciphertext back to back, and
 * encrypt and decrypt wrap that byte layout in Base64 with no line breaks. Decryption reads the
 * same layout, so the 16 and 16 split must stay identical in both byte methods.
 */
package com.zenratro.secnotes.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements TextCodec {

  private static final Charset UTF8 = StandardCharsets.UTF_8;
  private final String password;

  public AesCipher(String password) {
    this.password = password;
    AppLog.addLogMessage("Using password");
  }

  /**
   * HMAC-SHA256 output is 32 bytes, so SecretKeySpec gets an AES-256 key. The same password and
   * salt always give the same key, which lets decryptBytes rebuild it from the stored salt. On
   * failure the error is logged and an empty array is returned.
   */
  private byte[] generateKey(String password, byte[] salt) {
    byte[] key = new byte[0];
    try {
      String algorithm = "HmacSHA256";
      Mac hmacSHA256 = Mac.getInstance(algorithm);
      hmacSHA256.init(new SecretKeySpec(salt, algorithm));
      key = hmacSHA256.doFinal(password.getBytes());
    } catch (Exception e) {
      AppLog.addMessageWithExceptionAndSend("Error generating AES key", e, true);
    }
    return key;
  }

  public static byte[] randomBytes(int size) {
    byte[] bytes = new byte[size];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  @Override
  public String decrypt(String encryptedText) {
    AppLog.addLogLine("Decrypting " + encryptedText);
    if (encryptedText == null || encryptedText.isEmpty()) {
      AppLog.addLogLine("Returning empty since encrypted text is null");
      return "";
    } else {
      try {
        // Input shorter than 32 bytes after Base64 decoding throws from the buffer reads in
        // decryptBytes and is rethrown here. Cipher errors instead come back from decryptBytes as
        // an empty array, which gives an empty string.
        byte[] bytes = decryptBytes(Base64.decode(encryptedText, Base64.NO_WRAP));
        return new String(bytes, UTF8);
      } catch (Exception e) {
        AppLog.addMessageWithExceptionAndSend("Error decrypting to string -", e, true);
        throw e;
      }
    }
  }

  @Override
  public String encrypt(String text) {
    AppLog.addLogLine("Encrypting text");
    // Null and empty both map to an empty string, matching decrypt, so an empty note round-trips
    // without touching the cipher.
    if (text == null || text.isEmpty()) {
      return "";
    } else {
      try {
        byte[] bytes = encryptBytes(text.getBytes(UTF8));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
      } catch (Exception e) {
        AppLog.addMessageWithExceptionAndSend("Error encrypting to string -", e, true);
        throw e;
      }
    }
  }

  public byte[] decryptBytes(byte[] encryptedWithIvAndSalt) {
    byte[] bytes = new byte[0];
    ByteBuffer buff = ByteBuffer.wrap(encryptedWithIvAndSalt);
    byte[] iv = new byte[16];
    buff.get(iv);
    byte[] salt = new byte[16];
    buff.get(salt);
    byte[] encrypted = new byte[buff.remaining()];
    buff.get(encrypted);
    try {
      byte[] key = generateKey(password, salt);
      SecretKeySpec keyS = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, keyS, new IvParameterSpec(iv));
      bytes = cipher.doFinal(encrypted);
      return bytes;
    } catch (Exception e) {
      AppLog.addMessageWithExceptionAndSend("Error decrypting to bytes- ", e, true);
    }
    return bytes;
  }

  public byte[] encryptBytes(byte[] bytes) {
    AppLog.addLogMessage("Encrypting bytes");
    byte[] encData = new byte[0];
    byte[] iv = randomBytes(16);
    byte[] salt = randomBytes(16);
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      byte[] key = generateKey(password, salt);
      SecretKeySpec keyS = new SecretKeySpec(key, "AES");
      cipher.init(Cipher.ENCRYPT_MODE, keyS, new IvParameterSpec(iv));
      encData = cipher.doFinal(bytes);
    } catch (Exception e) {
      AppLog.addMessageWithExceptionAndSend("Error encrypting bytes- ", e, true);
    }
    // Example: 5 bytes of UTF-8 pad to one 16-byte block, so the result is 16 + 16 + 16 = 48
    // bytes, which Base64 turns into 64 characters.
    return ByteBuffer.allocate(iv.length + salt.length + encData.length).put(iv).put(salt).put(encData).array();
  }
}
