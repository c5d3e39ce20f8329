package com.garlaria;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one cipher and fixed 32-byte key and 16-byte IV buffers that every call reuses, so one
 * instance must not be shared across threads.
 */
public class CryptLib {

  private enum EncryptMode {
    ENCRYPT, DECRYPT
  };

  Cipher _cx;
  /**
   * Always 32 bytes, so AES always runs with a 256-bit key whatever the key string's length.
   */
  byte[] _key = new byte[32];
  /**
   * Sixteen bytes, the AES block size that CBC needs for its IV.
   */
  byte[] _iv = new byte[16];

  public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
    _cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }

  /**
   * Returns the MD5 of the platform-default encoding of s as 32 lowercase hex characters, or "" if
   * MD5 is unavailable.
   */
  public static final String md5(final String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte messageDigest[] = digest.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF stops a negative byte from widening to eight hex digits, e.g.
        // (byte)0xAB gives "ab", not "ffffffab".
        String h = Integer.toHexString(0xFF & aMessageDigest);
        // Pads single-digit values, e.g. 0x07 gives "07", so every byte takes exactly two
        // characters.
        while (h.length() < 2) {
          h = "0" + h;
        }
        hexString.append(h);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  private String encryptDecrypt(String input, String key,
                                EncryptMode mode, String iv)
      throws UnsupportedEncodingException, InvalidKeyException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    String out = "";// output string

    // copy at most 32 key bytes and 16 IV bytes into the buffers
    int key_len = key.getBytes("UTF-8").length;
    // Key strings longer than 32 UTF-8 bytes are cut to their first 32; shorter ones fill only the
    // front of the buffer.
    int length =
        (key.getBytes("UTF-8").length <= _key.length) ? key_len : _key.length;
    int iv_len = iv.getBytes("UTF-8").length;
    int len_iv =
        (iv.getBytes("UTF-8").length <= _iv.length) ? iv_len : _iv.length;
    // Only the first length bytes are written, so a short key leaves earlier call bytes (or zeros
    // on first use) in the tail; a key is only repeatable if its full 32 bytes are always
    // supplied.
    System.arraycopy(key.getBytes("UTF-8"), 0, _key, 0, length);
    // The same holds for the IV: a short IV keeps stale or zero bytes after its end.
    System.arraycopy(iv.getBytes("UTF-8"), 0, _iv, 0, len_iv);

    SecretKeySpec keySpec = new SecretKeySpec(_key, "AES");
    // Create IvParameterSpec object and assign buffer(_iv) values to it
    IvParameterSpec ivSpec = new IvParameterSpec(_iv);
    // Initialize cipher to encrypt mode
    if (mode.equals(EncryptMode.ENCRYPT)) {
      // Start the encryption process
      _cx.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      // Base64.DEFAULT inserts line breaks in long output, so callers comparing ciphertext strings
      // must keep them.
      out = Base64
          .encodeToString(_cx.doFinal(input.getBytes("UTF-8")), Base64.DEFAULT);
    }

    // Initialize cipher to decrypt mode
    if (mode.equals(EncryptMode.DECRYPT)) {
      // Start the decryption process
      _cx.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
      // Input is read with the platform-default charset; Base64 text is ASCII so this matches
      // UTF-8 here.
      byte[] decodedValue = Base64.decode(input.getBytes(), Base64.DEFAULT);
      byte[] decryptedVal = _cx.doFinal(decodedValue);
      // Decodes plaintext with the platform-default charset while encrypt used UTF-8, so the two
      // agree only when the default is UTF-8.
      out = new String(decryptedVal);
    }
    return out;
  }

  /**
   * Returns the first length hex characters of the SHA-256 of text; a digest has 64, so any length
   * of 64 or more returns all 64.
   */
  public static String SHA256(String text, int length)
      throws NoSuchAlgorithmException, UnsupportedEncodingException {

    String resultString;
    MessageDigest md = MessageDigest.getInstance("SHA-256");

    md.update(text.getBytes("UTF-8"));
    byte[] digest = md.digest();

    StringBuffer result = new StringBuffer();
    for (byte b : digest) {
      result.append(String.format("%02x", b)); // convert to hex
    }

    if (length > result.toString().length()) {
      resultString = result.toString();
    } else {
      // A negative length makes substring throw StringIndexOutOfBoundsException.
      resultString = result.toString().substring(0, length);
    }

    return resultString;
  }

  /***
   * This function encrypts the plainText to cipherText using key
   * and Initialization Vector(IV)
   * We are using AES Algorithm in CBC Mode
   * @param plainText
   * @param key
   * @param iv
   * @return string
   * @throws InvalidKeyException
   * @throws UnsupportedEncodingException
   * @throws InvalidAlgorithmParameterException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   */
  public String encrypt(String plainText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    return encryptDecrypt(plainText, key, EncryptMode.ENCRYPT, iv);
  }

  /***
   * This function decrypts the Base64 cipherText using key
   * and Initialization Vector(IV)
   * @param cipherText
   * @param key
   * @param iv
   * @return string
   * @throws InvalidKeyException
   * @throws UnsupportedEncodingException
   * @throws InvalidAlgorithmParameterException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   */
  public String decrypt(String cipherText, String key, String iv)
      throws InvalidKeyException, UnsupportedEncodingException,
      InvalidAlgorithmParameterException, IllegalBlockSizeException,
      BadPaddingException {
    return encryptDecrypt(cipherText, key, EncryptMode.DECRYPT, iv);
  }

  /**
   * Despite the name this returns hex text, not bytes: 16 random bytes give 32 hex characters,
   * truncated to length. Used as an IV string, its first 16 characters become the 16 IV bytes.
   */
  public static String generateRandomIV(int length) {
    String resultString;
    SecureRandom ranGen = new SecureRandom();

    byte[] aesKey = new byte[16];
    ranGen.nextBytes(aesKey);
    StringBuffer result = new StringBuffer();
    for (byte b : aesKey) {

      result.append(String.format("%02x", b)); // convert to hex

    }

    if (length > result.toString().length()) {

      resultString = result.toString();
    } else {

      // Negative length throws as substring does.
      resultString = result.toString().substring(0, length);
    }
    return resultString;
  }

}
