/*
 * Encodes an ASCII string by XORing it with a keystream drawn from a byte permutation seeded by an
 * MD5-derived key. Each output byte is written as three decimal digits.
 */
package com.ralvolio.UCMobile.sys;

import java.security.MessageDigest;

public final class UCCrypt {
	private UCCrypt(){

	}
	
	/**
	 * First it shuffles a 256-entry state using the key, then it steps the state once per input
	 * byte and XORs that byte with the selected entry. Running it again with the same key restores
	 * the input.
	 */
	private static byte[] EnDecrypt(byte[] key, byte[] src){
		byte[] dst = new byte[src.length];
		int i = 0, j = 0;
		int iKey = 0;

		  byte[] s = new byte[256];
		  for (i = 0; i < 256; i++) s[i] = (byte)i;

		  j = 0;
		  for (i = 0; i < 256; i++){
		    j = (j + s[i] + key[i%key.length]) & 0xff;
		    
		    // swap
		    byte tmp = s[i];
		    s[i] = s[j];
		    s[j] = tmp;
		  }

		  i = 0;
		  j = 0;
		  for (int pos = 0 ; pos<src.length ; pos++){
		    i++;
		    i&=0xff;
		    j = (j + s[i])&0xff;

		    // swap
		    byte tmp = s[i];
		    s[i] = s[j];
		    s[j] = tmp;

		    iKey = (s[i] + s[j])&0xff;
		    dst[pos] = (byte)(src[pos] ^ s[iKey]);
		  }
	  return dst;
	}
	
	public static String encode(String str){
		try {
			byte[] keys = "mhnisshh".getBytes("ASCII");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(keys, 0, keys.length);
			byte[] keysMD5 = md5.digest();
			
			// Only the first five digest bytes stay; the rest of the 16-byte key is zeroed.
			for (int i=5; i<keysMD5.length; ++i){
				keysMD5[i] = 0;
			}
			
			byte[] encStreamb = UCCrypt.EnDecrypt(keysMD5, str.getBytes("ASCII"));
		
			String hexEnc = "";
			for (int i=0; i<encStreamb.length; ++i){
				// Each byte becomes three decimal digits, e.g. 7 gives "007", so the output is
				// three times the input length.
				hexEnc += StringExt.IntToString((int)(encStreamb[i]&0xff), 3)  ;
			}
			return hexEnc;
		} catch (Exception e) {
			return null;
		}
	}
	
}
