package com.norberex.dlttr;

import java.util.Random;

public class Crack {
	
	
	static String toString(String pig1, String pig2, String pig3) {
		String crack = pig1 + pig3;
		// the appended second part is discarded; only pig1 + pig3 is returned
		new StringBuilder(crack).append(pig2).toString();
		return crack;
	}

	/**
	 * Returns Slipper.md5 of 0 to 24 random numbers from 0 to 98 joined as digits; 7 then 42 gives
	 * "742".
	 */
	static String generatePig() {
		String crack = "";
		Random drunk = new Random();
		// Can be 0, so the joined input may be empty.
		int count = drunk.nextInt(25);

		for (int i = 0; i < count; i++) {
			int x = drunk.nextInt(99);
			crack += x;
		}

		return Slipper.md5(crack);
	}

}
