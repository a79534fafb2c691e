package com.ralvolio.UCMobile.sys;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import ucserver.UcData;

/** The password encoding LOGIN and SETPASSWORD send (CRYPTTYPE UCM). */
public class UCCryptTest {
	/** The JDK's own RC4 with the key the encoding names, printed as 3 decimal digits a byte. */
	private static String reference(String plain) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("MD5").digest("mhnisshh".getBytes(StandardCharsets.US_ASCII)), 16);
		Arrays.fill(key, 5, 16, (byte) 0);
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		StringBuilder sb = new StringBuilder();
		for (byte b : rc4.doFinal(plain.getBytes(StandardCharsets.US_ASCII))) sb.append(String.format("%03d", b & 0xff));
		return sb.toString();
	}

	@Test
	public void encodesAsRc4InDecimalTripletsAndTheServerDecodesIt() throws Exception {
		StringBuilder longPassword = new StringBuilder();
		for (int i = 0; i < 300; i++) longPassword.append((char) ('!' + i % 90)); // runs the RC4 index past 255
		for (String pw : new String[] { "1234", "", "Secret pass;<x>", longPassword.toString() }) {
			String enc = UCCrypt.encode(pw);
			assertEquals(pw, reference(pw), enc);
			assertEquals(pw, UcData.ucmDecode(enc));
		}
	}
}
