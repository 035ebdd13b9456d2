/*
 * Produces lowercase hexadecimal MD5 digests of UTF-8 text through one lazily created shared
 * instance that reuses a single MessageDigest.
 */
package com.sellenia.wamp.lastfm;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
  private MessageDigest md5;
  private static MD5 singleton;

  public static MD5 getInstance() {
    if(singleton == null) {
      singleton = new MD5();
    }

    return singleton;
  }

  private MD5() {
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  public String hash(String data) {
    md5.reset();
    byte[] digest;
    try {
      digest = md5.digest(data.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    String token = toHex(digest);

    // The digest is always 16 bytes, so padding to 32 characters restores leading zeros that
    // BigInteger drops; a digest starting with byte 0x0a gives 31 characters and gets one "0"
    // prepended.
    while(32 - token.length() > 0) {
      token = "0" + token;
    }

    return token;
  }

  private static String toHex(byte[] bytes) {
    // Signum 1 reads the bytes as a positive number, so a high first byte gives no minus sign.
    return new BigInteger(1, bytes).toString(16).toLowerCase();
  }
}
