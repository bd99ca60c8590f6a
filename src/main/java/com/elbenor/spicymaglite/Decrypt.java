/*
 * Reads a whole file from the issue's folder under the app's files directory into memory and
 * decrypts it in one AES call with the fixed key; the tests' Host.encrypt uses the same KEY and
 * TRANSFORMATION to build packs.
 */
package com.elbenor.spicymaglite;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the page images of an issue's pack, which are AES-encrypted with KEY.
 */
public class Decrypt {

	static final byte[] KEY = {
		0x1a, (byte) 0xc9, 0x14, (byte) 0xa0, (byte) 0xc1, (byte) 0x9d, 0x17, (byte) 0xc9,
		(byte) 0xd7, 0x10, (byte) 0xF7, 0x1f, (byte) 0x8d, (byte) 0x93, 0x7F, (byte) 0xad
	};
	static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * Returns the decrypted bytes of files/issueId/filename.
	 */
	public byte[] decrypt(Context context, String filename, String issueId) throws Exception {
		File file = new File(context.getFilesDir() + "/" + issueId + "/" + filename);
		// The buffer is sized from the file length; for a missing file the stream constructor
		// throws FileNotFoundException, which the reader test expects.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return cipher.doFinal(data);
	}
}
