/*
 * Stand-in for the calling engine's core library. It encrypts and decrypts the private protocol's
 * packets with a block cipher of the JDK and its own key, and keeps the account and login state
 * that the app hands it; the engine's calling itself is not part of this project.
 */
package gimi.tele.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LinphoneCore {
	private static final int BLOCK = 8;
	private static final SecretKeySpec KEY = new SecretKeySpec("gimi.tele stand-in".getBytes(StandardCharsets.US_ASCII), "Blowfish");

	private String username;
	private String userId;
	private String domain;
	private boolean loginActive;

	/** Encrypts the first len bytes of src, zero-filled to whole 8-byte blocks, into dest. */
	public void pktEnc(byte[] dest, byte[] src, int len) {
		crypt(Cipher.ENCRYPT_MODE, dest, src, len);
	}

	/** Decrypts len bytes of src, taken in whole 8-byte blocks, into dest. */
	public void pktDec(byte[] dest, byte[] src, int len) {
		crypt(Cipher.DECRYPT_MODE, dest, src, len);
	}

	private static void crypt(int mode, byte[] dest, byte[] src, int len) {
		int blocks = (len + BLOCK - 1) / BLOCK * BLOCK;
		byte[] in = new byte[blocks];
		System.arraycopy(src, 0, in, 0, Math.min(len, src.length));
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, KEY);
			cipher.doFinal(in, 0, blocks, dest, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setDefaultAccount(String username, String userId, String domain) {
		this.username = username;
		this.userId = userId;
		this.domain = domain;
	}

	public void setLoginActive(boolean active) {
		loginActive = active;
	}
}
