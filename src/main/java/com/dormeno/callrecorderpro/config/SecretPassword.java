package com.dormeno.callrecorderpro.config;

import android.content.Context;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the screen lock password with AES under a key derived from the app's package name.
 */
public class SecretPassword {
	public static byte[] encryptPassword(Context context, String password) {
		try {
			return cipher(context, Cipher.ENCRYPT_MODE).doFinal(password.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Returns null when the bytes were not made by encryptPassword. */
	public static String decryptPassword(Context context, byte[] encrypted) {
		try {
			return new String(cipher(context, Cipher.DECRYPT_MODE).doFinal(encrypted), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Cipher cipher(Context context, int mode) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}
}
