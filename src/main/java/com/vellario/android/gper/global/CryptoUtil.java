/*
 * String helpers for AES encryption and decryption with a key taken from a password string, plus
 * an MD5 hex digest. Both encrypt and decrypt hash the password bytes with MD5 to get the same
 * 16-byte key, so text encrypted with a key string decrypts with that same string. Cipher text
 * travels as Base64. Failures are caught and turned into fixed return values instead of
 * exceptions.
 */
package com.vellario.android.gper.global;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * MD5 yields 16 bytes, which SecretKeySpec accepts as an AES-128 key; the method returns those
     * bytes.
     */
    private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        byte[] keyBytes = digester.digest(password);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        return key.getEncoded();
    }

    private static byte[] aesDecrypt(byte[] password, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = deriveKey(password);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        // "AES" with no mode or padding uses the provider's default transformation, so encrypting
        // and decrypting must both run with the same transformation string.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    private static byte[] aesEncrypt(byte[] password, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = deriveKey(password);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Steps: Base64 decode, decrypt, then build a String with the platform default charset. Any
     * failure returns "", the same as an empty plaintext.
     */
    public static String decrypt(final String encKey,String encEnc) {
    	try {
    		byte[] encryptedData = Base64.decode(encEnc, Base64.DEFAULT);
            byte[] myPassword = encKey.getBytes();
            byte[] myData = aesDecrypt(myPassword, encryptedData);
            String decValue = new String(myData);
            return decValue;
    	} catch(Exception e) {
    		e.printStackTrace();
    		return "";
    	}
    }

    /**
     * On failure this returns the literal "error". Base64.DEFAULT wraps long output and ends it
     * with a newline, and decrypt's Base64.decode accepts that output.
     */
    public static String encrypt(final String encKey,String decEnc) {
    	try {
    		byte[] myData = decEnc.getBytes();
            byte[] myPassword = encKey.getBytes();
            byte[] encryptedData = aesEncrypt(myPassword, myData);
            String encValue = Base64.encodeToString(encryptedData, Base64.DEFAULT);
            return encValue;
    	} catch(Exception e) {
    		e.printStackTrace();
    		return "error";
    	}
    }
    
    public static final String md5(final String md5) {
    	try {
    		java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
    		md.update(md5.getBytes());
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer(); 
            // Each byte is masked with 0xff to avoid sign extension and padded to two digits, e.g.
            // 0x0a gives "a" and then "0a", so a digest is always 32 hex characters.
            for (int i = 0; i < byteData.length; i++) {
            	String hex = Integer.toHexString(0xff & byteData[i]);
                while (hex.length() < 2) {
                	hex = "0" + hex;
                }
                sb.append(hex);
            } 
            return sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return "error";
    }
}
