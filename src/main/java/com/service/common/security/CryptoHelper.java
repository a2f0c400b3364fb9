/*
 * Encrypts a PIN string with AES under a key derived by PBKDF2-HMAC-SHA1 (1000 iterations, 256
 * bits) from a fixed character array and a caller-supplied salt string, and stores the ciphertext
 * as uppercase hex. decryptPassword reverses encryptPassword only when given the same salt, so
 * callers keep each salt next to its ciphertext.
 */
package com.service.common.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import util.StringUtils;

public abstract class CryptoHelper {
    /**
     * Fixed PBKDF2 password shared by every derived key; only the salt differs between stored
     * PINs.
     */
    private static final char passwordChars[] = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };

    /**
     * Writes one byte as two uppercase hex digits; the mask after the shift drops sign extension,
     * so -1 becomes "FF".
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        buffer.append("0123456789ABCDEF".charAt((b >> 4) & 0xf));
        buffer.append("0123456789ABCDEF".charAt(b & 0xf));
    }

    /**
     * Null or empty input returns null before the salt is used, so callers can pass values missing
     * from preferences.
     */
    public static String decryptPassword(String securePass, String encryptedPassword) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if(StringUtils.isNullOrEmpty(encryptedPassword)) {
            return null;
        }

        byte[] key = deriveKey(securePass);
        byte[] encryptedBytes = hexToBytes(encryptedPassword);

        byte[] decrypted = decryptAes(key, encryptedBytes);

        return new String(decrypted);
    }

    private static byte[] decryptAes(byte[] key, byte[] encryptedPassword) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // Plain "AES" leaves mode and padding to the provider default, and encryptAes uses the
        // same setting.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(encryptedPassword);
    }

    public static String encryptPassword(String securePass, String password) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = deriveKey(securePass);
        // The PIN bytes use the platform charset, matching the new String call in decryptPassword.
        byte[] cipherBytes = encryptAes(key, password.getBytes());

        return bytesToHex(cipherBytes);
    }

    private static byte[] encryptAes(byte[] key, byte[] password) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(password);
    }

    /**
     * 130 random bits written in base 32, at most 26 characters at 5 bits per digit.
     */
    public static String generateSalt() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    // Derives the AES key from the fixed password and the stored salt
    private static byte[] deriveKey(String securePass) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // The salt bytes are the salt string's bytes in the platform charset.
        KeySpec spec = new PBEKeySpec(passwordChars, securePass.getBytes(), 1000, 256);

        SecretKey key = factory.generateSecret(spec);

        return key.getEncoded();
    }

    /**
     * Reads pairs of hex digits and ignores an odd trailing digit. Each pair parses to 0..255 and
     * byteValue wraps it, so "FF" gives -1.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bArray = new byte[hex.length() / 2];
        for(int i = 0; i < bArray.length; i++) {
            bArray[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bArray;
    }

    /**
     * Returns an empty string for null.
     */
    public static String bytesToHex(byte[] bytes) {
        if(bytes == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer(2 * bytes.length);
        for(int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }

        return sb.toString();
    }
}
