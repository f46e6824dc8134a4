package com.zenlalio.cocoprin.util.cryption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class WPercentCrypt {

	private final String charset;
	
	private final String plainAlphabet;
	
	/**
	 * Holds the same 68 characters as plainAlphabet in another order, so a substituted character
	 * can be substituted again; 'a' becomes '1' after one round and 'B' after two.
	 */
	private final String cipherAlphabet;
	
	public WPercentCrypt() {
		this("UTF-8");
	}
	
	public WPercentCrypt(String charset) {
		this.charset = charset;
		plainAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_+%@";
		cipherAlphabet = "1qa@z2wsx3edc4rfv5tgb6.yhn7-ujm8_ik9ol0+%pPLOKIMJUNHYBGTVFRCDEXSWZAQ";
	}
	
	// Substitutes each known character a random number of rounds and appends the round count.
	private String scramble(String plainText) {
		char[] cArrayStr = plainText.toCharArray();
		
		Random rand = new Random();
		// Rounds range from 1 to 9, so the appended count is always one digit.
		int r = 1 + rand.nextInt(9);
		
		for(int i=0; i < r; i++) {
			for(int j=0; j < cArrayStr.length; j++) {
				int index = plainAlphabet.indexOf(cArrayStr[j]);
				if(index != -1) {
					cArrayStr[j] = cipherAlphabet.charAt(index);
				}
			}
		}
		
		return String.valueOf(cArrayStr) + "" + r;
	}
	
	public String encrypt(String plainText) {
		
		String result = null;
		
		try {
			final String pt1 = URLEncoder.encode(plainText, charset);
			
			final String ct1 = scramble(pt1);
			
			result = URLEncoder.encode(ct1, charset);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
